/*
 * Runs a multi-party video call screen for both the inviting side and an invitee. init fills
 * mAllData with self first, then either sends 141 with the chosen relatives' qids or takes the
 * pushed 141 as the meeting. The inviter joins the AnyChat room when its 141 reply succeeds; the
 * invitee joins on tapping answer, which also sends 142 state "1". Incoming refusals (142 state
 * "0") and departures (143) shrink mAllData. refreshGridView splits that list into the enlarged
 * participant on the background surface and the rest in the grid. Subclasses supply view setup,
 * grid sizing, button visibility and server AV operations, and onDestroy sends 143 and leaves the
 * room.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatDefine;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多方视频通话界面的基类：一人放大显示，其他参加者排成一行；发起、应邀（拒绝、接听）、挂断；
 * 参加者的摄像头和话筒（AnyChat）；本地录像
 * <p>
 * 发起时 Intent 带所选亲友 MultiVideoOfSelectRelativeActivity.DATA_TOKEN（relative_id、relative_qid 等）；
 * 应邀时带 "call_incoming_data"：服务器推送的 141。
 * <p>
 * 本类收发的消息：
 * <ul>
 * <li>C→S 141 {list_of_relative_qid}：发起多方通话。应答 141 state 1 与推给被邀请者的 141 的 data 为会议数据
 * {server_no, room_id, meeting_token, relative_id 与 relative_qid 发起者, list_of_relative [{relative_id, relative_qid}] 全部参加者}。</li>
 * <li>C→S 142 {meeting_token, state "1" 接听 / "0" 拒绝}；服务器转给其他参加者 142 {relative_id, state}。</li>
 * <li>C→S 143 {meeting_token}：离开；服务器转给其他参加者 143 {relative_id}。</li>
 * </ul>
 */
public abstract class MultiVideoActivityAbstract extends AbstractStandardActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "MultiVideoActivityAbstract";

	/**
	 * Flipped by the record button; true while the enlarged participant's video and audio are
	 * being recorded locally.
	 */
	protected boolean startRecordVideo;
	/** 已进入会议的房间 */
	protected boolean isOnVideo;
	/**
	 * When true, participants are added with is_video_open false and joinRoom opens only their
	 * microphones, so no surface gets bound.
	 */
	protected boolean isAudioTalk;
	/**
	 * Read by openAudio; the speakerphone starts on.
	 */
	protected boolean isSpeakerOn = true;
	protected boolean hasSwitchedToTv;
	/**
	 * Layout size that the adapter's getView gives to every grid cell.
	 */
	protected int itemWidth;
	protected int itemHeight;
	/** 放大显示的参加者 */
	protected int mRelativeOfEnlarge;
	protected View bt_layout;
	protected View refuseBtn;
	protected View responseBtn;
	protected View hungupBtn;
	protected GridView multiVideoGridView;
	protected BaseAdapter multiVideoAdapter;
	/** 邀请（推送 141）的数据，发起时为 null */
	protected Map<String, Object> requestMap;
	/** 会议数据 */
	protected Map<String, Object> mVideoDataMap;
	/** 发起时所选的亲友，应邀时为 null */
	protected List<Map<String, Object>> mRelativeData;
	/** 放大者以外的参加者 */
	protected List<Map<String, Object>> mGridRelativeData;
	/** 全部参加者（含自己）：relative_id、relative_qid、is_video_open、is_audio_open */
	protected List<Map<String, Object>> mAllData = new ArrayList<Map<String, Object>>();

	private AnyChatCoreSDK mAnyChatSDK;

	/**
	 * Self is added before anything else, so mAllData always holds at least the local account. A
	 * non-null DATA_TOKEN list means this side invites: each chosen relative is listed and their
	 * qids go out in 141. Otherwise the pushed 141 is the meeting and its participants are merged
	 * in. The views are built only after the list exists.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		setContentView(R.layout.os_multi_video_activity);
		mAnyChatSDK = AnyChatCoreSDK.getInstance(this);
		NVideoApp.getInstance().callChanged(true);
		Intent intent = getIntent();
		addParticipant(AppRunningInfo.ACCOUNT_RELATIVE_ID, AppRunningInfo.ACCOUNT_RELATIVE_QID);
		mRelativeData = (List<Map<String, Object>>) intent.getSerializableExtra(MultiVideoOfSelectRelativeActivity.DATA_TOKEN);
		if (mRelativeData != null) {
			ArrayList<String> qids = new ArrayList<String>();
			for (Map<String, Object> relative : mRelativeData) {
				addParticipant(String.valueOf(relative.get("relative_id")), (String) relative.get("relative_qid"));
				qids.add((String) relative.get("relative_qid"));
			}
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("list_of_relative_qid", qids);
			ServerMessageDispatcher.sendMessage(141, data);
		} else {
			// The invitee does not enter the room here; that waits for the answer button.
			requestMap = ((ServerMessage) intent.getSerializableExtra("call_incoming_data")).getData();
			setMeeting(requestMap);
		}
		initViewUnit();
		InitialLayout();
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	protected abstract void initViewUnit();

	/**
	 * Only the three call buttons and the grid get listeners here; video_more_button and
	 * record_button, which onClick also handles, are not registered in this class.
	 */
	protected void InitialLayout() {
		bt_layout = findViewById(R.id.bt_layout);
		refuseBtn = findViewById(R.id.refuseBtn);
		responseBtn = findViewById(R.id.responseBtn);
		hungupBtn = findViewById(R.id.hungupBtn);
		multiVideoGridView = (GridView) findViewById(R.id.multi_video_grid_view);
		refuseBtn.setOnClickListener(this);
		responseBtn.setOnClickListener(this);
		hungupBtn.setOnClickListener(this);
		multiVideoGridView.setOnItemClickListener(this);
	}

	protected abstract void setGridView();

	protected abstract void showButtonOrHide();

	protected abstract void doVideoAndAudioOperation(Map<String, Object> data);

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 141, HIDE_MESSAGE_DESC, SHOW_MESSAGE_DESC }, { 142, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC },
				{ 143, HIDE_MESSAGE_DESC, HIDE_MESSAGE_DESC } };
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
		Log.d(TAG, "onMessageReceived " + msg + " state=" + serverMessage.getState());
		Map<String, Object> data = serverMessage.getData();
		switch (msg) {
		// Both the inviter's own reply and any pushed invite arrive as 141. Only an inviter that
		// has not yet joined acts on it: success stores the meeting and joins, failure closes the
		// screen.
		case 141:
			// 本界面只处理自己发起的应答
			if (mRelativeData == null || isOnVideo) {
				break;
			}
			if (isSuccessed(serverMessage)) {
				setMeeting(data);
				joinRoom();
			} else {
				finish();
			}
			break;
		case 142:
			// A state other than "0" is an acceptance and needs nothing, since the participant is
			// already listed. "0" falls through to the 143 branch, so a refusal removes them
			// exactly like leaving.
			if (!"0".equals(data.get("state"))) {
				break;
			}
			// 拒绝与离开一样
		case 143:
			// String.valueOf lets the id arrive as a number or a string and still match the String
			// stored in mAllData.
			removeParticipant(String.valueOf(data.get("relative_id")));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Answering sends 142 state "1" before joining. Refusing sends "0" and closes; onDestroy
		// then sends no 143, because the invitee has neither isOnVideo nor mRelativeData.
		if (R.id.responseBtn == id) {
			sendAnswer("1");
			joinRoom();
		} else if (R.id.refuseBtn == id) {
			sendAnswer("0");
			finish();
		} else if (R.id.hungupBtn == id) {
			// Only closes the screen; onDestroy sends 143 and leaves the room.
			finish();
		} else if (R.id.video_more_button == id) {
			View record = findViewById(R.id.record_button);
			// Toggles the record button between shown and gone.
			record.setVisibility(record.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (R.id.record_button == id) {
			// Each tap flips recording. The temp folder is set only when starting, and the same
			// StreamRecordCtrl call with 1 or 0 starts or stops recording of mRelativeOfEnlarge.
			startRecordVideo = !startRecordVideo;
			v.setBackgroundResource(startRecordVideo ? R.drawable.video_record_start : R.drawable.video_record_button);
			if (startRecordVideo) {
				AnyChatCoreSDK.SetSDKOptionString(AnyChatDefine.BRAC_SO_RECORD_TMPDIR,
						VideoActivityAbstract.getRecordFolderOfToday().getPath());
			}
			mAnyChatSDK.StreamRecordCtrl(mRelativeOfEnlarge, startRecordVideo ? 1 : 0,
					AnyChatDefine.ANYCHAT_RECORD_FLAGS_VIDEO | AnyChatDefine.ANYCHAT_RECORD_FLAGS_AUDIO, 0);
		}
	}

	/**
	 * 加入参加者
	 * @param enlarge 放大显示他
	 */
	protected void addParticipantByQid(String relativeQid, boolean enlarge) {
		// The lookup is by qid, so a qid already listed is never added twice; with enlarge set,
		// that participant becomes the one shown large.
		Map<String, Object> participant = findParticipant("relative_qid", relativeQid);
		if (participant == null) {
			participant = addParticipant(String.valueOf(requestMap.get("relative_id")), relativeQid);
		}
		if (enlarge) {
			// relative_id is always stored as a String by addParticipant, hence the String round
			// trip before parsing.
			refreshGridView(Integer.parseInt(String.valueOf(participant.get("relative_id"))));
		}
	}

	/** 按免提设置输出声音 */
	protected void openAudio() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(isSpeakerOn);
	}

	/**
	 * 开关某人的摄像头和话筒
	 * @param videoUserId 开关摄像头的用户id，-1 为自己
	 * @param audioUserId 开关话筒的用户id，-1 为自己
	 */
	protected void refreshAV(int videoUserId, int audioUserId, boolean openAudio, boolean openVideo) {
		mAnyChatSDK.UserCameraControl(videoUserId, openVideo ? 1 : 0);
		mAnyChatSDK.UserSpeakControl(audioUserId, openAudio ? 1 : 0);
	}

	/**
	 * 放大显示该参加者，其他人排成一行
	 */
	protected void refreshGridView(int relativeId) {
		// A new list is built on every call; the adapter reads the field each time, so
		// notifyDataSetChanged picks it up. Example: mAllData ids "10", "20", "30" with relativeId
		// 20 puts 10 and 30 in the grid and 20 on the background surface.
		mRelativeOfEnlarge = relativeId;
		mGridRelativeData = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> participant : mAllData) {
			if (!String.valueOf(relativeId).equals(participant.get("relative_id"))) {
				mGridRelativeData.add(participant);
			}
		}
		Map<String, Object> enlarged = findParticipant("relative_id", String.valueOf(relativeId));
		// bindVideo does nothing before the room is joined, so before answering the surfaces stay
		// empty.
		bindVideo((SurfaceView) findViewById(R.id.bg_suface_view), enlarged);
		setGridView();
		// The adapter is created once; later regroupings only notify it.
		if (multiVideoAdapter == null) {
			multiVideoAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return mGridRelativeData.size();
				}

				@Override
				public Object getItem(int position) {
					return mGridRelativeData.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// convertView is not reused, so each cell gets a fresh surface bound to its
					// own participant.
					View view = getLayoutInflater().inflate(R.layout.os_multi_video_activity_item, parent, false);
					view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
					bindVideo((SurfaceView) view.findViewById(R.id.relative_suface_view), mGridRelativeData.get(position));
					return view;
				}
			};
			multiVideoGridView.setAdapter(multiVideoAdapter);
		} else {
			multiVideoAdapter.notifyDataSetChanged();
		}
		// Buttons are re-evaluated after every regrouping, including after a removal.
		showButtonOrHide();
	}

	/** 在会议中且他开着摄像头时，窗口显示他的视频 */
	private void bindVideo(SurfaceView view, Map<String, Object> participant) {
		// A surface is bound only when in the room, the participant exists and their video is
		// open. bindVideo returns a slot index, and SetVideoUser ties that slot to the user id.
		if (isOnVideo && participant != null && Boolean.TRUE.equals(participant.get("is_video_open"))) {
			int index = mAnyChatSDK.mVideoHelper.bindVideo(view.getHolder());
			mAnyChatSDK.mVideoHelper.SetVideoUser(index, Integer.parseInt((String) participant.get("relative_id")));
		}
	}

	/**
	 * New entries start with audio open and video open unless isAudioTalk. Nothing here checks for
	 * duplicates; setMeeting and addParticipantByQid look up the qid first.
	 */
	private Map<String, Object> addParticipant(String relativeId, String relativeQid) {
		Map<String, Object> participant = new HashMap<String, Object>();
		participant.put("relative_id", relativeId);
		participant.put("relative_qid", relativeQid);
		participant.put("is_video_open", !isAudioTalk);
		participant.put("is_audio_open", true);
		mAllData.add(participant);
		return participant;
	}

	private Map<String, Object> findParticipant(String key, String value) {
		for (Map<String, Object> participant : mAllData) {
			// Plain string equality; a null value never matches and the first match wins.
			if (value != null && value.equals(participant.get(key))) {
				return participant;
			}
		}
		return null;
	}

	/** 有人拒绝或离开；只剩自己时结束 */
	private void removeParticipant(String relativeId) {
		Map<String, Object> participant = findParticipant("relative_id", relativeId);
		// An unknown id is ignored, so a repeated 143, or a 142 refusal for someone already gone,
		// changes nothing.
		if (participant == null) {
			return;
		}
		mAllData.remove(participant);
		// Closes the leaver's camera and microphone in the room.
		refreshAV(Integer.parseInt(relativeId), Integer.parseInt(relativeId), false, false);
		// Self is always in the list, so size 1 means everyone else has gone. Example: 3
		// participants, one leaves, 2 remain and the grid is redrawn; the next leaves, 1 remains
		// and the screen closes.
		if (mAllData.size() <= 1) {
			finish();
		} else {
			// If the enlarged person left, self is enlarged instead; otherwise the same person
			// stays large.
			refreshGridView(String.valueOf(mRelativeOfEnlarge).equals(relativeId)
					? Integer.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID) : mRelativeOfEnlarge);
		}
	}

	/** 记下会议数据，补上列表中还没有的参加者 */
	@SuppressWarnings("unchecked")
	private void setMeeting(Map<String, Object> data) {
		// Stores the meeting for sendAnswer and onDestroy, and puts server_no and room_id into
		// AppRunningInfo, where enterRoom reads the room to join.
		mVideoDataMap = data;
		AppRunningInfo.setCallRoom(String.valueOf(data.get("server_no")),
				Integer.parseInt(String.valueOf(data.get("room_id"))), 0);
		List<Map<String, Object>> all = (List<Map<String, Object>>) data.get("list_of_relative");
		if (all != null) {
			for (Map<String, Object> relative : all) {
				// The dedupe is by qid, so self and the inviter's preselected relatives are not
				// listed twice.
				if (findParticipant("relative_qid", (String) relative.get("relative_qid")) == null) {
					addParticipant(String.valueOf(relative.get("relative_id")), (String) relative.get("relative_qid"));
				}
			}
		}
	}

	/** 进入会议的房间，打开全部参加者的音视频 */
	private void joinRoom() {
		// Must follow setMeeting, because enterRoom takes the room from AppRunningInfo. isOnVideo
		// is set before refreshGridView so that bindVideo actually binds surfaces.
		VideoActivityAbstract.enterRoom(mAnyChatSDK, this);
		isOnVideo = true;
		for (Map<String, Object> participant : mAllData) {
			int userId = Integer.parseInt((String) participant.get("relative_id"));
			refreshAV(userId, userId, true, !isAudioTalk);
		}
		openAudio();
		refreshGridView(mRelativeOfEnlarge);
	}

	private void sendAnswer(String state) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Needs mVideoDataMap, which init sets for invitees from the pushed 141.
		data.put("meeting_token", mVideoDataMap.get("meeting_token"));
		data.put("state", state);
		ServerMessageDispatcher.sendMessage(142, data);
	}

	@Override
	protected void onDestroy() {
		// 已在会议中或正在发起时离开会议
		if (isOnVideo || mRelativeData != null) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("meeting_token", mVideoDataMap == null ? null : mVideoDataMap.get("meeting_token"));
			ServerMessageDispatcher.sendMessage(143, data);
		}
		if (isOnVideo) {
			// The room is left only if it was entered.
			VideoActivityAbstract.leaveRoom(mAnyChatSDK);
		}
		NVideoApp.getInstance().callChanged(false);
		super.onDestroy();
	}
}
