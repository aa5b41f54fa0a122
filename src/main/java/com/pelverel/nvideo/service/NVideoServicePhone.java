/*
 * Extends NVideoService for phones: it starts itself, names TerminalPhone as its terminal class,
 * and adds screen-on, screen-off and user-present to the base class's broadcast filter. On
 * screen-off it may take a Wi-Fi lock and moves into the foreground. On screen-on it drops any
 * held lock and leaves the foreground. A "QCALL" start intent places an outgoing video call to the
 * qid and name in its extras. hasScreenInited blocks lock creation until one screen-on has been
 * seen.
 */
package com.pelverel.nvideo.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;

public final class NVideoServicePhone extends NVideoService {
	private static final String TAG = "NVideoServicePhone";

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	private boolean hasScreenInited = false;

	@Override
	protected void startCurrentService(Context context) {
		Intent it = new Intent(context, NVideoServicePhone.class);
		context.startService(it);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 未接来电通知的“回拨”：视频呼叫该亲友
		if (intent != null && "android.intent.action.QCALL".equals(intent.getAction())) {
			UiKit.cancelNotification();
			CallOutActivityAbstract.startCallOutgoing(intent.getStringExtra("relative_qid"),
					intent.getStringExtra("relative_name"), false, "1", 0);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public Class<?> getClassOfTerminal() {
		return TerminalPhone.class;
	}

	@Override
	protected void addEventToReceiver(IntentFilter intentFilter) {
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Phone actions are added first and the base class adds its own. Any action not handled in
		// proecessEvent goes to the base class.
		super.addEventToReceiver(intentFilter);
	}

	@Override
	protected void proecessEvent(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "proecessEvent() action=" + action);

		if (action.equals(Intent.ACTION_SCREEN_ON)) {// 屏幕打开时
			// Set on the first screen-on and never cleared. A screen-off arriving before any
			// screen-on therefore takes no Wi-Fi lock.
			if (!hasScreenInited) {
				hasScreenInited = true;
			}

			releaseRunningLock();
			// stopForeground(true) also removes the foreground notification.
			stopForeground(true);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {// 屏幕关闭时
			createRunningLock();
			runForeground();
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {// 用户手动解锁时，不做处理
		} else {
			super.proecessEvent(context, intent);
		}
	}

	@SuppressWarnings("deprecation")
	private void runForeground() {
		// For terminal type 0 the screen is checked again. If it is on, the service leaves the
		// foreground and posts no notification.
		if (ConfigOfApplication.getTerminalType() == 0) {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			Log.d(TAG, "runForeground() isScreenOn=" + pm.isScreenOn());
			if (pm.isScreenOn()) {
				stopForeground(true);
				return;
			}
		}

		Notification notif;
		// build() exists from API 16; older levels use getNotification(). FLAG_FOREGROUND_SERVICE
		// is set by hand only on the build() path.
		if (Build.VERSION.SDK_INT >= 16) {
			notif = new Notification.Builder(mContext).build();
			notif.flags = Notification.FLAG_FOREGROUND_SERVICE;
		} else {
			notif = new Notification.Builder(mContext).getNotification();
		}

		// The number is the foreground notification's id; startForeground requires a non-zero id.
		startForeground(20140425, notif);
	}

	/**
	 * 创建WifiLock
	 * <p>
	 */
	private void createRunningLock() {
		Log.d(TAG, "createRunningLock() " + hasScreenInited);
		if (!hasScreenInited) {
			return;
		}

		// 先判断屏幕状态
		PowerManager powerManager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		// If the screen is on again by the time this runs, held locks are dropped and none is
		// taken.
		if (null != powerManager && powerManager.isScreenOn()) {
			releaseRunningLock();
		}
		// 2.判断网络及网络类型
		else if (!mTerminal.isSimCardReady()
				&& (ConnectivityManager.TYPE_WIFI == SystemKit.getConnectedNetwork(mContext))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& mWifiLock == null) {// lock a wifi

			// The lock is taken only with no SIM ready, on Wi-Fi, API 12 or above, and no
			// lock already held. The null check stops a second screen-off from acquiring twice.
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				mWifiLock = wifiManager.createWifiLock(
						WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName()
								+ "-WIFI");
				// With reference counting each acquire needs its own release. The single acquire
				// here is matched by releaseRunningLock or by the branch below.
				mWifiLock.setReferenceCounted(true);
				mWifiLock.acquire();
			}
		} else if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}

	}

	@Override
	public void onDestroy() {
		// Locks are released before the base teardown so none outlive the service.
		releaseRunningLock();
		super.onDestroy();
	}

	private void releaseRunningLock() {
		Log.d(TAG, "releaseRunningLock()");
		if (null != mWakeLock) {// 释放唤醒锁
			mWakeLock.release();
			mWakeLock = null;
		}
		if (null != mWifiLock) {// 释放WIFI锁
			mWifiLock.release();
			mWifiLock = null;
		}
	}
}
