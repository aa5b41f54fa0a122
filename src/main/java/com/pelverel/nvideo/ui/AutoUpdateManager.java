/*
 * Drives an app update from a server message or from caller data. It shows a notice dialog, then a
 * download dialog while a background thread copies download_url into update.apk, and it hands the
 * finished file to the system installer when the app is idle. The download thread reports
 * progress, completion and failure to a main-looper Handler, which updates the dialog or shows the
 * notice again. Static state links instances: instance holds the pending server-driven update
 * until finishUpdate clears it, and apkToInstall holds the downloaded package until
 * installApkAfterIdle uses it.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 版本更新：升级提示框和下载进度框，从服务器给出的 download_url 下载安装包到 FileManager 的目录，
 * 下载完成后（空闲时）交给系统的安装程序。
 * update_mode "1" 不提示（由调用者处理），"2" 强制升级（提示框和下载框都不能关闭），其它为可选升级。
 */
public class AutoUpdateManager {
	private static final String TAG = "AutoUpdateManager";
	private static final int UPDATE_MODE_FORCE = 2;
	private static final String APK_FILE_NAME = "update.apk";
	private static final int MESSAGE_PROGRESS = 1;
	private static final int MESSAGE_FINISHED = 2;
	private static final int MESSAGE_FAILED = 3;

	/**
	 * 静默安装标志（TV 系统版本由终端静默安装时置位），BootCompletedReceiver 据此在升级后重新打开启动页
	 */
	public static boolean isSilentInstallApk = false;
	/** 尚未处理的升级（来自服务器消息），MenuMain 启动时据此再次提示 */
	private static AutoUpdateManager instance;
	/** 已下载、等待空闲时安装的安装包 */
	private static File apkToInstall;

	private ServerMessage mServerMessage;
	private Context mContext;
	private boolean canFinish;
	private String downloadUrl;
	private String versionName;
	private int updateMode = -1;
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	/**
	 * Set by the dialog's cancel listener on the main thread and read by the download thread
	 * between reads, hence volatile.
	 */
	private volatile boolean cancelled;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PROGRESS:
				// arg1 is the percentage computed in download, from 0 to 100.
				mProgressBar.setProgress(msg.arg1);
				mProgressText.setText(msg.arg1 + "%");
				break;
			case MESSAGE_FINISHED:
				if (cancelled) {
					((File) msg.obj).delete();
					break;
				}
				dismissDownloadDialog();
				apkToInstall = (File) msg.obj;
				// If the app is not idle, apkToInstall stays set and the install waits for a later
				// installApkAfterIdle call.
				installApkAfterIdle();
				finishUpdate();
				break;
			case MESSAGE_FAILED:
				if (cancelled) {
					break;
				}
				// 下载失败后重新提示，可选升级可在提示框中放弃
				dismissDownloadDialog();
				ToastKit.showToast(ResourceManager.getString("neterror"));
				showNoticeDialog();
				break;
			}
		}
	};

	/**
	 * 记下服务器消息中的升级信息，等有界面时（autoCheckUpdateInfo）再提示
	 */
	public AutoUpdateManager(ServerMessage serverMessage) {
		// The context is null here, so this instance cannot show dialogs itself; the prompt goes
		// through autoCheckUpdateInfo to reach a screen.
		this(null, serverMessage.getData(), false);
		mServerMessage = serverMessage;
		instance = this;
	}

	/**
	 * @param context 显示对话框的界面
	 * @param data {update_mode, download_url, app_version_name}
	 * @param canFinish 升级处理完后是否关闭 context 这个界面
	 */
	public AutoUpdateManager(Context context, Map<String, Object> data, boolean canFinish) {
		mContext = context;
		this.canFinish = canFinish;
		if (data != null) {
			downloadUrl = (String) data.get("download_url");
			versionName = (String) data.get("app_version_name");
			String mode = (String) data.get("update_mode");
			if (mode != null) {
				// update_mode arrives as a String and a non-numeric value throws
				// NumberFormatException; when it is absent the mode stays -1, which is treated as
				// optional.
				updateMode = Integer.parseInt(mode);
			}
		}
	}

	public static AutoUpdateManager getInstance() {
		return instance;
	}

	/**
	 * 安装已下载的安装包；通话等非空闲状态下不安装，等空闲时再次调用
	 */
	public static void installApkAfterIdle() {
		if (apkToInstall == null || !NVideoApp.getInstance().isIdleState()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkToInstall), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Cleared before the installer is started, so a second call returns early instead of
		// launching it twice.
		apkToInstall = null;
		NVideoApp.getContext().startActivity(intent);
	}

	/**
	 * 通过对话框界面（类型 10）提示升级，该界面再以 checkUpdateInfo 显示提示框
	 */
	public void autoCheckUpdateInfo() {
		// mServerMessage is null when this instance was built with the Map constructor.
		NVideoApp.getInstance().popupActivityDialog(10, null, mServerMessage);
	}

	/**
	 * 显示升级提示框
	 */
	public void checkUpdateInfo() {
		showNoticeDialog();
	}

	public void dismissNoticeDialog() {
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
	}

	public void dismissDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}

	private boolean isForced() {
		return UPDATE_MODE_FORCE == updateMode;
	}

	private void showNoticeDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
				.setTitle(ResourceManager.getString("tip"))
				.setMessage(mContext.getString(ResourceManager.getString("version_updatemsg"), versionName))
				.setPositiveButton(ResourceManager.getString("ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		// Only optional updates get a cancel button and a cancel listener, and both end the update
		// through finishUpdate.
		if (!isForced()) {
			DialogInterface.OnClickListener notNow = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishUpdate();
				}
			};
			builder.setNegativeButton(ResourceManager.getString("cancel"), notNow);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishUpdate();
				}
			});
		}
		noticeDialog = builder.show();
		noticeDialog.setCanceledOnTouchOutside(false);
		// 强制升级：返回键不能关闭提示框
		noticeDialog.setCancelable(!isForced());
	}

	private void showDownloadDialog() {
		// The layout must contain android.R.id.progress and android.R.id.text1, which the Handler
		// writes on every progress message.
		View view = LayoutInflater.from(mContext).inflate(ResourceManager.getLayout("os_version_download_dialog"), null);
		mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);
		mProgressText = (TextView) view.findViewById(android.R.id.text1);
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
				.setTitle(ResourceManager.getString("version_downloading"))
				.setContentView(view);
		if (!isForced()) {
			builder.setNegativeButton(ResourceManager.getString("cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// 下载线程看到后停止，并删除已下载的部分
					cancelled = true;
					finishUpdate();
				}
			});
		}
		downloadDialog = builder.show();
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setCancelable(!isForced());
		// Reset before the download starts, so an earlier cancel does not stop this download at
		// once.
		cancelled = false;
		// Always written to update.apk next to the record directory; FileOutputStream overwrites
		// any earlier download.
		download(new File(FileManager.getPathOfRecord().getParentFile(), APK_FILE_NAME));
	}

	private void download(final File apk) {
		new Thread(TAG) {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
					// getContentLength gives -1 when the length is unknown, and then no progress
					// messages are sent.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int count = 0;
					int read;
					// Checking cancelled before read stops the loop without another read; a read
					// of 0 or -1 also ends it.
					while (!cancelled && (read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						count += read;
						if (total > 0) {
							// The 100L multiplication keeps the product from overflowing int; for
							// example 4,194,304 of 8,388,608 bytes gives 50.
							mHandler.obtainMessage(MESSAGE_PROGRESS, (int) (count * 100L / total), 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					// Also sent after a cancel; the Handler deletes the file in that case.
					mHandler.obtainMessage(MESSAGE_FINISHED, apk).sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "download " + downloadUrl + " failed", e);
					// The Handler shows a network error and then the notice dialog again, unless
					// the update was cancelled.
					mHandler.sendEmptyMessage(MESSAGE_FAILED);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * 升级已处理（放弃、下载完成或取消）：不再提示，按需关闭对话框界面
	 */
	private void finishUpdate() {
		// Clears the pending server-driven update, so getInstance returns null from now on.
		instance = null;
		if (canFinish && mContext instanceof Activity) {
			((Activity) mContext).finish();
		}
	}
}
