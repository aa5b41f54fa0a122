/*
 * Hosts the main screen, where a radio group of tabs swaps fragments into one container and three
 * pop windows (dial pad, search edit bar, add menu) sit on top. A tab click stores the tab index
 * in mCurrentFragmentIndex and posts a message to mHandler, which then calls switchContent to
 * build or reuse the cached fragment for that index. The static menuMain keeps a single live
 * instance, and other screens use it to select tabs through selectButtonOfIndex. initListener
 * registers with the database, server message and home key sources; onDestroy removes the database
 * and home key listeners.
 */
package com.pelverel.nvideo.ui.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.RelativeBookManager;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.AutoUpdateManager;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.call.CallInActivity;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.call.CallPopWindow;
import com.pelverel.nvideo.ui.capture.CaptureActivity;
import com.pelverel.nvideo.ui.more.AccountInfoActivity;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.sns.SnsSharePopupActivity;
import com.pelverel.nvideo.ui.widget.DialWheel;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.MenuPopWindow;
import com.pelverel.nvideo.ui.widget.PopWindow;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.Map;

public final class MenuMain extends FragmentActivity implements HomeKeyEventReceiver.HomeKeyListener, View.OnClickListener, ServerMessageDispatcher.ServiceListener, DBHelper.DBTableDataChangedListener {
	
	/**
	 * Number of tabs; sizes both radioButtons and fragments, and the MENU_* indexes below run from
	 * 0 to 3 within it.
	 */
	public final static int MAIN_MENU_ITEM_COUNT = 4;
	
	private final static int MENU_CALL_RECORD = 0;
	private final static int MENU_RELATIVE_BOOK = 1;
	private final static int MENU_RELATIVE_BOOK_OF_ALL = 2;
	private final static int MENU_MORE = 3;
	
	/**
	 * Points at the newest instance; onCreate finishes any older one, and onDestroy clears this
	 * only when it still points at the destroyed instance.
	 */
	public static MenuMain menuMain = null;
	/**
	 * Set true on every create and false only when the current menuMain is destroyed, so closing a
	 * replaced instance leaves it true.
	 */
	private static boolean isRuning = true;
	/**
	 * True from initListener until the first step of onDestroy; isAlive combines it with the
	 * framework's finishing and destroyed states.
	 */
	private boolean isAlive;
	
	private RadioGroup radioGroup;
	private Button carehome, add;
	private RadioButton[] radioButtons = new RadioButton[MAIN_MENU_ITEM_COUNT];
	/**
	 * Index of the shown tab, or -1 after selectButton so the next click on any tab is not taken
	 * as a repeat.
	 */
	private int mCurrentFragmentIndex = 0;
	
	private PopWindow mDialPW, mEditPW, mAddPW;
	private Fragment mContent;
	public static Map<String, Object> mapOfRelativeInfo;
	
	private final static int MAIN_MENU_DIAL_PW = 1;
	private final static int MAIN_MENU_SWITCH_CONTENT = 2;
	/**
	 * Both cases run on the next pass of the main loop, after the click handler that posted them
	 * has finished changing mCurrentFragmentIndex.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MAIN_MENU_DIAL_PW:
				// The dial and edit pops open together, and only over the call record list or the
				// search list, and only when the dial pop is not already up.
				if(!isPopWindowShowing() && (mContent instanceof  MenuCallRecord 
						|| mContent instanceof  MenuRelativeBookOfSearch)) {
					DialWheel.getInstance().setmCurrentFragment(mContent);
					showOrDisDialPW();
					showOrDisEditPW();
				}
				break;
			case MAIN_MENU_SWITCH_CONTENT:
				switchContent();
				break;
			}
		}
	};
	
	/**
	 * Lazy cache of one fragment per tab, so going back to a tab reattaches the same fragment
	 * object.
	 */
	private Fragment[] fragments = new Fragment[MAIN_MENU_ITEM_COUNT];
	
	//====================override========================//
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 只留一个主菜单：更换号码后新开的主菜单关闭原来的
		if (menuMain != null) {
			menuMain.finish();
		}
		menuMain = this;
		Intent intent = getIntent();
		// After a restart, the fragment saved in onSaveInstanceState is fetched back under the
		// same "mContent" key; otherwise the first tab's fragment is used.
		if(savedInstanceState != null) {
			mContent = getSupportFragmentManager()
					.getFragment(savedInstanceState , "mContent");
		} 
		if(mContent == null){
			mContent =  getFragmentOfIntex(mCurrentFragmentIndex);
		}
		
		// The no-title feature must be requested before setContentView, which Android rejects
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_main);
		
		initListener();
		initView();
		initAddPopContent();
		
		initFirstMenuFace(intent);
		
		// Runs after setContentView so the content_fram container already exists in the layout.
		addFragment();
		
		if(AutoUpdateManager.getInstance() != null){
			AutoUpdateManager.getInstance().autoCheckUpdateInfo();
		} 
	}
	
	private void initListener() {
		DBHelper.getInstance().addListener(this);
		NVideoApp.getInstance().activityChanged(true);
		AppRunningInfo.setToTabHost(false);
		isAlive = true;
		isRuning = true;
		ServerMessageDispatcher.createInstance();
		ServerMessageDispatcher.getInstance().addListener(this);
		
		HomeKeyEventReceiver.getInstance().addHomeKeyListener(this);
		
	}

	private void initView(){
		radioGroup = (RadioGroup)findViewById(R.id.menu_main_radiogroup);
		carehome = (Button)findViewById(R.id.carehome);
		carehome.setOnClickListener(this);
		add = (Button)findViewById(R.id.add);
		add.setOnClickListener(this);
		// Child i of the radio group becomes tab i; the group must have no more than
		// MAIN_MENU_ITEM_COUNT children, since that is the array's length.
		for(int i = 0; i < radioGroup.getChildCount(); i++){
			RadioButton radioButton  = (RadioButton)radioGroup.getChildAt(i);
			radioButtons[i] = radioButton;
			radioButton.setOnClickListener(this);
		}
		
		initPopWindow();
	}
	
	private void initFirstMenuFace(Intent intent){
		// An intent that just activated the account first opens the account info screen in a new
		// task.
		if(intent.getBooleanExtra("just_activated", false)){
			Intent intent2 = new Intent(this, AccountInfoActivity.class);
			intent2.putExtra("just_activated", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
		}
		
		FloatingMessageWindow.init();
		
		// When the guardian service flag is "1", dialog type 5 is shown; otherwise the open-VIP
		// prompt is shown.
		if("1".equals(AppRunningInfo.GUARDIAN_SERVICE_FLAG)){
			NVideoPhone.getInstance().popupActivityDialog(5, null, null);
		} else {
			UiKit.showOpenVip(menuMain, R.string.vip_to_open, null, null);
		}
	}

	private void initPopWindow() {
		// The dial pop and the edit pop both show views from this one DialWheel; the dismiss
		// button in the dial layout is routed to onClick.
		DialWheel mDialWheel = new DialWheel(this);
		View mView = mDialWheel.getDialNumLayoutView();
		View mEditView = mDialWheel.getEditView();
		Button disBtn = (Button)mView.findViewById(R.id.dismiss);
		disBtn.setOnClickListener(this);
		
		mDialPW = new PopWindow(mView, R.style.AnimBottom);
		mEditPW = new PopWindow(mEditView, R.style.AnimTop);
	}
	
	private void showOrDisDialPW() {
		if(mDialPW != null && !mDialPW.isShowing()){
			mDialPW.showPopWindow(Gravity.BOTTOM, findViewById(R.id.main_bottom_drawer_layout));
		}
	}
	
	private void showOrDisEditPW(){
		if(mEditPW != null && !mEditPW.isShowing()){
			mEditPW.showPopWindow(findViewById(R.id.main_top_drawer_layout));
		}
	}
	
	private void showOrDisAddPW(){
		if(mAddPW != null && !mAddPW.isShowing()){
			mAddPW.showPopWindow(findViewById(R.id.title), 0.8f, findViewById(R.id.popLayout));
		}
	}
	
	/**
	 * The edit pop is closed only along with the dial pop, and closing it also clears the
	 * DialWheel search view.
	 */
	public void dismissPopWindow() {
		if(mDialPW != null){
			mDialPW.dismissPopWindow();
			if(mEditPW != null){
				mEditPW.dismissPopWindow();
				DialWheel.getInstance().emptySerachView();
			}
		}
	}
	
	/**
	 * Drops only the dial and edit pops; mAddPW is kept.
	 */
	private void destroyPopWindow() {
		dismissPopWindow();
		mDialPW = mEditPW = null;
	}
	
	/**
	 * While a call pop window is up, any pending dial request is cancelled instead of being
	 * posted.
	 */
	public void showDialWheel(){
		if(CallPopWindow.isCallPopWindowShowing()){
			mHandler.removeMessages(MAIN_MENU_DIAL_PW);
		} else {
			mHandler.sendEmptyMessageDelayed(MAIN_MENU_DIAL_PW, 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dismiss:
			dismissPopWindow();
			break;
		case R.id.carehome:
			// While the open-VIP prompt is set to show, the prompt replaces the call, and its
			// doOther callback closes this screen.
			if(ConfigOfRunning.getToOpenVipIsVisible()){
				UiKit.showOpenVip(menuMain, R.string.vip_to_open_1, null, new DialogCallBack(){
					@Override
					public void doOther() {
						MenuMain.this.finish();
					}
				});
				break;
			}
			String gid_tv = AppRunningInfo.ACCOUNT_TV_RELATIVE_QID;
			if(gid_tv == null){
				ToastKit.showToast(R.string.guardian_no_box);
				break;
			}
			if("0".equals(AppRunningInfo.GUARDIAN_SERVICE_FLAG)){
				NVideoPhone.getInstance().popupActivityDialog(6, null, null);
				break;
			}
			// When no relative row exists for the box id, the name falls back to the phone number
			// derived from the id.
			Map<String, Object> map = TableRelativeBook.getRelativeByQid(gid_tv);
			String relative_name = null;
			if(map.isEmpty()){
				relative_name = ToolKit.getPhoneNumber(gid_tv, null);
			} else {
				relative_name = (String)map.get("relative_name");
			}
			
			CallOutActivityAbstract.startCallOutgoing(gid_tv, relative_name, false, "1", 0);
			break;
		case R.id.add:
			showOrDisAddPW();
			break;
		case R.id.radio_button0:
			// A second tap on the call record tab while it is already shown opens the dial wheel
			// as well as refreshing the tab.
			if (mCurrentFragmentIndex == MENU_CALL_RECORD) {
				showDialWheel();
			}
			mCurrentFragmentIndex = MENU_CALL_RECORD;
			switchContentSync();
			break;
		case R.id.radio_button1:
			mCurrentFragmentIndex = MENU_RELATIVE_BOOK;
			switchContentSync();
			break;
		case R.id.radio_button2:
			mCurrentFragmentIndex = MENU_RELATIVE_BOOK_OF_ALL;
			switchContentSync();
			break;
		case R.id.radio_button3:
			mCurrentFragmentIndex = MENU_MORE;
			switchContentSync();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks the tab's button and hides the keyboard; callers then click the button so onClick
	 * performs the switch.
	 */
	private void selectButton(int index){
		RadioButton radioButton = radioButtons[index];
		if(radioButton != null){
			radioButton.setChecked(true);
			ToolKit.hideKeyboard(radioButton);
			//重置当前索引，使随后的点击不被当作重复点击
			mCurrentFragmentIndex = -1;
		}
	}
	
	public static void selectButtonOfIndex(int index) {
		if (menuMain != null) {
			menuMain.selectButton(index);
			// For index 0, selectButton sets the current index to -1, so the click below goes
			// through onClick with -1 != 0, the dial wheel is not opened, the index becomes 0 and
			// a switch is posted.
			menuMain.radioButtons[index].performClick();
		}
	}
	
	public static Map<String, Object> getMapOfRelativeInfo(){
		return mapOfRelativeInfo;
	}

	//ServiceListener Interface Start
	@Override
	public void onServiceStateChanged(int service_state) {
	}

	@Override
	public boolean isForeground() {
		return isAlive();
	}

	/**
	 * Activity.isDestroyed exists only from API 17, so older devices use only the flag and
	 * isFinishing.
	 */
	@Override
	public boolean isAlive() {
		boolean isTrue;
		isTrue = isAlive && !isFinishing();
		if (Build.VERSION.SDK_INT >= 17) {
			isTrue = isTrue && !this.isDestroyed();
		}
		return isTrue;
	}
	
	public static boolean isRunning() {
		return isRuning;
	}

	@Override
	public boolean canBackgroundRunning() {
		return false;
	}

	@Override
	public void releaseDirectly() {
		finish();
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][]{{23, 0, 0}};
	}

	@Override
	public void onMessageReceived(int what, ServerMessage msg) {
	}

	@Override
	public String[] getListeningTables() {
		// Only this table is watched, and each change to it runs showMissedCall.
		return new String[]{"CallRecordDetail"};
	}

	@Override
	public void onDBTableDataChanged(String tableName) {
		if ("CallRecordDetail".equals(tableName)) {
			CallInActivity.showMissedCall();
		}
	}
	//ServiceListener Interface End
	
	@Override
	protected void onDestroy() {
		// Cleared first, so isAlive reports false for the rest of teardown.
		isAlive = false;
		DBHelper.getInstance().removeListener(this);
		
		HomeKeyEventReceiver.getInstance().removeHomeKeyListener(this);
		
		FloatingMessageWindow.release();
		
		NVideoApp.getInstance().activityChanged(false);
		NVideoApp.getInstance().callChanged(false);
		
		ConfigOfRunning.setHasToTabHost(false);
		
		FileManager.cleanGarbage();
		destroyPopWindow();
		
		// Once this is null, getFragmentOfIntex can no longer be used on this instance.
		fragments = null;
		// 被新开的主菜单关闭时，新的仍在运行
		if (menuMain == this) {
			menuMain = null;
			isRuning = false;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Every return to the foreground marks all call record details as read.
		TableCallRecordDetail.updateCallRecordDetailAllReaded();
		if(radioGroup != null) {
			radioGroup.requestFocus();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key, checks are tried in order: first stop a running contact batch query on
		// the relative tab, then close an open dial pop, then leave the search list for the call
		// record list. Any other key or state goes to the default handling. Each handled case
		// returns true to consume the key.
		if(KeyEvent.KEYCODE_BACK == keyCode 
				&& MENU_RELATIVE_BOOK == mCurrentFragmentIndex && RelativeBookManager.getInstance().isWorking()) {
			//点击返回键 停止联系人批量查询
			RelativeBookManager.getInstance().stopWorking();
		} else if(KeyEvent.KEYCODE_BACK == keyCode && isPopWindowShowing()){
			//返回按钮，且Pop显示时，关闭pop
			dismissPopWindow();
		} else if(KeyEvent.KEYCODE_BACK == keyCode && MENU_CALL_RECORD == mCurrentFragmentIndex
				&& !isPopWindowShowing() && mContent instanceof MenuRelativeBookOfSearch){
			switchContent();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch closes the dial pops unless the search list is shown; the event is still
		// passed on afterwards.
		if(!(mContent instanceof MenuRelativeBookOfSearch) && isPopWindowShowing()) {
			dismissPopWindow();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Reads mDialPW directly, so it relies on the dial pop already existing while the call record
	 * tab is current.
	 */
	public boolean isPopWindowShowing(){
		return MENU_CALL_RECORD == mCurrentFragmentIndex 
				&& mDialPW.isShowing();
	}
	
	@Override
	public void onHomeKeyPressed() {//home键
	}
	
	//=========================================================//
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown fragment under "mContent", the key that onCreate reads back.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
	/**
	 * add fragment
	 */
	public void addFragment() {
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction =  mFragmentManager.beginTransaction();
		transaction.replace(R.id.content_fram, mContent);
		// Allowing state loss lets the commit run even after the state has been saved, where a
		// plain commit would throw.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 切换Fragment
	 */
	public Fragment switchContent(Fragment to) {
		// Switching to the fragment already shown returns it without starting a transaction.
		if(mContent == to){
			return mContent;
		}
		mContent = to;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_fram, to).commitAllowingStateLoss();
		return to;
	}
	/**
	 * 切换Fragment
	 */
	public Fragment switchContent() {
		// Unlike the overload above, this always replaces, even when the cached fragment for the
		// index is already shown.
		mContent = getFragmentOfIntex(mCurrentFragmentIndex);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_fram, mContent).commitAllowingStateLoss();
		return mContent;
	}
	
	/**
	 * Removing any pending switch first keeps at most one queued, so fast repeated taps end with a
	 * single switch to the last chosen index.
	 */
	private void switchContentSync() {
		mHandler.removeMessages(MAIN_MENU_SWITCH_CONTENT);
		mHandler.sendEmptyMessage(MAIN_MENU_SWITCH_CONTENT);
	}
	
	/**
	 * 根据index,获取新的fragment
	 */
	public Fragment getFragmentOfIntex(int index) {
		// Builds a tab's fragment only on first request and returns the cached one after that.
		if(fragments[index] == null) {
			switch (index) {
			case MENU_CALL_RECORD: 
				fragments[index] = new MenuCallRecord();
				break;
			case MENU_RELATIVE_BOOK:
				fragments[index] = new MenuRelativeBookOfRelative();
				break;
			case MENU_RELATIVE_BOOK_OF_ALL:
				fragments[index] = new MenuRelativeBookOfAll();
				break;
			case MENU_MORE:
				fragments[index] = new MenuMore();
				break;
			default:
				return null;
			}
		}
		return fragments[index] ;
	}
	
	private void initAddPopContent() {
		// Menu positions 0, 1 and 2 open the add-by-phone, share and capture screens, each in a
		// new task.
		MenuPopWindow mMenuPW = new MenuPopWindow(this, MenuPopWindow.mMenuItems1, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mAddPW is read when the item is clicked, by which time the assignment below has
				// already run.
				mAddPW.dismissPopWindow();
				Class<?> to = null;
				switch (position) {
				case 0:
					to = AddRelativeByPhoneActivity.class;
					break;
				case 1:
					to = SnsSharePopupActivity.class;
					break;
				case 2:
					to = CaptureActivity.class;
					break;
				default:
					break;
				}
				Intent sendIntent = new Intent(MenuMain.this, to);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(sendIntent);
			}
		});
		mAddPW = mMenuPW.getPopWindow();
	}
	
	/**
	 * Gives the newest instance, or null when none is alive or the current one has been destroyed.
	 */
	public static MenuMain getInstance() {
		return menuMain;
	}
}
