/*
 * Shows one of several small dialogs, chosen by the integer extra dialog_id and driven by D-pad
 * keys, and turns the user's choice into server messages sent through ServerMessageDispatcher.
 * init builds the layout and wires a click listener for each dialog, and dialogs 2, 3 and 4 also
 * post a one-minute timeout to a shared Handler. When it fires, that timeout sends a default reply
 * and closes the screen. Button clicks, the back key and the timeout all lead into the same send
 * methods, and most of these handlers cancel pending timeouts so a second reply is not sent on top
 * of the user's. The fields grade, binding_box_type, relative_Qid and mServerMessage carry the
 * choice from the wiring in init to the send step.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;

import java.util.HashMap;
import java.util.Map;

/**
 * 常用对话框
 * 1.启用移动网络
 * 2.服务评价
 * 3.同意绑定盒子
 * 4.同意成为好友
 * 5.监护仪服务即将结束
 * 6.监护仪服务时间到
 * 7.监护仪首次评价
 * 
 */
public class StandardDialogActivity extends AbstractStandardActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener{
	/** 对话框id */
	private int mDialogId;
	
	/**
	 * Handler message codes: the first three are the timeouts for dialogs 2, 3 and 4, and the
	 * fourth re-runs init. Each timeout is posted with 60 * DELAY_MILLIS = 60000 ms, one minute.
	 */
	private static final int SEND_GRADE_SERVICE_TIME_OUT  = 1 ;
	private static final int BINDING_BOX_TIME_OUT  = 2 ;
	private static final int IMPORT_RELATIVE_TIME_OUT  = 3 ;
	private static final int CHECK_SERVICE_AND_INIT  = 4 ;
	private static final int DELAY_MILLIS = 1000;
	
	private ServerMessage mServerMessage;
	private Button okButton;
	private Button cancelButton;
	private String relative_Qid;
	private String evaluate_id;
	/**
	 * Grade sent for dialogs 2 and 7, one of BAD 0, GOOD 1 or BEST 2. It starts at GOOD and is set
	 * back to GOOD on timeout, on the back key and on the guardian cancel.
	 */
	private  int grade  =  1 ;

	private static final int GOOD  = 1 ; // 一般
	private static final int BEST  = 2 ; // 好评
	private static final int BAD  = 0 ; // 差评
	/**
	 * Values sent as binding_box_type when a binding request is accepted: focus on rb1 picks the
	 * first and focus on rb2 the second.
	 */
	private static final String  BINDING_BOX_TYPE_1 = "0";
	private static final String  BINDING_BOX_TYPE_2 = "1" ;
	private String binding_box_type = BINDING_BOX_TYPE_1;
	
	/**
	 * Static, so it is shared by all instances. It is set before dialog 10 runs its update check
	 * and cleared in onDestroy, so only one check runs until an instance is destroyed.
	 */
	public static boolean hasShowUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Restores the shared relative id from the intent only when it is empty, and does so
		// before super.onCreate runs.
		if (TextUtils.isEmpty(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
			System.out.println("rid is blank...set it..");
			AppRunningInfo.ACCOUNT_RELATIVE_ID = intent.getStringExtra("dialog_data_relative_id"); // 同意关联对话框 恢复数据
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		// 该对话框直接接收服务器消息response,所以服务未绑定时重新检查后再初始化,并阻止其余代码继续执行
		if (!ServerMessageDispatcher.getInstance().hasBindedService()) {
			handler.sendEmptyMessage(CHECK_SERVICE_AND_INIT);
			return;
		}
		
		final Intent mIntent = getIntent();
		if(mIntent == null){ 
			return;
		}
		// A missing extra yields 0. Any id not matched below, including 0, falls into the final
		// else branch.
		this.mDialogId = mIntent.getIntExtra("dialog_id", 0);
		//绑定盒子均使用特殊布局
		if(3 == mDialogId){
			setContentView(ResourceManager.getLayout("os_alert_dialog_layout2_diy"));
		}else if(10 != mDialogId){
			setContentView(ResourceManager.getLayout("os_alert_dialog_layout_diy"));
		}
		TextView title = null;
		TextView message = null; 
		LinearLayout content = null;
		if(10 != mDialogId){
			title = (TextView)findViewById(ResourceManager.getId("title"));
			title.setText(ResourceManager.getString("action"));
			message = (TextView)findViewById(ResourceManager.getId("message")); 
			okButton = (Button)findViewById(ResourceManager.getId("positiveButton"));
			okButton.setText(ResourceManager.getString("ok"));
			okButton.requestFocus();
			cancelButton = (Button)findViewById(ResourceManager.getId("negativeButton"));
			cancelButton.setText(ResourceManager.getString("cancel"));
			content = (LinearLayout)findViewById(ResourceManager.getId("content"));
		}
		if(1 == mDialogId){
			message.setText(ResourceManager.getString("enable_mobile_data"));
			okButton.setOnClickListener(enableMobileDataListener);
			cancelButton.setOnClickListener(enableMobileDataListener);
			
			View view = LayoutInflater.from(this).inflate(ResourceManager.getLayout("os_alert_dialog_layout_enable_mobile_data"), null);
			content.addView(view);
			CheckBox cb = (CheckBox) view.findViewById(ResourceManager.getId("check_box"));
			// The checkbox only stores a do-not-remind setting; turning mobile data on or off
			// happens in the button listener.
			cb.setOnCheckedChangeListener(this);
		}else if(2 == mDialogId){
			evaluate_id = mIntent.getStringExtra("evaluate_id");
			message.setText(ResourceManager.getString("grade_for_service"));
			okButton.setOnClickListener(gradeForServiceListener);
			cancelButton.setOnClickListener(gradeForServiceListener);
			
			View view = LayoutInflater.from(this).inflate(ResourceManager.getLayout("os_alert_dialog_layout_grade_service"), null);
			content.addView(view);
			RadioGroup group = (RadioGroup) view.findViewById(ResourceManager.getId("radiogroup"));
			group.setOnCheckedChangeListener(this);
			
			/*1分钟没有评价，强制认为认为一般server_evaluate=1的评价*/
			removeGradeServiceMessages();
			// Removing any queued timeout before posting keeps at most one grade timeout pending
			// if init runs again.
			handler.sendEmptyMessageDelayed(SEND_GRADE_SERVICE_TIME_OUT, 60 * DELAY_MILLIS);
		}else if(3 == mDialogId){
			relative_Qid = mIntent.getStringExtra("relative_qid");
			title.setText(ResourceManager.getString("tip"));
			message.setText(getResources().getString(ResourceManager.getString("agree_binding_box"), ToolKit.getPhoneNumber(relative_Qid,null)));
			
			final View container = LayoutInflater.from(this).inflate(ResourceManager.getLayout("os_alert_dialog_layout_binding_box"), null);
			content.addView(container);
			TextView tip = null;
			final View rb1 = container.findViewById(ResourceManager.getId("rb1"));
			View rb2 = container.findViewById(ResourceManager.getId("rb2"));
			// checkedView must already hold a Checkable before checkedView(View) runs, because
			// that method unchecks the previous view first. Seeding it with rb1 makes the first
			// call uncheck and then recheck rb1.
			checkedView = rb1 ;
			checkedView(rb1);
			// Focus alone selects an option: moving between rb1 and rb2 with the D-pad changes the
			// choice without a click.
			rb1.setOnFocusChangeListener(bindingboxOnFocusChangeListener(tip));
			rb2.setOnFocusChangeListener(bindingboxOnFocusChangeListener(tip));
			
			okButton.setOnClickListener(agreeBindingBoxListener);
			cancelButton.setOnClickListener(agreeBindingBoxListener);
			// Key listeners on both buttons let D-pad up move focus back to the checked option.
			okButton.setOnKeyListener(bindingboxOnKeyListener);
			cancelButton.setOnKeyListener(bindingboxOnKeyListener);
			
			/*1分钟没有评价，强制不同意绑定盒子*/
			removeBindingBoxMessages();
			handler.sendEmptyMessageDelayed(BINDING_BOX_TIME_OUT, 60 * DELAY_MILLIS);
		}else if(4 == mDialogId){
			relative_Qid = mIntent.getStringExtra("relative_qid");
			// The received message is kept because its data map becomes the reply payload in
			// sendAgreeImportRelatives.
			mServerMessage = ServerMessage.createServerMessage(mIntent.getSerializableExtra("ServerMessage"));
			message.setText(getResources().getString(ResourceManager.getString("agree_import_relative"), ToolKit.getPhoneNumber(relative_Qid,null)));
			okButton.setOnClickListener(agreeImportRelativesListener);
			cancelButton.setOnClickListener(agreeImportRelativesListener);
			/*1分钟没有评价，强制不同意成为好友*/
			removeImportRelativesMessages();
			handler.sendEmptyMessageDelayed(IMPORT_RELATIVE_TIME_OUT, 60 * DELAY_MILLIS);
		}else if(8 == mDialogId) {
			message.setText(ResourceManager.getString("vip_to_open_1"));
			okButton.setOnClickListener(openToVipListener);
			cancelButton.setOnClickListener(openToVipListener);
		}else if(9 == mDialogId) {
			message.setText(ResourceManager.getString("power_restart"));
			cancelButton.setVisibility(View.GONE);
		} else if (10 == mDialogId) {
			// Only the data map of the passed ServerMessage is used, and it is handed to
			// UiKit.checkUpdate.
			this.mServerMessage = ServerMessage.createServerMessage(getIntent().getSerializableExtra("ServerMessage"));
			Map<String, Object> data = mServerMessage.getData();
			if (!hasShowUpdate) {
				hasShowUpdate = true;
				UiKit.checkUpdate(StandardDialogActivity.this, data, true);
			}
		}else { // 监护仪
			// Ids 5, 6 and 7 set their text here. Any other unmatched id also reaches this branch
			// and gets guardianListener, with no message text set.
			if (5 == mDialogId) {
				message.setText(ResourceManager.getString("guardian_sevenday"));
			} else if (6 == mDialogId) {
				message.setText(ResourceManager.getString("guardian_timeout"));
			} else if (7 == mDialogId) {
				message.setText(ResourceManager.getString("guardian_firsttime_grade"));
				
				View view = LayoutInflater.from(this).inflate(ResourceManager.getLayout("os_alert_dialog_layout_guardian_grade"), null);
				content.addView(view);
				RadioGroup group = (RadioGroup) view.findViewById(ResourceManager.getId("radiogroup"));
				group.setOnCheckedChangeListener(this);
				
				// Dialog 7 starts at BEST, so accepting without touching the radio group sends
				// "2".
				grade = BEST;
			}
			okButton.setOnClickListener(guardianListener);
			cancelButton.setOnClickListener(guardianListener);
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton cb, boolean isChecked) {
		// Each toggle loads the whole running config, changes one flag and saves it back.
		ConfigOfRunning config = ConfigOfRunning.load();
		config.noTipOfMobileDataEnable = cb.isChecked();
		ConfigOfRunning.save(config);
	}
	// 服务评价，绑定盒子
	View checkedView;
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Shared by the radio groups of dialogs 2 and 7: rb1 gives BEST 2, rb2 gives GOOD 1 and
		// rb3 gives BAD 0. Any other id leaves grade unchanged.
		if(checkedId == ResourceManager.getId("rb1")){
			grade = BEST ; // 好评
		}else if(checkedId == ResourceManager.getId("rb2")){
			grade = GOOD ; // 一般
		}else if(checkedId == ResourceManager.getId("rb3")){
			grade = BAD;// 差评
		}
	}

	/**
	 * Keeps one binding option checked by unchecking the previous one before checking the new one.
	 * Both views must implement Checkable or the casts throw.
	 */
	private void checkedView(View mView) {
		((Checkable)checkedView).setChecked(false);
		checkedView = mView;
		((Checkable) mView).setChecked(true);
	}
	
	/**
	 * On the binding dialog's buttons, up refocuses and rechecks the chosen option and down moves
	 * focus to OK, and both are consumed. Other keys return false so the button still handles
	 * them, for example a click.
	 */
	private android.view.View.OnKeyListener bindingboxOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean tag = false ;
			if (KeyEvent.KEYCODE_DPAD_UP == keyCode) { 
				checkedView.requestFocus();
				((Checkable)checkedView).setChecked(true);
				tag = true;
			}else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
				if(okButton != null){
					okButton.requestFocus();
				}
				tag = true ;
			}
			return tag;
		}
	};

	/**
	 * Only gaining focus counts. Losing focus changes nothing, so the last focused option stays
	 * chosen when focus moves on to the buttons.
	 */
	private View.OnFocusChangeListener bindingboxOnFocusChangeListener(final TextView tip) {
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int bindingbox_id = v.getId();
				if (hasFocus) {
					checkedView(v);
					if(bindingbox_id == ResourceManager.getId("rb1")){
						binding_box_type = BINDING_BOX_TYPE_1 ;
					} else if (bindingbox_id == ResourceManager.getId("rb2")) {
						binding_box_type = BINDING_BOX_TYPE_2;
					}
				}
			}

		};
	}
	
	/**
	 * For 5 and 6, OK sends the open request and cancel sends nothing. For 7, OK sends the chosen
	 * grade and cancel sends GOOD 1. Every click then finishes.
	 */
	private View.OnClickListener guardianListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				switch (mDialogId) {
				case 5:
				case 6:
					sendGuardianOpen();
					break;
				case 7:
					sendGuardianGradeService();
					break;
				}
			} else if (id == ResourceManager.getId("negativeButton")) {
				if (mDialogId == 7) {
					grade = GOOD;
					sendGuardianGradeService();
				}
			}
			finish();
		}
	};
	
	/**
	 * OK switches mobile data on and cancel switches it off; either path then finishes.
	 */
	private View.OnClickListener enableMobileDataListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				ServerMessageDispatcher.getInstance().setMobileDataEnable(true);
			} else if (id == ResourceManager.getId("negativeButton")) {
				ServerMessageDispatcher.getInstance().setMobileDataEnable(false);
			}
			removeGradeServiceMessages();
			finish();
		}
	};
	
	/**
	 * OK opens the renewal screen in a new task, and both buttons close this one.
	 */
	private View.OnClickListener openToVipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				Intent mIntent = new Intent();
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.setClass(StandardDialogActivity.this,
						UiKit.getClassOfRenewActivity());
				startActivity(mIntent);
			}
			finish();
		}
	};

	/**
	 * OK does not send yet: it opens a confirmation dialog and restarts the one-minute timeout, so
	 * a confirmation left unanswered still ends in a GOOD reply. Any other button finishes without
	 * sending a grade.
	 */
	private View.OnClickListener gradeForServiceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				dismissCurrentDialog();
				
				mDialog = UiKit.showDialog(StandardDialogActivity.this, null,
						getResources().getString(ResourceManager.getString("resure_grade")),
						ResourceManager.getString("action"),
						positiveListener,
						negativeListener, null);
				
				/*1分钟没有确认，强制认为一般server_evaluate=1的评价*/
				removeGradeServiceMessages();
				handler.sendEmptyMessageDelayed(SEND_GRADE_SERVICE_TIME_OUT, 60 * DELAY_MILLIS);
			} else {
				finish();
			}
		}
	};
	/**
	 * Confirming sends the chosen grade and then cancels the timeout, so the timeout cannot send a
	 * second reply.
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendGradeService();
			removeGradeServiceMessages();
			finish();
		}
	};
	
	/**
	 * Declining the confirmation closes the screen without sending any grade.
	 */
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			removeGradeServiceMessages();
			finish();
		}
	};
	
	/**
	 * The timeout is cancelled first so it cannot add a refusal. Accepting also sends message 96
	 * with an empty map after the reply.
	 */
	private View.OnClickListener agreeBindingBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			removeBindingBoxMessages();
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				sendAgreeBindingBox(1);
				ServerMessageDispatcher.sendMessage(96, new HashMap<String, Object>());
			} else if (id == ResourceManager.getId("negativeButton")) {
				sendAgreeBindingBox(0);
			}
			finish();
		}
	};
	/**
	 * Friend requests follow the same pattern: OK sends state 1 and cancel sends state 0.
	 */
	private View.OnClickListener agreeImportRelativesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			removeImportRelativesMessages();
			final int id = v.getId();
			if (id == ResourceManager.getId("positiveButton")) {
				sendAgreeImportRelatives(1);
			} else if (id == ResourceManager.getId("negativeButton")) {
				sendAgreeImportRelatives(0);
			}
			finish();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CHECK_SERVICE_AND_INIT) {
				init();
			} else {
				if(msg.what == SEND_GRADE_SERVICE_TIME_OUT) {
					grade = GOOD;
					sendGradeService();
				} else if(msg.what == BINDING_BOX_TIME_OUT) {
					sendAgreeBindingBox(0);
				} else if(msg.what == IMPORT_RELATIVE_TIME_OUT) {
					sendAgreeImportRelatives(0);
				}
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Clears the dispatcher's flags and resets hasShowUpdate so a later dialog 10 can run its
		// update check again.
		ServerMessageDispatcher smd = ServerMessageDispatcher.getInstance();
		if (null != smd) {
			smd.clearFlags();
		}
		hasShowUpdate = false;
		super.onDestroy();
	}
	
	private void removeGradeServiceMessages() {
		handler.removeMessages(SEND_GRADE_SERVICE_TIME_OUT);
	}
	
	private void removeBindingBoxMessages() {
		handler.removeMessages(BINDING_BOX_TIME_OUT);
	}
	
	private void removeImportRelativesMessages() {
		handler.removeMessages(IMPORT_RELATIVE_TIME_OUT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Any key press cancels all three timeouts, including keys not handled below, so no
		// automatic reply follows the first key press.
		removeBindingBoxMessages();
		removeGradeServiceMessages();
		removeImportRelativesMessages();
		
		// Back sends the same default as a timeout or cancel: GOOD 1 for dialogs 2 and 7, refusal
		// for 3 and 4, and the open request for 5 and 6. Other dialogs just close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (mDialogId) {
			case 2:
				grade = GOOD;
				sendGradeService();
				break;
			case 3:
				sendAgreeBindingBox(0);
				break;
			case 4:
				sendAgreeImportRelatives(0);
				break;
			case 5:
			case 6:
				sendGuardianOpen();
				break;
			case 7:
				grade = GOOD;
				sendGuardianGradeService();
				break;
			}
			finish();
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (okButton != null) {
				okButton.requestFocus();
			}
			consumed = true;
		}
		return consumed;
	}

	// =============send network message======================//
	private void sendGuardianGradeService() {
		Map<String, Object> data = new HashMap<String, Object>();
		// The guardian grade goes out as a string, so BEST becomes "2", while sendGradeService
		// puts the int itself.
		data.put("guardian_service_evaluate", "" + grade);

		ServerMessageDispatcher.sendMessage(126, data);
	}
	
	private void sendGuardianOpen() {
		ServerMessageDispatcher.sendMessage(128);
	}
	
	private void sendGradeService() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("evaluate_id", evaluate_id);
		data.put("evaluate", grade);

		ServerMessageDispatcher.sendMessage(92, data);
	}

	private void sendAgreeBindingBox(int state) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("relative_qid", relative_Qid);
		// state is sent as "1" or "0", and the option type is added only when accepting.
		data.put("state", String.valueOf(state));
		if (state == 1) {
			data.put("binding_box_type", binding_box_type);
		}

		ServerMessageDispatcher.sendMessage(95, data);
	}
	
	private void sendAgreeImportRelatives(int state) {
		// Puts state into the data map taken from the received message and sends
		// mServerMessage.getData(). This relies on mServerMessage having been set in init for
		// dialog 4.
		Map<String, Object> data = mServerMessage.getData();
		data.put("state", String.valueOf(state));

		ServerMessageDispatcher.sendMessage(110, mServerMessage.getData());
	}

	@Override
	protected int getTitleId() {
		return 0;
	}
	@Override
	public int[][] getListeningMessages() {
		// Lists message codes 92 and 128, each paired with the values 1 and 1. onMessageReceived
		// does nothing with them.
		return new int[][]{
				{92, 1, 1},
				{128, 1, 1},
				};
	}
	
	@Override
	public void onMessageReceived(int msg, ServerMessage userBean) {}
}
