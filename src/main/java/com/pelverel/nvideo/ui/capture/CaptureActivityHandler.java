/*
 * Runs on the capture activity's thread and acts as the state machine between the camera, a
 * background DecodeThread and the activity. Frames are requested with the decode thread's handler
 * as target, and that thread posts succeeded or failed messages back here. A failure immediately
 * asks for the next frame, while a success passes the Result to the activity. A returned scan
 * string is parsed into a web login, an account login or a relative/binding lookup, and each one
 * starts its own result activity and finishes the capture screen. The state field keeps extra
 * frame requests from being issued, and quitSynchronously must run before the activity goes away.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.capture.camera.CameraManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 * 
 */
final class CaptureActivityHandler extends Handler {

	/**
	 * Log tag only.
	 */
	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	/**
	 * PREVIEW means a frame request is pending, SUCCESS means the last decode succeeded or none
	 * has been asked for yet, and DONE means quitSynchronously has run.
	 */
	private State state;
	private final CameraManager cameraManager;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	CaptureActivityHandler(CaptureActivity activity,
			Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			CameraManager cameraManager) {
		this.activity = activity;
		// The thread is started before any frame is requested, because requestPreviewFrame needs
		// decodeThread.getHandler() as its target.
		decodeThread = new DecodeThread(activity, decodeFormats, baseHints,
				characterSet, new ViewfinderResultPointCallback(activity
						.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass, so the first frame
		// request is sent from the constructor.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.capture_restart_preview) {
			Log.d(TAG, "Got restart preview message");
			restartPreviewAndDecode();
		} else if (message.what == R.id.capture_decode_succeeded) {
			Log.d(TAG, "Got decode succeeded message");
			state = State.SUCCESS;
			activity.handleDecode((Result) message.obj);
		} else if (message.what == R.id.capture_decode_failed) {
			// We're decoding as fast as possible, so when one decode fails,
			// start another.
			state = State.PREVIEW;
			// Asks for one more frame right away, with no state check, so decoding loops frame
			// after frame until one succeeds.
			cameraManager.requestPreviewFrame(decodeThread.getHandler(),
					R.id.capture_decode);
		} else if (message.what == R.id.capture_return_scan_result) {
			Log.d(TAG, "Got return scan result message");
			Intent data = (Intent) message.obj;
			String captureResult = data.getStringExtra("SCAN_RESULT");
			Log.d(TAG, "capture result is:" + captureResult);

			// A string no branch accepts shows a toast, and then after 3000 ms a decode_failed
			// message is posted to itself, which resumes frame requests; nothing is scanned in the
			// meantime.
			if (!processCaptureResult(captureResult)) {
				ToastKit.showToast(R.string.qrcode_format_error);
				sendEmptyMessageDelayed(R.id.capture_decode_failed, 3*1000);
			}
		}
	}

	/**
	 * 处理扫描结果
	 * 
	 * @param captureResult
	 * @return 处理结果
	 */
	private boolean processCaptureResult(String captureResult) {
		// Stays false unless a branch both recognises the content and starts an activity, so the
		// caller can toast and resume scanning.
		boolean resultOK = false;
		if (captureResult.startsWith("http://")) {
			// 网页登录：号码只交给本应用的服务器
			resultOK = activity.getString(ConfigOfApplication.isRelease ? R.string.tcpReleaseServer
					: R.string.tcpTestServer).equals(Uri.parse(captureResult).getHost());
			if (resultOK) {
				toCaptureLoginWeb(captureResult);
			}
		} else {
			// A null result means the text is not an encoded payload, and it is then tried as a
			// plain number in the else branch.
			byte[] info = ToolKit.decodeQRCodeString(captureResult);

			if (info != null) {// 可以转换数据

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(info));

				try {
					// The payload starts with a 4-byte int type followed by readUTF strings: type
					// 0 carries one qid, and type 1 carries token, country code and relative qid
					// in that order.
					int type = dis.readInt();
					switch (type) {
					case 0: {// 绑定相关
						String qid = dis.readUTF();
						String phoneNumber = ToolKit.getPhoneNumber(qid, null);
						// The number must pass parseMobilePhoneNumber, or the result stays false
						// and scanning resumes.
						if (TerminalInterface.parseMobilePhoneNumber(phoneNumber) != null) {
							int terminalType = TerminalInterface
									.getTerminalType(qid);// 获取终端类型
							toCaptureRelativeActivity(phoneNumber, terminalType);
							resultOK = true;
						}
						break;
					}
					// All three strings are read before navigating, so a payload cut short throws
					// IOException and leaves the result false; any other type value also leaves it
					// false.
					case 1: {// 账号登录
						String token = dis.readUTF();
						String countryCode = dis.readUTF();
						String relativeQid = dis.readUTF();
						toCaptureLoginActivity(token, countryCode, relativeQid);
						resultOK = true;
						break;
					}
					}
				} catch (IOException e) {

				} finally {
					try {
						dis.close();
					} catch (IOException e) {

					}
				}
			} else {// 号码绑定相关跳转
				// Plain text is treated as a qid directly and goes through the same number check
				// and terminal-type lookup as payload type 0.
				String phoneNumber = ToolKit.getPhoneNumber(captureResult, null);
				if (TerminalInterface.parseMobilePhoneNumber(phoneNumber) != null) {
					int terminalType = TerminalInterface
							.getTerminalType(captureResult);// 获取终端类型
					toCaptureRelativeActivity(phoneNumber, terminalType);
					resultOK = true;
				}
			}
		}
		return resultOK;
	}

	/**
	 * 扫码登录
	 * 
	 * @param token
	 * @param countryCode
	 * @param relativeQid
	 */
	private void toCaptureLoginActivity(String token, String countryCode,
			String relativeQid) {
		// Passes the three scanned values as extras that CaptureResultLoginActivity reads back by
		// the same keys.
		Intent it = new Intent();
		it.setClass(activity, CaptureResultLoginActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("connect_token", token);
		it.putExtra("previous_country_code", countryCode);
		it.putExtra("previous_relative_qid", relativeQid);
		activity.startActivity(it);
		// The capture screen finishes, so backing out of the result screen does not return to
		// scanning.
		activity.finish();
	}

	/**
	 * 网页登录
	 * 
	 * @param url
	 */
	private void toCaptureLoginWeb(String url) {
		String countryCode = TerminalInterface.getInstance().getCountryCode();
		String phoneNum = ToolKit
				.getPhoneNumber(AppRunningInfo.ACCOUNT_RELATIVE_QID, 0);

		// The parameters are joined with '&', so the scanned URL is expected to already carry a
		// query string; the account's own country code and number are added to it.
		url += "&country_code=" + countryCode + "&phone_number=" + phoneNum;
		Intent it = new Intent();
		it.setClass(activity, CaptureResultLoginWebActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("html", url);
		activity.startActivity(it);
		activity.finish();
	}

	/**
	 * 好友相关:终端信息 绑定相关:
	 * 
	 * @param phoneNumber
	 * @param terminalType
	 */
	private void toCaptureRelativeActivity(String phoneNumber, int terminalType) {
		// The terminal type goes along as an int extra, and CaptureResultRelativeActivity uses it
		// to preselect the TV row (1) or the phone row (0).
		Intent it = new Intent();
		it.setClass(activity, CaptureResultRelativeActivity.class);
		it.putExtra("relative_qid_for_display", phoneNumber);
		it.putExtra("terminal_type", terminalType);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(it);
		activity.finish();
	}

	public void quitSynchronously() {
		// DONE makes restartPreviewAndDecode ignore further calls, so no new frames are requested
		// after quitting.
		state = State.DONE;
		cameraManager.stopPreview();
		// The quit message goes to the decode thread's own handler, and the thread is then joined
		// for at most 500 ms.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.capture_quit);
		quit.sendToTarget();
		try {
			// Wait at most half a second
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.capture_decode_succeeded);
		// Results the decode thread posted before it stopped are dropped here, so handleMessage
		// will not act on them after quitting.
		removeMessages(R.id.capture_decode_failed);
	}

	private void restartPreviewAndDecode() {
		// Only from SUCCESS, so a second restart while a frame request is pending does not queue a
		// duplicate request.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(),
					R.id.capture_decode);
			activity.drawViewfinder();
		}
	}

}
