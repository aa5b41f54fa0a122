/*
 * Runs the two-party call screen once a call is connected. init reads the call extras and the room
 * from the connected message, enters the AnyChat room and opens cameras and microphones according
 * to the current flags. In onMessageReceived, 7 closes the screen, 66 goes to the subclass, 61
 * stores the quality list, and 113/114 drive the recording handshake together with
 * recordVideoOfLocal. mHandler carries delayed work, such as choosing a quality or resizing
 * windows, into processMessage, which subclasses can extend. onDestroy stops recording, sends a
 * hangup unless the peer hung up, releases the room and audio, and saves the end time; static
 * helpers are shared with the multi-party screen.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatDefine;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfVideo;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话界面的基类：进入本次通话的音视频房间（AnyChat），开关摄像头和话筒，挂断，
 * 视频质量列表，服务器下发的音视频操作，录像与截图
 * <p>
 * Intent 的 extra 见 CallOutActivityAbstract 的说明："call_connected_data" 为接通消息 4，
 * 其 data 为房间数据 {server_no, room_id, time_stamp, relative_id 对方的数字id（即对方在房间中的用户id）}。
 * 视频服务器的地址与端口取自登录应答保存的 video_server_address、video_server_port。
 * <p>
 * 本类收发的消息：
 * <ul>
 * <li>7 {relative_qid 对方qid}：挂断；收到 7 即对方已挂断。</li>
 * <li>C→S 61：取视频质量列表；应答 61 {list_of_video_quality: [{video_quality_id Integer,
 * video_quality_name String, video_width, video_height, video_fps, video_bitrate Integer 可缺}]}，最多 3 项。</li>
 * <li>S→C 66 音视频操作 {list_of_operation: [{operation_code, remote_id_for_video, remote_id_for_audio}],
 * switch_type}：65/69 切换、16 转到电视之后由服务器发给通话双方。</li>
 * <li>C→S 113 {record_video_type, remote_id_for_video} 请求录像，应答 113 state 1 时可以录像，
 * data 可带 record_video_type（"0" 本地录像，其它由服务器录）；C→S 114 停止录像，应答或推送 114 state 1 为已停止。</li>
 * </ul>
 */
public abstract class VideoActivityAbstract extends AbstractStandardActivity implements View.OnClickListener {
	private static final String TAG = "VideoActivityAbstract";

	/**
	 * Argument values for recordVideoOfLocal.
	 */
	protected static final int START_RECORD = 1;
	protected static final int STOP_RECORD = 0;

	/** 挂断 */
	private static final int MESSAGE_HANGUP = 7;
	/** 服务器下发的音视频操作 */
	private static final int MESSAGE_OPERATION = 66;
	/** mHandler 的消息：应用第 obj 项视频质量 */
	protected static final int HANDLER_QUALITY = 2;
	/** mHandler 的消息：调整视频窗口大小 */
	protected static final int HANDLER_ADJUST_VIDEO_SIZE = 7;

	/**
	 * Set to null in onDestroy; refreshLocalView checks for null before posting.
	 */
	protected Handler mHandler;
	protected AnyChatCoreSDK mAnyChatSDK;
	/** 正在录像 */
	protected boolean startRecordVideo;
	protected boolean hasStopRecordVideo;
	/** 对方是音频 */
	protected boolean isAudioResponse;
	/** 自己是音频（本地摄像头关闭） */
	protected boolean isAudioTalk;
	protected boolean isSpeakerOn;
	protected boolean isActivityPaused;
	/**
	 * These flags drive refreshAV; both are first set from the call type.
	 */
	protected boolean isLocalCameraOpen;
	protected boolean isRemoteCameraOpen;
	/** 本地视频窗口正在显示 */
	protected boolean mHasShowSelfVideo;
	/** 接通本次通话的消息号 */
	protected int mMethod;
	/** 显示视频的对方用户id */
	protected int mRelativeIDOfCamera;
	/** 开话筒的对方用户id */
	protected int mRelativeIDOfSpeak;
	/** 通话对方的qid */
	protected String mRelativeQidForCall;
	/** 通话转到的一方（电视）的qid */
	protected String mRelativeQidForSwitch;
	/** 录像方式，"0" 本地录像 */
	protected String record_video_type = "0";
	protected View mLocalLayout;
	protected SurfaceView mLocalView;
	protected View mRemoteView;
	/** 视频质量列表，应答 61 之前为 null */
	protected List<Map<String, Object>> mVideoParamSetList;

	/** 服务器已同意录像 */
	private boolean isRecordPermitted;
	/**
	 * Set when the peer's 7 arrives, so that onDestroy does not send a 7 back.
	 */
	private boolean hasHungup;
	/**
	 * Row whose end time onDestroy updates; 0 when the extra is missing.
	 */
	private long mCallRecordDetailId;

	@Override
	protected void init() {
		setContentView(R.layout.os_chat_room_video_activity);
		// Every mHandler message goes through processMessage, so subclasses handle their own codes
		// by overriding it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
			}
		};
		Intent intent = getIntent();
		mMethod = intent.getIntExtra("method", 0);
		mRelativeQidForCall = intent.getStringExtra("relative_qid");
		mCallRecordDetailId = intent.getLongExtra("call_record_detail_id", 0);
		// 双方以接听方式开始："0" 为音频
		isAudioTalk = "0".equals(intent.getStringExtra("call_type"));
		// Both sides start in the same mode. Example: call_type "0" leaves the local and remote
		// cameras closed and the local window hidden.
		isAudioResponse = isAudioTalk;
		isLocalCameraOpen = !isAudioTalk;
		isRemoteCameraOpen = !isAudioResponse;
		ServerMessage connected = (ServerMessage) intent.getSerializableExtra("call_connected_data");
		Map<String, Object> room = connected.getData();
		// The camera and speak targets both start as the peer's id from the room data.
		mRelativeIDOfCamera = Integer.parseInt(String.valueOf(room.get("relative_id")));
		mRelativeIDOfSpeak = mRelativeIDOfCamera;
		// room_id and time_stamp must be numeric; parsing throws otherwise.
		AppRunningInfo.setCallRoom(String.valueOf(room.get("server_no")),
				Integer.parseInt(String.valueOf(room.get("room_id"))),
				Long.parseLong(String.valueOf(room.get("time_stamp"))));

		// 进入通话的房间
		mAnyChatSDK = AnyChatCoreSDK.getInstance(this);
		// The room is entered before InitialLayout, but refreshAV must come after it, because
		// refreshAV binds mRemoteView and shows or hides mLocalLayout.
		enterRoom(mAnyChatSDK, this);

		InitialLayout();
		refreshAV();
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	protected void InitialLayout() {
		mRemoteView = findViewById(R.id.surface_remote);
		mLocalLayout = findViewById(R.id.local_layout);
		mLocalView = (SurfaceView) findViewById(R.id.surface_local);
		findViewById(R.id.hungupBtn).setOnClickListener(this);
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { MESSAGE_HANGUP, SHOW_MESSAGE_DESC, HIDE_MESSAGE_DESC },
				{ MESSAGE_OPERATION, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC }, { 27, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC },
				{ 61, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 113, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC },
				{ 114, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 115, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC },
				{ 16, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 138, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC } };
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
		Log.d(TAG, "onMessageReceived " + msg + " state=" + serverMessage.getState());
		Map<String, Object> data = serverMessage.getData();
		switch (msg) {
		case MESSAGE_HANGUP:
			// 对方挂断
			hasHungup = true;
			finish();
			break;
		case MESSAGE_OPERATION:
			doVideoAndAudioOperation(data);
			break;
		// A successful 16 records the bound TV as the party the call was moved to.
		case 16:
			// 电视已接受转移
			if (isSuccessed(serverMessage)) {
				mRelativeQidForSwitch = AppRunningInfo.ACCOUNT_BINDING_TV_QID;
			}
			break;
		case 61:
			if (isSuccessed(serverMessage)) {
				// HANDLER_QUALITY reads this list, so it must not be sent before a successful 61,
				// and its index must stay within the list (at most 3 items).
				mVideoParamSetList = (List<Map<String, Object>>) data.get("list_of_video_quality");
			}
			break;
		case 113:
			// A refusal clears startRecordVideo. An acceptance only grants permission; recording
			// starts on the next recordVideoOfLocal(START_RECORD). The reply may change
			// record_video_type, and a value other than "0" makes that local start do nothing.
			isRecordPermitted = isSuccessed(serverMessage);
			if (!isRecordPermitted) {
				startRecordVideo = false;
			} else if (data.get("record_video_type") != null) {
				record_video_type = String.valueOf(data.get("record_video_type"));
			}
			break;
		case 114:
			// The local stream is stopped only while permission is still held, so a 114 that
			// arrives after recordVideoOfLocal already stopped it does not stop it twice.
			if (isSuccessed(serverMessage) && isRecordPermitted) {
				isRecordPermitted = false;
				mAnyChatSDK.StreamRecordCtrl(mRelativeIDOfCamera, 0, 0, 0);
			}
			break;
		}
	}

	/**
	 * Returns true for codes handled here; false tells an overriding subclass to handle the
	 * message itself.
	 */
	protected boolean processMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_QUALITY:
			// obj is an Integer index into mVideoParamSetList.
			applyVideoQuality(mVideoParamSetList.get((Integer) msg.obj));
			return true;
		case HANDLER_ADJUST_VIDEO_SIZE:
			adjustVideoSizeLocal();
			adjustVideoSizeRemote();
			return true;
		}
		return false;
	}

	/** 预设中有的参数才设置 */
	private void applyVideoQuality(Map<String, Object> quality) {
		// keys and options are parallel: key i sets option i. A missing key leaves that SDK option
		// unchanged; APPLYPARAM 1 then applies the set. Example: {video_width 320, video_height
		// 240} sets only width and height.
		String[] keys = { "video_width", "video_height", "video_fps", "video_bitrate" };
		int[] options = { AnyChatDefine.BRAC_SO_LOCALVIDEO_WIDTHCTRL, AnyChatDefine.BRAC_SO_LOCALVIDEO_HEIGHTCTRL,
				AnyChatDefine.BRAC_SO_LOCALVIDEO_FPSCTRL, AnyChatDefine.BRAC_SO_LOCALVIDEO_BITRATECTRL };
		for (int i = 0; i < keys.length; i++) {
			if (quality.get(keys[i]) != null) {
				AnyChatCoreSDK.SetSDKOptionInt(options[i], Integer.parseInt(String.valueOf(quality.get(keys[i]))));
			}
		}
		AnyChatCoreSDK.SetSDKOptionInt(AnyChatDefine.BRAC_SO_LOCALVIDEO_APPLYPARAM, 1);
	}

	protected abstract void adjustVideoSizeLocal();

	protected abstract void adjustVideoSizeRemote();

	/** 执行服务器下发的音视频操作 */
	protected abstract void doVideoAndAudioOperation(Map<String, Object> data);

	/** 远端视频窗口显示该用户的视频 */
	protected void bindRemoteView(int relativeId) {
		int index = mAnyChatSDK.mVideoHelper.bindVideo(((SurfaceView) mRemoteView).getHolder());
		mAnyChatSDK.mVideoHelper.SetVideoUser(index, relativeId);
	}

	/** 关闭双方的摄像头和话筒 */
	protected void closeAV() {
		// -1 addresses the local user, as refreshAV also uses it.
		mAnyChatSDK.UserCameraControl(-1, 0);
		mAnyChatSDK.UserSpeakControl(-1, 0);
		mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 0);
		mAnyChatSDK.UserSpeakControl(mRelativeIDOfSpeak, 0);
	}

	/** 按当前状态打开双方的摄像头和话筒 */
	protected void refreshAV() {
		// The local and remote microphones are always opened; each camera only by its flag. The
		// remote surface is bound only when the remote camera is opened.
		mAnyChatSDK.UserCameraControl(-1, isLocalCameraOpen ? 1 : 0);
		mAnyChatSDK.UserSpeakControl(-1, 1);
		if (isRemoteCameraOpen) {
			mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 1);
			bindRemoteView(mRelativeIDOfCamera);
		}
		mAnyChatSDK.UserSpeakControl(mRelativeIDOfSpeak, 1);
		refreshLocalView(!isLocalCameraOpen);
	}

	/**
	 * 显示或隐藏本地视频窗口
	 * @param isAudio 自己是音频时隐藏
	 */
	protected void refreshLocalView(boolean isAudio) {
		mHasShowSelfVideo = !isAudio;
		mLocalLayout.setVisibility(isAudio ? View.GONE : View.VISIBLE);
		// Resizing runs 500 ms later, and only when the local window is shown; after onDestroy,
		// mHandler is null and nothing is posted.
		if (mHasShowSelfVideo && mHandler != null) {
			mHandler.sendEmptyMessageDelayed(HANDLER_ADJUST_VIDEO_SIZE, 500);
		}
	}

	/** 确认后挂断 */
	protected void hangupForConfirm() {
		// The previous dialog is dismissed first so that only one is on screen.
		dismissCurrentDialog();
		mDialog = UiKit.showDialog(this, null, getString(R.string.confirm_to_hangup), R.string.hangup,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null);
	}

	/** @param next 换到另一个摄像头 */
	protected void selectCamera(boolean next) {
		// false keeps the current camera.
		if (next) {
			AnyChatCoreSDK.mCameraHelper.SwitchCamera();
		}
	}

	/** 离开通话界面时在通知栏提示通话中 */
	protected void showNotification() {
		String talking = getString(R.string.talking);
		UiKit.addNotification(getClass(), talking, getString(R.string.app_name), talking);
	}

	/** @param showTimestamp 1 在视频上叠加时间，0 不叠加 */
	protected void showOverlayTimestamp(int showTimestamp) {
		AnyChatCoreSDK.SetSDKOptionInt(AnyChatDefine.BRAC_SO_LOCALVIDEO_OVERLAY, showTimestamp);
	}

	/** 截图存入录像目录下当天的文件夹 */
	protected void snapshot() {
		AnyChatCoreSDK.SetSDKOptionString(AnyChatDefine.BRAC_SO_SNAPSHOT_TMPDIR, getRecordFolderOfToday().getPath());
		// Captures the peer when their camera is open, otherwise the local user (-1).
		mAnyChatSDK.SnapShot(isRemoteCameraOpen ? mRelativeIDOfCamera : -1, 0, 0);
	}

	/**
	 * 开始录像先向服务器请求（113），服务器同意后再次调用时才由本地录像；停止时通知服务器（114）
	 */
	protected void recordVideoOfLocal(int startOrStop) {
		// Starting takes two calls: the first sends 113 with the type and video id, and after a
		// successful 113 a second call records locally when the type is "0". Stopping always sends
		// 114, stops the local stream only if permission was held, and clears it so the next start
		// asks again.
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (START_RECORD == startOrStop) {
			if (!isRecordPermitted) {
				data.put("record_video_type", record_video_type);
				data.put("remote_id_for_video", String.valueOf(mRelativeIDOfCamera));
				ServerMessageDispatcher.sendMessage(113, data);
			} else if ("0".equals(record_video_type)) {
				AnyChatCoreSDK.SetSDKOptionString(AnyChatDefine.BRAC_SO_RECORD_TMPDIR, getRecordFolderOfToday().getPath());
				mAnyChatSDK.StreamRecordCtrl(mRelativeIDOfCamera, 1,
						AnyChatDefine.ANYCHAT_RECORD_FLAGS_VIDEO | AnyChatDefine.ANYCHAT_RECORD_FLAGS_AUDIO, 0);
			}
		} else {
			if (isRecordPermitted) {
				isRecordPermitted = false;
				mAnyChatSDK.StreamRecordCtrl(mRelativeIDOfCamera, 0, 0, 0);
			}
			ServerMessageDispatcher.sendMessage(114, data);
		}
	}

	/** 录像目录下当天的文件夹（录像与截图都存在这里） */
	static File getRecordFolderOfToday() {
		// One folder per day, named by the date format; mkdirs does nothing when the folder
		// exists, and its result is not checked.
		File folder = new File(FileManager.getPathOfRecord(),
				DateTimeKit.convertLongtoString(System.currentTimeMillis(), DateTimeKit.getDateFormat()));
		folder.mkdirs();
		return folder;
	}

	/** 连接视频服务器（登录应答保存的地址与端口），以本账号登录，进入当前通话的房间，打开音频 */
	static void enterRoom(AnyChatCoreSDK sdk, Context context) {
		// The order is init, connect, log in as the account's relative id, enter the room, then
		// start audio; a missing port becomes 0.
		sdk.InitSDK(Build.VERSION.SDK_INT, 0);
		String port = ConfigOfVideo.get(context, "video_server_port");
		sdk.Connect(ConfigOfVideo.get(context, "video_server_address"), port == null ? 0 : Integer.parseInt(port));
		sdk.Login(AppRunningInfo.ACCOUNT_RELATIVE_ID, "");
		sdk.EnterRoom(AppRunningInfo.getRoomId(), "");
		AnyChatCoreSDK.mAudioHelper.InitAudioPlayer(0);
		AnyChatCoreSDK.mAudioHelper.InitAudioRecorder(0);
	}

	/** 释放音频，离开房间并登出 */
	static void leaveRoom(AnyChatCoreSDK sdk) {
		// Audio is released before leaving the room and logging out.
		AnyChatCoreSDK.mAudioHelper.ReleaseAudioPlayer();
		AnyChatCoreSDK.mAudioHelper.ReleaseAudioRecorder();
		sdk.LeaveRoom(-1);
		sdk.Logout();
	}

	@Override
	protected void onDestroy() {
		// 先停止录像（通话还在）；返回键或挂断键关闭界面即挂断，对方挂断时不再发
		if (startRecordVideo) {
			recordVideoOfLocal(STOP_RECORD);
		}
		if (!hasHungup) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("relative_qid", mRelativeQidForCall);
			ServerMessageDispatcher.sendMessage(MESSAGE_HANGUP, data);
		}
		closeAV();
		leaveRoom(mAnyChatSDK);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
		// Saves the end time on the call record row given in the intent.
		TableCallRecordDetail.updateEndVideoTime(mCallRecordDetailId, System.currentTimeMillis());
		NVideoApp.getInstance().callChanged(false);
		// 对方不在亲友录中时提议加为亲友（由 AddToRelativeBookActivity 判断）
		startActivity(new Intent(this, AddToRelativeBookActivity.class).putExtra("relative_qid", mRelativeQidForCall)
				.putExtra("relative_name", getIntent().getStringExtra("relative_name"))
				.putExtra("flags", getIntent().getIntExtra("flags", 0)));
		super.onDestroy();
		// Pending resize and quality messages are dropped, and the handler is nulled so later
		// posts are skipped.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}
}
