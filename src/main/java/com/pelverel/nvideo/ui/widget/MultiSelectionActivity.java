/*
 * Contact picker that requests candidates with message 75 and lets the user select several. The
 * reply fills the base class's lists and resets every row to unchecked. The left button returns
 * the selection to the caller as a string list under DATA_TOKEN and closes the screen.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiSelectionActivity extends
		AbstractSearchAndAllSelectedActivity implements CompoundButton.OnCheckedChangeListener {

	/** 选择联系人的数据回传KEY */
	public static final String DATA_TOKEN = "selection";
	boolean isAllSelect = true;

	@Override
	protected void init() {
		// The content view and adapter must exist before super.init(), which finds views in this
		// layout and attaches the adapter. mSortedListView is still null then, so the base class
		// looks up the list itself and wires its listeners.
		setContentView(R.layout.contact_multi_select_activity);
		adapter = new MultiSelectionListAdapter(this,
				R.layout.os_multi_select_1line_list_item, filterDateList, this,
				true);
		super.init();

		// Sent only after the list is ready, since the reply fills it.
		ServerMessageDispatcher.sendMessage(75);
	}

	/**
	 * 复制一份联系人数据列表
	 * 
	 * @param mContactsData
	 * @return
	 */
	private List<Map<String, Object>> getDataList(List<Map<String, Object>> mContactsData) {
		// Shallow copy: the list is new, but the row maps are the same objects as in the message
		// data.
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(mContactsData);
		return dataList;
	}

	/**
	 * 设置clearEditText的提示
	 */
	private void setClearEditTextHint() {
		int size = 0;
		if (null != filterDateList) {
			// Every loaded row starts unchecked, and the hint shows the row count; 12 candidates
			// give the count 12.
			if (!filterDateList.isEmpty()) {
				size = filterDateList.size();
				for (int i = 0; i < filterDateList.size(); i++) {
					Map<String, Object> mMap = filterDateList.get(i);
					mMap.put("is_checked", false);
				}
			}
		}

		mClearEditText.setHint(getResources().getString(
				R.string.guardian_toadd_number, size).toString());
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onClick(View v) {
		// The base call hides the keyboard and handles the right button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.left_button:
			Intent data = new Intent();
			ArrayList<String> selectList = ToolKit
					.getMessageListForAddGuardians(listSelectUserContactViewDataObj);
			data.putStringArrayListExtra(DATA_TOKEN, selectList);
			setResult(RESULT_OK, data);
			// The selection is cleared only after the result has been built from it.
			listSelectUserContactViewDataObj.clear();
			finish();
			break;
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.please_select;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 75, 0, 0 } };
	}

	@Override
	public void onMessageReceived(final int msg, final ServerMessage bean) {
		switch (msg) {
		case 75:
			// Replaces the whole contact list with a copy of the reply's "guardian_match" list.
			listUserContactViewData = getDataList((List<Map<String, Object>>)bean.getData().get("guardian_match"));
			filterDateList.addAll(listUserContactViewData);
			setClearEditTextHint();
			break;
		}
	}

	@Override
	protected int getLeftButton() {
		return R.string.guardian_commit;
	}

	@Override
	protected ListView getListView() {
		return mSortedListView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		@SuppressWarnings("unchecked")
		final Map<String, Object> mContactViewData = (Map<String, Object>) buttonView
				.getTag();
		super.onCheckedChanged(buttonView, isChecked, mContactViewData);
	}

}
