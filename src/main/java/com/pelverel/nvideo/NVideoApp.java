/*
 * Application base shared by every build variant. onCreate prepares resources, configuration and
 * the terminal singleton before any screen exists, registers the Home key receiver, binds the
 * background service so that TerminalInterface gets its binder, and listens for phone call state
 * before handing over to the variant's init. It also tracks an app state built from the number of
 * live screens and an in-call flag. ServerMessageDispatcher reports this state to the service, and
 * it decides whether popup dialogs may appear. Subclasses supply the concrete classes, the audio
 * settings and the service list.
 */
package com.pelverel.nvideo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.INVideoService;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 所有版本共用的 Application
 * <p>
 * onCreate 中先准备好资源和配置（界面在创建时就要用到），注册 Home 键的广播，
 * 并绑定后台服务取得终端。
 * 应用状态：0 没有界面，1 有界面，4 通话中；0 和 1 为空闲。
 */
public abstract class NVideoApp extends Application {
	private static final String TAG = "NVideoApp";

	private static NVideoApp sInstance;

	/** 存在的界面数 */
	private int mActivityCount;
	private boolean mInCall;
	/** 本应用拨出了电话（GSM） */
	private boolean mPhoneCallPlaced;
	/** 正在打本应用拨出的电话 */
	private boolean mInPhoneCall;

	/**
	 * Only stores or clears the binder on the TerminalInterface singleton, so getTerminal returns
	 * null until onServiceConnected runs and again after a disconnect.
	 */
	private ServiceConnection mTerminalConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected " + name);
			TerminalInterface.getInstance().mService = INVideoService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			TerminalInterface.getInstance().mService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// This order is needed: the connection callback writes into
		// TerminalInterface.getInstance(), so init must run before bindService, and the variant's
		// init later relies on all three being ready.
		ResourceManager.init(this);
		ConfigOfApplication.init(this);
		TerminalInterface.init(this);
		registerReceiver(HomeKeyEventReceiver.getInstance(),
				new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// 8 为后台服务
		bindService(new Intent(this, getClassByIndex(8)), mTerminalConnection, BIND_AUTO_CREATE);
		// 拨打电话前置上的通话状态在本应用拨出的电话挂断（回到空闲）时结束；通话中接听的电话不结束它
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				// Example: phoneCallPlaced sets the flag, OFFHOOK turns it into mInPhoneCall true,
				// and the later IDLE calls callChanged(false), so the state drops from 4 to 1 or
				// 0. A call that goes off hook without phoneCallPlaced leaves mInPhoneCall false,
				// and its IDLE changes nothing.
				if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
					mInPhoneCall = mPhoneCallPlaced;
					mPhoneCallPlaced = false;
				} else if (TelephonyManager.CALL_STATE_IDLE == state && mInPhoneCall) {
					mInPhoneCall = false;
					callChanged(false);
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
		// Runs last, so subclasses can rely on sInstance, resources, configuration and the
		// terminal singleton already being set.
		init();
	}

	protected abstract void init();

	public abstract void showMobileDataInfo();

	public abstract Class<?> getClassByIndex(int indexOfClass);

	public abstract List<HashMap<String, Object>> getCommnunityServiceList();

	/**
	 * 通话的音频设置：音频流，音频模式，第三个值
	 */
	public abstract int[] getAudioSetting();

	public static NVideoApp getInstance() {
		return sInstance;
	}

	public static Context getContext() {
		return sInstance;
	}

	/**
	 * 终端，后台服务绑定之前为 null
	 */
	public static TerminalInterface getTerminal() {
		TerminalInterface terminal = TerminalInterface.getInstance();
		// Returns null both before init and while the binder is absent, so callers must check for
		// null before any service call.
		return terminal != null && terminal.mService != null ? terminal : null;
	}

	/**
	 * 关闭所有界面，后台服务继续运行
	 */
	public static void exitApp() {
		AbstractStandardActivity.exitSystem();
	}

	/**
	 * Being in a call takes priority over the screen count: 4 while mInCall, otherwise 1 if at
	 * least one screen is counted, else 0.
	 */
	public int getState() {
		if (mInCall) {
			return 4;
		}
		return mActivityCount > 0 ? 1 : 0;
	}

	public boolean isIdleState() {
		int state = getState();
		return 0 == state || 1 == state;
	}

	/**
	 * 界面创建时 true，销毁时 false
	 */
	public void activityChanged(boolean created) {
		if (created) {
			mActivityCount++;
		} else if (mActivityCount > 0) {
			mActivityCount--;
		}
	}

	public void callChanged(boolean inCall) {
		mInCall = inCall;
	}

	/** 本应用拨出了电话（CallOutActivity.telephoneCall） */
	public void phoneCallPlaced() {
		mPhoneCallPlaced = true;
	}

	/**
	 * StandardDialogActivity 的对话框；通话中不弹出，返回 null
	 * @param dialogType 对话框id
	 * @param relativeQid 相关亲友的qid
	 * @param serverMessage 引起对话框的消息，对话框据此应答；服务评价（2）的评价id也取自其中
	 */
	public Intent createPopupDialogIntent(Context context, int dialogType, String relativeQid,
			ServerMessage serverMessage) {
		// Returns null in state 4, so no dialog interrupts a call; popupActivityDialog then skips
		// startActivity.
		if (!isIdleState()) {
			return null;
		}
		Intent intent = new Intent(context, StandardDialogActivity.class);
		// NEW_TASK is required because the context may be the Application rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("dialog_id", dialogType);
		intent.putExtra("relative_qid", relativeQid);
		if (serverMessage != null) {
			intent.putExtra("ServerMessage", serverMessage);
			if (2 == dialogType) {
				intent.putExtra("evaluate_id", String.valueOf(serverMessage.getData().get("evaluate_id")));
			}
		}
		return intent;
	}

	public void popupActivityDialog(int dialogType, String relativeQid, ServerMessage serverMessage) {
		Intent intent = createPopupDialogIntent(this, dialogType, relativeQid, serverMessage);
		if (intent != null) {
			startActivity(intent);
		}
	}
}
