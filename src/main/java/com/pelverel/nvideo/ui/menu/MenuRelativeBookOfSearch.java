/*
 * Lists local relatives merged with users found by server search (message 64), filtered by the
 * number typed on the dial wheel. initData reads the relatives table into maps, skipping flagged
 * rows, and appends server results not already present. onTextChange then runs the adapter's
 * filter over mRelativeList using the saved mFiltNum. getAllSystemUser turns a server reply into
 * maps, keeps those whose qid is new, and re-filters. Clicking an item marks it checked and hands
 * its RelativeInfo to DialWheel, and itemChecked lets the next re-filter keep that mark.
 */
package com.pelverel.nvideo.ui.menu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelverel.nvideo.db.RelativeBookManager;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.DialWheel;
import com.pelverel.nvideo.ui.widget.SideBar;
import com.pelverel.nvideo.ui.widget.SwipeMenu;
import com.pelverel.nvideo.ui.widget.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索菜单
 */
public class MenuRelativeBookOfSearch extends MenuRelativeBookAbstract
		implements RelativeBookManager.RelativeBookListener {
	public MenuRelativeBookOfSearchAdapter mRelativeBookAdapter;
	private List<HashMap<String, Object>> mRelativeList = new ArrayList<HashMap<String, Object>>();// 搜索得到的本地数据和服务器数据
	private List<HashMap<String, Object>> mRelativeFromServer = new ArrayList<HashMap<String, Object>>();// 搜索服务器数据
	private boolean itemChecked;// item是否選中

	/**
	 * 存放过滤信息
	 */
	private String mFiltNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset so the first onTextChange after a new view is created builds an adapter bound to
		// the new list view.
		mRelativeBookAdapter = null;
		View menu = super.onCreateView(inflater, container, savedInstanceState);
		// The dial wheel supplies the search text through onTextChange, so the base filter box is
		// hidden.
		filterEditView.setVisibility(View.GONE);
		mRelativeListView.setTextFilterEnabled(true);
		TextView mEmptyView = (TextView) menu.findViewById(R.id.list_no_data);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.setText(R.string.relative_not_added);
		mRelativeListView.setEmptyView(mEmptyView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (mRelativeBookAdapter != null) {
					// The side bar's first character is mapped to a section, and -1 means no item
					// starts with it, so the list is not moved.
					int position = mRelativeBookAdapter
							.getPositionForSection((s.charAt(0)));
					if (position != -1) {
						mRelativeListView.setSelection(position);
					}
				}
			}
		});

		return menu;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected RelativeInfo getCurrentItemRelativeInfo(int position) {
		HashMap<String, Object> map;
		RelativeInfo currentRelative = null;
		// Returns null while there is no adapter or it is empty; callers such as the swipe creator
		// must handle null.
		if (mRelativeBookAdapter != null && !mRelativeBookAdapter.isEmpty()) {
			map = (HashMap<String, Object>) mRelativeBookAdapter
					.getItem(position);
			currentRelative = mRelativeBookAdapter.getRelativeInfo(map);
		}
		return currentRelative;
	}

	/**
	 * 数字改变时搜索
	 */
	public void onTextChange(String filtnum) {// NOSONAR
		mFiltNum = filtnum;
		// mFiltNum is stored first, so a later call with data still applies the latest digits even
		// when this one returns early.
		if (mRelativeList == null || mRelativeList.isEmpty()) {
			return;
		}
		// The adapter is created lazily from mRelativeList itself, not a copy, on the first call
		// that has data.
		if (mRelativeBookAdapter == null) {
			mRelativeBookAdapter = new MenuRelativeBookOfSearchAdapter(
					mContext, mRelativeList);
			mRelativeListView.setAdapter(mRelativeBookAdapter);
			mRelativeListView.setTextFilterEnabled(true);
			mRelativeBookAdapter.setHasFiltedData(false);
		}
		mRelativeBookAdapter.getFilter().filter(mFiltNum);
		// Runs after the filter call, so a fresh click mark survives one re-filter (see
		// initItemCheck).
		initItemCheck();
	}

	@Override
	protected void filterData(String filterStr) {
		refreshData();
	}

	@Override
	public int[][] getListeningMessages() {// NOSONAR
		// Registers only message 64 with zero extra keys, which is the single case handled in
		// onMessageReceived.
		return new int[][] { { 64, 0, 0 }, // 服务器搜索系统用户
		};
	}

	@Override
	public void onMessageReceived(int msgId, ServerMessage mMessageBean) {// NOSONAR
		switch (msgId) {
		case 64:// 服务器搜索系统用户
			// A server reply is used before any adapter exists, or when the adapter's static
			// isSerachFromServer flag is set.
			if (mRelativeBookAdapter == null
					|| MenuRelativeBookOfSearchAdapter.isSerachFromServer) {
				getAllSystemUser(mMessageBean);
			}
			break;
		default:
		}
	}

	/**
	 * 服务器搜索系统用户
	 */
	@SuppressWarnings("unchecked")
	private void getAllSystemUser(ServerMessage mMessageBean) {// NOSONAR
		// A null message or an empty match list both call changAddRelativeBtn(true, true) and
		// leave the current results untouched.
		if (mMessageBean == null) {
			DialWheel.getInstance().changAddRelativeBtn(true, true);
			return;
		}
		List<Map<String, Object>> listUsers = (List<Map<String, Object>>) mMessageBean
				.getData().get("relative_match");

		if (listUsers == null || listUsers.isEmpty()) {
			DialWheel.getInstance().changAddRelativeBtn(true, true);
			return;
		}

		// Only the previous server batch is replaced; local entries in mRelativeList stay.
		mRelativeFromServer.clear();
		String name;

		for (Map<String, Object> u : listUsers) {
			Map<String, Object> map = new HashMap<String, Object>();
			String qid = (String) u.get("relative_qid");
			name = (String) u.get("relative_nickname");
			// The "" + concatenation lets relative_id arrive as either a number or a string; for
			// example, 42 or "42" both become 42L.
			map.put("relative_id", Long.parseLong("" + u.get("relative_id")));

			// A missing or empty nickname falls back to the phone number derived from the qid.
			if (name == null || "".equals(name)) {
				name = ToolKit.getPhoneNumber(qid, null);
			}
			map.put("relative_nickname", name);// 名字
			map.put("relative_qid", qid);// ID 账号
			map.put("relative_type", u.get("relative_type"));
			map.put("phone_number", ToolKit.getPhoneNumber(qid, null));
			map.put("flags", 0);// 客户端默认
			// Server entries all go under the "#" index, since they carry no pinyin letters.
			map.put("first_letter", "#");// 索引
			map.put("avatar_last_modified_time", (long) 0);// 头象 客户端默认
			map.put("service_id", 0);
			map.put("is_checked", false);

			if (!(Boolean) u.get("is_added")) {
				map.put("is_added", false);
			} else {
				map.put("is_added", true);
			}
			// 添加判断是否 在本地搜索结果中
			boolean isHaved = false;
			// This is a linear scan per server user, so the cost is local size times server size.
			for (HashMap<String, Object> no : mRelativeList) {
				if (qid.equals(no.get("relative_qid"))) {
					isHaved = true;
					break;
				}
			}
			if (!isHaved) {
				mRelativeFromServer.add((HashMap<String, Object>) map);
			}
		}
		// mRelativeFromServer is kept after merging, so initData can re-append these entries on a
		// later refresh.
		if (!mRelativeFromServer.isEmpty()) {
			mRelativeList.addAll(mRelativeFromServer);
			onTextChange(mFiltNum);
		}
	}

	@Override
	public void onDestroy() {
		// Dropping the adapter means a recreated view starts over through onTextChange.
		super.onDestroy();
		if (mRelativeBookAdapter != null) {
			mRelativeBookAdapter = null;
		}

	}

	/**
	 * 重新搜索
	 */
	@Override
	protected void refreshDataFromDB() {
		// Re-filters in memory with the last digits; it does not query the database itself.
		onTextChange(mFiltNum);
	}

	/**
	 * 显示所有联系人系统好友
	 */
	@Override
	protected void refreshData() {
        // This rebuilds mRelativeList first, so the background filter sees fresh data. It filters a
        // copy taken here, which the main thread does not change while it runs. A filter exception
        // yields null, and the list is then left as it was.
        initData();
        if (mRelativeBookAdapter != null) {
            final List<HashMap<String, Object>> relatives = new ArrayList<HashMap<String, Object>>(mRelativeList);
            new AsyncTask<Void, Void, List<?>>(){
                @Override
                protected List<?> doInBackground(Void... params) {
                    List<HashMap<String, Object>> filted = null;
                    try {
                        filted = MenuRelativeBookOfSearchAdapter.filtRelativeList(
                                relatives, mFiltNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return filted;
                }

                @Override
                protected void onPostExecute(List<?> filted) {
                    if (filted != null && mRelativeBookAdapter != null) {
                        mRelativeBookAdapter.refreshList(filted);
                    }
                }
            }.execute();
        }else {
            // With no adapter yet, this goes through onTextChange, which builds one if the list
            // has data.
            refreshDataFromDB();
        }
        progressBar.setVisibility(View.INVISIBLE);
	}

	private void initData() {// NOSONAR
		// The true argument differs from the frequent-relatives menu's false, and each call opens
		// a new cursor that is closed below.
		mRelativeCursor = TableRelativeBook.getRelatives(true);
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

		while (mRelativeCursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String qid = mRelativeCursor.getString(mRelativeCursor
					.getColumnIndex("relative_qid"));
			int flag = mRelativeCursor.getInt(mRelativeCursor
					.getColumnIndex("flags"));
			// 跳过带 0x20 标志的记录
			if ((flag & 0x20) == 0x20) {
				continue;
			}
			map.put("relative_id", mRelativeCursor.getLong(mRelativeCursor
					.getColumnIndex("relative_id")));
			map.put("relative_nickname", mRelativeCursor.getString(mRelativeCursor
					.getColumnIndex("relative_name")));
			map.put("relative_qid", qid);
			map.put("phone_number", ToolKit.getPhoneNumber(qid, flag));
			map.put("flags", flag);
			map.put("first_letter", mRelativeCursor.getString(mRelativeCursor
					.getColumnIndex("first_letter")));
			String initials = mRelativeCursor.getString(mRelativeCursor
					.getColumnIndex("initials"));
			map.put("initials", initials);
			// The initials and full-letter spellings are also stored in the form returned by
			// DialWheel.getFormatterNum, beside the raw text.
			map.put("initials_num", DialWheel.getFormatterNum(initials));
			String letters = mRelativeCursor.getString(mRelativeCursor
					.getColumnIndex("letters"));// 全拼
			map.put("letters", letters);
			map.put("letters_num", DialWheel.getFormatterNum(letters));
			map.put("avatar_last_modified_time", mRelativeCursor
					.getLong(mRelativeCursor
							.getColumnIndex("avatar_modified_time")));
			map.put("service_id",
					mRelativeCursor.getLong(mRelativeCursor
							.getColumnIndex("service_id")));
			map.put("is_checked", false);
			// Everything read from the table counts as added, which sets it apart from server
			// results whose is_added comes from the reply.
			map.put("is_added", true);
			tempList.add(map);
		}
		// 读完即关闭，每次刷新都新查一个
		mRelativeCursor.close();

		boolean isHaved;
		// Server results found earlier are appended unless a local row has the same qid, so a user
		// added since then appears once, from the table.
		for (HashMap<String, Object> rfs : mRelativeFromServer) {
			isHaved = false;
			String qid = (String) rfs.get("relative_qid");
			for (HashMap<String, Object> map : tempList) {
				if (qid.equals(map.get("relative_qid"))) {
					isHaved = true;
					break;
				}
			}
			if (!isHaved) {
				tempList.add(rfs);
			}
		}

		// clear plus addAll keeps the same list object that the adapter was constructed with,
		// instead of swapping in tempList.
		mRelativeList.clear();
		mRelativeList.addAll(tempList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Returns before reading an item whenever nothing is listed.
		if (totalItemCount == 0 || mRelativeList.isEmpty()
				|| mRelativeBookAdapter.getCount() <= 0) {
			return;
		}
		// 如果是由触摸屏幕发生的滚动，立刻更新首字母栏目
		if (isScrollStateChanged) {
			String firstChar = (String) ((HashMap<String, Object>) mRelativeBookAdapter
					.getItem(firstVisibleItem)).get("first_letter");
			sideBar.setText(firstChar);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// All marks are cleared before setDialWheelInput sets the one at position, so at most one
		// item is checked.
		for (int i = 0; i < mRelativeBookAdapter.getCount(); i++) {
			((HashMap<String, Object>) mRelativeBookAdapter.getItem(i)).put(
					"is_checked", false);
		}
		setDialWheelInput(position);
	}

	@SuppressWarnings("unchecked")
	private void setItemChecked(int position) {
		if (mRelativeBookAdapter == null || mRelativeBookAdapter.getCount() == 0) {
			return;
		}
		// Set so the next initItemCheck skips clearing once. For example, a click sets it true,
		// and the next onTextChange keeps the mark and resets it to false; a second onTextChange
		// clears all marks.
		itemChecked = true;
		((HashMap<String, Object>) mRelativeBookAdapter.getItem(position)).put(
				"is_checked", true);
		mRelativeBookAdapter.notifyDataSetChanged();

	}

	@SuppressWarnings("unchecked")
	private void initItemCheck() {
		// The flag is one-shot: it is consumed here whether or not clearing happened.
		if (!itemChecked) {
			for (int i = 0; i < mRelativeBookAdapter.getCount(); i++) {
				((HashMap<String, Object>) mRelativeBookAdapter.getItem(i))
						.put("is_checked", false);
			}
		}
		itemChecked = false;
	}

	private void setDialWheelInput(int position) {
		// The check mark is applied before the DialWheel lookup, even when DialWheel.getInstance
		// returns null.
		setItemChecked(position);
		DialWheel mDialWheel = DialWheel.getInstance();

		if (mDialWheel != null) {
			// 转换成联系人信息 供转拨
			RelativeInfo currentRelative = getCurrentItemRelativeInfo(position);
			// currentRelative may be null when the adapter is empty, and it is passed on with
			// false as the second argument.
			mDialWheel.setSerachInput(currentRelative, false);
		}
	}

	@Override
	protected SwipeMenuListView.SwipeMenuCreator getSwipeMenuCreator() {
		// The base creator is captured once and used only for rows whose RelativeInfo is non-null
		// and reports isAdded().
		final SwipeMenuListView.SwipeMenuCreator creator = super.getSwipeMenuCreator();
		return new SwipeMenuListView.SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				int position = menu.getPosition();
				RelativeInfo ri = getCurrentItemRelativeInfo(position);
				// Rows failing this test get no swipe actions, because nothing is added to the
				// menu.
				if (ri != null && ri.isAdded()) {
					creator.create(menu);
				}
			}
		};
	}
}
