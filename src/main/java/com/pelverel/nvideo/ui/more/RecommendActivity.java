/*
 * Shows the phone contact book as a checkable list for choosing who gets a recommendation, with a
 * text filter and a letter side bar for jumping through it. init wires the views, then
 * validateInThread starts the contact load. Message 64 removes the numbers the server lists under
 * relative_match from mContactHashMap. Once continueProcessContactBook returns false, the rows are
 * sorted with PinyinComparator and shown, and the filter and select-all button are enabled.
 * Checked state lives in the inherited mCheckFlag map, keyed by row column 0, while selectedCount
 * keeps the running total. The left button hands the checked numbers and names to
 * RecommendAppOfSendMessageActivity.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.PinyinComparator;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.ClearEditText;
import com.pelverel.nvideo.ui.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 发送推荐
 * 
 */
@SuppressLint("DefaultLocale")
public final class RecommendActivity extends AbstractContactBookActivity
		implements View.OnTouchListener, TextWatcher, AbsListView.OnScrollListener {

	private static final String TAG = "RecommendActivity";

	private SideBar sideBar; // 右侧字母导航栏
	private TextView select_char_textview;
	/**
	 * Rows currently shown and handed to the adapter: either all of mDisplayDataList or the rows
	 * of it that match the filter text, kept in the same order and holding the same array
	 * instances.
	 */
	private List<String[]> filteredContactList = new ArrayList<String[]>();

	private TextView more_recommend_toast;
	private ClearEditText filterEditView;
	private Button leftButton;
	private Button rightButton;
	/**
	 * True when every filtered row is checked; it picks the right button's label and which way the
	 * next toggle goes.
	 */
	private boolean isSelectAll;
	/**
	 * Stays false until the first scroll-state change, so onScroll skips the calls it gets before
	 * the user scrolls.
	 */
	boolean isScrollStateChanged = false;

	/**
	 * Static fields that RecommendAppOfSendMessageActivity writes and reads back, so their values
	 * outlive any single instance of either screen.
	 */
	public static String phoneNumber = null; // 其他界面请求发送推荐--》电话号码
	public static String msgContent = ""; // 信息内容

	@Override
	protected void init() {
		setContentView(R.layout.more_recommendapp_activity);
		more_recommend_toast = (TextView) findViewById(R.id.more_recommend_toast);
		Resources res = this.getResources();
		String title = res.getString(R.string.more_recommend_toast,
				res.getString(R.string.app_name));
		more_recommend_toast.setText(title);
		more_recommend_toast.setOnTouchListener(this);
		showProgressCircle();
		filterEditView = (ClearEditText) findViewById(R.id.filter_edit);
		filterEditView.addTextChangedListener(this);
		// The filter stays disabled, and the progress circle stays up, until message 64 finishes
		// the load.
		filterEditView.setEnabled(false);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		leftButton = (Button) findViewById(R.id.left_button);
		setLeftButtonText(selectedCount);
		leftButton.setOnClickListener(this);

		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setOnClickListener(this);
		rightButton.setEnabled(false);

		sideBar = (SideBar) findViewById(R.id.sidebar);
		select_char_textview = (TextView) findViewById(R.id.select_char_textview);
		sideBar.setTextView(select_char_textview);
		// 联系人列表添加点击事件
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (mAdatper != null) {
					// getPositionForSection returns -1 when no row is in that letter's section,
					// and the list is then left where it is.
					int position = mAdatper.getPositionForSection(s.charAt(0));
					if (position != -1) {
						mListView.setSelection(position);
					}
				}
			}
		});

		// 获取手机通讯录列表
		validateInThread();
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] {
				{ 64, 0, 0 }, // 请求通讯录
				{ 70, 1, 1 } };
	}

	/**
	 * 获取标题栏字符串id
	 * 
	 * @return 标题栏字符串id
	 */
	protected int getTitleId() {
		return R.string.more_recommend;
	}

	@Override
	public void onMessageReceived(int msgType, ServerMessage serverMessage) {
		switch (msgType) {
		case 64:// 获取通讯录（以服务器请求的为主）
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> relativeMatches = (List<HashMap<String, Object>>) serverMessage
					.getData().get("relative_match");
			// Each relative_qid goes through ToolKit.getPhoneNumber before removal, so it takes
			// the same form as the contact map's keys.
			for (int i = 0; i < relativeMatches.size(); i++) {
				String relative_qid = ToolKit.getPhoneNumber(
						(String) relativeMatches.get(i).get("relative_qid"), null);
				mContactHashMap.remove(relative_qid);
			}
			if (mDisplayDataList.size() == 0) {
				mDisplayDataList.clear();
				refreshToContactList();
			}
			// A true result means the contact book is still being processed. On false the block
			// finishes the load once: it refills and sorts mDisplayDataList, copies it into the
			// filtered list, and enables the controls.
			if (!continueProcessContactBook(R.layout.recommend_item)) {
				isLoadingContactBook = false; // 确保只处理一次通讯录
				mDisplayDataList.clear();
				refreshToContactList();
				filteredContactList.clear();
				// The list is sorted before the copy, and filtData walks mDisplayDataList in
				// order, so filtered results keep the pinyin order too.
				Collections.sort(mDisplayDataList, new PinyinComparator());
				filteredContactList.addAll(mDisplayDataList);
				refreshDataToViewWithFlag(R.layout.recommend_item,
						filteredContactList);

				dismissProgressCircle();
				rightButton.setEnabled(mDisplayDataList.size() > 0);
				filterEditView.setEnabled(true);
				Resources res = this.getResources();
				// The count in the hint comes from mNewDataList, which can differ from the number
				// of rows shown.
				String title = res.getString(
						R.string.more_recommend_editview_1, mNewDataList.size(),
						res.getString(R.string.app_name));
				filterEditView.setHint(title);
			}
			break;
		case 70:// 保存发送记录
			dismissProgressCircle();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setText fires afterTextChanged, so every resume runs filtData("") and shows all loaded
		// rows again.
		filterEditView.setText("");
	}

	@Override
	protected void select(CheckBox checkBox, int position) {
		super.select(checkBox, position);
		setLeftButtonText(selectedCount);
		// All-selected means every filtered row is checked; checked rows hidden by the filter do
		// not count.
		isSelectAll = (visibleSelectedCount() == filteredContactList.size());
		rightButton
				.setText(isSelectAll ? R.string.more_recommend_cancelallselect
						: R.string.more_recommend_allselect);
	}

	/**
	 * @return 过滤后显示的行中已勾选的个数
	 */
	private int visibleSelectedCount() {
		int visibleSelected = 0;
		for (int i = 0; i < filteredContactList.size(); i++) {
			// Only the filtered rows are counted. Checked rows hidden by the filter stay in
			// selectedCount but not in this total.
			if (mCheckFlag.get(filteredContactList.get(i)[0])) {
				visibleSelected++;
			}
		}
		return visibleSelected;
	}

	/**
	 * 设置左按钮文字
	 * 
	 * @param selectCount
	 */
	private void setLeftButtonText(int selectCount) {
		leftButton.setText(getResources().getString(R.string.more_recommend_ok,
				selectedCount));
		// The send button is enabled only while at least one contact is checked.
		leftButton.setEnabled(selectedCount > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		filtData(s.toString());
	}

	/**
	 * 过滤数据，根据输入的数据
	 * 
	 * @param text
	 */
	@SuppressLint("DefaultLocale")
	private void filtData(String text) {
		filteredContactList.clear();
		if (text == null || text.length() == 0) {
			filteredContactList.addAll(mDisplayDataList);
		} else {
			for (int i = 0; i < mDisplayDataList.size(); i++) {
				String[] info = mDisplayDataList.get(i);
				// Column 1 is matched against the text as typed, while columns 2 and 0 are matched
				// against its upper-case form. Typing "zh" keeps a row whose column 2 starts with
				// "ZH".
				if (info[1].startsWith(text)
						|| info[2].startsWith(text.toUpperCase())
						|| info[0].startsWith(text.toUpperCase())) {
					filteredContactList.add(info);
				}
			}
		}

		refreshDataToView(R.layout.recommend_item, filteredContactList);
	}

	@Override
	public void onClick(View b) {
			switch (b.getId()) {
			case R.id.left_button:
				if(selectedCount==0){
					break;
				}
				ArrayList<String> numList = new ArrayList<String>();
				ArrayList<String> nameList = new ArrayList<String>();
				// Recipients are taken from mDisplayDataList, not the filtered list, so checked
				// rows hidden by the current filter are sent as well.
				for (int i = 0; i < mDisplayDataList.size(); i++) {
					boolean isChecked = mCheckFlag.get(mDisplayDataList.get(i)[0]);
					if (isChecked) {
						String[] mInfo = mDisplayDataList.get(i);
						numList.add(mInfo[0]);
						nameList.add(mInfo[1]);
					}
				}
				Intent intent = new Intent(RecommendActivity.this,
						RecommendAppOfSendMessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putStringArrayListExtra("list_of_contact_name", nameList);
				intent.putStringArrayListExtra("list_of_contact_phone", numList);
				startActivity(intent);
				break;
			case R.id.right_button:
				// The button toggles the visible rows. Checked rows hidden by the filter stay in the
				// count: the visible checked rows are taken off, and select-all adds every visible row.
				selectedCount -= visibleSelectedCount();
				if (!isSelectAll) {
					selectedCount += filteredContactList.size();
				}
				isSelectAll = !isSelectAll;
				Log.d(TAG, "onClick() isSelectAll=" + isSelectAll
						+ ", selectedCount=" + selectedCount);
				// The count is updated before changeSelection, because changeSelection writes the
				// flags and then shows selectedCount on the left button.
				changeSelection(isSelectAll);
				break;
			}
	}

	/**
	 * 选中/取消选中过滤的通讯录中的项
	 */
	private void changeSelection(boolean checked) {
		for (int i = 0; i < filteredContactList.size(); i++) {
			mCheckFlag.put(filteredContactList.get(i)[0], checked);
		}
		rightButton
				.setText(checked ? R.string.more_recommend_cancelallselect
						: R.string.more_recommend_allselect);
		// The adapter is refreshed so the checkboxes redraw with the new flags.
		refreshDataToView(R.layout.recommend_item, filteredContactList);
		setLeftButtonText(selectedCount);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isEventConsumed = false;
		switch (v.getId()) {
		case R.id.more_recommend_toast:
			// 判断是否需要隐藏
			Drawable mClearDrawable = ((TextView) v).getCompoundDrawables()[2];
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Example: width 400, right padding 10 and drawable width 30 give a hit for 360 <
				// x < 390.
				boolean isInnerWidth = event.getX() > ((TextView) v).getWidth()
						- ((TextView) v).getPaddingRight()
						- mClearDrawable.getIntrinsicWidth()
						&& event.getX() < ((TextView) v).getWidth()
								- ((TextView) v).getPaddingRight();

				if (isInnerWidth) {
					((TextView) v).setVisibility(View.GONE);
					isEventConsumed = true;
				}
			}
			break;
		}
		// Returning false for any other touch lets the view handle it normally.
		return isEventConsumed;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 监听middle view的显示
		if (totalItemCount != 0 && mDisplayDataList != null
				&& mDisplayDataList.size() > 0 && isScrollStateChanged
				&& mAdatper.getCount() != 0) {
			// The top visible row's column 3 is shown on the side bar, and mSection records that
			// row's position.
			String[] row = (String[]) mAdatper.getItem(firstVisibleItem);
			sideBar.setText(row[3]);
			mSection = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isScrollStateChanged = true;
		// middle view隐藏
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			select_char_textview.setVisibility(View.GONE);// 滚动停止/手指离开屏幕
															// 右侧字母不显示

			mSection = mListView.getFirstVisiblePosition();
			View fisrtChild = mListView.getChildAt(0);
			// When scrolling stops, the first visible position and its child's top offset are
			// saved in mSection and mOffset; with no child the offset is 0.
			mOffset = (fisrtChild == null) ? 0 : fisrtChild.getTop();
		}
	}

}
