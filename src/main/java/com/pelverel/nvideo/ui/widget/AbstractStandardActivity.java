/*
 * Common base for the app's activities. On create, each instance is registered with the server
 * message dispatcher, the home key receiver and a static registry, and onDestroy undoes all three.
 * onCreate runs initListener before the subclass's init(), then sets the title and wires the back
 * button from views found by resource name. The registry lets exitSystem finish every live
 * instance at once. isAlive and isForeground answer the listener interface from lifecycle state.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 所有activity的基类
 * 
 * 规范了init()和getTitleId()两个方法
 * 
 * 
 */
public abstract class AbstractStandardActivity extends Activity implements
		ServerMessageDispatcher.ServiceListener, HomeKeyEventReceiver.HomeKeyListener {

	public static final int MESSAGE_NUMBER_INDEX = 0;
	public static final int MESSAGE_SUCCESS_INDEX = 1;
	public static final int MESSAGE_FAILED_INDEX = 2;

	public final static int SHOW_MESSAGE_DESC = 1;
	public final static int HIDE_MESSAGE_DESC = 0;

	/** 初始化方法 */
	protected abstract void init();

	/** 初始化界面title的id 配置资源 */
	protected abstract int getTitleId();
	/** 如果为空返回null */
	protected String getTitleText() {
		return null;
	};
	private static final String TAG = "AbstractStandardActivity";
	/** 菜单选项弹出框 */
	protected GridPopupMenu mPopupMenu;
	/** 对话框 */
	protected Dialog mDialog;

	/** 是否处理活动状态 */
	private boolean isAlive = false;
	private Button backButton;
	protected TextView titleView;
	/**
	 * Registry of activities that have been created and not yet destroyed; every value put here is
	 * true, and only the keys are used.
	 */
	private static HashMap<AbstractStandardActivity, Boolean> activityHashMap = new HashMap<AbstractStandardActivity, Boolean>();
	protected boolean isForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dispatcher must exist before initListener registers this activity with it.
		ServerMessageDispatcher.createInstance();
		// Registration comes before init(), so a message a subclass sends from init() finds this
		// activity already listening.
		initListener();// 监听的顺序不能变
		init();
		// Views are looked up after init() because that is where the content view is set; either
		// view may be absent, hence the null checks.
		titleView = (TextView) findViewById(ResourceManager
				.getId("activity_title"));
		if (titleView != null && getTitleId() != 0) {
			titleView.setText(getTitleId());
		}
		// A non-null getTitleText() wins over getTitleId() because it is applied second.
		String titleText = getTitleText();
		if (titleView != null && titleText != null) {
			titleView.setText(titleText);
		}
		backButton = (Button) findViewById(ResourceManager.getId("back"));
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(getBackButtonListener());
		}
	}

	protected LinearLayout progressBar;
	protected TextView loadingText;

	/**
	 * Views are looked up on first use and cached; if the layout lacks them, both calls do
	 * nothing.
	 */
	protected void showProgressCircle() {
		if (progressBar == null) {
			progressBar = (LinearLayout) findViewById(ResourceManager
					.getId("progressLayout"));
		}
		if (loadingText == null) {
			loadingText = (TextView) findViewById(ResourceManager
					.getId("loading"));
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (loadingText != null) {
			loadingText.setVisibility(View.VISIBLE);
		}

	}

	protected void dismissProgressCircle() {
		if (progressBar != null) {
			// INVISIBLE keeps the space the views took in the layout.
			progressBar.setVisibility(View.INVISIBLE);
		}
		if (loadingText != null) {
			loadingText.setVisibility(View.INVISIBLE);
		}
	}

	// 初始化监听列表
	public void initListener() {
		isAlive = true;
		ServerMessageDispatcher.getInstance().addListener(this);
		HomeKeyEventReceiver.getInstance().addHomeKeyListener(this);
		activityHashMap.put(this, true);
		NVideoApp.getInstance().activityChanged(true);
	}

	/**
	 * Fields are nulled after dismissing, so a second call does nothing.
	 */
	protected void dismissCurrentDialog() {
		if (null != mPopupMenu) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void finish() {
		// 释放GridPopupMenu实例
		GridPopupMenu.release();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		NVideoApp.getInstance().activityChanged(false);
		dismissCurrentDialog();
		activityHashMap.remove(this);
		isAlive = false;
		super.onDestroy();
		ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
		if (smd != null) {
			smd.removeListener(this);
		}
		HomeKeyEventReceiver.getInstance().removeHomeKeyListener(this);
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
	}

	@Override
	public void onServiceStateChanged(final int state) {
	}

	@Override
	public boolean isForeground() {
		return isForeground;
	}

	@Override
	public boolean canBackgroundRunning() {
		return false;
	}

	/**
	 * Finishes unless already finishing or, on API 17 and later where isDestroyed exists, already
	 * destroyed.
	 */
	@Override
	public void releaseDirectly() {
		if (!this.isFinishing()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!this.isDestroyed()) {
					this.finish();
				}
			} else {
				this.finish();
			}
		}
	}

	@Override
	public boolean isAlive() {
		// Combines the flag set in initListener and cleared in onDestroy with the framework's
		// finishing and destroyed states.
		boolean alive = this.isAlive && !isFinishing();
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alive = alive && !isDestroyed();
		}
		return alive;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onHomeKeyPressed() {
		// Only terminal type 1 closes the screen on the home key.
		if (1 == ConfigOfApplication.getTerminalType()) {
			finish();
		}
	}

	/***
	 * 本地消息解析处理结果
	 * 
	 * @param bean
	 * @return
	 */
	protected boolean isSuccessed(ServerMessage bean) {
		// A state of 1 counts as success; any other value is failure.
		return 1 == bean.getState();
	}

	protected void startActivity(Class<?> clazz) {
		Intent intent = new Intent(this, clazz);
		// FLAG_ACTIVITY_NEW_TASK is set on every launch made through these helpers.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected void startActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(this, clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** 返回按钮的点击事件 */
	protected View.OnClickListener getBackButtonListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 如果键盘显示，隐藏键盘
				ToolKit.hideKeyboard(view);
				finish();
			}
		};
	}

	/**
	 * Finishes every registered activity and empties the registry; entries are removed through the
	 * iterator, so the map is not changed under the loop.
	 */
	public static void exitSystem() {
		Log.d(TAG, "exitSystem() " + "size=" + activityHashMap.size());
		Iterator<Map.Entry<AbstractStandardActivity, Boolean>> it = activityHashMap
				.entrySet().iterator();
		while (it.hasNext()) {
			AbstractStandardActivity activity = it.next().getKey();
			activity.releaseDirectly();
			it.remove();
		}
		activityHashMap.clear();
	}
}
