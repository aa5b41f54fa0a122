/*
 * Base screen for picking contacts from a searchable, letter-indexed list that has a select-all
 * toggle. Each row is a map. Typing in the filter box rebuilds filterDateList from
 * listUserContactViewData and pushes it into the adapter, and row positions are read from
 * filterDateList. Each map carries an "is_checked" flag, and listSelectUserContactViewDataObj
 * holds the checked maps. Row clicks, checkbox changes and the right button each update both, then
 * refresh the left button's count and the right button's label. Subclasses must set a content view
 * and assign adapter before calling init().
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractSearchAndAllSelectedActivity extends
		AbstractStandardActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 将listUserContactViewData中的数据通过某种方式转换后给adapter */
	protected AbstractBaseAdapterOfSectionIndexer adapter;
	/** 从手机通讯录或者备份的通讯录中的数据 */
	public List<Map<String, Object>> listUserContactViewData = new ArrayList<Map<String, Object>>();
	/** 通过EditText的文本改变事件将listUserContactViewData进行筛选 */
	protected List<Map<String, Object>> filterDateList = new ArrayList<Map<String, Object>>();
	/**
	 * Maps the user has checked; contains and remove find entries through the maps' equals.
	 */
	public List<Map<String, Object>> listSelectUserContactViewDataObj = new ArrayList<Map<String, Object>>();

	protected Button leftButton;
	private Button rightButton;
	protected ClearEditText mClearEditText;
	private TextView mSelectedCharTextView;
	/** 选中某个联系人时候的字母 */
	protected SideBar mSideBar;
	protected ListView mSortedListView;

	protected abstract ListView getListView();
	protected abstract int getLeftButton();

	/**
	 * true means the right button offers select-all on its next press; false means it offers
	 * cancel-all.
	 */
	boolean isAllSelect = true;

	@Override
	protected void init() {
		// A left button string id of 0 means the screen has no action buttons; both buttons then
		// stay null, which the later null checks rely on.
		if (getLeftButton() != 0) {
			leftButton = (Button) findViewById(R.id.left_button);
			// The string resource takes the selection count as a format argument, so the label
			// shows how many contacts are picked.
			leftButton.setText(getResources().getString(getLeftButton(),
					listSelectUserContactViewDataObj.size()));
			rightButton = (Button) findViewById(R.id.right_button);
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
		}
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mSideBar = (SideBar) findViewById(R.id.sidebar);
		mSelectedCharTextView = (TextView) findViewById(R.id.select_char_textview);
		mSideBar.setTextView(mSelectedCharTextView);
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first row of the touched letter's section; -1 means no section
				// starts with that letter, so the list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mSortedListView.setSelection(position);
				}
			}
		});
		/** 当列表控件为null的时候，有我们来添加listview */
		if (getListView() == null) {
			// The base class looks up R.id.listview and attaches its own click and scroll
			// listeners only when the subclass supplies no list.
			mSortedListView = (ListView) findViewById(R.id.listview);
			mSortedListView.setOnItemClickListener(this);
			mSortedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				// Set on the first scroll state change and never cleared, so onScroll calls that
				// arrive before the user first scrolls do not update the side bar letter.
				boolean isScrollStateChanged = false;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					isScrollStateChanged = true;
					// The floating letter popup is hidden once scrolling stops.
					if (scrollState == SCROLL_STATE_IDLE) {
						mSelectedCharTextView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					AbstractSearchAndAllSelectedActivity.this.onScroll(view,
							firstVisibleItem, visibleItemCount, totalItemCount,
							isScrollStateChanged);
				}
			});
		}
		mSortedListView.setAdapter(adapter);
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every change to the text refilters the whole contact list.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	@SuppressLint("DefaultLocale")
	private void filterData(String filterStr) {
		// filterDateList is cleared and refilled in place rather than replaced, so anything
		// holding this same list object sees the new contents.
		filterDateList.clear();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList.addAll(listUserContactViewData);
		} else {

			for (Map<String, Object> mContactViewData : listUserContactViewData) {
				String mobile = ToolKit.getPhoneNumber(String
						.valueOf(mContactViewData.get("relative_qid")),
						(Integer) mContactViewData.get("flags"));
				String name = (String) mContactViewData.get("relative_name");
				String alpha = (String) mContactViewData.get("letters");
				String initials = (String) mContactViewData.get("initials");

				// 按姓名、首字母、拼音或号码匹配输入
				filterStr = filterStr.toString().toUpperCase().trim();
				// Name matches anywhere in its text; initials, letters and phone number match only
				// as a prefix. Both sides are upper-cased, so "zh" becomes "ZH" and matches the
				// name "Zhang" through "ZHANG". Digits are unchanged by upper-casing, so number
				// search still works.
				if ((name != null && name.toUpperCase().indexOf(filterStr.toString()) != -1)
						|| (initials != null && initials.toUpperCase()
								.startsWith(filterStr))
						|| (alpha != null && alpha.toUpperCase()
								.startsWith(filterStr))
						|| mobile.startsWith(filterStr.toString())) {
					filterDateList.add(mContactViewData);
				}
			}
		}

		// The adapter is refreshed on every call, including an empty filter that shows all
		// contacts again.
		adapter.updateListView(filterDateList);
		if (null != rightButton) {
			// If any shown row is unchecked, the button offers select-all.
			for (Map<String, Object> stringObjectMap : filterDateList) {
				if (!(Boolean) stringObjectMap.get("is_checked")) {
					isAllSelect = true;
					break;
				}
			}
			setTextOfRightButton(isAllSelect);
		}
	}

	@Override
	protected void onDestroy() {
		ServerMessageDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for any click before the switch, so subclasses that call
		// super.onClick get this too.
		ToolKit.hideKeyboard(mClearEditText);
		switch (v.getId()) {
		case R.id.right_button:
			if (!listUserContactViewData.isEmpty()) {
				// Only rows currently attached to the ListView have child views; rows off screen
				// get their new state only through the "is_checked" values set below.
				for (int index = 0; index < mSortedListView.getChildCount(); index++) {
					CheckBox checkBox = (CheckBox) mSortedListView
							.getChildAt(index).findViewById(R.id.check_box);
					checkBox.setChecked(isAllSelect);
				}
				// The selection is rebuilt from scratch. Select-all first unchecks every contact,
				// including those hidden by the filter, then checks and selects only the filtered
				// rows: with 10 contacts and 3 shown, the selection ends at 3. Cancel-all unchecks
				// the filtered rows and leaves the selection empty.
				listSelectUserContactViewDataObj.clear();
				if (isAllSelect) {
					for (int i = 0; i < listUserContactViewData.size(); i++) {
						Map<String, Object> mMap = listUserContactViewData
								.get(i);
						mMap.put("is_checked", false);
					}
					for (int i = 0; i < filterDateList.size(); i++) {
						if (!listSelectUserContactViewDataObj
								.contains(filterDateList.get(i))) {
							listSelectUserContactViewDataObj
									.add(filterDateList.get(i));
							filterDateList.get(i).put("is_checked", true);
						}
					}

				} else {
					for (int i = 0; i < filterDateList.size(); i++) {
						filterDateList.get(i).put("is_checked", false);
					}
				}
				// Flips the toggle so the next press does the opposite, then refreshes both
				// labels.
				isAllSelect = !isAllSelect;
				setTextOfRightButton(isAllSelect);
				leftButton.setText(getResources().getString(getLeftButton(),
						listSelectUserContactViewDataObj.size()));
			}
			break;
		}

	}

	/**
	 * Binds one row map into a listener, so each row's checkbox forwards its own map to
	 * onCheckedChanged below.
	 */
	public CompoundButton.OnCheckedChangeListener getOnOnCheckedChangeListener(
			final Map<String, Object> mContactViewData) {
		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AbstractSearchAndAllSelectedActivity.this.onCheckedChanged(buttonView, isChecked, mContactViewData);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
		// position indexes filterDateList because that is the list last pushed into the adapter.
		Map<String, Object> mData = filterDateList.get(position);

		boolean isChecked = (Boolean) mData.get("is_checked");

		if (!isChecked) {
			if (!listSelectUserContactViewDataObj.contains(mData)) {
				listSelectUserContactViewDataObj.add(mData);
			}
		} else {
			listSelectUserContactViewDataObj.remove(mData);
		}
		// The stored flag and the checkbox are both flipped from the old stored value; the
		// checkbox's own state is not read.
		mData.put("is_checked", !isChecked);
		checkBox.setChecked(!isChecked);
		// A null leftButton means there are no buttons to update.
		if (null != leftButton) {
			leftButton.setText(getResources().getString(getLeftButton(),
					listSelectUserContactViewDataObj.size()));

			// The toggle offers cancel-all only when the selection count equals the filtered
			// count: 3 selected of 3 shown gives false, and 2 of 3 gives true.
			isAllSelect = listSelectUserContactViewDataObj.size() == filterDateList
					.size() ? false : true;
			setTextOfRightButton(isAllSelect);
		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount,
			boolean isScrollStateChanged) {
		// Nothing to sync while the list or the data is empty.
		if (0 == totalItemCount || listUserContactViewData.isEmpty()) {
			return;
		}
		if (isScrollStateChanged) {
			if (adapter.getCount() != 0) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> mContactViewData = (Map<String, Object>) adapter
						.getItem(firstVisibleItem);
				mSideBar.setText((String) mContactViewData.get("first_letter"));
			}
		}

	}

	/**
	 * Same selection bookkeeping as onItemClick, but driven by the checkbox's new state instead of
	 * flipping the stored flag.
	 */
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked, Map<String, Object> mContactViewData) {
		if (isChecked) {
			if (!listSelectUserContactViewDataObj.contains(mContactViewData)) {
				listSelectUserContactViewDataObj.add(mContactViewData);
			}
		} else {
			listSelectUserContactViewDataObj.remove(mContactViewData);
		}
		mContactViewData.put("is_checked", isChecked);

		if (null != leftButton) {
			leftButton.setText(getResources().getString(getLeftButton(),
					listSelectUserContactViewDataObj.size()));
			setTextOfRightButton(listSelectUserContactViewDataObj.size() == filterDateList
					.size() ? false : true);
		}
	}

	/**
	 * true shows the select-all label, false the cancel-all label.
	 */
	private void setTextOfRightButton(boolean mIsAllSelect) {
		rightButton.setText(mIsAllSelect ? R.string.more_recommend_allselect
				: R.string.more_recommend_cancelallselect);
	}
}
