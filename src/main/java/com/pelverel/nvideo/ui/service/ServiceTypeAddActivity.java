/*
 * Lets the user pick a service type from a list fetched from the server and submit it. init sends
 * 158 without data, and the 158 reply appends display names and type codes to two parallel lists
 * at the same index. The select button opens a single-choice dialog over the names and records the
 * chosen index, name and matching code. The commit button sends 159 with that code when the text
 * box is not empty. The screen closes on a 159 reply with state 1.
 */
package com.pelverel.nvideo.ui.service;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个性化服务添加服务类型
 */
public final class ServiceTypeAddActivity extends AbstractStandardActivity implements
        View.OnClickListener {

	/** 提示,查询中 */
	public TextView loading;
	/** 选择框 */
	public EditText edt;
	/** 提交 */
	private Button commitBtn;
	private Button selectBtn;
	/**
	 * Index of the last dialog choice, passed back as the dialog's checked item; -1 until the user
	 * picks one.
	 */
	private int checked = -1;
	/** 服务类型 */
	private String serviceType;
	/** 服务类型集合 */
	private List<HashMap<String, Object>> listSelects = new ArrayList<HashMap<String, Object>>();
	/** 服务类型名称 */
	final List<String> items = new ArrayList<String>();
	/** 服务类型 */
	final List<String> itemTypes = new ArrayList<String>();

	@Override
	protected void init() {
		this.setContentView(R.layout.more_bindingbox_activity);
		// The request goes out before the reply can fill items, so the dialog opens with an empty
		// list if tapped before the 158 reply arrives.
		ServerMessageDispatcher.sendMessage(158);
		loading = (TextView) findViewById(R.id.loading);
		loading.setText(R.string.more_view_bindingbox_loading);
		edt = (EditText) findViewById(R.id.edt);
		edt.setHint(R.string.service_type_add_no_body);
		// The box cannot take keyboard focus, so its text normally comes only from a dialog
		// choice.
		edt.setFocusable(false);
		commitBtn = (Button) findViewById(R.id.commitBtn);
		commitBtn.setOnClickListener(this);
		commitBtn.setText(R.string.ok);
		selectBtn = (Button) findViewById(R.id.selectBtn);
		selectBtn.setText(R.string.service_select);
		selectBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectBtn:
			CustomDialog.Builder builder = new CustomDialog.Builder(this)
			        .setTitle(R.string.service_type_add)
			        .setContentView(R.layout.os_list_dialog)
			        .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dia, int which) {
					        // which indexes both items and itemTypes, because the 158 handler
					        // appends to them in the same loop.
					        checked = which;
					        edt.setText(items.get(which));
					        // set service type
					        serviceType = itemTypes.get(which);
					        dia.dismiss();
				        }
			        });
			builder.show();
			break;
		case R.id.commitBtn:
			String typeName = edt.getText().toString().trim();

			// A non-empty box stands for a chosen type: serviceType is set in the same dialog
			// callback that fills the text.
			if (typeName != null && !"".equals(typeName)) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("service_type", serviceType);
				ServerMessageDispatcher.sendMessage(159, data);
			} else {
				ToastKit.showToast(R.string.service_type_add_no_body);
			}
			break;
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.service_type_add;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 158, 0, 0 },
		        { 159, 0, 1 } };
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msgCode, ServerMessage userBean) {
		switch (msgCode) {
		case 159:
			// Only state 1 closes the screen; any other state leaves it open.
			if (1 == userBean.getState()) {
				finish();
			}
			break;

		case 158:
			// Each map in "list_of_service_type" gives one name and one code; a second 158 reply
			// appends to the lists rather than replacing them.
			listSelects = (List<HashMap<String, Object>>) userBean.getData().get(
			        "list_of_service_type");

			for (int i = 0; i < listSelects.size(); i++) {
				Map<String, Object> mServiceType = listSelects.get(i);
				items.add((String) mServiceType.get("service_type_name"));
				// The code is kept as text via String.valueOf, so a numeric 3 becomes "3" before
				// it is sent with 159.
				itemTypes.add(String.valueOf(mServiceType.get("service_type")));
			}
			break;
		}
	}
}
