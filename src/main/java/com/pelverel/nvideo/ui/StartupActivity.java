/*
 * Runs the startup screen: it decides between a first-run guide and logging in, then drives the
 * server handshake with delayed handler messages. init either opens the guide and starts login
 * when the guide returns, or starts login at once. Login is retried every second until the version
 * request is accepted, and a reconnect with a ten-second timeout fires if no reply arrives in five
 * seconds. Each server reply cancels those pending timers. Its type then selects activation,
 * auto-login, a menu request, an update check or an error dialog. A static instance field lets
 * static callers such as exit and isRunning reach the running screen.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableImage;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupActivity extends AbstractStandardActivity {
	private static final String TAG = "StartupActivity";
	/**
	 * Set once the activation screen is launched, which stops it from being opened twice; it is
	 * also forwarded as "just_activated".
	 */
	private boolean hasStartActivation = false;
	private long mStartupTime;
	/**
	 * True while the guide screen is open; type 21 replies are ignored until it returns.
	 */
	private boolean toGuideManageActivity = false;
	private static final int START_ACTIVITY_STAY_TIME = 1000;
	/**
	 * Delay before the first reconnect attempt if the server has not replied.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;//5s
	private static final int DELAYED_TIME = 1000;
	public static final int ACTIVITY_REQUEST_CODE_ACTIVATE = 1;
	public static final int ACTIVITY_REQUEST_CODE_GUIDE = 2;
	
	private static final int MESSAGE_TO_MAINMENU = 1;
	private static final int MESSAGE_RECONNECT = 2;
	private static final int MESSAGE_CONNECT_TIMEOUT = 3;
	private static final int MESSAGE_TO_LOGIN_DELAYED = 4;
	private static final int MESSAGE_FINISH= 5;
	
	
	/**
	 * Set in init and cleared by exit, by onDestroy and by a type 148 reply; the handler ignores
	 * messages while it is null.
	 */
	private static StartupActivity instance;
	private AutoUpdateManager autoUpdateManager;
	/**
	 * Static, so only one update manager is created until exit resets the flag.
	 */
	private static boolean hasShowUpdate = false;
	
	public static boolean isRunning(){
		return instance != null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A second launch on top of an existing task closes itself and leaves the running task in
		// place.
		if (!isTaskRoot()) {  
			finish();
		} 
	}
	
	@Override
	protected void init() {
		setContentView(ResourceManager.getLayout("os_startup_activity"));
		instance = this;
		
		ServerMessageDispatcher.getInstance().clearSystemCallMode();
		
		if(NVideoApp.getTerminal() != null){
			NVideoApp.getTerminal().reset();
		}
		
		ConfigOfRunning config = ConfigOfRunning.load();

		// A stored code lower than the app's marks a first start after install or upgrade. For
		// example, with a stored 3 and an app version of 4, the code 4 is saved before the guide
		// opens, so the next start finds 4 < 4 false and logs in directly.
		if(config.versionCode < ConfigOfApplication.getAppVersionCode()) {
			config.versionCode = ConfigOfApplication.getAppVersionCode();
			ConfigOfRunning.save(config);
			Intent intent = new Intent(this,NVideoApp.getInstance().getClassByIndex(7));
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GUIDE);
			toGuideManageActivity = true;
		}else {
			startLogin();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages arriving after exit(), a type 148 reply or onDestroy cleared the instance are
			// dropped.
			if (instance != null ) {
				switch (msg.what) {
					case MESSAGE_TO_MAINMENU:
						AppRunningInfo.setToTabHost(true);
						// The main menu opens only when the app is idle or in surveillance mode;
						// otherwise the message is used up and nothing opens.
						if(NVideoApp.getInstance().isIdleState() || AppRunningInfo.isVideoSurveillance()){
							toMainMenuAction((List<HashMap<String,Object>>) msg.obj, hasStartActivation, StartupActivity.this);
						}						
						
						break;
						
					case MESSAGE_RECONNECT:
						Log.i(TAG,"MESSAGE_RECONNECT");
						showProgressDialog();
						if(ServerMessageDispatcher.getInstance()!=null){
							ServerMessageDispatcher.getInstance().getInfoOfVersionByReconnect();
						}
						// Any earlier timeout is removed first so that only one ten-second timeout
						// is pending at a time.
						mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT, 10*1000);
						break;
						
					case MESSAGE_CONNECT_TIMEOUT:
						// The timeout dialog's OK button falls back to the cached menu on TV, as
						// done in showDialog.
						dismissProgressDialog();
						mDialog = showDialog(ResourceManager.getDrawable("icon"),
								getResources().getString(ResourceManager.getString("login_timeout_and_check_network")),
								ResourceManager.getString("action"));	
						break;
						
					case MESSAGE_FINISH:
						exit();
						break;
						
					case MESSAGE_TO_LOGIN_DELAYED:
						login();
						break;
				}

				super.handleMessage(msg);
			}
		}
	};
	
	private void startLogin() {
		// The start time is used by the type 25 reply to enforce the minimum time the startup
		// screen stays up.
		mStartupTime = System.currentTimeMillis();	
		mHandler.removeMessages(MESSAGE_RECONNECT);
		mHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT,CONNECT_TIMEOUT);
		
		mHandler.removeMessages(MESSAGE_TO_LOGIN_DELAYED);
		mHandler.sendEmptyMessage(MESSAGE_TO_LOGIN_DELAYED);

	}
	
	/**
	 * Retries every DELAYED_TIME until getInfoOfVersion returns true; a server reply cancels the
	 * loop.
	 */
	private void login() {		
		if(!ServerMessageDispatcher.getInstance().getInfoOfVersion()) {
			mHandler.removeMessages(MESSAGE_TO_LOGIN_DELAYED);
			mHandler.sendEmptyMessageDelayed(MESSAGE_TO_LOGIN_DELAYED, DELAYED_TIME);
		} 
	}
	
	@Override
	public boolean canBackgroundRunning() {
		return true;
	}
	
	@Override
	protected int getTitleId() {
		return 0;
	}
	
	@Override
	public void onHomeKeyPressed() {
		exit();
	}
	
	@Override
	protected void onDestroy() {
		// The update manager's dialogs are dismissed only when this screen created one and no
		// shared instance is registered.
		if(autoUpdateManager!=null && AutoUpdateManager.getInstance()==null){
			autoUpdateManager.dismissNoticeDialog();
			autoUpdateManager.dismissDownloadDialog();
		}

		// Pending retries, timeouts, menu and finish messages are removed so that none of them runs
		// against a destroyed activity, which is no longer the running instance.
		mHandler.removeMessages(MESSAGE_RECONNECT);
		mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
		mHandler.removeMessages(MESSAGE_TO_LOGIN_DELAYED);
		mHandler.removeMessages(MESSAGE_TO_MAINMENU);
		mHandler.removeMessages(MESSAGE_FINISH);
		if (instance == this) {
			instance = null;
		}
		
		//release the startup image
		int imageId = ResourceManager.getId("image_view");
		// A -1 id means the layout resource was not found, so no image is released.
		if(imageId != -1){
			ImageView view = (ImageView) findViewById(imageId);
			if(view != null){
				view.setImageDrawable(null);
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int[][] getListeningMessages() {
		// Each row starts with a message type that onMessageReceived handles.
		return new int[][] {
				{ 0, 0, 0 },
				{ 25, 0, 0 },
				{ 21, 0, 0 },
				{ 119, 0, 0 },
				{ 148, 0, 0 } };
	}

	@Override
	public void onMessageReceived(int msgType, ServerMessage serverMessage) {
		// Any reply cancels the reconnect, the login retry, the timeout and a pending finish, so
		// no stale timer fires after the server has answered.
		mHandler.removeMessages(MESSAGE_RECONNECT);
		mHandler.removeMessages(MESSAGE_TO_LOGIN_DELAYED);
		mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
		mHandler.removeMessages(MESSAGE_FINISH);

		// This dismisses whatever dialog is stored in mDialog, so error dialogs shown from an
		// earlier reply also close here.
		dismissProgressDialog();
		switch (msgType) {
			case 148:
				// The instance is cleared before finishing so that handler messages still queued
				// are dropped.
				instance = null;
				finish();
				break;
	
			case 8:
				if(ServerMessageDispatcher.getInstance()!=null){
					ServerMessageDispatcher.getInstance().getInfoOfVersionByReconnect();
				}
				break;
				
			case 21:
				if(toGuideManageActivity)
					return;
				// State 1 goes straight to the menu; any other state branches on the reply's type
				// code.
				if (1 == serverMessage.getState()) {
					toMainMenuMessage(serverMessage.getData());
				} else {
					int mode = serverMessage.getType();
					if(0 == mode){
						// For mode 0 outside surveillance, local data is wiped, the connect token
						// is saved and activation starts; in surveillance mode, an auto-login
						// (type 119) is sent instead.
						AppRunningInfo.setToTabHost(false);
						if(!ConfigOfApplication.isVideoSurveillance()){
							clearData();
							Map<String, Object> map = serverMessage.getData();
							
							ConfigOfRunning.saveQRCodeLoginInfo((String)map.get("connect_token"));
							activate(map);
						}else{
							autoLogin();
						}
					}else if(1 == mode) {
						
						if(NVideoApp.getInstance().isIdleState() || AppRunningInfo.isVideoSurveillance()){
							Map<String, Object> map = serverMessage
							.getData();
						if (map != null && map.size() > 0) {
							int updatemode = -1;
							String updateModeText = (String) map.get("update_mode");
							// A missing "update_mode" becomes -1, while a non-numeric value makes
							// parseInt throw. Mode 1 skips the update and only requests account
							// info.
							if (null == updateModeText) {
								updatemode = -1;
							} else {
								updatemode = Integer.parseInt(updateModeText);
							}
							if (1 == updatemode) {
								ServerMessageDispatcher.getInstance().getInfoOfAccount();
							} else {
								String url = (String) map
										.get("download_url");
								String version = (String) map
										.get("app_version_name");
								// On TV, the terminal may take over the upgrade itself; otherwise
								// an update manager is created once, unless one was already shown,
								// and account info is requested.
								if(ConfigOfApplication.isTv()
										&& NVideoApp.getTerminal().upgrade(url, version,
												null, updatemode)){
									// the terminal has taken over the upgrade
								}else if(!hasShowUpdate){
									hasShowUpdate = true;
									autoUpdateManager = new AutoUpdateManager(serverMessage);
									ServerMessageDispatcher.getInstance().getInfoOfAccount();
								}								
							}
						}																			
					}else{
						// A mode 1 reply that arrives while the app is neither idle nor in
						// surveillance mode closes the startup screen.
						exit();
					}
					}else if (mode == 2) {
						mDialog = showDialog(null,
								serverMessage.getDesc(),
								ResourceManager.getString("action"));
					}
					else if(mode == 3
								|| mode == 6){
						// Modes 3 and 6 show a dialog whose OK button requests account info again.
						mDialog = showDialogForCdkeyOutTime(this,null, 
								serverMessage.getDesc(),ResourceManager.getString("not_recharge_1"));
					}
					else {
						toMainMenuMessage(serverMessage.getData());
					}
				}
				break;
				
			case 0:
				if (1 == serverMessage.getState()) {
					toMainMenuMessage(serverMessage.getData());
				} else {
					// A failed type 0 reply opens activation with the reply's country data.
					ToastKit.showToast4Debug(serverMessage.getDesc());
					activate(serverMessage.getData());
				}
				break;
			case 119:
				// A failed auto-login reply (type 119) is ignored, and the screen stays up.
				if (1 == serverMessage.getState()) {
					clearData();
					toMainMenuMessage(serverMessage.getData());
				}
				break;
				
			case 25:
				if (1 == serverMessage.getState()) {
					List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) serverMessage
							.getData().get("menu_info");
					if (null != data && !data.isEmpty()) {
						// The menu is kept both in memory and in the "menu-main.data" file, which
						// the error dialogs read on TV.
						AppRunningInfo.menuInfo = data;
						FileManager.saveMenu("menu-main.data", data);
						long stayTime = System.currentTimeMillis()-mStartupTime;
						Message msg = mHandler.obtainMessage(MESSAGE_TO_MAINMENU, data);
						FileManager.cleanServicePath();
						ServerMessageDispatcher.sendMessage(22);
						// For example, a reply arriving 300 ms after startLogin delays the menu by
						// 700 ms, while one arriving after 1200 ms opens it at once.
						if(stayTime < START_ACTIVITY_STAY_TIME) {//keep the startup screen up for a minimum time
							mHandler.sendMessageDelayed(msg, START_ACTIVITY_STAY_TIME - stayTime);
						} else {
							mHandler.sendMessage(msg);
						}
					} else {
						mDialog = showDialog(null, getResources().getString(ResourceManager.getString("noactivitymodel")),
								ResourceManager.getString("action"));
					}
				}else{
					mDialog = showDialog(null, getResources().getString(ResourceManager.getString("noactivitymodel")),
							ResourceManager.getString("action"));
				}
				break;
		}
	}

	/**
	 * Clear occasional message of the successful logined account from the mobile phone.
	 * And the registration information saved in the mobilephone is not released.
	 */
	public static void clearData() {
		TableRelativeBook.clearRelatives();
		TableCallRecord.cleanCallRecord();
		
		TableImage.clearImages();
		FileManager.cleanGarbage();
		FileManager.cleanAll();
		
		ServerMessageDispatcher.getInstance().resetRunningInfo();

	}

	private void activate(Map<String, Object> data) {
		// The activation screen receives the reply's country code and name as extras.
		if (!hasStartActivation) {
			hasStartActivation = true;
			Intent intent = new Intent(StartupActivity.this,NVideoApp.getInstance()
							.getClassByIndex(5));
			intent.putExtra("country_code", (String)data.get("country_code"));
			intent.putExtra("country_name", (String)data.get("country_name"));
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ACTIVATE);
		}
	}
	
	private void autoLogin() {
		// The terminal's info is sent as a type 119 message, whose reply is handled in
		// onMessageReceived.
		Map<String, Object> info = NVideoApp.getTerminal().getTerminalInfo();
		ServerMessageDispatcher.sendMessage(119,info);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// An empty Intent is passed so the base class never receives a null Intent.
		super.onActivityResult(requestCode, resultCode, intent == null ? new Intent(): intent);
		if(ACTIVITY_REQUEST_CODE_GUIDE == requestCode) {
			// The flag is cleared before logging in so that the following type 21 reply is
			// processed; login starts whatever result the guide returned.
			toGuideManageActivity = false;
			startLogin();
		}else if(ACTIVITY_REQUEST_CODE_ACTIVATE == requestCode) {
			// A successful activation opens the menu with no data, so no register info is saved.
			if(resultCode == RESULT_OK)
			  toMainMenuMessage(null);
			else
				exit();
		}
	}
	
	private void toMainMenuMessage(Map<String, Object> data) {
		//start get menu
		if (null != data) {
			// Register info is saved only when the reply carried data.
			ServerMessageDispatcher.getInstance().saveRegisterInfo(data);
		}

		if (ConfigOfApplication.isTv()) {			
			// On TV, the menu comes back as a type 25 reply. Any reply within one second cancels
			// MESSAGE_FINISH, and without one the screen exits.
			ServerMessageDispatcher.getInstance().getInfoOfMainMenu();
			
			mHandler.removeMessages(MESSAGE_FINISH);
			mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH,1000);
		} else {
			// Off TV, the menu opens at once without menu data.
			toMainMenuAction(null, hasStartActivation, StartupActivity.this);
		}
	}
	
	public static void toMainMenuAction(List<HashMap<String,Object>> menuInfo, boolean hasStartActivation, Context mContext){
		Bundle bundle = new Bundle();
		if(null!=menuInfo){
			bundle.putSerializable("menu_info",(Serializable)menuInfo);
		}
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if (hasStartActivation) {
			intent.putExtra("just_activated", true);
		}
		// The activity is started from the application context, which on Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.setClass(NVideoApp.getContext(), NVideoApp.getInstance().getClassByIndex(6));
		NVideoApp.getContext().startActivity(intent);
		ConfigOfRunning.setHasToTabHost(true);
		AppRunningInfo.setToTabHost(false);
		ServerMessageDispatcher.sendMessage(150);
		ServerMessageDispatcher.sendMessage(153);
		
		// Closes the startup screen once the menu has been launched and messages 150 and 153 have
		// been sent.
		exit();
	}
	private void showProgressDialog(){
		// The progress dialog is stored in the shared mDialog field, which dismissProgressDialog
		// clears.
		mDialog = UiKit.showDialog(this,
				null, getResources().getString(ResourceManager.getString("login_server")),
				ResourceManager.getString("tip"),
				null
				);
	}
	private void dismissProgressDialog(){
		if(mDialog != null){
			mDialog.dismiss();
			mDialog=null;
		}
	}
	
	public static void exit() {
		// Resets the update flag so that the next startup can show the update prompt again.
		hasShowUpdate = false;
		if (instance != null) {
			instance.finish();
			instance = null;
		}	
	}
	
	
	private CustomDialog showDialog(Integer icon, String desc, int close) {
		return UiKit.showDialog(this, icon, desc, close, new DialogInterface.OnClickListener() {
					// Ok
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// On TV, OK opens the menu cached by a type 25 reply, or exits if none is
						// cached; on other devices, it opens the menu without data.
						if(ConfigOfApplication.isTv()){
							// Use the cached main menu if there is one, otherwise quit
							List<HashMap<String, Object>> menuInfo = FileManager
									.readMenu("menu-main.data");
							if(menuInfo==null) {
								exit();								
							}else{
								Message msg = mHandler.obtainMessage(MESSAGE_TO_MAINMENU, menuInfo);
								mHandler.sendMessage(msg);
							}
						}else{
							toMainMenuAction(null, hasStartActivation, StartupActivity.this);
						}
					
					}
				}, null, null);
	}
	
	public static CustomDialog showDialogForCdkeyOutTime(Activity activity, Integer icon, String desc, int close) {
		return UiKit.showDialog(activity, icon, desc, close, new DialogInterface.OnClickListener() {
					// Ok
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//Recheck
						ServerMessageDispatcher.getInstance().getInfoOfAccount();
					}
				}, null, null);
	}
}
