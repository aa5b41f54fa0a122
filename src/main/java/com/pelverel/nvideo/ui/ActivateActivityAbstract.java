/*
 * Runs the activation screen: the user enters a phone number, requests a verification code, then
 * submits the number and code to the server. onClick checks the input and sends server messages
 * built from maps, and onMessageReceived handles the replies; a successful activation saves the
 * registration data and then finishes or moves to the main menu. A single Handler drives three
 * things: the resend countdown, the delayed main-menu request and refreshes of the country label.
 * The ok button stays disabled until the code field holds four characters and the agreement box is
 * checked. The country comes from the intent, the terminal or the picker started with request code
 * 1.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableCountryCode;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.SmsContent;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.more.AgreementActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivateActivityAbstract extends AbstractStandardActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * 激活按钮
	 */
	public Button okButton;
	/**
	 * 激活码
	 */
	public EditText activateCodeEditText;
	/**
	 * 手机号码
	 */
	public EditText phoneEditText;
	/**
	 * 获取激活码按钮
	 */
	public Button getActivateCodeButton;
	/**
	 * 国家编码
	 */
	public Button getReginCodeButton;
	/**
	 * 是否同意协议
	 */
	private CheckBox agreeCheckBox;
	/**
	 * 用户协议按钮
	 */
	private TextView protocolTextView;
	/**
	 * 提示信息
	 */
	private TextView tip_tv;
	/**
	 * 记录激活码是已否输入完全
	 */
	private boolean isActivateCodeOK;
	/**
	 * 是否已经激活成功
	 */
	private boolean isActivatedOK;
	/**
	 * 等待激活码剩余时间
	 */
	private int leftTime = 0;
	/**
	 * 等待激活码最大时间
	 */
	private final static int WAITING_ACTIVATE_CODE_MAX_TIME = 120;
	/**
	 * 刷新时间
	 */
	private final static int REFRESH_WAITING_TIME = 1000;
	/**
	 * 消息类型：请求激活码，进入等待激活码界面
	 */
	private final static int MESSAGE_WAIT_ACTIVATE_CODE = 1;
	/**
	 * 消息类型：跳转到主菜单
	 */
	private final static int MESSAGE_TO_MAIN_MENU = 2;
	/**
	 * 显示国家代码与国家名称
	 */
	private final static int MESSAGE_DISPLAY_COUNTRY = 3;
	/**
	 * 是否短信获取验证码
	 */
	private boolean getVerifyCodeByMsg = true;
	/**
	 * 手机号码的国家代码
	 */
	private String countryCode;
	/**
	 * 国家信息
	 */
	private TextView countryInfoTextView;
	/**
	 * 国家名称
	 */
	private String countryName;
	/**
	 * 进入激活页面
	 */
	public static boolean isToActiviteActivity = false;
	/**
	 * 短信回调
	 */
	private SmsContent content;
	private static final String TAG = "ActivateActivityAbstract";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_WAIT_ACTIVATE_CODE:

				// The decrement comes before the check, so the first label after onClick sets 120
				// reads 119. After a 67 reply with state 0, leftTime is 0, this drops it to -1,
				// and the countdown ends on this tick.
				leftTime -= 1;
				if (leftTime <= 0) {
					getActivateCodeButton.setEnabled(true);
					getActivateCodeButton.setClickable(true);
					// At the end of the countdown, numbers matched by isNumberOfNoAudioCODE go
					// back to SMS mode and keep the plain label. For every other number the button
					// offers a call, and getVerifyCodeByMsg keeps whatever onClick left in it.
					if(ToolKit.isNumberOfNoAudioCODE(phoneEditText.getText().toString().trim())){//如果属于无声短信验证号码
						getVerifyCodeByMsg = true;
						getActivateCodeButton.setText(ResourceManager.getString("get_activate_code"));
						return;
					}else{
						getActivateCodeButton.setText(ResourceManager.getString("get_activate_code_by_call"));
					}
				} else {
					// While time remains, the button shows the remaining seconds and the next
					// one-second tick is scheduled.
					getActivateCodeButton.setText(DateTimeKit.timeToString(leftTime));
					mHandler.sendEmptyMessageDelayed(MESSAGE_WAIT_ACTIVATE_CODE,
							REFRESH_WAITING_TIME);
				}
				break;
			case MESSAGE_TO_MAIN_MENU:
				// Posted with a 1000 ms delay after a successful activation on a non-phone
				// terminal; the menu reply comes back as message 25.
				ServerMessageDispatcher.getInstance().getInfoOfMainMenu();
				break;

			case MESSAGE_DISPLAY_COUNTRY:
				// Nothing is shown until both values exist, for example when the table lookup
				// returned no name.
				if (countryName == null || countryCode == null) {
					break;
				}
				// Phone terminals show the name and code in a text view, such as "X+86". Other
				// terminals show only "+86" on the picker button.
				if (ConfigOfApplication.isTerminalPhone()) {
				    countryInfoTextView.setText(countryName + "+"
                            + countryCode);
				} else {
				    getReginCodeButton.setText("+"
                            + countryCode);
				}
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void init() {
		// The layout must be set first because every findViewById below depends on it. The static
		// isToActiviteActivity flag is set here and cleared in finish and onDestroy.
		setContentView(ResourceManager.getLayout("os_activate_activity"));
		isToActiviteActivity = true;
		phoneEditText = (EditText) findViewById(ResourceManager
				.getId("phone_number_edittext"));
		activateCodeEditText = (EditText) findViewById(ResourceManager
				.getId("activate_code_edittext"));
		
		
		okButton = (Button) findViewById(ResourceManager.getId("ok_button"));
		okButton.setOnClickListener(this);
		// The button starts disabled. Only the code watcher, the checkbox, onResume and the
		// agree_checkbox click branch turn it back on.
		okButton.setEnabled(false);
		getActivateCodeButton = (Button) findViewById(ResourceManager
				.getId("get_activate_code_button"));
		getActivateCodeButton.setOnClickListener(this);
		// On a D-pad left key-down, focus moves from the get-code button to the code field and the
		// event is consumed. All other keys get default handling.
		getActivateCodeButton.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN ){
					if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
						activateCodeEditText.requestFocus();
						return true;
					}
				}
				return false;
			}
			
		});
		
		agreeCheckBox = (CheckBox) findViewById(ResourceManager
				.getId("agree_checkbox"));
		agreeCheckBox.setOnCheckedChangeListener(this);
		protocolTextView = (TextView) findViewById(ResourceManager
				.getId("protocol_textview"));
		tip_tv = (TextView)findViewById(ResourceManager .getId("tip_tv"));
		protocolTextView.setOnClickListener(this);
		protocolTextView.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					// A border drawable marks the protocol link while it has focus and is removed
					// when focus leaves.
					protocolTextView.setBackgroundResource(ResourceManager.getDrawable("os_border_background"));
				}else{
					protocolTextView.setBackgroundDrawable(null);
				}
			}
			
		});

		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The code counts as complete at exactly four trimmed characters. Then focus moves
				// to ok, the keyboard hides, and ok follows the agreement box. Any other length,
				// say 3 or 5, clears isActivateCodeOK and disables ok.
				if (activateCodeEditText.getText().toString().trim().length() == 4) {
					// 激活按钮获取焦点
					okButton.requestFocus();
					// 收起键盘
					ToolKit.hideKeyboard(activateCodeEditText);
					// 根据同意复选框重置激活按钮的可用性
					okButton.setEnabled(agreeCheckBox.isChecked());
					// 记录激活码已填写完全
					isActivateCodeOK = true;
				} else {
					activateCodeEditText.requestFocus();
					isActivateCodeOK = false;
					// 激活按钮为不可用状态
					okButton.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		activateCodeEditText.addTextChangedListener(watcher);
		
		phoneEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String phoneNumberString = phoneEditText.getText().toString().trim();
				// This check runs on every edit, using the current countryCode. Once the number
				// passes either test, focus jumps to the get-code button.
				if (TerminalInterface
                        .isRealMobilePhoneNumber(phoneNumberString, countryCode)
                        || ToolKit.isVNumber(phoneNumberString)) {
					getActivateCodeButton.requestFocus();
					ToolKit.hideKeyboard(phoneEditText);
				} else {

					phoneEditText.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
		});
		
		//国家编码
		getReginCodeButton = (Button) findViewById(ResourceManager.getId("get_country_code"));
		getReginCodeButton.setOnClickListener(this);
		
		//国家编码
		countryInfoTextView = (TextView) findViewById(ResourceManager
				.getId("country_code"));
		// Runs after both country views are bound, because the display message it posts writes to
		// one of them.
		initCountryInfo();

	}

	private void initCountryInfo() {
		// 获取国家代码与国家名称
        countryCode = getIntent().getStringExtra("country_code");
        if (countryCode == null) {
            countryCode = NVideoApp.getTerminal().getCountryCode();
        }
        countryName = getIntent().getStringExtra("country_name");
        if (countryName == null) {
            countryName = TableCountryCode.getCountryName(countryCode);
        }
		// The label is shown from the current table first. The 165 reply then replaces the table
		// and refreshes the name.
		mHandler.sendEmptyMessage(MESSAGE_DISPLAY_COUNTRY);

		// 获取国家编码表
		ServerMessageDispatcher.sendMessage(165);
	}

	@Override
	protected void onResume() {
		if (agreeCheckBox != null) {
			// Rebuilds the ok state from both flags; this is skipped while agreeCheckBox is still
			// null.
			okButton.setEnabled(isActivateCodeOK && agreeCheckBox.isChecked());
		}
		super.onResume();
	}

	@Override
	public void finish() {
		// The caller receives RESULT_OK only when a successful 68 or 9 reply has set
		// isActivatedOK.
		setResult(isActivatedOK ? RESULT_OK : RESULT_CANCELED);
		isToActiviteActivity = false;
		super.finish();

	}

	@Override
	protected void onDestroy() {
		// Unregisters the SMS observer, which exists only if a phone terminal requested a code.
		if (content != null) {
            getContentResolver().unregisterContentObserver(content);
        }
		isToActiviteActivity = false;
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(TAG, "onCheckedChanged() " + isChecked + ", " + isActivateCodeOK);
		// Both conditions are needed: a checked box with a three-character code keeps ok disabled.
		okButton.setEnabled(isChecked && isActivateCodeOK);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (ResourceManager.getId("agree_checkbox") == id) {
			okButton.setEnabled(agreeCheckBox.isChecked());
		} else if (ResourceManager.getId("protocol_textview") == id) {
			// 跳转到协议界面
			Intent intent = new Intent(this, AgreementActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (ResourceManager.getId("get_activate_code_button") == id) {
			// The get-code path first rejects a number that is empty or fails both number checks,
			// showing a format toast before anything is sent.
			dismissProgressCircle();
			// 点击获取激活码
			String phoneNumber = phoneEditText.getText().toString().trim();
			// 验证手机号码格式
			if (phoneNumber == null
					|| "".equals(phoneNumber)
					|| !(TerminalInterface.isRealMobilePhoneNumber(phoneNumber,
							countryCode) || ToolKit.isVNumber(phoneNumber))) {
				ToastKit.showToast(ResourceManager
						.getString("binding_error_number_format"));
				phoneEditText.requestFocus();
				return;
			}
			// 用户重新激活不能是已绑定的手机号码
			if (!UiKit.isStartupRunning()
					&& phoneNumber.equals(ToolKit.getPhoneNumber(
							AppRunningInfo.ACCOUNT_RELATIVE_QID, null))) {
				// Reached outside startup when the number equals the one already bound to
				// ACCOUNT_RELATIVE_QID.
				ToastKit.showToast(ResourceManager
						.getString("binding_error_number_yourself"));
				return;
			}
			// 禁止获取激活码按钮
			getActivateCodeButton.setClickable(false);
			// The button was made unclickable just above, so it cannot fire again until the
			// countdown ends. Phones also show it as disabled.
			if (ConfigOfApplication.isTerminalPhone()) {
			    // 设置获取激活码按钮
			    // 第一次设置为不能，下次设置为可用
			    // 当次等待时间结束后
			    getActivateCodeButton.setEnabled(false);
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			// 设置手机号码
			map.put("phone_number", phoneNumber);
			// 设置国家代码
			map.put("country_code", countryCode);
			map.put("service_company_name", getResources().getString(
					ResourceManager.getString("service_company_name")));
			// "0" requests the code by SMS and "1" the other way, read before the flag flips
			// below.
			map.put("verify_code_type",getVerifyCodeByMsg?"0":"1");
			// 发送获取激活码的消息
			if (ConfigOfApplication.isTerminalPhone()) {
			    // 请求激活码
                ServerMessageDispatcher.sendMessage(67, map);
			} else {
			    // 序列号注册
			    ServerMessageDispatcher.sendMessage(20, map);
			}
			// 将光标置于激活码编辑框
			activateCodeEditText.requestFocus();
			// 显示键盘
			ToolKit.showKeyboard(activateCodeEditText);
			// 对于手机版本，从短信录取激活码
			if (ConfigOfApplication.isTerminalPhone() && content == null) {
				content = new SmsContent(ActivateActivityAbstract.this,
						mHandler, activateCodeEditText);
				getContentResolver().registerContentObserver(
						Uri.parse("content://sms"), true, content);
			}
			
			// 更换提示语
			tip_tv.setVisibility(View.VISIBLE);
			if(getVerifyCodeByMsg){
				// The tip text matches the way this request is delivering the code.
				tip_tv.setText(ResourceManager.getString("get_by_call_tip_1"));
			}else{
				tip_tv.setText(ResourceManager.getString("get_by_call_tip_2"));
			}
			
			// 打开等待激活码倒计时
			leftTime = WAITING_ACTIVATE_CODE_MAX_TIME;
			// Starts the countdown: leftTime is set to 120 and the first tick is posted
			// immediately.
			mHandler.sendEmptyMessage(MESSAGE_WAIT_ACTIVATE_CODE);
			//开启倒计时完后改变获取验证码的方式
			if(getVerifyCodeByMsg){
				// After the first SMS request, later requests ask for a call. Only the
				// end-of-countdown check can switch back to SMS.
				getVerifyCodeByMsg = false;
			}
		} else if (ResourceManager.getId("ok_button") == id) {
			// 验证手机号码格式
			String phoneNumber = phoneEditText.getText().toString().trim();
			// The submit path repeats the same number checks as the get-code path before reading
			// the code.
			if (phoneNumber == null
					|| phoneNumber.length() == 0
					|| !(TerminalInterface.isRealMobilePhoneNumber(phoneNumber,
							countryCode) || ToolKit.isVNumber(phoneNumber))) {
				ToastKit.showToast(ResourceManager
						.getString("binding_error_number_format"));
				phoneEditText.requestFocus();
				return;
			}
			// 用户重新激活不能是已绑定的手机号码
			if (!UiKit.isStartupRunning()
					&& phoneNumber.equals(ToolKit.getPhoneNumber(
							AppRunningInfo.ACCOUNT_RELATIVE_QID, null))) {
				ToastKit.showToast(ResourceManager
						.getString("binding_error_number_yourself"));
				return;
			}

			// 激活码不能为空
			String verifyCode = activateCodeEditText.getText().toString().trim();
			// An empty code stops the submit with a toast and focuses the code field.
			if (verifyCode == null || verifyCode.length() == 0) {
				dismissProgressCircle();
				ToastKit.showToast(ResourceManager
						.getString("please_input_activate_code"));
				activateCodeEditText.requestFocus();
				return;
			}
			// The progress circle stays up until onMessageReceived dismisses it on any reply.
			showProgressCircle();
			// 获取终端信息
			Map<String, Object> map = NVideoApp.getTerminal().getTerminalInfo();
			// 重新激活，设置设备号
			if (AppRunningInfo.ACCOUNT_RELATIVE_QID != null
					&& !"".equals(AppRunningInfo.ACCOUNT_RELATIVE_QID)) {
				// For re-activation, the previous QID is sent along with the terminal's country
				// code, not the newly selected one.
				map.put("previous_relative_qid",
						AppRunningInfo.ACCOUNT_RELATIVE_QID);
				map.put("previous_country_code", NVideoApp.getTerminal()
						.getCountryCode());
			}

			if (ConfigOfApplication.isTv()) {
				// TV terminals also send the connect token from the stored QR-code login info.
				map.put("connect_token", ConfigOfRunning.getQRCodeLoginInfo()
						.mConnectToken);
			}
			// 设置手机号码
			map.put("phone_number", phoneNumber);
			// 设置国家代码
			map.put("country_code", countryCode);
			// 验证激活码
			map.put("verify_code", verifyCode);
			// Phones send message 68 and other terminals send 9; onMessageReceived handles both
			// replies the same way.
			if (ConfigOfApplication.isTerminalPhone()) {
			    // 手机版本
                ServerMessageDispatcher.sendMessage(68, map);
			} else {
			    ServerMessageDispatcher.sendMessage(9, map);
			}
			// The terminal info map is cleared once the request has been sent.
			NVideoApp.getTerminal().cLearTerminalInfoMap();
		} else if (ResourceManager.getId("get_country_code") == id) {
			Intent mIntent = new Intent();
            // Opens the picker class at index 4 with the whole country table. Its result comes
            // back to onActivityResult under request code 1.
            mIntent.setClass(this, NVideoApp.getInstance().getClassByIndex(4));
            mIntent.putExtra("list_of_country_code", (Serializable)TableCountryCode.getCountryCodes());
            startActivityForResult(mIntent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns one country map under the same extra key. Its code has "+" removed,
		// so "+86" becomes "86", before the label is refreshed and focus goes back to the phone
		// field.
		if (requestCode ==  1) {
			if (resultCode == RESULT_OK) {
				HashMap<String, String> countrycodeInfo = (HashMap<String, String>)data.getSerializableExtra("list_of_country_code");
				countryCode = countrycodeInfo.get("country_code");
				countryCode = countryCode.replace("+", "");
				countryName = countrycodeInfo.get("country_name");
				mHandler.sendEmptyMessage(MESSAGE_DISPLAY_COUNTRY);
				// 将光标置于手机编辑框
				phoneEditText.requestFocus();
			}
		}
	}

	@Override
	protected int getTitleId() {
		// Supplies the resource id used as the screen title.
		return ResourceManager.getString("activate");
	}

	@Override
	public void onHomeKeyPressed() {
		// The Home key finishes the screen, so the caller still gets the result set in finish.
		finish();
	}

	@Override
	public int[][] getListeningMessages() {
		// The first value in each row is a server message id. onMessageReceived has cases for 68,
		// 9, 67, 25 and 165.
		return new int[][] {
				{ 20, 1, 1 },
				{ 67, 1, 1 },
				{ 68, 1, 1 },
				{ 9, 1, 1 },
				{ 25, 0, 0 },
				{ 165, 0, 0 },
				{ 21, 0, 0 }};
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		// Any received message closes the progress circle before it is dispatched.
		dismissProgressCircle();
		switch (msg) {
		case 68:
		case 9:
			// State 1 means success. Local data is cleared, TV terminals drop the QR info, the
			// registration is saved and message 153 is sent. During startup the screen finishes
			// back to its caller; otherwise phones go straight to the menu, and other terminals
			// fetch the menu after a delay.
			if (messageBean.getState() == 1) {
				// 清除本地保存的数据
				StartupActivity.clearData();
				// 清除保存的取qr的token和token对应的终端数据
				if ( ConfigOfApplication.isTv() ) {
					ConfigOfRunning.clearQRCodeLoginInfo();
				}
				ServerMessageDispatcher.getInstance().saveRegisterInfo(
						messageBean.getData());
				isActivatedOK = true;
				ServerMessageDispatcher.sendMessage(153);
				if (UiKit.isStartupRunning()) {
					finish();
				} else {
				    if (ConfigOfApplication.isTerminalPhone()) {
				        toMainMenu(null);
				    } else {
				        mHandler.sendEmptyMessageDelayed(MESSAGE_TO_MAIN_MENU, 1000);
				    }
				}
			}
			break;
        // 手机版请求激活码
		case 67:
		    // A state-0 reply cuts the countdown: pending ticks are removed and one tick is posted
		    // with leftTime 0, so the button is re-enabled at once.
		    if (messageBean.getState() == 0) {
                leftTime = 0;
                mHandler.removeMessages(MESSAGE_WAIT_ACTIVATE_CODE);
                mHandler.sendEmptyMessage(MESSAGE_WAIT_ACTIVATE_CODE);
            }
		    break;
		case 25:
			// A state-1 reply with a non-empty menu is stored in AppRunningInfo and in
			// menu-main.data and then opened. A missing or empty menu, or any other state, shows
			// the dialog instead.
			if (1 == messageBean.getState()) {
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> mainMenu = (List<HashMap<String, Object>>) messageBean
						.getData().get("menu_info");
				if (mainMenu == null || mainMenu.isEmpty()) {
					// 弹出对话框提示
					mDialog = showDialog(
							null,
							getResources().getString(
									ResourceManager.getString("noactivitymodel")),
							ResourceManager.getString("action"));
				} else {
					AppRunningInfo.menuInfo = mainMenu;
					FileManager.saveMenu(
							"menu-main.data", mainMenu);
					toMainMenu(mainMenu);
				}
			} else {
				// 弹出对话框提示
				mDialog = showDialog(
						null,
						getResources().getString(
								ResourceManager.getString("noactivitymodel")),
						ResourceManager.getString("action"));
			}
			break;

		// 获取国家编码表
		case 165:
			// A successful reply replaces the whole table, then re-resolves the name for the
			// currently selected code; a failed one keeps the table.
			if (1 == messageBean.getState()) {
				TableCountryCode.clear();
				TableCountryCode.insertCountryCodes((List)messageBean.getData().get("list_of_country_code"));
				countryName = TableCountryCode.getCountryName(countryCode);
				mHandler.sendEmptyMessage(MESSAGE_DISPLAY_COUNTRY);
			}
			break;
		}
	}

	/**
	 * 跳转到主菜单
	 */
	private void toMainMenu(List<HashMap<String, Object>> mainMenu) {
		// Hands the menu to StartupActivity, sends message 23 and then finishes, so finish reports
		// isActivatedOK.
		StartupActivity.toMainMenuAction(mainMenu, true, ActivateActivityAbstract.this);
		ServerMessageDispatcher.sendMessage(23);
		finish();
	}

	/**
	 * 显示对话框
	 */
	private CustomDialog showDialog(Integer icon, String desc, int resId) {
		// The dialog button reads the saved menu-main.data. If there is no saved menu the screen
		// finishes; otherwise the main menu opens with the saved copy.
		return UiKit.showDialog(ActivateActivityAbstract.this, icon, desc,
				resId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<HashMap<String, Object>> mainMenu = FileManager
								.readMenu("menu-main.data");
						if (mainMenu == null) {
							finish();
						} else {
							StartupActivity.toMainMenuAction(mainMenu, true,
                                    ActivateActivityAbstract.this);
						}
					}
				}, null, null);
	}
}
