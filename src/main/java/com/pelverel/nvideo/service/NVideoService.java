/*
 * Runs the background connection to the video server and keeps it alive, with all work serialized
 * through mHandler on the thread that created the service. onCreate posts MESSAGE_INIT_TERMINAL,
 * which creates the subclass-chosen terminal, re-polls it until it reports ready or five checks
 * pass, then connects and arms a repeating network-check alarm. The connection listener only posts
 * server states and raw messages to mHandler, where processServerState drives mServiceState, login
 * and randomized reconnects, and processServerMessage answers some server methods itself and
 * forwards the rest to the single client callback. Connectivity broadcasts and alarm ticks enter
 * the same state machine through eventReceiver, while bound clients call in through mBinder, whose
 * terminal methods need mTerminal, set by initTerminal during the first MESSAGE_INIT_TERMINAL.
 */
package com.pelverel.nvideo.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfVideo;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.SystemKit;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Backgroup service for every video app
 * 
 */
public abstract class NVideoService extends Service {
	public static final String ACTION_SERVICE = "com.pelverel.nvideo.service.NVideoService";

	private static final String TAG = "NVideoService";
	
	/**
	 * Action which identify network-check in timer-alarm 
	 */
	private static final String ACTION_NETWORK_CHECK = "com.pelverel.nvideo.network_check";
	
	/**
	 * Delay (in ms) before showing the mobile data info after connecting
	 */
	private static final int TIME_DELAY_SCREEN = 300;

	/**
	 * terminal init flag, view video-terminal's business if alreay init terminal or not
	 */
	private boolean hasTerminalInited = false;
	/**
	 * Counts MESSAGE_INIT_TERMINAL passes. With INIT_TERMINAL_TIMES at 5, checks run at about 0,
	 * 2, 4, 6 and 8 seconds; after the fifth, 5 < 5 fails, so the service connects even if the
	 * terminal never reported ready.
	 */
	private int mInitTerminalCounter;
	/**
	 * Attempts since the last reset, kept between 1 and 6 by connectToServer and used to scale the
	 * minute term of reconnectTime. It drops back to 0 on any service-state change, network
	 * change, successful connect and getInfoOfVersion.
	 */
	private int mConnectTryCounter;
	
	/**
	 * Time delay after the exit message, 
	 * if time is up, the service will call System.Exit(0)
	 */
	private static final int TIME_DELAY_STOP_SELF = 6 * 1000;
	/**
	 * Only the alarm path uses this, to start the service again when ActivityManager no longer
	 * lists this concrete class as running.
	 */
	protected abstract void startCurrentService(Context context);
	private void registerSystemEvent() {
		IntentFilter intentFilter = new IntentFilter();
		// The filter is built through the overridable addEventToReceiver, so subclass actions
		// reach proecessEvent through the same eventReceiver.
		addEventToReceiver(intentFilter);
		registerReceiver(eventReceiver, intentFilter);
	}
	/**
	 * Add receiver event to this filter
	 * @param intentFilter the filter to receive broadcast event
	 */
	protected void addEventToReceiver(IntentFilter intentFilter) {
		// An override that skips super loses these actions, so connectivity changes stop reaching
		// onNetworkChanged and alarm ticks stop reaching checkNetworkOnTimer.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ACTION_NETWORK_CHECK);
	}
	private void unregisterSystemEvent() {
		// Pairs with registerSystemEvent in onCreate; this runs in onDestroy.
		unregisterReceiver(eventReceiver);
	}
	private static final int INIT_TERMINAL_TIMES = 5;
	private static final int CONNECT_TRY_MAX_TIMES = 5;
	/**
	 * Delay (in ms) before reconnecting when the network-check timer fires
	 */
	private static final int SERVER_MESSAGE_DELAY_PROCESS_TIME = 3* 1000; 
	
	/**
	 * Handler message codes; each needs only to be distinct from the others handled by mHandler.
	 */
	private static final int MESSAGE_CONNECTION_ERROR = 1;
	private static final int MESSAGE_INIT_TERMINAL = 2;
	private static final int MESSAGE_CONFIG_AND_CONNECT = 3;
	private static final int MESSAGE_CONNECT = 4;
	private static final int MESSAGE_LOGIN = 5;
	private static final int MESSAGE_CONNECT_DIRECTLY = 6;
	
	
	private static final int TIME_DELAY_TWO_SECOND = 2 * 1000; 
	
	private static final int MESSAGE_MESSAGE_RECEIVED = 101;
	/**
	 * message to notify state change
	 */
	private static final int MESSAGE_STATE_CHANGED = 100;
	private static final int MESSAGE_STOP_SELF = 103;
	private static final int MESSAGE_POPUP_MOBILE_DIALOG = 102;
	private static final int MESSAGE_NOTIFY_STATE_CHANGED = 104;
	private static final int MESSAGE_SHOW_MOBILE_DATA_INFO = 14; 
	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the service, which
	 * on Android is the main thread; server callbacks from connection threads are posted here and
	 * processed one at a time in arrival order.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String content;
			switch (msg.what) {
			case MESSAGE_STATE_CHANGED:
				int serverState = msg.arg1;
				processServerState(serverState);
				break;
			case MESSAGE_MESSAGE_RECEIVED:
				content = (String)msg.obj;
				processServerMessage(content);
				break;
			case MESSAGE_INIT_TERMINAL: {
				Log.d(TAG, "handleMessage:"+"MESSAGE_INIT_TERMINAL");
				// The flag keeps retries from creating the terminal again, so later passes only
				// re-poll isInitedOK; MESSAGE_CONNECT also waits for this flag.
				if (!hasTerminalInited) {
					hasTerminalInited = true;
					initTerminal();
				}
				boolean isInitedOK = mTerminal.isInitedOK();
				mInitTerminalCounter++;
				Log.d(TAG, "MESSAGE_INIT_TERMINAL "+isInitedOK + ", "+mInitTerminalCounter);
				if (!isInitedOK && mInitTerminalCounter < INIT_TERMINAL_TIMES) {
					mHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TERMINAL, TIME_DELAY_TWO_SECOND);
				}
				else {
					// Reached once per init sequence, on success or after the last retry, and this
					// path alone arms the network-check alarm.
					mHandler.sendEmptyMessage(MESSAGE_CONFIG_AND_CONNECT);
				}
			}
				break;
			case MESSAGE_CONNECT_DIRECTLY:
				Log.d(TAG, "handleMessage:"+"MESSAGE_CONNECT_DIRECTLY");
				connectToServer();
				break;
			case MESSAGE_CONFIG_AND_CONNECT:
				Log.d(TAG, "handleMessage:"+"MESSAGE_CONFIG_AND_CONNECT");
				connectToServer();
				initNetworkCheckAlarm();
				break;
			// Connect requests from onNetworkChanged are ignored until terminal init has started,
			// so an early connectivity broadcast cannot connect before the terminal exists.
			case MESSAGE_CONNECT:
				Log.d(TAG, "handleMessage:"+"MESSAGE_CONNECT");
				if (hasTerminalInited) {
					connectToServer();
				}
				break;

			case MESSAGE_STOP_SELF:
				// stopSelf alone would leave the process running; System.exit ends it. This fires
				// TIME_DELAY_STOP_SELF after server method 1 arrives.
				stopSelf();
				System.exit(0);
				break;
			case MESSAGE_POPUP_MOBILE_DIALOG:
				notifyPopupMobileDataEnableDialog();
				break;
			case MESSAGE_NOTIFY_STATE_CHANGED: {
				// Posted by registerCallback so a new client gets the current state from the
				// handler thread rather than from a binder thread.
				notifyStateChanged(mServiceState);
				break;
			}
			}
		}
	};
	
	/**
	 * mServiceState holds one of these; processServerState maps server states 1, 2 and 3 to
	 * CONNECTED, DISCONNECTED and SERVER_DISCONNECTED.
	 */
	public static final int SERVICE_STATE_IDLE = 0;
	public static final int SERVICE_STATE_CONNECTED = 3;
	public static final int SERVICE_STATE_DISCONNECTED = 4;
	public static final int SERVICE_STATE_SERVER_DISCONNECTED = 5;

	/**
	 * Set in onCreate, so getContext returns null before the service has been created.
	 */
	protected static Context mContext;
	
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Stub methods run on binder threads; most delegate straight to ServerOfNVideo or mTerminal.
	 */
	private IBinder mBinder = new INVideoService.Stub() {
		@Override
		public void connectToServer() throws RemoteException {
			Log.d(TAG, "mBinder.connectToServer");
			// Unlike the private connectToServer, this skips the connected-state check and does
			// not touch mConnectTryCounter.
			ServerOfNVideo.connectInThread(mConnectListener);
		}

		@Override
		public void reconnectToServer() throws RemoteException {
			Log.d(TAG, "mBinder.reconnectToServer");
			ServerOfNVideo.reconnectInThread(mConnectListener);
		}

		@Override
		public int getNetworkType() throws RemoteException {
			return mNetworkType;
		}

		@Override
		public void notifyNetworkChanged() throws RemoteException {
			onNetworkChanged();
		}

		@Override
		public boolean login(int msg) throws RemoteException {
			Log.d(TAG, "mBinder.login:" + msg);
			return NVideoService.this.login(msg);
		}

		@Override
		public void resetRunningInfo() throws RemoteException {
			// Clears static running info, activation config and the terminal's cached info, so the
			// next login rebuilds them.
			AppRunningInfo.reset();
			ConfigOfActivation.clear();
			mTerminal.cLearTerminalInfoMap();
		}

		@Override
		public void saveRegisterInfo(Map data) throws RemoteException {
			NVideoService.this.saveRegisterInfo(data);
		}

		@Override
		public boolean sendMessage1(int msg) throws RemoteException {
			Log.d(TAG, "mBinder.sendMessage1:" + msg);
			return ServerOfNVideo.sendMessage(msg);
		}

		@Override
		public boolean sendMessage2(int msg, Map data) throws RemoteException {
			Log.d(TAG, "mBinder.sendMessage2:" + msg +"|"+ data);
			return ServerOfNVideo.sendMessage(msg, data);
		}

		@Override
		public boolean sendMessage3(int msg, String receiverId, Map data)
				throws RemoteException {
			Log.d(TAG, "mBinder.sendMessage3:" + msg +"|"+ receiverId +"|"+ data);
			return ServerOfNVideo.sendMessage(msg, receiverId, data);
		}

		@Override
		public void registerCallback(INVideoServiceCallback callback) {
			// A null argument keeps the current callback, yet the state is still sent.
			// removeMessages first collapses repeated registrations into one pending notification.
			if (callback != null) {
				mCallback = callback;
			}
			Log.d(TAG, "registerCallback():" + callback);
			mHandler.removeMessages(MESSAGE_NOTIFY_STATE_CHANGED);
			mHandler.sendEmptyMessage(MESSAGE_NOTIFY_STATE_CHANGED);
		}

		@Override
		public void unregisterCallback(INVideoServiceCallback callback) {
			Log.d(TAG, "unregisterCallback():" + callback);
			// Null clears unconditionally; otherwise asBinder identity is compared, because
			// separate proxy objects for the same client share one binder.
			if (callback == null || (mCallback != null && callback.asBinder() == mCallback.asBinder())) {
				mCallback = null;
			}
			System.gc();
		}

		@Override
		public String getPhoneNumber() {
			return mTerminal.getPhoneNumber();
		}

		@Override
		public Map getTerminalInfo() {
			return mTerminal.getTerminalInfo();
		}

		@Override
		public void saveRegisterInfoAfterLogin(String qid)
		throws RemoteException {
			mTerminal.saveRegisterInfoAfterLogin(qid);
		}
		@Override
		public void cLearTerminalInfoMap() {
			mTerminal.cLearTerminalInfoMap();
		}

		@Override
		public void reset() {
			mTerminal.reset();
		}

		@Override
		public boolean upgrade(String downloadUrl, String newVersion,
				String oldVersion, int updateMode) {
			return mTerminal.upgrade(downloadUrl, newVersion, 
					oldVersion, updateMode);
		}

		@Override
		public boolean isSimCardReady() {
			return mTerminal.isSimCardReady();
		}
		@Override
		public int getTerminalFeature() {
			return mTerminal.getTerminalFeature();
		}
		@Override
		public boolean isMonitorPowerOn() {
			return mTerminal.isMonitorPowerOn();
		}

		@Override
		public boolean changeAudioDirection() {
			return mTerminal.changeAudioDirection();
		}
	};


	
	/**
	 * The single client. Every notify method and getAppState set it to null when a call throws, so
	 * later notifications do nothing until registerCallback runs again.
	 */
	private INVideoServiceCallback mCallback;
	/**
	 * -1 means no connected network, the same sentinel this class checks from
	 * SystemKit.getConnectedNetwork.
	 */
	private int mNetworkType = -1;
	private void connectToServer() {
		Log.d(TAG, "connectToServer() mConnectTryCounter=" + mConnectTryCounter + ", state="+ mServiceState);
		// No attempt is made while CONNECTED. The counter wraps from 6 back to 0 and is then
		// incremented, so it stays between 1 and 6.
		if (SERVICE_STATE_CONNECTED != mServiceState) {
			if (mConnectTryCounter > CONNECT_TRY_MAX_TIMES) {
				mConnectTryCounter = 0;
			}
			mConnectTryCounter++;
			ServerOfNVideo.connectInThread(mConnectListener);
		}
	}
	
	/**
	 * @return reconnection time
	 */
	private int reconnectTime() {
		// Sum of three random terms: 0–59 s times the attempt counter, 0–119.9 s in 100 ms steps,
		// and 0–119 s. Example: counter 2, draws 10, 500 and 30 give 20000 + 50000 + 30000 =
		// 100000 ms. The largest, at counter 6, is 354000 + 119900 + 119000 = 592900 ms. After a
		// fresh disconnect, onServiceStateChanged has just reset the counter to 0, so the minute
		// term is 0.
		Random mRandom = new Random();
		int restartM = mRandom.nextInt(60) * 1000 * mConnectTryCounter;
		int restartU= mRandom.nextInt(1200) * 100;
		int restartS = mRandom.nextInt(120) * 1000;
		return restartM + restartU + restartS;
	}
	
	private boolean isActivated() {
		// Activation is judged only by a non-null phone number. Without it, canConnectServer
		// fails, so no reconnect is scheduled by disconnects, network changes or the alarm.
		return ConfigOfActivation.getInstance().mPhoneNumber != null;
	}
	
	private boolean canConnectServer() {
		return isActivated();
	}
	
	/**
	 * Set when a method 8 reply succeeds with data, or by the connect branch in
	 * processServerState; cleared on disconnect and before each login(8).
	 */
	private boolean loginSystemSuccess = false;
	/**
	 * Not logined system yet, OR the account is activated but has no relative id
	 */
	private boolean canSendLoginMsg(){
		 // True while login has not succeeded, or when an activated account still lacks
		 // ACCOUNT_RELATIVE_ID, so login is retried until that id arrives.
		 return !loginSystemSuccess
				|| (isActivated() && null == AppRunningInfo.ACCOUNT_RELATIVE_ID);
	}
	
	/**
	 * Service state, determine connection to server if this is idle or not
	 */
	private int mServiceState = SERVICE_STATE_IDLE;
	
	/**
	 * Only a real change resets the counter and notifies the client. The direct assignment in
	 * processServerState bypasses this, so that switch is never reported.
	 */
	private void onServiceStateChanged(int serviceState) {
		Log.d(TAG, "onStateChanged() " + mServiceState + ", " + serviceState);
		if (mServiceState != serviceState) {
			mServiceState = serviceState;
			mConnectTryCounter = 0;
			notifyStateChanged(mServiceState);
		}
	}
	
	private void processServerState(int serverState) {
		switch (serverState) {
		case 1: { // connected to server
			mConnectTryCounter = 0;
			// A connected report is ignored when the device has no network. Otherwise, with no
			// client callback, or when login is still needed and no MESSAGE_LOGIN is queued,
			// method 8 is sent; with a callback, a queued MESSAGE_LOGIN and login still needed,
			// login is marked done and method 21 is sent instead.
			if (-1 != SystemKit.getConnectedNetwork(mContext)) {
				onServiceStateChanged(SERVICE_STATE_CONNECTED);
				if (mCallback != null
						&& (mHandler.hasMessages(MESSAGE_LOGIN)
						|| !canSendLoginMsg())) {
					if (canSendLoginMsg()) {
						loginSystemSuccess = true;
						getInfoOfVersion();
					}
					else if (!mHandler.hasMessages(MESSAGE_LOGIN)
							&& canSendLoginMsg()) {
						loginSystemSuccess = false;
						login(8);
					}
				} else {
					loginSystemSuccess = false;
					login(8);
				}
				mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_MOBILE_DATA_INFO, TIME_DELAY_SCREEN);
			}
		}
			break;
		case 2:
		case 3:
			if (serverState == 2) {
				onServiceStateChanged(SERVICE_STATE_DISCONNECTED);
			} else {
				onServiceStateChanged(SERVICE_STATE_SERVER_DISCONNECTED);
			}
			loginSystemSuccess = false;
			// With no network, the client is asked to show the mobile-data dialog and no reconnect
			// is scheduled; recovery comes later from onNetworkChanged or the alarm.
			if (-1 == SystemKit.getConnectedNetwork(mContext)) {
				mHandler.sendEmptyMessage(MESSAGE_POPUP_MOBILE_DIALOG);
				Message message = mHandler
				.obtainMessage(MESSAGE_CONNECTION_ERROR, ResourceManager
						.getString("netouttime"));
				mHandler.sendMessage(message);
			}else{
				// Forced to DISCONNECTED even after a server-side drop, because onNetworkChanged
				// and checkNetworkOnTimer retry only from that state.
				mServiceState = SERVICE_STATE_DISCONNECTED;
				if (canConnectServer()) {
					// Randomized delay from reconnectTime. When not activated, any pending direct
					// connect is cancelled instead.
					mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_DIRECTLY, reconnectTime());
				} else {
					mHandler.removeMessages(MESSAGE_CONNECT_DIRECTLY);
				}
			}
			break;
		}
	}
	
	private boolean isAppIdle() {
		int state = getAppState();
		// States 0 and 1 count as idle. getAppState also returns 0 when there is no callback or
		// the call fails, so a service with no client counts as idle.
		return state == 0 || 1 == state;
	}
	
	private int getAppState() {
		int state = 0;
		if (mCallback != null) {
			try {
				state = mCallback.getAppState();
			} catch (Exception e) {
				mCallback = null;
			}
		}
		return state;
	}
	
	private void processServerMessage(String message) {
		// Undecodable messages yield null and are dropped silently.
		ServerMessage serverMessage = ServerMessage.decodeToMessage(message, ServerMessage.class);
		if (serverMessage != null) {
			String timeText = serverMessage.getTimeStamp();
			if (timeText != null && timeText.length() != 0) {
				long timeStamp = Long.parseLong(timeText);
				// A message older than the last one is dropped, but the token still moves back to
				// its stamp. Example: last 500, incoming 400 is dropped and the token becomes 400,
				// so a later 450 is accepted. Messages without a stamp skip this check.
				if (mLastMessageToken > timeStamp) {
					Log.d(TAG, "mLastMessageToken=" + mLastMessageToken + " ? " + timeStamp);
					mLastMessageToken = timeStamp;
					return;
				} else {
					mLastMessageToken = timeStamp;
				}
			}
			int method = serverMessage.getMethod();
			Map<String, Object> dataMap = serverMessage.getData();
			// the messages handled here are answered directly and not passed to the callback
			switch (method) {
			case -1: {
				Log.d(TAG, "METHOD_MESSAGE_KEEP_ONLINE");
				// Keep-online reply: the incoming data map is reused, gains the stamp, idle flag
				// and monitor power flag, and goes back as method -1.
				dataMap.put("time_stamp", serverMessage.getTimeStamp());
				dataMap.put("app_is_idle", String.valueOf(isAppIdle()? 1: 0));
				dataMap.put("monitor_power_on", String.valueOf(mTerminal.isMonitorPowerOn()? 1: 0));
				ServerOfNVideo.sendMessage(-1, dataMap);
			}
			break;
			case 5:
				// If the app is busy, sendOnBusy has already replied with 63; otherwise the
				// sender's relative id gets method 16 with state 1.
				if (!sendOnBusy(dataMap)) {
					dataMap.put("state", String.valueOf(1));
					ServerOfNVideo.sendMessage(16, 
							serverMessage.getRelativeIdForSend(), dataMap);
				}
				break;
			case 94: {
				// Methods 94 and 109 differ only in the dialog index passed, 3 or 4. A null intent
				// means nothing is shown.
				Intent intent = NVideoApp.getInstance()
				.createPopupDialogIntent(this, 3, 
						String.valueOf(dataMap.get("relative_qid")), 
						serverMessage);
				if (intent != null) {
					intent.putExtra("dialog_data_relative_id", AppRunningInfo.ACCOUNT_RELATIVE_ID);
					startActivity(intent);
				}
			}
			break;
			case 99: {
				Log.d(TAG, "METHOD_USER_BINDING_BOX_ONLINE_REQUEST");
				// Methods 99 and 108 reply with fresh maps that carry only the listed fields, not
				// the whole incoming data.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("time_stamp", serverMessage.getTimeStamp());
				data.put("relative_id", dataMap.get("relative_id"));
				data.put("app_is_idle", String.valueOf(isAppIdle()? 1: 0));
				ServerOfNVideo.sendMessage(99, data);
			}
			break;
			case 108: {
				Log.d(TAG, "METHOD_IMPORT_RELATIVES_TO_TV_ONLINE_REQUEST");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("time_stamp", serverMessage.getTimeStamp());
				data.put("relative_id", dataMap.get("relative_id"));
				data.put("app_is_idle", String.valueOf(isAppIdle()? 1: 0));
				data.put("list_of_add_relative", dataMap.get("list_of_add_relative"));
				ServerOfNVideo.sendMessage(108, data);
			}
			break;
			case 109: {
				Intent intent = NVideoApp
				.getInstance().createPopupDialogIntent(this, 4, 
						String.valueOf(dataMap.get("relative_qid")),serverMessage);
				if (intent != null) {
					intent.putExtra("dialog_data_relative_id", AppRunningInfo.ACCOUNT_RELATIVE_ID);
					startActivity(intent);
				}
			}
			break;
			default:
				// Forwarded methods: local side effects run first, then the raw text goes to the
				// client, then method 1 schedules the stop, so the client receives the exit
				// message before the process ends.
				switch (method) {
				case 1:
					NeighbourManager.exit();
					break;
				case 3:
				case 141: {
					Log.d(TAG, "METHOD_CALL_REQUEST");
					// 别人的呼叫请求（带 call_type 的 3）或多方通话的邀请（别人发起的 141），不是自己请求的应答
					if (3 == method ? dataMap.containsKey("call_type")
							: !AppRunningInfo.ACCOUNT_RELATIVE_QID.equals(dataMap.get("relative_qid"))) {
						// Busy callers are rejected through sendOnBusy. Otherwise method 3 opens
						// activity index 0 and 141 opens index 3, carrying the whole message as
						// call_incoming_data.
						if (!sendOnBusy(dataMap)) {
							NVideoApp app = NVideoApp.getInstance();
							app.callChanged(true);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("call_incoming_data", serverMessage);
							intent.putExtras(bundle);
							intent.putExtra("dialog_data_relative_id", AppRunningInfo.ACCOUNT_RELATIVE_ID);
							intent.setClass(this, app.getClassByIndex(3 == method ? 0 : 3));
							// Required because the activity is started from a service context, not
							// from an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
				break;
				case 8:
					// Only a successful reply with data saves registration, sends method 150 and
					// marks login done.
					if (1 == serverMessage.getState()) {
						if (dataMap != null) {
							saveRegisterInfo(dataMap);
							ServerOfNVideo.sendMessage(150);
							loginSystemSuccess = true;
						}
					}
					break;
				case 21: {
					if (1 == serverMessage.getState()) {
						// Saves registration like method 8, but sends no 150 and leaves
						// loginSystemSuccess unchanged.
						saveRegisterInfo(dataMap);
					}
				}
				break;
				case 92:
				case 126:
					// 服务器请求评价：某次服务（带 evaluate_id 的 92），监护服务的首次评价（126）
					if (126 == method || dataMap.containsKey("evaluate_id")) {
						NVideoApp.getInstance().popupActivityDialog(126 == method ? 7 : 2, null, serverMessage);
					}
					break;
				case 23:
					if (1 == serverMessage.getState()) {
						// Updates the account name and qid in place from a successful reply.
						AppRunningInfo.ACCOUNT_RELATIVE_NAME = (String)dataMap.get("relative_nickname");
						AppRunningInfo.ACCOUNT_RELATIVE_QID = (String)dataMap.get("relative_qid");
					}
					break;
				default:
					break;
				}
				notifyMessageReceived(message);
				switch (method) {
				case 1: {
					// Removing first means repeated method 1 messages keep a single pending stop
					// and restart its 6 s delay each time.
					mHandler.removeMessages(MESSAGE_STOP_SELF);
					mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, TIME_DELAY_STOP_SELF);
				}
				break;
				}
				break;
			}
		}
	}
	
	private void notifyPopupMobileDataEnableDialog() {
		if (mCallback != null) {
			try {
				// A failure drops the client callback, like the other notify methods.
				mCallback.popupMobileDataEnableDialog();
			} catch (Exception e) {
				mCallback = null;
				Log.e(TAG, "notifyStateChanged", e);
			}
		}
	}
	
	private void notifyStateChanged(int state) {
		if (mCallback != null) {
			try {
				mCallback.onServiceStateChanged(state);
			} catch (Exception e) {
				mCallback = null;
				Log.e(TAG, "notifyStateChanged", e);
			}
		}
	}

	/**
	 * Stamp of the last accepted message, starting at 0, used by processServerMessage to drop
	 * older messages.
	 */
	private long mLastMessageToken;
	private void notifyMessageReceived(String message) {
		if (mCallback != null) {
			try {
				mCallback.onMessageRecived(message);
			} catch (Exception e) {
				mCallback = null;
				Log.e(TAG, "notifyMessageReceived", e);
			}
		}
	}

	private void onNetworkChanged() {
		// A network change restarts the attempt count, so the next reconnectTime has a smaller
		// minute term.
		mConnectTryCounter = 0;
		int newNetwork = SystemKit.getConnectedNetwork(mContext);
		Log.d(TAG, "onNetworkChanged() mServiceState=" + mServiceState + ", newNetwork=" + newNetwork);
		boolean isNetworkConnected = -1 != newNetwork;
		mNetworkType = newNetwork;
		if (!isNetworkConnected) {
			mHandler.sendEmptyMessage(MESSAGE_POPUP_MOBILE_DIALOG);
		}
		Log.d(TAG, "onNetworkChanged() newNetwork="+mNetworkType+", isNetworkConnected=" + isNetworkConnected);
		// Only DISCONNECTED and CONNECTED react here. A reconnect runs 2 s later through
		// MESSAGE_CONNECT, and losing the network while connected reports DISCONNECTED to the
		// client.
		switch (mServiceState) {
		case SERVICE_STATE_DISCONNECTED:
			if (isNetworkConnected && canConnectServer()) {
				mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, TIME_DELAY_TWO_SECOND);
			}
			break;
		case SERVICE_STATE_CONNECTED: {
			if (!isNetworkConnected) {
				mNetworkType = -1;
				onServiceStateChanged(SERVICE_STATE_DISCONNECTED);
			}
		}
		break;
		}
	}
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			proecessEvent(context, intent);
		}
	};
	
	private int networkCheckCounter = 0;
	protected void proecessEvent(Context context, Intent intent) {
		// Alarm ticks check whether this concrete class still runs; getClass gives the subclass
		// name. Every other registered action is treated as a network change.
		if (intent.getAction().equals(ACTION_NETWORK_CHECK)) {
			networkCheckCounter++;
			Log.d(TAG, ACTION_NETWORK_CHECK+", "+networkCheckCounter);
			boolean isServiceRunning = false;
			// Integer.MAX_VALUE asks for every running service, so this class cannot be missed
			// because of a limit.
			for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {  
			    if (getClass().getName().equals(service.service.getClassName())) {  
			        isServiceRunning = true;  
			    }  
			}
			if (!isServiceRunning) {
				startCurrentService(context); 
			} else {
				checkNetworkOnTimer();
			}
		} else {
			onNetworkChanged();
		}
	}

	private void initNetworkCheckAlarm() {
		Intent intent = new Intent();
		intent.setAction(ACTION_NETWORK_CHECK);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
		// setRepeating replaces the earlier alarm rather than adding one.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// The first tick fires at once and RTC_WAKEUP wakes the device; the period comes from
		// PowerStrategy.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PowerStrategy.getInstance().getCheckNetworkTimeInterval(), sender);
	}
	
	private void checkNetworkOnTimer() {
		Log.d(TAG, "checkNetworkOnTimer() mServiceState=" + mServiceState + ", " + AppRunningInfo.ACCOUNT_RELATIVE_ID);
		// Phone terminals in the night-sleep window skip the check entirely.
		if (PowerStrategy.getInstance().canNightSleeping()
				&& ConfigOfApplication.isTerminalPhone()) {
			// do nothing
		} else  {
			int newNetwork = SystemKit.getConnectedNetwork(mContext);
			if (-1 != newNetwork) {
				// A disconnected, activated service gets a single direct connect 3 s out,
				// replacing any longer randomized one still pending; in every other case, only a
				// needed login is resent.
				if (SERVICE_STATE_DISCONNECTED == mServiceState && canConnectServer()) {
					mHandler.removeMessages(MESSAGE_CONNECT_DIRECTLY);
					mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_DIRECTLY, SERVER_MESSAGE_DELAY_PROCESS_TIME);
				} else {
					if (canSendLoginMsg()) {
						loginSystemSuccess = false;
						login(8);
					}
				}
			}
		}
	}

	private boolean sendOnBusy(Map<String, Object> dataMap) {
		boolean result = false;
		// When the app is busy, the caller's qid and transfer flag, defaulting to "0", go back as
		// method 63, and true tells the caller to skip its own handling.
		if (!isAppIdle()) {
			HashMap<String, Object> data3 = new HashMap<String, Object>();
			String call_transfering = (String)dataMap.get("call_transferring");
			data3.put("relative_qid", dataMap.get("relative_qid"));
			if (call_transfering == null) {
				call_transfering = "0";
			}
			data3.put("call_transferring", call_transfering);
			ServerOfNVideo.sendMessage(63, data3);
			result = true;
		}
		return result;
	}

	private boolean getInfoOfVersion() {
		// Resets the attempt count, then sends method 21 with the terminal info.
		mConnectTryCounter = 0;
		return login(21);
	}

	private boolean login(int msg) {
		Map<String, Object> map = mTerminal.getTerminalInfo();
		Log.d(TAG, "terminalInfo:" + map);
		// Every login carries the terminal info map plus app_foreground, which is "0" only when
		// the client reports state 0 or no client answers.
		map.put("app_foreground", String.valueOf((getAppState() == 0) ? 0 : 1));
		return ServerOfNVideo.sendMessage(msg, map);
	}
	protected TerminalAbstract mTerminal;
	/**
	 * The class must have an accessible no-argument constructor, since newInstance creates it.
	 */
	protected abstract Class<?> getClassOfTerminal();
	private void initTerminal() {
		if (null == mTerminal) {
			try {
				mTerminal = (TerminalAbstract)getClassOfTerminal().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called once right after creation; their return values are discarded.
			mTerminal.getTerminalFeature();
			mTerminal.getTerminalInfo();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		
		Log.d(TAG, "onCreate()");
		ResourceManager.init(NVideoService.this);
		ConfigOfApplication.init(NVideoService.this);
		registerSystemEvent();
		ConfigOfActivation.init(NVideoService.this);
		// Posted rather than called, so terminal setup and the first connect run after onCreate
		// returns.
		mHandler.sendEmptyMessage(MESSAGE_INIT_TERMINAL);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY has the system recreate the service after it is killed, with a null intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		unregisterSystemEvent();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "service onBind");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "service onUnbind");
		// Once a client unbinds, notifications stop. super returns false, so a later bind calls
		// onBind again instead of onRebind.
		mCallback = null;
		System.gc();
		return super.onUnbind(intent);
	}
	
	/**
	 * Called from connection threads; both methods only post to mHandler so that state handling
	 * stays on the handler thread.
	 */
	private ServerConnectorHandler.ServerConnectionListener mConnectListener = new ServerConnectorHandler.ServerConnectionListener() {
		@Override
		public void onServerStateChanged(int state) {
			Log.d(TAG, "mConnectListener.onServerStateChanged:" + state);
			Message handlerMessage = mHandler.obtainMessage(MESSAGE_STATE_CHANGED);
			handlerMessage.arg1 = state;
			handlerMessage.sendToTarget();
		}

		@Override
		public void onMessageReceived(String message) {
			Log.d(TAG, "mConnectListener.onMessageReceived" + message);
			Message handlerMessage = mHandler.obtainMessage(MESSAGE_MESSAGE_RECEIVED,
					message);
			handlerMessage.sendToTarget();
		}
	};
	
	private void saveRegisterInfo(Map<String, Object> data) {
		if (data != null && data.size() != 0) {
			Log.d(TAG, "saveRegisterInfo:" + data);
			String qid = (String) data.get("relative_qid");
			// A reply for a different account than the one already recorded is not stored; a fresh
			// method 8 login is sent instead. Null or empty data is ignored.
			if (!TextUtils.isEmpty(AppRunningInfo.ACCOUNT_RELATIVE_QID)
					&& !AppRunningInfo.ACCOUNT_RELATIVE_QID.equals(qid)) {
				login(8);
				return;
			}
			
			// The qid must be assigned before saveRegisterInfoAfterLogin, which receives it.
			AppRunningInfo.ACCOUNT_RELATIVE_QID = (String) data.get("relative_qid");
			AppRunningInfo.ACCOUNT_BINDING_TV_QID = (String) data.get("relative_box");
			AppRunningInfo.ACCOUNT_TV_RELATIVE_QID = (String) data.get("guardian_qid");
			AppRunningInfo.GUARDIAN_SERVICE_FLAG = (String) data.get("guardian_service_flag");
			AppRunningInfo.ACCOUNT_RELATIVE_ID = (String) data.get("relative_id");
			ConfigOfVideo.save(mContext, data);
			mTerminal.saveRegisterInfoAfterLogin(AppRunningInfo.ACCOUNT_RELATIVE_QID);

			String userLastRegisterDate = String.valueOf(data.get("user_last_register_date"));
			ConfigOfActivation.save(userLastRegisterDate, (String)data.get("country_code"));
			mTerminal.cLearTerminalInfoMap();

			//change to specify heart beat
			String mIdelTimeout = (String) data.get("idel_time_out");
			if (!TextUtils.isEmpty(mIdelTimeout)) {
				Long timeOut = null;
				try {
					timeOut = Long.valueOf(mIdelTimeout);
				} catch (NumberFormatException e) {
					// not a number, keep the current factor
				}
				if (timeOut != null && 0 != timeOut) {
					ServerConnector.IDEL_TIMEOUT_FACTOR = (int) (timeOut/ PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE);
				}
			}
			
			//change the heart beat interval to true status in server specify
			String mHeartBeatRate = (String) data.get("heart_beat_rate");
			if (!TextUtils.isEmpty(mHeartBeatRate)) {
				// A non-zero rate replaces the idle interval, and the connector, if one exists, is
				// told the interval either way.
				Integer rate = Integer.valueOf(mHeartBeatRate);
				if (rate != null && rate != 0) {
					PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE = rate;
				}

				//Change time interval here to let it reflex to heart beat
				ServerConnector sc = ServerConnector.getServerConnector();
				if (sc != null) sc.changeHeartBeatInterval(PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE);
			}

			//let the neighbour multicast start up 
			Object enable = data.get("enable_neighbour");
			// parseBoolean accepts "true" in any case; the neighbour check uses the bound TV qid
			// and the reported local IP address.
			if (enable != null && Boolean.parseBoolean((String)enable)) {
				NeighbourManager.listen();
				NeighbourManager.multicast();
				NeighbourManager.check(AppRunningInfo.ACCOUNT_BINDING_TV_QID, (String)data.get("local_ip_address"));
			}
		}
	}
}
