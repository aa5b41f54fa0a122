/*
 * First step of exporting relatives to a box. It lists the relatives from
 * TableRelativeBook.getRelativesOfNVideo as checkable rows and leaves search and selection
 * tracking to the superclass. When the left button is pressed, it hands the selected row maps to
 * ExportToBoxOfSelectBoxActivity under DATA_TOKEN. It listens for no server messages.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractSearchAndAllSelectedActivity;
import com.pelverel.nvideo.ui.widget.MultiSelectionListAdapter;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 导出亲友到电视盒子的选择亲友界面
 * 
 */ 
public class ExportToBoxOfSelectRelativeActivity extends
		AbstractSearchAndAllSelectedActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Intent extra key shared with ExportToBoxOfSelectBoxActivity, which reads the selection list
	 * back with it.
	 */
	public static final String DATA_TOKEN = "selection";
	
	boolean isAllSelect=true;

	@Override
	protected void init() {
		setContentView(R.layout.contact_multi_select_activity);

		// The adapter is created before super.init() and the rows are loaded only after
		// super.init() returns.
		adapter = new MultiSelectionListAdapter(this,
				R.layout.os_multi_select_1line_list_item, filterDateList, this,
				true);

		super.init();

		refreshListView();
	}

	/**
	 * Copies each cursor row into a map with is_checked false and appends it to
	 * listUserContactViewData; the same map objects are then added to filterDateList, so a change
	 * made through one list shows in the other.
	 */
	private void refreshListView() {
		Cursor cursor = TableRelativeBook.getRelativesOfNVideo();

		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relative_id",
					cursor.getLong(cursor
							.getColumnIndex("relative_id")));
			map.put("relative_name",
					cursor.getString(cursor
							.getColumnIndex("relative_name")));
			map.put("relative_qid",
					cursor.getString(cursor
							.getColumnIndex("relative_qid")));
			map.put("flags", cursor.getInt(cursor
					.getColumnIndex("flags")));
			map.put("first_letter",
					cursor.getString(cursor
							.getColumnIndex("first_letter")));
			map.put("is_checked", false);
			map.put("initials",
					cursor.getString(cursor.getColumnIndex("initials")));
			map.put("letters",
					cursor.getString(cursor.getColumnIndex("letters")));
			map.put("avatar_last_modified_time", cursor.getLong(cursor
					.getColumnIndex("avatar_modified_time")));

			listUserContactViewData.add(map);
		}
		cursor.close();

		filterDateList.addAll(listUserContactViewData);

		setClearEditTextHint();
	}
	
	private void setClearEditTextHint() {
		// The hint is formatted with the row count; for example, 12 relatives give 12, and an
		// empty or null list gives 0.
		int size = 0;
		if (filterDateList != null && !filterDateList.isEmpty()) {
			size = filterDateList.size();

			// Clears is_checked on every listed map before the adapter redraws, so no row starts
			// checked.
			for (int i = 0; i < filterDateList.size(); i++) {
				Map<String, Object> map = filterDateList.get(i);
				map.put("is_checked", false);
			}
		}

		mClearEditText.setHint(getResources().getString(
				R.string.guardian_toadd_number, size));

		adapter.updateListView(filterDateList);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		// 处理左按钮
		case R.id.left_button:
			// Export needs at least one selected relative; otherwise a toast is shown and the
			// screen stays.
			if (listSelectUserContactViewDataObj == null
					|| listSelectUserContactViewDataObj.isEmpty()) {
				ToastKit.showToast(R.string.more_recommend_nobodyselect);
			} else {
				Intent intent = new Intent();
				intent.putExtra(DATA_TOKEN, (Serializable) listSelectUserContactViewDataObj);
				intent.setClass(ExportToBoxOfSelectRelativeActivity.this, ExportToBoxOfSelectBoxActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.more_export_relatives_to_tv;
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int action, ServerMessage userBean) {
	}

	@Override
	protected int getLeftButton() {
		return R.string.more_export_export;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each checkbox carries its row map as its tag, and the superclass three-argument overload
		// updates the selection with that map.
		Map<String, Object> mContactViewData = (Map<String, Object>) buttonView
				.getTag();

		super.onCheckedChanged(buttonView, isChecked, mContactViewData);
	}

	@Override
	protected ListView getListView() {
		return mSortedListView;
	}

}
