/*
 * Links the screens to the background service. createInstance starts and binds the service; once
 * it is connected, a callback is registered through which the service pushes state changes, server
 * messages and a mobile-data prompt. Each callback is posted to the main looper, so listener
 * methods always run on the UI thread. dispatchMessage decodes the text and applies a few global
 * side effects: it saves the menu file and the VIP flag. It then hands the message to each
 * eligible listener whose table lists that number, shows the description as a toast when a
 * matching row asks for it, and on message 1 releases every listener. Outgoing requests go through
 * the static sendMessage overloads, which return false while the service is not bound.
 */
package com.pelverel.nvideo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.RelativeBookManager;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.INVideoService;
import com.pelverel.nvideo.service.INVideoServiceCallback;
import com.pelverel.nvideo.service.NVideoService;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 界面与后台服务之间的消息分发者
 * <p>
 * 启动并绑定后台服务，注册回调，经服务发送消息；把服务转来的每条消息解码后交给
 * 监听了该消息号、仍然存活（且在前台，除非可在后台运行）的监听者，并按监听者的设置提示消息的描述。
 */
public class ServerMessageDispatcher {
	private static final String TAG = "ServerMessageDispatcher";

	/**
	 * 接收服务器消息的界面
	 */
	public interface ServiceListener {
		void onServiceStateChanged(int state);

		/**
		 * A listener receives messages only while it is foreground or allowed to run in the
		 * background; state changes only require isAlive.
		 */
		boolean isForeground();

		boolean canBackgroundRunning();

		/** 被强制下线时直接释放 */
		void releaseDirectly();

		boolean isAlive();

		/** 每行 {消息号, 成功时是否提示desc, 失败时是否提示desc} */
		int[][] getListeningMessages();

		/**
		 * Called on the main thread, at most once per message per listener, because matching stops
		 * at the first row with that number.
		 */
		void onMessageReceived(int msg, ServerMessage serverMessage);
	}

	private static ServerMessageDispatcher instance;

	/**
	 * Kept in registration order; each dispatch iterates over a copy, so a listener may add or
	 * remove listeners inside its callback without a ConcurrentModificationException.
	 */
	private final List<ServiceListener> mListeners = new ArrayList<ServiceListener>();
	/**
	 * Binder callbacks arrive on binder threads and are re-posted to this main-looper handler
	 * before touching listeners or flags.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private INVideoService mService;
	/** 网络断开时的开启移动数据对话框已弹出 */
	private boolean hasPopupMobileDataDialog;
	/** 重连成功后再取版本信息 */
	private boolean toGetVersionAfterConnected;

	/**
	 * Only the first call creates the instance, registers RelativeBookManager and binds; later
	 * calls do nothing.
	 */
	public static void createInstance() {
		if (instance == null) {
			instance = new ServerMessageDispatcher();
			// 亲友录的推送（150）随时写入本地表，不论亲友页是否已打开
			instance.addListener(RelativeBookManager.getInstance());
			instance.bindService();
		}
	}

	public static ServerMessageDispatcher getInstance() {
		return instance;
	}

	public static void startNVideoService(Context context) {
		context.startService(createServiceIntent(context));
	}

	private static Intent createServiceIntent(Context context) {
		Intent intent = new Intent(NVideoService.ACTION_SERVICE);
		intent.setClass(context, NVideoApp.getInstance().getClassByIndex(8));
		return intent;
	}

	/**
	 * Starting the service before binding keeps it running after the last unbind; with
	 * BIND_AUTO_CREATE alone, its lifetime would follow the bindings.
	 */
	private void bindService() {
		Context context = NVideoApp.getContext();
		startNVideoService(context);
		context.bindService(createServiceIntent(context), mConnection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			mService = INVideoService.Stub.asInterface(service);
			try {
				// Without this registration the service cannot push messages to the screens; a
				// failure is only logged, and mService stays set.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "registerCallback", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mService = null;
		}
	};

	private final INVideoServiceCallback mCallback = new INVideoServiceCallback.Stub() {
		@Override
		public int getAppState() {
			return NVideoApp.getInstance().getState();
		}

		@Override
		public void onServiceStateChanged(final int state) {
			mHandler.post(new Runnable() {
				public void run() {
					dispatchServiceState(state);
				}
			});
		}

		@Override
		public void onMessageRecived(final String message) {
			mHandler.post(new Runnable() {
				public void run() {
					dispatchMessage(message);
				}
			});
		}

		@Override
		public void popupMobileDataEnableDialog() {
			mHandler.post(new Runnable() {
				public void run() {
					// Shown at most once until clearFlags, and never after the user opted out.
					// Dialog type 1 goes through popupActivityDialog, so during a call nothing
					// appears, yet the flag is still set and no later popup follows until
					// clearFlags.
					if (!hasPopupMobileDataDialog && !ConfigOfRunning.load().noTipOfMobileDataEnable) {
						hasPopupMobileDataDialog = true;
						NVideoApp.getInstance().popupActivityDialog(1, null, null);
					}
				}
			});
		}
	};

	private void dispatchServiceState(int state) {
		// A reconnect request from getInfoOfVersionByReconnect is served on the first CONNECTED
		// state; the flag is cleared first, so later reconnections do not repeat it.
		if (NVideoService.SERVICE_STATE_CONNECTED == state && toGetVersionAfterConnected) {
			toGetVersionAfterConnected = false;
			getInfoOfVersion();
		}
		for (ServiceListener listener : new ArrayList<ServiceListener>(mListeners)) {
			if (listener.isAlive()) {
				listener.onServiceStateChanged(state);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void dispatchMessage(String message) {
		ServerMessage serverMessage = ServerMessage.decodeToMessage(message, ServerMessage.class);
		if (serverMessage == null) {
			return;
		}
		int method = serverMessage.getMethod();
		// Only state 1 counts as success; any other state selects the failure column of a
		// listener's row.
		boolean success = 1 == serverMessage.getState();
		// 常用服务列表保存到文件，供亲友页使用
		if (153 == method && success) {
			FileManager.saveMenu("menu-common-service.data",
					(List<HashMap<String, Object>>) serverMessage.getData().get("community_service"));
		}
		// 订阅（VIP）还有天数时不再提示开通
		if (134 == method && success) {
			Object days = serverMessage.getData().get("user_cdkey_deadline_date_count");
			// Example: a count of 30 stores false, so no prompt; a count of 0, a negative count or
			// a missing value stores true.
			ConfigOfRunning.setToOpenVipIsVisible(days == null || Integer.parseInt(String.valueOf(days)) <= 0);
		}
		boolean showDesc = false;
		for (ServiceListener listener : new ArrayList<ServiceListener>(mListeners)) {
			int[][] rows = listener.getListeningMessages();
			// Listeners with no table, dead ones, and background ones that cannot run there are
			// skipped entirely, including for the toast decision.
			if (rows == null || !listener.isAlive() || !(listener.isForeground() || listener.canBackgroundRunning())) {
				continue;
			}
			for (int[] row : rows) {
				if (row[AbstractStandardActivity.MESSAGE_NUMBER_INDEX] == method) {
					int index = success ? AbstractStandardActivity.MESSAGE_SUCCESS_INDEX
							: AbstractStandardActivity.MESSAGE_FAILED_INDEX;
					// ORed across listeners: one matching row with SHOW_MESSAGE_DESC in the chosen
					// column is enough for a single toast, however many listeners receive the
					// message.
					showDesc |= AbstractStandardActivity.SHOW_MESSAGE_DESC == row[index];
					listener.onMessageReceived(method, serverMessage);
					break;
				}
			}
		}
		String desc = serverMessage.getDesc();
		if (showDesc && desc != null && desc.length() != 0) {
			ToastKit.showToast(desc);
		}
		// 被强制下线：释放所有界面
		if (1 == method) {
			// Runs after normal delivery, so listeners of message 1 see it before being released;
			// every registered listener is released, whether alive or in the foreground or not.
			for (ServiceListener listener : new ArrayList<ServiceListener>(mListeners)) {
				listener.releaseDirectly();
			}
		}
	}

	public void addListener(ServiceListener listener) {
		// A duplicate add is ignored, so each listener receives each message once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ServiceListener listener) {
		mListeners.remove(listener);
	}

	public boolean hasBindedService() {
		return mService != null;
	}

	/** 允许再次弹出开启移动数据的对话框 */
	public void clearFlags() {
		hasPopupMobileDataDialog = false;
	}

	/** 通话结束后恢复系统的普通音频模式 */
	public void clearSystemCallMode() {
		AudioManager am = (AudioManager) NVideoApp.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
	}

	public boolean isMobileNetwork() {
		try {
			// An unbound service or a remote failure both read as not mobile.
			return mService != null && ConnectivityManager.TYPE_MOBILE == mService.getNetworkType();
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * 开启或关闭移动数据（系统隐藏接口，不可用时只记日志）
	 */
	public void setMobileDataEnable(boolean enable) {
		ConnectivityManager cm = (ConnectivityManager) NVideoApp.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Calls a hidden ConnectivityManager method by reflection; if the method is missing or
			// refused, the exception is only logged and nothing changes.
			cm.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(cm, enable);
		} catch (Exception e) {
			Log.e(TAG, "setMobileDataEnable", e);
		}
	}

	public void resetRunningInfo() {
		try {
			if (mService != null) {
				mService.resetRunningInfo();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "resetRunningInfo", e);
		}
	}

	public void saveRegisterInfo(Map<String, Object> data) {
		try {
			if (mService != null) {
				mService.saveRegisterInfo(data);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "saveRegisterInfo", e);
		}
	}

	/**
	 * 取版本与账号信息（消息21，带终端信息）
	 * @return 服务未绑定或未连接时返回false
	 */
	public boolean getInfoOfVersion() {
		try {
			// Passes the service's login(21) result through; also false when the service is
			// unbound or the call throws.
			return mService != null && mService.login(21);
		} catch (RemoteException e) {
			Log.e(TAG, "getInfoOfVersion", e);
			return false;
		}
	}

	/**
	 * 重新连接服务器，连上后再取版本信息
	 */
	public void getInfoOfVersionByReconnect() {
		try {
			if (mService != null) {
				// The flag is set before the reconnect call, so even a CONNECTED state that
				// arrives quickly triggers getInfoOfVersion in dispatchServiceState.
				toGetVersionAfterConnected = true;
				mService.reconnectToServer();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getInfoOfVersionByReconnect", e);
		}
	}

	/** 检查账号（消息0，带终端信息） */
	public void getInfoOfAccount() {
		try {
			if (mService != null) {
				mService.login(0);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getInfoOfAccount", e);
		}
	}

	/** 取主菜单（消息25） */
	public void getInfoOfMainMenu() {
		sendMessage(25);
	}

	public static boolean sendMessage(int msg) {
		return sendMessage(msg, null, null);
	}

	public static boolean sendMessage(int msg, Map<String, Object> data) {
		return sendMessage(msg, null, data);
	}

	public static boolean sendMessage(int msg, String receiverId, Map<String, Object> data) {
		// Static, so it also works before createInstance and then returns false.
		INVideoService service = instance == null ? null : instance.mService;
		if (service == null) {
			Log.d(TAG, "sendMessage " + msg + ": service not bound");
			return false;
		}
		try {
			// A receiverId always selects sendMessage3, even when data is null; without one, null
			// data picks sendMessage1 and other data picks sendMessage2.
			if (receiverId != null) {
				return service.sendMessage3(msg, receiverId, data);
			}
			return data == null ? service.sendMessage1(msg) : service.sendMessage2(msg, data);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessage " + msg, e);
			return false;
		}
	}

	/** 添加一个亲友，参数为 "qid=昵称" */
	public static void addRelative(String qidAndName) {
		List<String> list = new ArrayList<String>();
		list.add(qidAndName);
		addRelatives(list);
	}

	/** 添加亲友（消息12，list_of_add_relative 为 "qid=昵称" 的列表），应答带 relative_book */
	public static void addRelatives(List<String> list) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Example: addRelative with one "qid=name" string sends message 12 whose
		// list_of_add_relative holds that single entry.
		data.put("list_of_add_relative", list);
		sendMessage(12, data);
	}
}
