/*
 * Base screen for an outgoing call. startCallOutgoing marks the app as in a call and opens the
 * subclass screen (class index 1) with the callee and call type; init then sends request 3 and
 * starts a 60-second timeout. Replies decide the outcome: a failed 3 without call_type means the
 * callee is offline and falls back to callByMobilePhone. A successful 4 records a connected detail
 * and opens the video screen through toVideo, and 6 or 63 end the call as refused or busy. For any
 * other exit, onDestroy cancels with 7 and records an unconnected detail.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.HashMap;

/**
 * 呼出界面的基类：发出呼叫请求，等待对方应答，接通后转到通话界面（VideoActivity）
 * <p>
 * 呼叫信令（消息号与键，呼出与呼入界面共用；qid 均为对方的）：
 * <ul>
 * <li>C→S 3 {relative_qid 被叫qid, call_type "0"音频/"1"视频, call_transferring "0"/"1"}：呼叫请求。
 * 应答 3（不带 call_type）：state 1 对方在线、已振铃；否则对方不在线（desc 提示）→ callByMobilePhone()。
 * 服务器推给被叫 3 {call_type, relative_qid 主叫qid, relative_name 主叫昵称, call_transferring, answer_type 可选："1" 自动接听}。</li>
 * <li>C→S 4 {relative_qid 主叫qid, call_type 接听方式 "0"/"1"}：被叫接听。服务器向双方发 4，
 * state 1 时 data 为房间数据 {server_no String, room_id Integer, time_stamp String,
 * relative_id 对方的数字id String, relative_qid 对方qid, call_type 接听方式}；state 非 1 时呼叫已不存在。</li>
 * <li>C→S 6 {relative_qid 主叫qid}：被叫拒绝（或振铃超时）。服务器推给主叫 6 {relative_qid 被叫qid}（desc 提示）。</li>
 * <li>C→S 7 {relative_qid 对方qid}：挂断。接通前由主叫发出即取消呼叫（挂断键、返回键、超时）；
 * 服务器推给对方 7 {relative_qid 挂断者qid}。通话中的挂断也可用 7。</li>
 * <li>被叫忙时其后台服务发 63 {relative_qid 主叫qid, call_transferring}；服务器推给主叫 63 {relative_qid 被叫qid}（desc 提示）。</li>
 * </ul>
 * 转到通话界面（NVideoPhone 序号 2）时 Intent 的 extra：
 * "method" int 4；"relative_qid" String 对方qid；"relative_name" String；"flags" int；
 * "call_type" String 接听方式（"0" 为音频接听）；"call_connected_data" ServerMessage 即上面的 4（房间数据）；
 * "call_record_detail_id" long 本次通话的明细，通话结束时以 TableCallRecordDetail.updateEndVideoTime 记下结束时间。
 * 此后通话状态（NVideoApp.callChanged）由通话界面在通话结束时置回 false。
 * <p>
 * 通话明细的状态：呼出 2 未接通、3 接通；呼入 0 未接、4 拒接、1 接通。
 */
public abstract class CallOutActivityAbstract extends AbstractStandardActivity {
	private static final String TAG = "CallOutActivityAbstract";
	/** 等待应答的时长 */
	private static final int CALL_TIME_OUT = 60000;

	private String mRelativeQid;
	private String mRelativeName;
	private String mCallType;
	private int mFlags;
	private long mStartCallTime;
	/** 呼叫已结束（被应答、拒绝、忙、不在线），不需再取消 */
	private boolean mCallEnded;
	/** 已接通，转到通话界面 */
	private boolean mToVideo;
	private Handler mHandler = new Handler();

	private Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			ToastKit.showToast(R.string.no_receive);
			// The timeout only finishes the screen; onDestroy then sends 7 and records state 2,
			// because mCallEnded is still false.
			finish();
		}
	};

	public static void startCallOutgoing(RelativeInfo relative, String callType) {
		startCallOutgoing(relative.getRelativeQid(), relative.getRelativeName(), false, callType, relative.getFlags());
	}

	/**
	 * 从任何地方发起呼叫
	 * @param callTransferring 转接的呼叫
	 * @param callType "0" 音频，"1" 视频
	 */
	public static void startCallOutgoing(String relativeQid, String relativeName, boolean callTransferring,
			String callType, int flags) {
		Log.d(TAG, "startCallOutgoing " + relativeQid + " " + callType);
		NVideoApp app = NVideoApp.getInstance();
		// Set before the screen exists; onDestroy clears it unless the call reaches the video
		// screen.
		app.callChanged(true);
		Intent intent = new Intent(NVideoApp.getContext(), app.getClassByIndex(1));
		// The activity is started from the application object, outside any activity task, which
		// Android allows only with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("relative_qid", relativeQid);
		intent.putExtra("relative_name", relativeName);
		intent.putExtra("call_transferring", callTransferring);
		intent.putExtra("call_type", callType);
		intent.putExtra("flags", flags);
		app.startActivity(intent);
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		mRelativeQid = intent.getStringExtra("relative_qid");
		mFlags = intent.getIntExtra("flags", 0);
		mRelativeName = ToolKit.createRelativeNameFromQid(mRelativeQid, intent.getStringExtra("relative_name"), mFlags);
		mCallType = intent.getStringExtra("call_type");
		mStartCallTime = System.currentTimeMillis();
		setContentView(R.layout.os_call_activity);
		initCallInfoAndInterface();

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("relative_qid", mRelativeQid);
		data.put("call_type", mCallType);
		// The boolean extra is sent to the server as "1" or "0".
		data.put("call_transferring", intent.getBooleanExtra("call_transferring", false) ? "1" : "0");
		ServerMessageDispatcher.sendMessage(3, data);
		// Started right after the request, so the 60 s are counted from the moment 3 is sent.
		mHandler.postDelayed(mTimeOut, CALL_TIME_OUT);
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 3, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 4, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC },
				{ 6, SHOW_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 63, SHOW_MESSAGE_DESC, SHOW_MESSAGE_DESC } };
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
		Log.d(TAG, "onMessageReceived " + msg + " state=" + serverMessage.getState());
		switch (msg) {
		case 3:
			// 带 call_type 的 3 是别人的呼叫请求，不是本呼叫的应答
			if (serverMessage.getData().containsKey("call_type") || isSuccessed(serverMessage)) {
				break;
			}
			// 对方不在线
			endCall(2);
			// When callByMobilePhone returns true the screen stays open, and its prompt closes the
			// screen later.
			if (!callByMobilePhone()) {
				finish();
			}
			break;
		case 4:
			// A failed 4 is ignored here, and the call keeps waiting for another reply or the
			// timeout.
			if (isSuccessed(serverMessage)) {
				// State 3 records the call as connected with the current time as its end; the
				// video screen later writes the real end time.
				long detailId = endCall(3);
				mToVideo = true;
				toVideo(this, mRelativeQid, mRelativeName, mFlags, serverMessage, detailId);
				finish();
			}
			break;
		case 6:
		case 63:
			// 拒绝或忙
			endCall(2);
			finish();
			break;
		}
	}

	/** 接通（4）后转到通话界面，呼出和呼入共用 */
	static void toVideo(Activity from, String relativeQid, String relativeName, int flags,
			ServerMessage serverMessage, long detailId) {
		// Index 2 selects the video screen class; both call screens pass themselves as from.
		Intent intent = new Intent(from, NVideoApp.getInstance().getClassByIndex(2));
		intent.putExtra("method", 4);
		intent.putExtra("relative_qid", relativeQid);
		intent.putExtra("relative_name", relativeName);
		intent.putExtra("flags", flags);
		// Taken from the room data, so it is how the callee answered rather than how the call was
		// placed; a video call answered with audio gives "0".
		intent.putExtra("call_type", (String) serverMessage.getData().get("call_type"));
		intent.putExtra("call_connected_data", serverMessage);
		intent.putExtra("call_record_detail_id", detailId);
		from.startActivity(intent);
	}

	/**
	 * 呼叫结束，记下明细
	 * @return 明细的id
	 */
	private long endCall(int state) {
		mCallEnded = true;
		mHandler.removeCallbacks(mTimeOut);
		long now = System.currentTimeMillis();
		return TableCallRecordDetail.addCallRecordDetail(mRelativeQid, mRelativeName, mFlags, state,
				mStartCallTime, 3 == state ? now : mStartCallTime);
	}

	@Override
	protected void onDestroy() {
		// 挂断键、返回键、超时：取消呼叫
		if (!mCallEnded) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("relative_qid", mRelativeQid);
			ServerMessageDispatcher.sendMessage(7, data);
			endCall(2);
		}
		mHandler.removeCallbacks(mTimeOut);
		// Once mToVideo is set, the video screen resets the call state.
		if (!mToVideo) {
			NVideoApp.getInstance().callChanged(false);
		}
		super.onDestroy();
	}

	protected void initCallInfoAndInterface() {
		((TextView) findViewById(R.id.callName)).setText(mRelativeName);
		((TextView) findViewById(R.id.callStatusText)).setText(R.string.call_out_tips);
		// Outgoing calls reuse the incoming-call layout, so the accept buttons are hidden here.
		findViewById(R.id.accept_audio_button).setVisibility(View.GONE);
		findViewById(R.id.accept_video_button).setVisibility(View.GONE);
		findViewById(R.id.hangup_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing goes through onDestroy, which cancels the call with 7.
				finish();
			}
		});
	}

	protected void setViewBackground(int viewId, int drawableId) {
		findViewById(viewId).setBackgroundResource(drawableId);
	}

	/**
	 * 对方不在线时改用电话呼叫
	 * @return true 已弹出电话呼叫提示（由提示关闭本界面），false 无法通过电话呼叫
	 */
	protected abstract boolean callByMobilePhone();

	/**
	 * 关闭请求呼叫界面
	 */
	protected void closeRequestArea() {
		// The view is looked up in the layout set in init, so this works only after init has run.
		findViewById(R.id.requestArea).setVisibility(View.GONE);
	}

	/**
	 * Returns the raw qid from the intent, not the display name built in init.
	 */
	protected String getRelativeQidForDisplay() {
		return mRelativeQid;
	}
}
