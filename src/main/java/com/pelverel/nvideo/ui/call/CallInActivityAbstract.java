/*
 * Base screen for an incoming call. init reads the call from the intent and looks up the caller in
 * the relative book. It then either answers at once (answer_type 1) or rings with a 60-second
 * timeout. Answering sends 4 and waits: a successful 4 hands the room data to the video screen
 * through CallOutActivityAbstract.toVideo, while a failed 4 or a 7 ends as missed. Every exit
 * records one call detail through endCall; mCallEnded lets onDestroy turn any other exit into a
 * rejection with message 6.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 呼入界面的基类：振铃，以音频或视频接听，拒接，超时；未接时记下未接来电并通知
 * <p>
 * 来电取自 Intent 的 "call_incoming_data"（后台服务收到的 3）。信令与转到通话界面的 extra 见 CallOutActivityAbstract。
 */
public abstract class CallInActivityAbstract extends AbstractStandardActivity {
	private static final String TAG = "CallInActivityAbstract";
	/** 振铃的时长 */
	private static final int CALL_TIME_OUT = 60000;

	/** 接听方式：1 自动接听（不显示接听、挂断键） */
	protected int answer_type;

	private String mRelativeQid;
	private String mRelativeName;
	private String mCallType;
	private int mFlags;
	private long mStartCallTime;
	/** 呼叫已结束（接听、未接、拒接），不需再拒接 */
	private boolean mCallEnded;
	/** 已接听，等待房间数据 */
	private boolean mAnswered;
	private boolean mToVideo;
	private Ringtone mRingtone;
	private Handler mHandler = new Handler();

	private Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			// 通知主叫停止呼叫
			sendToCaller(6);
			missCall();
		}
	};

	@Override
	protected void init() {
		// The extra must be a serialized message whose data holds relative_qid and call_type;
		// answer_type and relative_name are optional.
		ServerMessage request = ServerMessage.createServerMessage(getIntent().getSerializableExtra("call_incoming_data"));
		Map<String, Object> data = request.getData();
		mRelativeQid = (String) data.get("relative_qid");
		mCallType = (String) data.get("call_type");
		if (data.get("answer_type") != null) {
			// answer_type is converted through its string form, so both 1 and "1" give 1.
			answer_type = Integer.parseInt(String.valueOf(data.get("answer_type")));
		}
		// The result is used without a null check. The stored name wins over the name sent with
		// the call, and flags stay 0 when the row has none.
		Map<String, Object> relative = TableRelativeBook.getRelativeByQid(mRelativeQid);
		String name = (String) relative.get("relative_name");
		if (name == null) {
			name = (String) data.get("relative_name");
		}
		if (relative.get("flags") != null) {
			mFlags = ((Long) relative.get("flags")).intValue();
		}
		mRelativeName = ToolKit.createRelativeNameFromQid(mRelativeQid, name, mFlags);
		mStartCallTime = System.currentTimeMillis();
		setContentView(R.layout.os_call_activity);
		initCallInfoAndInterface();
		setupAcceptButton(findViewById(R.id.accept_video_button), findViewById(R.id.accept_audio_button));

		// Auto answer skips ringing and the timeout, so this call can never end as missed through
		// the timeout.
		if (answer_type == 1) {
			answer(mCallType);
		} else {
			mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (mRingtone != null) {
				mRingtone.play();
			}
			// If nobody answers within 60 s, mTimeOut tells the caller with 6 and records a missed
			// call.
			mHandler.postDelayed(mTimeOut, CALL_TIME_OUT);
		}
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 4, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC }, { 7, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC } };
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
		Log.d(TAG, "onMessageReceived " + msg + " state=" + serverMessage.getState());
		switch (msg) {
		case 4:
			// A 4 that arrives before this side has answered is ignored.
			if (!mAnswered) {
				break;
			}
			if (isSuccessed(serverMessage)) {
				// Records state 1 with the current time as its end; the returned id travels to the
				// video screen.
				long detailId = endCall(1);
				// Set before finish so that onDestroy leaves the call state for the video screen
				// to reset.
				mToVideo = true;
				CallOutActivityAbstract.toVideo(this, mRelativeQid, mRelativeName, mFlags, serverMessage, detailId);
				finish();
			} else {
				// 主叫已挂断
				missCall();
			}
			break;
		case 7:
			// 主叫在接听前挂断
			missCall();
			break;
		}
	}

	/** 未接：记下未接来电并通知 */
	private void missCall() {
		// State 0 means missed; it is used for the timeout, a hang-up by the caller (7) and a
		// failed 4.
		endCall(0);
		notifyMissedCall();
		finish();
	}

	private void answer(String callType) {
		Log.d(TAG, "answer " + callType);
		// Set before 4 is sent, so the server's reply is not discarded as early.
		mAnswered = true;
		stopRinging();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("relative_qid", mRelativeQid);
		data.put("call_type", callType);
		ServerMessageDispatcher.sendMessage(4, data);
	}

	private void sendToCaller(int msg) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("relative_qid", mRelativeQid);
		ServerMessageDispatcher.sendMessage(msg, data);
	}

	private void stopRinging() {
		mHandler.removeCallbacks(mTimeOut);
		if (mRingtone != null) {
			mRingtone.stop();
		}
	}

	/**
	 * 呼叫结束，记下明细
	 * @return 明细的id
	 */
	private long endCall(int state) {
		// Marks the call ended first, so onDestroy neither sends 6 nor records a second detail.
		mCallEnded = true;
		stopRinging();
		return TableCallRecordDetail.addCallRecordDetail(mRelativeQid, mRelativeName, mFlags, state,
				mStartCallTime, 1 == state ? System.currentTimeMillis() : mStartCallTime);
	}

	@Override
	protected void onDestroy() {
		// 挂断键、返回键：拒接
		if (!mCallEnded) {
			sendToCaller(6);
			endCall(4);
		}
		stopRinging();
		// The call state is cleared here unless the video screen has taken the call over.
		if (!mToVideo) {
			NVideoApp.getInstance().callChanged(false);
		}
		super.onDestroy();
	}

	/**
	 * A call_type of "0" shows the audio text; any other value, including null, shows the video
	 * text.
	 */
	protected void initCallInfoAndInterface() {
		((TextView) findViewById(R.id.callName)).setText(mRelativeName);
		((TextView) findViewById(R.id.callStatusText)).setText("0".equals(mCallType) ? R.string.call_audio : R.string.call_video);
	}

	protected void setViewBackground(int viewId, int drawableId) {
		findViewById(viewId).setBackgroundResource(drawableId);
	}

	/**
	 * The video accept button answers with "1" and the audio button with "0"; hangup only
	 * finishes, which onDestroy records as a rejection.
	 */
	protected void setupAcceptButton(View asVideo, View asAudio) {
		asVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer("1");
			}
		});
		asAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer("0");
			}
		});
		findViewById(R.id.hangup_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 显示未接来电通知 */
	protected abstract void notifyMissedCall();

	protected String getCallType() {
		return mCallType;
	}
}
