/*
 * A screen for picking relatives to invite to a multi-party video call. init builds a multi-select
 * adapter, then loads the relatives into listUserContactViewData and filterDateList, all
 * unchecked. Checking a row adds that relative's avatar to a strip at the top, unchecking removes
 * it, and the base class records the selection. The left button starts MultiVideoActivity with the
 * selected list, unless the VIP prompt is shown or nothing is selected.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractSearchAndAllSelectedActivity;
import com.pelverel.nvideo.ui.widget.MultiSelectionListAdapter;
import com.pelverel.nvideo.ui.widget.RoundImageView;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MultiVideoOfSelectRelativeActivity
		extends
		AbstractSearchAndAllSelectedActivity
		implements android.widget.CompoundButton.OnCheckedChangeListener {

	/**
	 * The intent extra key under which the selected relatives are handed to MultiVideoActivity.
	 */
	public static final String DATA_TOKEN = "selection";
	/**
	 * Maps each qid to its avatar view in the strip, so a relative gets at most one avatar and can
	 * be found for removal.
	 */
	private Map<String, Object> avatarViews = new HashMap<String, Object>();
	private LinearLayout multi_images;

	boolean isAllSelect = true;

	@Override
	protected int getTitleId() {
		return R.string.more_bindingbox_no;
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int msgId, ServerMessage msgBody) {

	}

	@Override
	protected void init() {
		setContentView(R.layout.multi_video_of_select_relative_activity);
		multi_images = (LinearLayout) findViewById(R.id.multi_images);
		// The adapter is built over filterDateList before super.init(). The list is still empty
		// here and is filled by refreshListView afterwards.
		adapter = new MultiSelectionListAdapter(this,
				R.layout.os_multi_select_1line_list_item, filterDateList, this,
				true);
		super.init();
		ToolKit.hideKeyboard(mClearEditText);
		refreshListView();
	}

	/**
	 * Checking a qid that already has an avatar, or unchecking one that has none, changes nothing.
	 */
	private void addImageView(String qid, int flags, boolean isChecked) {
		if (isChecked) {
			if (!avatarViews.containsKey(qid)) {
				RoundImageView mImageView = new RoundImageView(this);
				mImageView.setPadding(2, 0, 0, 0);
				avatarViews.put(qid, mImageView);
				AvatarManager.setAvatar(mImageView, null, qid, flags);
				// Each avatar is a square whose sides equal the top bar height.
				multi_images.addView(mImageView, new ViewGroup.LayoutParams(
						(int) getResources().getDimension(
								R.dimen.top_bar_height), (int) getResources()
								.getDimension(R.dimen.top_bar_height)));
			}
		} else {
			if (avatarViews.containsKey(qid)) {
				multi_images.removeView((RoundImageView) avatarViews.get(qid));
				avatarViews.remove(qid);
			}
		}
	}

	private void refreshListView() {
		// Each cursor row becomes a map. The relative_name column is stored as relative_nickname
		// and avatar_modified_time as avatar_last_modified_time. The cursor is closed once all
		// rows are read.
		Cursor cursor = TableRelativeBook.getRelativesOfNVideo();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relative_id",
					cursor.getLong(cursor.getColumnIndex("relative_id")));
			map.put("relative_nickname",
					cursor.getString(cursor.getColumnIndex("relative_name")));
			map.put("relative_qid",
					cursor.getString(cursor.getColumnIndex("relative_qid")));
			map.put("flags", cursor.getInt(cursor.getColumnIndex("flags")));
			map.put("first_letter",
					cursor.getString(cursor.getColumnIndex("first_letter")));
			map.put("is_checked", false);
			map.put("initials",
					cursor.getString(cursor.getColumnIndex("initials")));
			map.put("letters",
					cursor.getString(cursor.getColumnIndex("letters")));
			map.put("avatar_last_modified_time",
					cursor.getLong(cursor.getColumnIndex("avatar_modified_time")));

			listUserContactViewData.add(map);
		}
		cursor.close();
		// addAll copies references, so both lists hold the same map objects, and the is_checked
		// reset below affects both.
		filterDateList.addAll(listUserContactViewData);
		this.setClearEditTextHint();
	}

	/**
	 * Every entry is marked unchecked, and the hint shows the entry count, which is 0 for a null
	 * or empty list. The list is then pushed to the adapter.
	 */
	private void setClearEditTextHint() {
		int size = 0;
		if (null != filterDateList && !filterDateList.isEmpty()) {
			size = filterDateList.size();
			for (int i = 0; i < filterDateList.size(); i++) {
				filterDateList.get(i).put("is_checked", false);
			}
		}
		mClearEditText.setHint(getResources()
				.getString(R.string.guardian_toadd_number, size));
		adapter.updateListView(filterDateList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.left_button:
			// When the VIP prompt is shown, this method returns without starting a call, and the
			// dialog's other action closes this screen.
			if (ConfigOfRunning.getToOpenVipIsVisible()) {
				UiKit.showOpenVip(this, R.string.vip_to_open_1, null,
						new DialogCallBack() {

							@Override
							public void doOther() {
								MultiVideoOfSelectRelativeActivity.this.finish();
							}
						});
				return;
			}
			// At least one relative must be selected. Otherwise a toast is shown and the screen
			// stays open.
			if (null != listSelectUserContactViewDataObj
					&& !listSelectUserContactViewDataObj.isEmpty()) {
				Intent data = new Intent();
				data.putExtra(DATA_TOKEN, (Serializable) listSelectUserContactViewDataObj);
				data.setClass(this, MultiVideoActivity.class);
				startActivity(data);
			} else {
				ToastKit.showToast(R.string.more_recommend_nobodyselect);
			}
			break;
		}
	}

	@Override
	protected int getLeftButton() {
		return R.string.multi_video_start;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The row's data map travels as the checkbox tag. flags is parsed through String.valueOf
		// before the base class records the change.
		Map<String, Object> mContactViewData = (Map<String, Object>) buttonView
				.getTag();
		addImageView(String.valueOf(mContactViewData.get("relative_qid")),
				Integer.valueOf(String.valueOf(mContactViewData.get("flags"))),
				isChecked);
		super.onCheckedChanged(buttonView, isChecked, mContactViewData);
	}

	@Override
	protected ListView getListView() {
		return mSortedListView;
	}
}
