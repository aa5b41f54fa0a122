/*
 * Reacts to system broadcasts by asking ServerMessageDispatcher to start the video service for
 * every action, then branching on the action. A boot-completed broadcast ends with
 * NVideoApp.exitApp(). A package-replaced broadcast, while the app reports an idle state, may kill
 * the process on TV system builds. Otherwise it may relaunch StartupActivity with a toast after a
 * silent install, when the TV app had reached the tab host and the startup screen is not running.
 */
package com.pelverel.nvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.ui.AutoUpdateManager;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.ToastKit;

/**
 * 开机自启动广播接收者
 */
public final class BootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompletedReceiver";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "got action:" + action);

		// The service start comes before any action check, so every broadcast delivered here
		// starts it, including actions that match neither branch.
		ServerMessageDispatcher.startNVideoService(context);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			NVideoApp.exitApp();
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			if (NVideoApp.getInstance().isIdleState()) {
				if (ConfigOfApplication.isTv() && ConfigOfApplication.isVersionSystem()) {
					// killProcess on this process's own pid ends it, so the relaunch below can
					// only run when this condition is false.
					android.os.Process.killProcess(android.os.Process.myPid());
				}

				boolean toTabHost = ConfigOfRunning.getHasToTabHost().hasToTabHost;
				if (ConfigOfApplication.isTv() && toTabHost && !UiKit.isStartupRunning()) {
					if (AutoUpdateManager.isSilentInstallApk) {
						Intent it = new Intent(context, StartupActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
						// Activity.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
						ToastKit.showToast(ResourceManager
								.getString("version_sillent_update"));
					}
				}
			}
		}
	}
}
