/*
 * Final step of exporting relatives to a box. The relatives chosen on the previous screen arrive
 * in the intent under DATA_TOKEN, and the user types or picks a box number. The export button
 * checks the number with TerminalInterface.isMobilePhoneNumber before asking for confirmation.
 * Confirming re-reads the field, normalizes the number and sends action 107 with the "qid=name"
 * list and relative_box. Each dialog here is opened after dismissCurrentDialog() and stored in
 * mDialog, and its buttons close it through dismissCurrentDialog().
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
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导出亲友到那个盒子
 */
public final class ExportToBoxOfSelectBoxActivity extends AbstractStandardActivity implements View.OnClickListener {
    
	private Button export;

	private Button select_box;

	public EditText boxNumberEditText;

	public List<Map<String, Object>> listSelectRelatives;

	public TextView loading;

    @Override
	protected void init() {
		setContentView(R.layout.more_select_box_to_export_activity);
		
		// Unchecked cast of the extra set by ExportToBoxOfSelectRelativeActivity; each map is read
		// only for relative_qid and relative_name when the request is built.
		listSelectRelatives = (List<Map<String, Object>>) getIntent().getSerializableExtra(ExportToBoxOfSelectRelativeActivity.DATA_TOKEN);
		
		loading = (TextView)findViewById(R.id.loading);
		loading.setText(R.string.more_view_bindingbox_loading);
		
		boxNumberEditText = (EditText) findViewById(R.id.edt7);
		boxNumberEditText.setSelectAllOnFocus(true);
		
		export=(Button) findViewById(R.id.export);
		export.setOnClickListener(this);
		
		select_box=(Button) findViewById(R.id.select_box);
		select_box.setOnClickListener(this);
	}
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.export:
			// 先隐藏键盘
			ToolKit.hideKeyboard(boxNumberEditText);
			// 然后获取输入数据
			String boxQid=boxNumberEditText.getText().toString().trim();

			// An empty field brings up the enter-number prompt; a non-empty value must pass the
			// mobile-number check, or only the format toast appears and no dialog opens.
			if (boxQid != null && !"".equals(boxQid)) {
				if (TerminalInterface.isMobilePhoneNumber(boxQid)) {
					
					showDialogEnsureToExport();
				} else {
					ToastKit.showToast(R.string.binding_error_number_format);
				}
			} else {
				ToastKit.showToast(R.string.relative_tophone);
			}
			break;

		case R.id.select_box:
			toSelect();
			break;
			
		default:
			break;
		}
	}
    
    /**
     * Same picker as on the binding screen: parallel name and qid lists filtered to TV relatives
     * with RelativeInfo.hasFlag(8, flags) false, where the selected index maps back to a qid.
     */
    private void toSelect() {
    	List<String>  items = new ArrayList<String>();
		final List<String>  itemQids = new ArrayList<String>();
		Cursor mCursor = TableRelativeBook.getRelatives(false);
		while (mCursor.moveToNext()) {
			final String name = mCursor.getString(mCursor.getColumnIndex("relative_name"));
			final String qid = mCursor.getString(mCursor.getColumnIndex("relative_qid"));
			int flags = mCursor.getInt(mCursor.getColumnIndex("flags"));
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
			// Any tracked dialog is closed first because mDialog is about to be replaced by the
			// picker.
			dismissCurrentDialog();
			
			CustomDialog.Builder builder=new CustomDialog.Builder(this);
			
			builder.setTitle(R.string.more_bindingbox_relativebook)
			.setContentView(R.layout.os_list_dialog)
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checked = which;
					// Fills the field with ToolKit.getPhoneNumber of the chosen qid; the export
					// still has to go through the button and its checks.
					boxNumberEditText.setText(ToolKit.getPhoneNumber(itemQids.get(checked), null));
					// dismissCurrentDialog works here because the picker was stored in mDialog
					// when it was shown.
					dismissCurrentDialog();//弹窗消失
				}
			});
			// 生成自定义对话框
			mDialog = builder.show();
		}
    }
    
    //没有绑定信息的弹窗                                                                                       
    private void showDialogNoRelatives() {
    	// OK opens AddRelativeByPhoneActivity; Cancel only closes the dialog.
    	dismissCurrentDialog();//先关闭当前弹窗
    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
    	builder.setTitle(R.string.more_bindingbox_relativebook)
    	.setMessage(R.string.more_bindingbox_relativebooknomsg)
    	// 设置确认按钮
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dismissCurrentDialog();
    			Intent intent = new Intent();
    			intent.setClass(ExportToBoxOfSelectBoxActivity.this, AddRelativeByPhoneActivity.class);
    			startActivity(intent);
    		}
    	})
    	// 设置取消按钮
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dismissCurrentDialog();
    		}
    	});
    	// 生成自定义对话框
    	mDialog = builder.show();
    }
    
    private void showDialogEnsureToExport(){
    	dismissCurrentDialog();
    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
    	builder.setTitle(R.string.tip)
    	.setMessage(R.string.more_export_sure)
    	// 设置确认按钮
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dismissCurrentDialog();
    			
    			// The field is read again at confirmation time rather than reusing the value
    			// checked by the export button.
    			String boxQid=boxNumberEditText.getText().toString().trim();
    			//创建数据
    			Map<String, Object> map=new HashMap<String, Object>();
    			// The relatives list is added first; relative_box is added and action 107 sent
    			// only if a number is derived below, otherwise the format toast shows and the map
    			// is dropped.
    			map.put("list_of_add_relative", getRelativeListOfSelect());
    			Phonenumber.PhoneNumber phoneNumber = TerminalInterface.parseMobilePhoneNumberAddLeading(boxQid);
    			String phonenum = null;
    			// Example: a national number of 5551234 becomes "5551234"; input that fails
    			// parsing is used unchanged only if ToolKit.isVNumber accepts it.
    			if (phoneNumber != null)
    				phonenum = String.valueOf(phoneNumber.getNationalNumber());
    			else
    				if (ToolKit.isVNumber(boxQid))
    					phonenum = boxQid;
    				else
    					ToastKit.showToast(R.string.binding_error_number_format);
    			
    			if (!TextUtils.isEmpty(phonenum)) {
    				map.put("relative_box", phonenum);
    				//发送添加
    				ServerMessageDispatcher.sendMessage(107, map);
    			}
    		}
    	})
    	// 设置取消按钮
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dismissCurrentDialog();
    		}
    	});
    	// 生成自定义对话框
    	mDialog = builder.show();
    }
    
    /**
     * Turns each selected map into "qid=name" in the order of the intent list; for example, qid
     * "abc" and name "Ann" give "abc=Ann", and a missing key appears as the text null through
     * string concatenation.
     */
    private List<String> getRelativeListOfSelect() {
    	List<String> listrelatives = new ArrayList<String>();
    	for (Map<String, Object> map : listSelectRelatives)
			listrelatives.add(map.get("relative_qid") + "=" + map.get("relative_name"));
    	
    	return listrelatives;
    }
    
	/**
	 * Picker index of the last chosen relative, -1 before any choice, so the first picker opens
	 * with nothing preselected.
	 */
	private int checked = -1;

	@Override
	protected int getTitleId() {
		return R.string.more_export_relatives_to_tv;
	}

	@Override
	public int[][] getListeningMessages() {
		// Action 107 is the request sent on confirmation; 111 triggers the loading toast in
		// onMessageReceived.
		return new int[][] {
				// 有关发送亲友到盒子时 
				{ 107, 1, 1 },
				// 有关loading时 
				{ 111, 0, 1 }, };
	}

	@Override
	public void onMessageReceived(int action, ServerMessage serverMessage) {
		switch (action) {
		case 111:
			//显示loading提示
			ToastKit.showToast(R.string.more_view_bindingbox_loading);
			break;

		}
	}

}
