/*
 * Drives the screen of a video or audio call. It sets the audio mode, wires the call buttons and
 * two popups, and turns clicks, server messages and proximity readings into camera, microphone,
 * recording and TV-switch requests. doVideoAndAudioOperation applies server operation lists to the
 * open-camera flags, then rebuilds orientation, views and buttons from them through
 * changeScreenOrientation, refreshRemoteView and showButton. The button timer, the recording blink
 * and the ping result all run through the shared mHandler. InitialLayout must finish before the
 * views are used, and initLayoutOK guards touches for this; init saves the audio mode that
 * onDestroy restores.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.PopWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 通话界面
*/
@SuppressLint("HandlerLeak")
public final class VideoActivity extends VideoActivityAbstract implements SensorEventListener {
	private static final String TAG = "VideoActivity"; //调试TAG使用
	
	/**
	 * Proximity readings at or below this value switch a video call to audio in onSensorChanged;
	 * the comparison is inclusive.
	 */
	private static final float DISTANCE_OF_CLOSE_CAMERA = 0.5f;
	/**
	 * Blink period in milliseconds for the recording indicator; each flashText run toggles
	 * visibility once, so a full on-off cycle takes 600 ms.
	 */
	private static final int FLASH_TEXT_DELAY_TIME = 300;
	/**
	 * Milliseconds the buttons stay visible after showButtonThenHide before hideAllButtons runs.
	 */
	private static final int HIDE_BUTTON_DELAY = 5000;
	
	/**
	 * Set only when the proximity sensor itself switched the call to audio, so a far reading
	 * undoes just that switch and leaves a switch made by button alone.
	 */
	private boolean hasSwitchToAudioForDistance = false;
	/**
	 * Cleared when a popup is requested and set afterwards; message 61 reopens the quality popup
	 * only while it is set, so a quality list that arrives after popQualitySet asked the server
	 * gets shown then.
	 */
	private boolean showVideoDialog = false;
	private int mOldAudioMode;
	
	/**
	 * Set by onPause when a phone call has taken over; onResume then rebuilds the SDK audio player
	 * and recorder that onPause released.
	 */
	private boolean hasIncomingCall = false;//是否有来电了
	/**
	 * Guards onTouchEvent so touches before InitialLayout finishes do not run the button
	 * runnables, which use views found there.
	 */
	private boolean initLayoutOK = false;
	/**
	 * Lets showButton choose the speaker default and push it to AudioManager only on its first
	 * call, so later layout updates keep the user's choice.
	 */
	private boolean firstTime = true;  //是否是第一次显示button
	/**
	 * Parsed from switch_type in doVideoAndAudioOperation: true for "1", while hasSwitchedToTv is
	 * true for "1" or "0". With both set the TV tip is hidden; with only hasSwitchedToTv it is
	 * shown.
	 */
	private boolean doubleSwitchToTv;
	private boolean hasSwitchedToTv;
	private VideoPhoneStateListener mPhoneStateListener;
	private SensorManager mSensorManger;
	private TelephonyManager mTelephonyManager;
	private Button audioVideoSwitchBtn;
	private Button qualitySetBtn;
	private Button switchToTvBtn;
	private Button moreOperateBtn;
	private Button audioOutputBtn;
	private Button switchCameraBtn;
	private Button recordBtn;
	private Button captureBtn;
    private View allButtonContainer;
	private View mMoreOperateView;
	private View recordingText;
	private View mQualitySetView;
	private PopWindow mQualitySetPop;
	private PopWindow mMoreOperatePop;
	
    /**
     * Toggles the recording indicator and reposts itself while startRecordVideo holds; once
     * recording stops, the next run hides the view and does not repost, which ends the loop.
     */
    private Runnable flashText = new Runnable() { 
    	@Override 
		public void run() { 
        	final View view = recordingText;
        	final Handler handler = mHandler;
            if (view != null && handler != null) {
            	if (startRecordVideo) {
	                if (view.getVisibility() == View.VISIBLE) {
	                	view.setVisibility(View.GONE); 
	                } else {
	                	view.setVisibility(View.VISIBLE);
	                }
	                
	                handler.postDelayed(this, FLASH_TEXT_DELAY_TIME);
            	} else {
            		view.setVisibility(View.GONE);
            	}
            }
        } 
    };
    
    /**
     * Dismisses both popups with the buttons so no popup is left over hidden buttons; the quality
     * button sits outside allButtonContainer, so it is hidden separately.
     */
    private Runnable hideAllButtons = new Runnable() { 
    	@Override 
		public void run() { 
            mQualitySetPop.dismissPopWindow();
            mMoreOperatePop.dismissPopWindow();
            qualitySetBtn.setVisibility(View.INVISIBLE);
            allButtonContainer.setVisibility(View.INVISIBLE);
        } 
    };
    
    /**
     * The quality button's tag holds the visibility showButton last chose, so the button comes
     * back only when remote video is on; the container is always shown.
     */
    private Runnable showAllButtons = new Runnable() { 
    	@Override 
		public void run() { 
            Integer qv = (Integer) qualitySetBtn.getTag();
            if (qv != null && qv == View.VISIBLE) {
                qualitySetBtn.setVisibility(View.VISIBLE);
            }
            allButtonContainer.setVisibility(View.VISIBLE);
        } 
    };

	@Override
	protected void init() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOldAudioMode = am.getMode();
        int newMode = NVideoApp.getInstance().getAudioSetting()[0];
        if (mOldAudioMode != newMode){
            am.setMode(newMode);
        }
        super.init();
	}

	@Override
	protected void InitialLayout() {
		super.InitialLayout();
		mPhoneStateListener = new VideoPhoneStateListener();//PhoneStateListener可以监控通话状态和数据连接状态的变化
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		mSensorManger = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManger.registerListener(this, mSensorManger.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		
		
		// 获取“视频”和“语音”多方通话中切换时显示的按钮
		allButtonContainer = findViewById(R.id.btn_layout);
		audioVideoSwitchBtn = (Button) findViewById(R.id.audio_video_switch_button);
		audioVideoSwitchBtn.setOnClickListener(this);
		switchToTvBtn = (Button) findViewById(R.id.switchtotv_button);
		switchToTvBtn.setOnClickListener(this);
		audioOutputBtn = (Button) findViewById(R.id.audio_output_button);
		audioOutputBtn.setOnClickListener(this);
		qualitySetBtn = (Button) findViewById(R.id.qualitySet);
		qualitySetBtn.setOnClickListener(this);
		moreOperateBtn = (Button) findViewById(R.id.video_more_button);
		moreOperateBtn.setOnClickListener(this);
		mQualitySetView = getLayoutInflater().inflate(R.layout.os_chat_quality_set, null);
		mQualitySetPop = new PopWindow(mQualitySetView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mQualitySetPop.setOutsideTouchable(true);
		// more_operate
		mMoreOperateView = getLayoutInflater().inflate(R.layout.os_chat_video_more, null);
        mMoreOperatePop = new PopWindow(mMoreOperateView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMoreOperatePop.setOutsideTouchable(true);
		switchCameraBtn = (Button) mMoreOperateView.findViewById(R.id.switch_camera_button);
		switchCameraBtn.setOnClickListener(this);
		recordBtn = (Button) mMoreOperateView.findViewById(R.id.record_button);
		recordBtn.setOnClickListener(this);
		// startRecordVideo may already be true when the layout is built, so the icon is matched to
		// it.
		recordBtn.setBackgroundResource(startRecordVideo ? R.drawable.video_record_start : R.drawable.video_record_button);
		captureBtn = (Button) mMoreOperateView.findViewById(R.id.capture_button);
		captureBtn.setOnClickListener(this);
		recordingText = findViewById(R.id.recordingText);
		
		// 设置按钮的显示方式
		showButton(!isAudioResponse, !isAudioTalk, hasSwitchedToTv);
		
		// 初始化远端视频背景
		refreshRemoteView(isAudioResponse && isAudioTalk);
		
		// 初始化本地视频显示
		refreshLocalView(isAudioTalk);
		
		// 屏幕方向
		changeScreenOrientation(isAudioResponse && isAudioTalk);
		
		// 默认会是扬声器模式
		isSpeakerOn = !isAudioResponse || !isAudioTalk;
		
		// Set before the first showButtonThenHide, once every view used by the button runnables
		// has been found.
		initLayoutOK = true;
		
		showButtonThenHide();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		showNotification();
		isActivityPaused = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// In TelephonyManager, 1 is ringing and 2 is off hook; either means a phone call has taken
		// over, so the SDK audio devices and the call's audio and video are released until
		// onResume.
		int state = tm.getCallState();
		if (2 == state || 1 == state) {
			hasIncomingCall = true;

			if (AnyChatCoreSDK.mAudioHelper != null) {
				AnyChatCoreSDK.mAudioHelper.ReleaseAudioPlayer();
				AnyChatCoreSDK.mAudioHelper.ReleaseAudioRecorder();
			}
			closeAV();
		}
		// The proximity listener is removed while paused and registered again in onResume.
		if(mSensorManger != null){
			mSensorManger.unregisterListener(this, mSensorManger.getDefaultSensor(Sensor.TYPE_PROXIMITY));
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This block needs isActivityPaused, which onPause sets.
		if (isActivityPaused) {
			// Messages 113 and 114 can change the record state while paused, so the icon is
			// refreshed.
			recordBtn.setBackgroundResource(startRecordVideo ? R.drawable.video_record_start : R.drawable.video_record_button);
			
			UiKit.cancelNotification();
			// The audio devices are rebuilt only if onPause released them for a phone call.
			if (hasIncomingCall) {
				hasIncomingCall = false;
				if (AnyChatCoreSDK.mAudioHelper != null) {
					AnyChatCoreSDK.mAudioHelper.InitAudioPlayer(0);// 使用默认的音频播放设备
					AnyChatCoreSDK.mAudioHelper.InitAudioRecorder(0);// 使用默认的音频录制设备
				}
			}
			refreshAV();
			if (mSensorManger != null){
				mSensorManger.registerListener(this, mSensorManger.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_UI);
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mHandler != null) {
			// Removing the pending message first collapses a burst of configuration changes into
			// one HANDLER_ADJUST_VIDEO_SIZE, sent 500 ms after the last change.
			mHandler.removeMessages(HANDLER_ADJUST_VIDEO_SIZE);
			mHandler.sendEmptyMessageDelayed(HANDLER_ADJUST_VIDEO_SIZE,
					500);
		}
	}

	/**
	 * Portrait is requested for an audio-only screen and landscape otherwise, and the button row
	 * follows: centred in portrait, against the left edge in landscape. In portrait, addRule with
	 * 0 clears ALIGN_PARENT_LEFT so that CENTER_HORIZONTAL can take effect.
	 */
	private void changeScreenOrientation(boolean isPortrait) {
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		//语音通话按钮布局位置
		
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.btn_layout);// 按钮的主布局
	    RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
	    if (isPortrait) {
		    mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);// 取消靠左
		    mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);// 这样才能设置按钮居中
		} else {
		    mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);// 按钮靠左
		}
		
		mLayout.setLayoutParams(mLayoutParams);
	}

	/**
	 * For an audio-only screen the SDK video binding is cleared and the app background shown;
	 * otherwise the remote view gets the call background.
	 */
	private void refreshRemoteView(boolean isPortrait) {
		if (isPortrait) {
			mAnyChatSDK.mVideoHelper.bindVideo(null);// 音频通话中给bindVideo传null参数，
			// 下次recreate后onBindToFill中videoBindIndex将是-1，这样防止用户进入到视频通话中
			mRemoteView
					.setBackgroundResource(R.drawable.app_background); // 现在背景改为app_background背景图
		} else {
			mRemoteView.setBackgroundResource(R.drawable.audio_talk_background); // 如果是视频通话，背景色全黑
		}
	}

	// 展示按钮，若干秒后把按钮隐藏掉
	private void showButtonThenHide() {
		// Cancelling both pending runnables first makes each call restart the full hide delay, so
		// an earlier hide cannot cut the new display short.
		mHandler.removeCallbacks(showAllButtons);
	    mHandler.removeCallbacks(hideAllButtons);
	    mHandler.post(showAllButtons);
        mHandler.postDelayed(hideAllButtons, HIDE_BUTTON_DELAY);// 在五秒钟后执行hideAllButtons
	}

	// 初始化按钮的显示方式
	private void showButton(boolean isRemoteShow, boolean isLocalShow, boolean hasSwitchedToTv) {
		if (isRemoteShow) {
			// The TV button is hidden when the call or switch partner is the bound TV itself, or
			// when no TV is bound.
			if (mRelativeQidForCall.equals(AppRunningInfo.ACCOUNT_BINDING_TV_QID) 
					||(mRelativeQidForSwitch != null && mRelativeQidForSwitch.equals(AppRunningInfo.ACCOUNT_BINDING_TV_QID))
					|| AppRunningInfo.ACCOUNT_BINDING_TV_QID == null || "".equals(AppRunningInfo.ACCOUNT_BINDING_TV_QID)) {
				switchToTvBtn.setVisibility(View.GONE);
			} else {
				switchToTvBtn.setVisibility(isLocalShow ? View.VISIBLE : View.GONE);// 显示到电视上的按钮
			}
			qualitySetBtn.setVisibility(View.VISIBLE);
			// The tag keeps the intended visibility for showAllButtons, which reads it after
			// hideAllButtons has made the button invisible.
			qualitySetBtn.setTag(View.VISIBLE);
		} else {
			switchToTvBtn.setVisibility(View.GONE);
			qualitySetBtn.setVisibility(View.GONE);
			qualitySetBtn.setTag(View.GONE);
		}
		switchCameraBtn.setVisibility(isLocalShow ? View.VISIBLE : View.GONE);// 切换摄像头的按钮
		// 切换扬声器的按钮
		if (firstTime) {
			// 有视频时使用扬声器，只有语音通话时使用听筒
			isSpeakerOn = isLocalShow || isRemoteShow;
			showAudioOutputBtn(true);
			firstTime = false;
		}

		// On the TV the speaker and audio/video buttons are hidden, and the tip shows unless
		// doubleSwitchToTv is set.
		if (hasSwitchedToTv) {
			if (!doubleSwitchToTv) {
				findViewById(R.id.switch_to_tv_tips).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.switch_to_tv_tips).setVisibility(View.GONE);
			}
			showAudioOutputBtn(false);
			audioVideoSwitchBtn.setVisibility(View.GONE);// 视频和语音的切换
		} else {
			// 将audioVideoSwitchBtn的图片设置成指定图片
			audioVideoSwitchBtn.setBackgroundResource(isLocalShow ? R.drawable.switch_to_audio_call_button
					: R.drawable.switch_to_video_call_button);
		}

		boolean isShow = !hasSwitchedToTv && (isRemoteShow || isLocalShow);
		recordBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);// 本地录像的按钮
		captureBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);// 截图的按钮
		// Recording is stopped when no video is shown or the call is on the TV, because the record
		// button is hidden then.
		if (!isShow && startRecordVideo) {
			switchLocalRecordOnOff();
		}
		// The more button is shown only if at least one item in its popup is visible.
		if (switchCameraBtn.getVisibility() == View.VISIBLE || recordBtn.getVisibility() == View.VISIBLE
				|| captureBtn.getVisibility() == View.VISIBLE) {
			moreOperateBtn.setVisibility(View.VISIBLE);
		} else {
			moreOperateBtn.setVisibility(View.GONE);
		}

		isAudioTalk = !isLocalShow;
		SystemKit.lightFoever(this, isLocalShow || isRemoteShow);
	}

	@Override
	protected void onDestroy() {
		// Restores the audio mode saved in init and cancels the button runnables before
		// super.onDestroy; the telephony listener is switched off with LISTEN_NONE before its
		// references are dropped.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am.getMode() != mOldAudioMode) {
			am.setMode(mOldAudioMode);
		}
		mHandler.removeCallbacks(hideAllButtons);
		mHandler.removeCallbacks(showAllButtons);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mTelephonyManager = null;
		mPhoneStateListener = null;
	
		super.onDestroy();
		ServerMessageDispatcher.getInstance().clearSystemCallMode();
		UiKit.cancelNotification();
		if(mSensorManger != null){
			mSensorManger.unregisterListener(this, mSensorManger.getDefaultSensor(Sensor.TYPE_PROXIMITY));
		}
	}

	// 切换视频和语音
	private void audioVideoSwitchCommand(boolean to_audio) {
		// Only updates the icon and sends message 65 to switch to audio or 69 to switch to video,
		// carrying the camera partner's id.
		audioVideoSwitchBtn
				.setBackgroundResource(to_audio ? R.drawable.switch_to_video_call_button : R.drawable.switch_to_audio_call_button);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("remote_id_for_video", String.valueOf(this.mRelativeIDOfCamera));
		ServerMessageDispatcher.sendMessage(to_audio ? 65 : 69, data);
	}

	@Override
	public void onClick(View v) {
		// The radio button clicks map to list indexes 0 to 2 of mVideoParamSetList, in the order
		// popQualitySet filled them.
		int id = v.getId();
		if (R.id.hungupBtn == id) {
			hangupForConfirm();
		} else if (R.id.radio_button0 == id) {
			setQualityValue(0);
		} else if (R.id.radio_button1 == id) {
			setQualityValue(1);
		} else if (R.id.radio_button2 == id) {
			setQualityValue(2);
		} else if (R.id.video_more_button == id) {
			popMoreOperate();
			// Opening the popup restarts the hide timer, and hideAllButtons dismisses the popup
			// when it runs.
			showButtonThenHide();
		} else {
			switch (id) {
			case R.id.qualitySet:
				popQualitySet();
				break;
			case R.id.switchtotv_button:
				// When the open-VIP prompt is configured as visible, it is shown instead of the
				// switch to the TV.
				if (ConfigOfRunning.getToOpenVipIsVisible()) {
					UiKit.showOpenVip(this, R.string.vip_to_open_1, null, null);
				} else {
					switchToTv();
				}
				break;
			case R.id.audio_video_switch_button:
				// isAudioTalk is flipped first, so the command carries the new state, where true
				// asks for audio.
				this.isAudioTalk = !this.isAudioTalk;
				audioVideoSwitchCommand(isAudioTalk);
				break;
			case R.id.audio_output_button:
				isSpeakerOn = !isSpeakerOn;
				showAudioOutputBtn(true);
				break;
			case R.id.switch_camera_button:
				selectCamera(true);
				
				mMoreOperatePop.dismissPopWindow();
				break;
			case R.id.record_button:
				// Record clicks are ignored while mPopupMenu is showing.
				if (mPopupMenu == null || !mPopupMenu.isShowing()) {
					switchLocalRecordOnOff();
					
					mMoreOperatePop.dismissPopWindow();
				}
				break;
			case R.id.capture_button:
				snapshot();
				mMoreOperatePop.dismissPopWindow();
				break;
			}
		}
	}

	/**
	 * Starting sets the flag, icon and indicator and begins flashText; stopping reverses them and
	 * removes flashText, and runs only while hasStopRecordVideo is false.
	 */
	private void switchLocalRecordOnOff() {
		if (!startRecordVideo) {
			startRecordVideo = true;
			recordBtn.setBackgroundResource(R.drawable.video_record_start);
			recordVideoOfLocal(START_RECORD);
			this.recordingText.setVisibility(View.VISIBLE);
			// Removing any pending flashText first keeps a single blink loop running.
			mHandler.removeCallbacks(flashText);
            mHandler.postDelayed(flashText, FLASH_TEXT_DELAY_TIME);
		} else {
			if (!hasStopRecordVideo) {
				hasStopRecordVideo = false;
				startRecordVideo = false;
				recordBtn.setBackgroundResource(R.drawable.video_record_button);
				recordVideoOfLocal(STOP_RECORD);	
				this.recordingText.setVisibility(View.GONE);
				mHandler.removeCallbacks(flashText);
			}
		}
	}

	// 切换到电视上
	private void switchToTv() {
		// Sends message 5 with the server number, room, camera partner and timestamp to the bound
		// TV's id, or to "0" when no TV is bound.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("server_no", AppRunningInfo.getServerNo());
		data.put("room_id", String.valueOf(AppRunningInfo.getRoomId()));
		data.put("remote_id_for_video", this.mRelativeIDOfCamera + "");
		data.put("time_stamp", AppRunningInfo.getTimeStamp() + "");
		String target = AppRunningInfo.ACCOUNT_BINDING_TV_QID;
		if (target == null || "".equals(target)) {
			target = "0";
		}
		ServerMessageDispatcher.sendMessage(5, target, data);
	}

	private void popMoreOperate() {
		// The content is measured with unspecified specs to get its natural size before it is
		// shown. Example: a button at x 600 and 80 wide, with a popup 200 wide and 300 high, gives
		// xoff 600 + (80 - 200) / 2 = 540 and yoff equal to the button's top minus 300.
		showVideoDialog = false;
		dismissCurrentDialog();

		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mMoreOperateView.measure(w, h);
		int width = mMoreOperateView.getMeasuredWidth();
		int height = mMoreOperateView.getMeasuredHeight();
		int[] location = new int[2];
		moreOperateBtn.getLocationOnScreen(location);
		// 弹窗水平居中于按钮，显示在按钮上方
		int xoff = location[0] + (moreOperateBtn.getWidth() - width) / 2;
		int yoff = location[1] - height;
		mMoreOperatePop.showAtLocation(moreOperateBtn, Gravity.LEFT | Gravity.TOP, xoff, yoff);
		showVideoDialog = true;
	}
	
	private void popQualitySet() {
		// With no quality list yet, only message 61 is sent; because showVideoDialog ends true,
		// the reply makes onMessageReceived call this method again to fill and show the popup. The
		// loop indexes three radio buttons, so the list must hold at most three entries.
		showVideoDialog = false;
		if (mVideoParamSetList == null) {
			// 如果还没有质量列表就到服务器取一次
			ServerMessageDispatcher.sendMessage(61);
		} else {
			dismissCurrentDialog();

			int[] radioButtonIds = new int[] { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2 };
			for (int i = 0; i < mVideoParamSetList.size(); i++) {
				Map<String, Object> e = mVideoParamSetList.get(i);
				String level = (String) e.get("video_quality_name");
				Integer qualityId = (Integer) e.get("video_quality_id");
				RadioButton rb = (RadioButton) mQualitySetView.findViewById(radioButtonIds[i]);
				// Only the entry whose id matches the current quality is checked here.
				if (qualityId == AppRunningInfo.getVideoQualityId()) {
					rb.setChecked(true);
				}
				rb.setText(level);
				rb.setOnClickListener(this);
			}
			mQualitySetPop.showPopWindow(qualitySetBtn);
		}
		showVideoDialog = true;
	}

	private void setQualityValue(int which) {
		// which is the list index from onClick. It posts HANDLER_QUALITY with that index, labels
		// the quality button with the entry's name and stores its id as the current quality, so
		// the next popQualitySet checks that entry.
		mHandler.sendMessage(mHandler.obtainMessage(HANDLER_QUALITY, which));
		Map<String, Object> e = mVideoParamSetList.get(which);
		qualitySetBtn.setText((String) e.get("video_quality_name"));
		AppRunningInfo.setVideoQualityId(((Integer) e.get("video_quality_id")).intValue());
		mQualitySetPop.dismissPopWindow();
	}

	@Override
	protected void adjustVideoSizeLocal() {

		// 设置本地视频显示窗口在屏幕中的大小和位置
		if (mHasShowSelfVideo) {
			int[] size = AnyChatCoreSDK.mCameraHelper.getVideoSize();
			int width = size[0];
			int height = size[1];
			// 当系统摄像头显示尺寸出现0时候重新刷新
			if (height != 0 && width != 0) {
				DisplayMetrics mDisplayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

				ViewGroup.LayoutParams viewParams = mLocalLayout.getLayoutParams();

				// 1.0f forces float division; integer division would drop the fraction.
				float ratio = 1.0f * width / height;
				viewParams.height = mDisplayMetrics.heightPixels * 30 / 100;
				viewParams.width = (int) (viewParams.height * ratio);

				viewParams.width--;// 宽度减一
				mLocalLayout.setBackgroundResource(R.drawable.video_border);
				mLocalLayout.setLayoutParams(viewParams);
				// 设置本地视频显示在最上面，不要出现把正中间显示的远程视频挡住的情况
				mLocalView.setZOrderOnTop(true);
			} else {
				// 尺寸尚未就绪，4秒后重新调整
				if (mHandler != null) {
					// Sent again after 4 s until the camera reports a non-zero size.
					mHandler.sendEmptyMessageDelayed(HANDLER_ADJUST_VIDEO_SIZE, 4000);
				}
			}

		}
	}
	
	@Override
	protected void adjustVideoSizeRemote() {
	}

	@SuppressWarnings(value = { "unchecked" })
	@Override
	protected void doVideoAndAudioOperation(Map<String, Object> mData) {
		Log.d(TAG, "doVideoAndAudioOperation, mData is:" + mData);
		List<HashMap<String, Object>> mList = (List<HashMap<String, Object>>) mData.get("list_of_operation");

		// An empty or absent list returns before switch_type is read, so the TV state changes only
		// together with at least one operation.
		if (mList == null || mList.isEmpty()) {
			return;
		}

		String switchType = (String) mData.get("switch_type");
		// A missing switch_type leaves both TV flags as they were; any value other than "0" or "1"
		// clears both.
		if (switchType != null) {
			doubleSwitchToTv = switchType.trim().equals("1");
			hasSwitchedToTv = doubleSwitchToTv || switchType.trim().equals("0");
		}

		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> mOperation = mList.get(i);

			if (mOperation.isEmpty()) {
				continue;
			}
			// operation_code must be a decimal string, or parseInt throws.
			int operation_code = Integer.parseInt((String) mOperation.get("operation_code"));

			// 设置摄像头相关
			Boolean isSelfVideo = null;
			String video = (String) mOperation.get("remote_id_for_video");
			// Without remote_id_for_video, id 0 is passed to camera control, and isSelfVideo stays
			// null so neither open flag changes.
			int cameraId = 0;
			if (video != null) {
				cameraId = Integer.parseInt(video);
				// The camera id is compared with this account's relative id; only another user's
				// camera becomes mRelativeIDOfCamera.
				isSelfVideo = cameraId == Integer.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID);
				if (!isSelfVideo) {//如果摄像头信息为自己的则不用绑定摄像头
					mRelativeIDOfCamera = cameraId;
				}
			}

			// 设置话筒相关
			String audio = (String) mOperation.get("remote_id_for_audio");
			int speakId = 0;
			if (audio != null) {
				speakId = Integer.parseInt(audio);
				// As with the camera, only another user's microphone id is stored in
				// mRelativeIDOfSpeak.
				if (speakId != Integer.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {//除去是自己的话筒
					mRelativeIDOfSpeak = speakId;
				}
			}

			// Operation::CLOSE_CAMERA
			if ((operation_code & 2) == 2) {
				if (isSelfVideo != null) {
					if (isSelfVideo) {
						isLocalCameraOpen = false;
					} else {
						isRemoteCameraOpen = false;
					}
				}
				mAnyChatSDK.UserCameraControl(cameraId, 0);
			}

			// Operation::OPEN_CAMERA
			if ((operation_code & 4) == 4) {
				if (isSelfVideo != null) {
					if (isSelfVideo) {
						isLocalCameraOpen = true;
					} else {
						isRemoteCameraOpen = true;
						// Only a remote camera is bound to the remote view; the local preview is
						// handled by refreshLocalView after the loop.
						bindRemoteView(cameraId);
					}
				}
				mAnyChatSDK.UserCameraControl(cameraId, 1);
			}

			// Operation::CLOSE_MICRO
			if ((operation_code & 8) == 8) {
				mAnyChatSDK.UserSpeakControl(speakId, 0);
			}

			// Operation::OPEN_MICRO
			if ((operation_code & 16) == 16) {
				mAnyChatSDK.UserSpeakControl(speakId, 1);
			}
		} // end for

		// 改变屏幕方向
		changeScreenOrientation(!(isLocalCameraOpen || isRemoteCameraOpen));

		// 刷新远程视频
		if (!isRemoteCameraOpen) {
			// Runs only while remote video is off: the app background is used when local video is
			// also off, and the call background otherwise.
			refreshRemoteView(!isLocalCameraOpen);
		}

		// 刷新本地视频
		refreshLocalView(!isLocalCameraOpen);

		// 刷新视频
		if (isLocalCameraOpen) {
			if (mHandler != null) {
				// The local preview is resized 500 ms later through HANDLER_ADJUST_VIDEO_SIZE, the
				// same message onConfigurationChanged sends.
				mHandler.sendEmptyMessageDelayed(HANDLER_ADJUST_VIDEO_SIZE, 500);
			}
		}

		// 设置按钮
		showButton(isRemoteCameraOpen, isLocalCameraOpen, hasSwitchedToTv);
		showButtonThenHide();
	}

	// 处理来自anychat和服务器的消息和请求
	@Override
	public void onMessageReceived(final int msg, ServerMessage serverMessage) {
		// The superclass sees every message first; the cases below only add this screen's
		// reactions.
		super.onMessageReceived(msg, serverMessage);
		switch (msg) {
		case 27:
			NVideoApp.getInstance().showMobileDataInfo();
			if (mMethod == 4 && !hasSwitchedToTv
					&& !isAudioTalk && ToolKit.isTvRelative(mRelativeQidForCall)) {
				ServerMessageDispatcher.sendMessage(135);
			}
			break;
		case 61:
			if (showVideoDialog) {
				popQualitySet();
			}
			break;
	    case 113:
	        recordBtn.setEnabled(true);
	        if (1 == serverMessage.getState()) {
	            startRecordVideo = true;
	            recordBtn.setBackgroundResource(R.drawable.video_record_start);
	            // For record type "0", the local recorder is started as well.
	            if ("0".equals(record_video_type)) {
		        	recordVideoOfLocal(START_RECORD);
		        }
	        }
	        break;
	    case 114:
	        if (1 == serverMessage.getState()) {
		        startRecordVideo = false;
		        hasStopRecordVideo = false;
		        recordBtn.setBackgroundResource(R.drawable.video_record_button);
		        recordBtn.setEnabled(true);
	        }
	        break;
	    case 115:
	        if (1 == serverMessage.getState()) {
		        // timestamp_show may arrive as any type; it is turned into a string and parsed,
		        // and a null or empty value is ignored.
		        Object show = serverMessage.getData().get("timestamp_show");
		        if (show != null && !"".equals(show)) {
		        	int showTimestamp = Integer.parseInt(String.valueOf(show));
		        	showOverlayTimestamp(showTimestamp);
		        }
		    }
	        break;
	    case 138:
	    	// The ping result comes back as handler message 19, which processMessage handles.
	    	if (!hasSwitchedToTv && !isAudioTalk) {
	    		// 判断对应房间的电视机本地ip地址能否Ping通 (即局域网是否连通)
				ToolKit.PingIp(String.valueOf(serverMessage.getData().get(
						"local_ip_address")),
						mHandler, 19);
	    	}
	    	break;
		}
	}
	
	@Override
	protected boolean processMessage(Message msg){
		boolean handled = true;
		switch (msg.what) {
		case 19:
			// PING结果为0：代表IP连接成功，PING通则直接去跳转
			if (Integer.parseInt(String.valueOf(msg.obj)) == 0) {
				if (!hasSwitchedToTv && !isAudioTalk) {
					switchToTv();
				}
			}
			break;
		default:
			handled = super.processMessage(msg);
			break;
		}
		return handled;
	 }
	
	/**
	 * Hiding leaves the speakerphone setting unchanged; showing refreshes the icon and pushes
	 * isSpeakerOn to AudioManager, so this is also the path that applies a speaker toggle.
	 */
	private void showAudioOutputBtn(boolean show) {
		audioOutputBtn.setVisibility(show ? View.VISIBLE : View.GONE);
		if(show){
			changeAudioOutputBtnBg();
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setSpeakerphoneOn(isSpeakerOn);
		}
	}

	private void changeAudioOutputBtnBg() {
		if (audioOutputBtn != null) {
			audioOutputBtn.setBackgroundResource(
					isSpeakerOn ? R.drawable.speaker_on_background
							: R.drawable.speaker_off_background);
		}
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (initLayoutOK) {
        	showButtonThenHide();
        }
    
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean canBackgroundRunning() {
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	// Only proximity events during a call that is not on the TV are handled.
    	if(!hasSwitchedToTv && (Sensor.TYPE_PROXIMITY == (event.sensor.getType())) ){
    		float[] its = event.values;
    		if (its!=null) {
    			Log.d(TAG, "onSensorChanged() its[0]="+its[0]);
    			if (its[0] <= DISTANCE_OF_CLOSE_CAMERA){
    				 if (!hasSwitchToAudioForDistance && (!isAudioTalk)){//如果没切换且正在视频通话中
    					 hasSwitchToAudioForDistance = true;
    					 audioVideoSwitchCommand(true);
    				 }
    			}else{
    				if (hasSwitchToAudioForDistance){//如果已经切换了
    					hasSwitchToAudioForDistance =  false;
    					audioVideoSwitchCommand(false);
    				}
    			}
    		}
    	}
    }

	@Override
	public int[][] getListeningMessages() {
		return super.getListeningMessages();
		
	}

	/**
	 * Registered for signal-strength changes in InitialLayout; it only passes the callback on to
	 * PhoneStateListener.
	 */
	private class VideoPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
		}
	}

}
