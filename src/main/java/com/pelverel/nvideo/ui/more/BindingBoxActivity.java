/*
 * Binds the account to a box. The user types a number or picks a TV relative, and toweb normalizes
 * it and sends it as action 24. onMessageReceived closes the screen when a reply of action 24 or
 * 95 comes back with state 1. The number sent is kept in mBoxNumber, because the reply handler
 * stores mBoxNumber plus "1" in AppRunningInfo.ACCOUNT_BINDING_TV_QID, so toweb must run before a
 * success reply is handled. The picker only fills the input field, so the commit button is still
 * needed to send.
 */
package com.pelverel.nvideo.ui.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定互联网盒子.
 */
public final class BindingBoxActivity extends AbstractStandardActivity implements View.OnClickListener {
	
	private Button bindingbox;
	
	public EditText edt;
	
	public TextView loading;
	
	private Button relativebook;
	
	@Override
	protected void init() {
		setContentView(R.layout.more_bindingbox_activity);
		
		loading = (TextView) findViewById(R.id.loading);
		loading.setText(R.string.more_view_bindingbox_loading);
		
		edt = (EditText) findViewById(R.id.edt);
		edt.setSelectAllOnFocus(true);
		
		bindingbox = (Button) findViewById(R.id.commitBtn);
		bindingbox.setOnClickListener(this);
		
		relativebook = (Button) findViewById(R.id.selectBtn);
		relativebook.setOnClickListener(this);
		
		// When the VIP prompt is enabled, it opens over the form right away and is kept in
		// mDialog; its doOther callback finishes the activity.
		if (ConfigOfRunning.getToOpenVipIsVisible()) {
			mDialog = UiKit.showOpenVip(this, R.string.vip_to_open_1, null, new DialogCallBack() {
				@Override public void doOther() {
					BindingBoxActivity.this.finish();
				}});
			}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commitBtn : {
			toweb();
			
			break ;
		}
			
		case R.id.selectBtn : {
			toSelect();
			
			break ;
		}
		}
	}
	
	/**
	 * Sends the number as plain digits, whether it came from phone parsing or passed
	 * ToolKit.isVNumber unchanged; the bind request is never sent for empty or unrecognized input.
	 */
	private void toweb() {
		// 先隐藏键盘
		ToolKit.hideKeyboard(edt);
		
		// 然后获取输入数据
		String box = edt.getText().toString().trim();
		
		//如果输入值不是空则继续下一步
		if (box != null && !"".equals(box)) {
			// 尝试按手机号格式解析
			Phonenumber.PhoneNumber phoneNumber = TerminalInterface.parseMobilePhoneNumberAddLeading(box);
			// Stays null when the input is neither a parseable mobile number nor a vnumber, which
			// leads to the format-error toast below.
			String phonenum = null;
			// Example: if parsing yields a national number of 5551234, phonenum becomes "5551234",
			// so any country prefix or separators the user typed are dropped.
			if (phoneNumber != null)
				// 若为手机号格式，取nationalNumber填充
				phonenum = String.valueOf(phoneNumber.getNationalNumber());
			else
				// 非手机号格式，且非vnumber，返回null
				if (ToolKit.isVNumber(box))
					phonenum = box;
			
			if (!TextUtils.isEmpty(phonenum)) {
				// 创建数据
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("relative_box", phonenum);
				mBoxNumber = phonenum;
				//发送绑定
				ServerMessageDispatcher.sendMessage(24, map);
				
				ToolKit.hideKeyboard(edt);
			} else {
				ToastKit.showToast(R.string.binding_error_number_format);
			}
		} else {
			ToastKit.showToast(R.string.relative_tophone);
		}
	}
	
	/**
	 * Builds parallel name and qid lists, where index i of one matches index i of the other, so
	 * the position chosen in the dialog maps back to a qid.
	 */
	private void toSelect() {
		List<String>  items = new ArrayList<String>();
		final List<String>  itemQids = new ArrayList<String>();
		Cursor mCursor = TableRelativeBook.getRelatives(false);
		while (mCursor.moveToNext()) {
			final String name = mCursor.getString(mCursor.getColumnIndex("relative_name"));
			final String qid = mCursor.getString(mCursor.getColumnIndex("relative_qid"));
			int flags = mCursor.getInt(mCursor.getColumnIndex("flags"));
			// Keeps only rows for which RelativeInfo.hasFlag(8, flags) is false and whose qid
			// ToolKit.isTvRelative accepts.
			if (!RelativeInfo.hasFlag(8, flags) 
					&& ToolKit.isTvRelative(qid)) {
				items.add(name);
				itemQids.add(qid);
			}
		}
		mCursor.close();
		
		if (itemQids.isEmpty()) {
			showDialogNoRelatives();
		} else {
			// Preselects the relative equal to the current binding; if none matches, checked keeps
			// its previous value, which is -1 on first use.
			for (int i = 0; i < itemQids.size(); i++) {
				if (itemQids.get(i).equals(AppRunningInfo.ACCOUNT_BINDING_TV_QID)) {
					checked = i;
					break;
				}
			}
			
			CustomDialog.Builder builder=new CustomDialog.Builder(this);
			builder.setTitle(R.string.more_bindingbox_relativebook)
			.setContentView(R.layout.os_list_dialog)
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			        @Override
				public void onClick(DialogInterface dialog, int which) {
					checked = which;
					// Converts the chosen qid with ToolKit.getPhoneNumber and only fills the
					// field; nothing is sent until the commit button runs toweb.
					edt.setText(ToolKit.getPhoneNumber(itemQids.get(checked), null));
					dialog.dismiss();                   
				}
			})
			;
			
			builder.show();
		}
	}
	
	//没有绑定信息的弹窗
	private void showDialogNoRelatives() {
		// OK closes the dialog and opens AddRelativeByPhoneActivity; Cancel only closes it.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.more_bindingbox_relativebook)
		.setMessage(R.string.more_bindingbox_relativebooknomsg)
		// 设置确认按钮
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(BindingBoxActivity.this, AddRelativeByPhoneActivity.class);
			startActivity(intent);
		    }
		})
		// 设置取消按钮
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		    }
		});
		// 生成自定义对话框
		builder.show();
	}
	
	
	/** 发给服务器的盒子号码（去掉了格式） */
	private String mBoxNumber;

	/**
	 * Position in the picker of the last chosen or preselected relative, -1 when there is none; it
	 * keeps its value across openings of the picker.
	 */
	private int checked = -1;
	
	@Override
	protected int getTitleId() {
		return R.string.more_bindingbox;
	}
	
	@Override
	public int[][] getListeningMessages() {
		return new int[][] {
				// 有关绑定盒子时
				{ 24, 0, 0 },
				// 有关loading时 
				{ 101, 0, 0 },
				{ 95, 0, 0 },
		};
	}
	
	@Override
	public void onMessageReceived(int action, ServerMessage userBean) {
		// Actions 24 and 95 with state 1 both record the binding and end the screen; any other
		// state leaves the form open without feedback.
		switch (action) {
		case 24:
			// 1为成功
			if (1 == userBean.getState()) {
				// Example: after sending "5551234", the stored binding qid becomes "55512341".
				AppRunningInfo.ACCOUNT_BINDING_TV_QID = mBoxNumber + "1";
				// 本地已经存储，退出
				finish();
				
			} 
			
			break;
			
		case 101:
			//显示loading提示
			if (1 == userBean.getState()) {
				// This toast appears only when the state is 1; the loading TextView set in init is
				// not changed here.
				ToastKit.showToast(R.string.more_view_bindingbox_loading);
			}
			
			break;
			
		case 95:
			// 1为成功
			if (1 == userBean.getState()) {
				AppRunningInfo.ACCOUNT_BINDING_TV_QID = mBoxNumber + "1";
				// 本地已经存储，退出
				finish();
			}
			
			break;
			
		}
	}
	
}
