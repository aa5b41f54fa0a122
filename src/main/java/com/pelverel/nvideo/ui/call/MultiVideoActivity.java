/*
 * The multi-party video call screen, which fills in the hooks of MultiVideoActivityAbstract. It
 * wires the extra call buttons and sizes the participant grid as one row of fixed-width cells. It
 * sets which buttons are visible from the base class's isOnVideo, isAudioTalk, hasSwitchedToTv and
 * mRelativeData. Clicks toggle the speaker, send a switch-to-TV message, or flip between audio and
 * video for every participant. Tapping a grid item rebuilds the layout and grid around the tapped
 * participant's id.
 */
package com.pelverel.nvideo.ui.call;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;

import java.util.HashMap;
import java.util.Map;

public class MultiVideoActivity extends MultiVideoActivityAbstract {

	private Button switchToTvBtn;// 切换到电视按钮
	private Button moreBtn;// 更多按钮
	private Button audioOutputBtn;// 音频输出切换(听筒，扬声器)
	private Button audioVideoSwitchBtn;// 视频通话切换音频通话
	private Button recordBtn;

	@Override
	protected void initViewUnit() {
	}

	@Override
	protected void init() {
		// The base init must run first. The grid is then built around the user's own account id,
		// and when no relative data was prepared, the participant named by the request's
		// relative_qid is added.
		super.init();
		refreshGridView(Integer.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID));
		if (mRelativeData == null) {
			addParticipantByQid((String) requestMap.get("relative_qid"), true);
		}
	}

	@Override
	protected void InitialLayout() {
		// The base layout is set up first, and only then are this screen's buttons looked up and
		// given this as their listener.
		super.InitialLayout();
		audioVideoSwitchBtn = (Button) findViewById(R.id.audio_video_switch_button);
		audioVideoSwitchBtn.setOnClickListener(this);
		moreBtn = (Button) findViewById(R.id.video_more_button);
		moreBtn.setOnClickListener(this);
		switchToTvBtn = (Button) findViewById(R.id.switchtotv_button);
		switchToTvBtn.setOnClickListener(this);
		audioOutputBtn = (Button) findViewById(R.id.audio_output_button);
		audioOutputBtn.setOnClickListener(this);
		recordBtn = (Button) findViewById(R.id.record_button);
		recordBtn.setOnClickListener(this);
		// InitialLayout is also re-run from onItemClick, so the record icon is re-applied from the
		// current startRecordVideo value each time.
		recordBtn.setBackgroundResource(startRecordVideo ? R.drawable.video_record_start
				: R.drawable.video_record_button);
	}

	@Override
	protected void setGridView() {
		if (isOnVideo) {
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			// The button bar is measured with UNSPECIFIED specs to get its natural width before
			// layout, so that width can be taken off the screen width.
			bt_layout.measure(w, h);

			int count = 0;
			if (null != mGridRelativeData) {
				count = mGridRelativeData.size();
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthSum = dm.widthPixels;
			int width = widthSum - bt_layout.getMeasuredWidth();
			// A third of the remaining width becomes each cell's width, and the height keeps the
			// screen's aspect ratio. For example, a 1080x1920 screen with a 180 px bar gives 900 /
			// 3 = 300 wide and 300 * 1920 / 1080 = 533 high.
			itemWidth = width / 3;
			itemHeight = itemWidth * dm.heightPixels / widthSum;// 等比例去适配

			// With one column per participant and the grid as wide as all cells plus 2 px spacing
			// each, the participants lie in a single row. Three participants of 300 px give a
			// width of 906.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(itemWidth + 2) * count,
					LinearLayout.LayoutParams.MATCH_PARENT);
			multiVideoGridView.setLayoutParams(params);
			multiVideoGridView.setColumnWidth(itemWidth);
			multiVideoGridView.setHorizontalSpacing(2);
			multiVideoGridView.setStretchMode(GridView.NO_STRETCH);
			multiVideoGridView.setNumColumns(count);
			multiVideoGridView.setKeepScreenOn(true);
		}
	}

	@Override
	protected void showButtonOrHide() {
		if (isOnVideo) {
			refuseBtn.setVisibility(View.GONE);
			responseBtn.setVisibility(View.GONE);
			hungupBtn.setVisibility(View.VISIBLE);
			audioVideoSwitchBtn.setVisibility(View.VISIBLE);

			if (isAudioTalk) {
				switchToTvBtn.setVisibility(View.GONE);
				moreBtn.setVisibility(View.GONE);
				// Once the call is on the TV, the audio output button is not made visible here.
				if (!hasSwitchedToTv) {
					audioOutputBtn.setVisibility(View.VISIBLE);
				}
			} else {
				switchToTvBtn.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.VISIBLE);
				audioOutputBtn.setVisibility(View.GONE);
			}
		} else {
			// With no relative data, the screen shows the refuse and answer pair.
			if (mRelativeData == null) {
				refuseBtn.setVisibility(View.VISIBLE);
				responseBtn.setVisibility(View.VISIBLE);
				hungupBtn.setVisibility(View.GONE);
			} else {
				// 主动发起时只显示挂断按钮
				refuseBtn.setVisibility(View.GONE);
				responseBtn.setVisibility(View.GONE);
				hungupBtn.setVisibility(View.VISIBLE);
			}
			moreBtn.setVisibility(View.GONE);
			switchToTvBtn.setVisibility(View.GONE);
			audioOutputBtn.setVisibility(View.GONE);
			audioVideoSwitchBtn.setVisibility(View.GONE);
			// The switch icon is chosen while the button is hidden, so it already matches
			// isAudioTalk when the call goes on video.
			audioVideoSwitchBtn
					.setBackgroundResource(isAudioTalk ? R.drawable.switch_to_video_call_button
							: R.drawable.switch_to_audio_call_button);
		}
	}

	@Override
	protected void doVideoAndAudioOperation(Map<String, Object> mData) {

	}

	/**
	 * <br>
	 * 功能：显示听筒或免提图标
	 */
	private void showAudioOutputBtn() {
		// isSpeakerOn must already be flipped by the caller, because both the icon and openAudio
		// read its new value.
		audioOutputBtn.setVisibility(View.VISIBLE);
		audioOutputBtn
				.setBackgroundResource(isSpeakerOn ? R.drawable.speaker_off_background
						: R.drawable.speaker_on_background);
		openAudio();
	}

	@Override
	public void onClick(View v) {
		// The base class handles the shared buttons first, and this switch adds only this screen's
		// ids.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.audio_output_button:// 听筒扬声器切换按钮
			isSpeakerOn = !isSpeakerOn;
			showAudioOutputBtn();
			break;
		case R.id.switchtotv_button:// 发送切换到电视消息
			// 屏蔽切换电视按钮
			hasSwitchedToTv = true;
			// Room id and enlarged relative id are sent as strings, and the meeting token is
			// copied from mVideoDataMap.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("server_no", AppRunningInfo.getServerNo());
			data.put("room_id", AppRunningInfo.getRoomId() + "");
			data.put("meeting_token", mVideoDataMap.get("meeting_token"));
			data.put("relative_id_of_enlarge", mRelativeOfEnlarge + "");
			data.put("relative_id", AppRunningInfo.ACCOUNT_RELATIVE_ID);
			ServerMessageDispatcher.sendMessage(145, data);
			break;
		case R.id.audio_video_switch_button:
			isAudioTalk = !isAudioTalk;
			closeVideoOrOpen(isAudioTalk);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The relative_id is parsed through String.valueOf, so it works whether the map holds a
		// number or a string. The adapter is cleared before refreshGridView gets the tapped
		// participant's id, the same way init passes the user's own id.
		Map<String, Object> item = (Map<String, Object>) multiVideoAdapter
				.getItem(position);
		InitialLayout();
		multiVideoAdapter = null;
		refreshGridView(Integer.valueOf(String.valueOf(item.get("relative_id"))));
	}

	/**
	 * Every participant's map gets video set to the opposite of isAudioTalk, with audio always on.
	 * refreshAV runs for the enlarged participant before the grid is rebuilt, and runs again with
	 * -1 afterwards.
	 */
	private void closeVideoOrOpen(boolean isAudioTalk) {
		for (Map<String, Object> map : mAllData) {
			map.put("is_video_open", !isAudioTalk);
			map.put("is_audio_open", true);
		}
		refreshAV(mRelativeOfEnlarge, mRelativeOfEnlarge, true, !isAudioTalk);
		refreshGridView(mRelativeOfEnlarge);
		refreshAV(-1, -1, true, !isAudioTalk);
	}
}
