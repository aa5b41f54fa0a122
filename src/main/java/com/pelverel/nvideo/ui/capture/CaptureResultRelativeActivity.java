/*
 * Handles a scanned number by asking the server which terminals belong to it (message 64), and
 * then lets the user tick the TV and/or phone entry. Depending on the ticks, the user can request
 * TV binding (message 24) or add the ticked entries as relatives. The two int[] fields are the
 * very item objects the adapter shows, so a tick toggled in onItemClick is read straight back by
 * onClick and setupButton. The buttons stay disabled and have no listeners until setupView handles
 * the 64 reply. Replies 24/95, 12, or a reply with no usable match close the screen.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码加好友/绑定 两步合一
 * 
 */
public class CaptureResultRelativeActivity extends AbstractStandardActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {
	private String phoneNumber;
	private Map<String, Object> userInfoTV;// 电视账号
	private Map<String, Object> userInfoPhone;// 电话
	/**
	 * Layout is {drawable id, string id, check flag}; the adapter reads and onItemClick writes the
	 * flag at index 2.
	 */
	private int[] terminalTV = { R.drawable.terminal_type_tv, R.string.terminal_tv,
			CaptureResultRelativeAdapter.UNCHECKED };
	private int[] terminalPhone = { R.drawable.terminal_type_phone, R.string.terminal_phone,
			CaptureResultRelativeAdapter.UNCHECKED };

	private ListView listView;
	private BaseAdapter adapter;

	private View requestBindingButton;
	private View addRelativeButton;

	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	protected String getTitleText() {
		return phoneNumber;
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("relative_qid_for_display");
		if (TextUtils.isEmpty(phoneNumber)) {
			finish();
		} else {
			setContentView(R.layout.capture_result_relative_activity);

			// The default of -1, or any value other than 0 or 1, leaves both rows unchecked,
			// because both arrays start UNCHECKED.
			int terminalType = intent.getIntExtra("terminal_type", -1);
			switch (terminalType) {
			case 0: {
				terminalTV[2] = CaptureResultRelativeAdapter.UNCHECKED;
				terminalPhone[2] = CaptureResultRelativeAdapter.CHECKED;
				break;
			}
			case 1: {
				terminalTV[2] = CaptureResultRelativeAdapter.CHECKED;
				terminalPhone[2] = CaptureResultRelativeAdapter.UNCHECKED;
				break;
			}
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			List<String> datalist = new ArrayList<String>();
			datalist.add(phoneNumber);
			map.put("list_of_contact_phone", datalist);

			// The number is sent as a one-element list, and the matching reply arrives as message
			// 64 and is handled by setupView.
			ServerMessageDispatcher.sendMessage(64, map);

			listView = (ListView) findViewById(R.id.listView);
			requestBindingButton = findViewById(R.id.button_request_binding);
			addRelativeButton = findViewById(R.id.button_add_relative);

			// Disabled until setupView has found at least one match and calls setupButton.
			requestBindingButton.setEnabled(false);
			addRelativeButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_request_binding: {// 绑定
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relative_box", phoneNumber);

			ServerMessageDispatcher.sendMessage(24, map);
			break;
		}
		case R.id.button_add_relative: {// 添加好友
			// An entry counts only if the server returned it and its row is ticked; a ticked row
			// without server data is ignored.
			boolean addUserTV = userInfoTV != null
					&& terminalTV[2] != CaptureResultRelativeAdapter.UNCHECKED;
			boolean addUserPhone = userInfoPhone != null
					&& terminalPhone[2] != CaptureResultRelativeAdapter.UNCHECKED;

			ArrayList<String> toAdd = new ArrayList<String>();
			if (addUserTV) {
				makeAddRelativeString(toAdd, userInfoTV);
			}
			if (addUserPhone) {
				makeAddRelativeString(toAdd, userInfoPhone);
			}
			
			// An empty list means every ticked entry already has is_added true, so the screen
			// stays open and shows a toast.
			if(!toAdd.isEmpty()){
				ServerMessageDispatcher.addRelatives(toAdd);
				finish();
			}else{
				ToastKit.showToast(R.string.already_is_relative);
			}
			break;
		}
		}
	}

	private static void makeAddRelativeString(ArrayList<String> toAdd,
			Map<String, Object> userInfo) {
		boolean added = (Boolean) userInfo.get("is_added");
		if (!added) {
			String qid = (String) userInfo.get("relative_qid");
			String name = (String) userInfo.get("relative_nickname");
			if (TextUtils.isEmpty(name)) {
				name = "''";
			}
			// Entries are "qid=name", and an empty nickname becomes two single quotes; for example
			// qid abc with no nickname gives "abc=''".
			toAdd.add(qid + "=" + name);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is the shared terminalTV or terminalPhone array, so this toggle changes the
		// field itself.
		int[] item = (int[]) adapter.getItem(position);
		if (item[2] == CaptureResultRelativeAdapter.UNCHECKED) {
			item[2] = CaptureResultRelativeAdapter.CHECKED;
		} else {
			item[2] = CaptureResultRelativeAdapter.UNCHECKED;
		}
		adapter.notifyDataSetChanged();

		setupButton();
	}

	private void setupButton() {
		boolean tvSelect;
		boolean phoneSelect;

		tvSelect = userInfoTV != null
				&& terminalTV[2] != CaptureResultRelativeAdapter.UNCHECKED;
		phoneSelect = userInfoPhone != null
				&& terminalPhone[2] != CaptureResultRelativeAdapter.UNCHECKED;

		// A ticked phone always disables binding, even if TV is also ticked. Binding is enabled
		// only when TV is ticked without the phone, and adding is enabled when either one is
		// ticked.
		if (phoneSelect) {
			requestBindingButton.setEnabled(false);
			addRelativeButton.setEnabled(true);
		} else if (tvSelect) {
			requestBindingButton.setEnabled(true);
			addRelativeButton.setEnabled(true);
		} else {
			requestBindingButton.setEnabled(false);
			addRelativeButton.setEnabled(false);
		}
	}

	private void setupView(final ServerMessage bean) {
		if (bean == null) {
			finish();
		} else {
			List<Map<String, Object>> listUsers = (List<Map<String, Object>>) bean
					.getData().get("relative_match");
			// With no reply or an empty match list, the screen closes without a message.
			if (listUsers == null || listUsers.isEmpty()) {
				finish();
			} else {
				userInfoTV = null;
				userInfoPhone = null;

				for (Map<String, Object> user : listUsers) {
					int typeInt = -1;
					try {
						String type = (String) user.get("type");
						// A missing or non-numeric type stays -1 and the entry is skipped.
						typeInt = Integer.parseInt(type);
					} catch (Exception e) {

					}

					// 1: 电视, 0: 电话
					if (1 == typeInt) {
						// If several entries share a type, the last one wins.
						userInfoTV = user;
					} else if (typeInt == 0) {
						userInfoPhone = user;
					}
				}
				
				if (userInfoTV == null && userInfoPhone == null) {
					ToastKit.showToast(getString(R.string.binding_tv_noteshitong,
							getString(R.string.app_name)));
					finish();
				} else {
					// The TV row is always listed before the phone row, and only terminals the
					// server returned get a row.
					List<int[]> items = new ArrayList<int[]>();
					if (userInfoTV != null) {
						items.add(terminalTV);
					}
					if (userInfoPhone != null) {
						items.add(terminalPhone);
					}
					
					adapter = new CaptureResultRelativeAdapter(this, items);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(this);
					// Listeners are attached only here, so clicks cannot reach onClick before user
					// data exists.
					requestBindingButton.setOnClickListener(this);
					addRelativeButton.setOnClickListener(this);

					setupButton();
				}
			}
		}
	}

	@Override
	public int[][] getListeningMessages() {
		// Each row starts with a server message id this screen receives through onMessageReceived.
		return new int[][] {
				{ 64, 0, 0 },
				{ 24, 0, 0 },
				{ 101, 0, 0 },
				{ 95, 0, 0 },
				{ 12, 0, 0 } };
	}

	@Override
	public void onMessageReceived(final int what, final ServerMessage bean) {
		switch (what) {
		case 64: {
			setupView(bean);
			break;
		}
		case 24:
		case 95: {
			// A binding reply with state 1 stores phoneNumber with "1" appended in
			// AppRunningInfo.ACCOUNT_BINDING_TV_QID and closes the screen; any other state leaves
			// it open.
			if (1 == bean.getState()) {
				AppRunningInfo.ACCOUNT_BINDING_TV_QID=phoneNumber+"1";
				finish();
			}
			break;
		}
		case 101: {
			if (1 == bean.getState()) {
				ToastKit.showToast(R.string.more_view_bindingbox_loading);
			}
			break;
		}
		case 12: {
			
			// The relative_book rows from the reply are saved through TableRelativeBook before the
			// screen closes.
			TableRelativeBook.addRelatives((List<Map<String, Object>>) bean.getData().get("relative_book"));
			ToastKit.showToast4Debug(R.string.relative_addok);
			finish();
			break;
		}
		}
	}

}
