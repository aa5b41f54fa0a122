/*
 * Shows the relative book as a swipeable list with a letter sidebar, a filter box and a grid of
 * common services. Subclasses supply refreshData and filterData. onCreateView wires the views,
 * registers with DBHelper and calls onRefresh, which asks RelativeBookManager for a refresh.
 * Manager callbacks, table-change events and server message 153 only post codes to mHandler, so
 * the reload runs on the handler's looper, and the filter text decides between refreshData and
 * filterData. A tap or swipe action first copies the touched row into mCurrentRelative through the
 * shared cursor, then branches on that row's flags.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.RelativeBookManager;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.call.CallPopWindow;
import com.pelverel.nvideo.ui.relative.RelativeViewActivity;
import com.pelverel.nvideo.ui.service.ServiceListOfSomeTypeActivity;
import com.pelverel.nvideo.ui.service.ServiceManagerActivity;
import com.pelverel.nvideo.ui.widget.ClearEditText;
import com.pelverel.nvideo.ui.widget.SideBar;
import com.pelverel.nvideo.ui.widget.SwipeMenu;
import com.pelverel.nvideo.ui.widget.SwipeMenuItem;
import com.pelverel.nvideo.ui.widget.SwipeMenuListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MenuRelativeBookAbstract extends MenuAbstract
		implements AdapterView.OnItemClickListener, DBHelper.DBTableDataChangedListener,
		RelativeBookManager.RelativeBookListener, AbsListView.OnScrollListener {

	/**
	 * Codes handled by mHandler. MESSAGE_COMMON_SERVICE is protected so subclasses can post the
	 * grid reload too.
	 */
	protected static final int MESSAGE_COMMON_SERVICE = 5;
	private static final int MESSAGE_RELATIVE_BOOK_TIMEOUT = 4;
	private static final int MESSAGE_RELATIVE_DATA_CHANGED = 3;
	private static final int MESSAGE_RELATIVE_BOOK_UPDATED_OK = 2;
	private static final int MESSAGE_RELATIVE_BOOK_REFRESH = 1;

	/**
	 * Delay in milliseconds used with removeMessages before each delayed send, so a burst of
	 * notifications inside 300 ms collapses into one run of the last one.
	 */
	private static final int TIME_DELAYED = 300;

	protected SwipeMenuListView mRelativeListView;
	protected LinearLayout progressBar;

	protected GridView mGridview;
	protected SideBar sideBar;
	protected ClearEditText filterEditView;

	private TextView select_char_textview;

	/**
	 * Bound to the looper of the thread that constructs this object; the listener callbacks below
	 * post here instead of touching views directly.
	 */
	protected Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RELATIVE_BOOK_REFRESH:
				RelativeBookManager.getInstance().refreshRelativeBook(
						MenuRelativeBookAbstract.this);
				break;
			case MESSAGE_RELATIVE_BOOK_UPDATED_OK:
			// A successful update and a timeout end the same way: reload the list, keeping any
			// active filter.
			case MESSAGE_RELATIVE_BOOK_TIMEOUT:
				Editable editable = filterEditView.getText();
				if (TextUtils.isEmpty(editable)) {
					// 如果不需要过滤，则直接刷新
					refreshData();
				} else {
					filterData(editable.toString());
				}
				break;
			// A table change reloads the same way, after the debounce set in onDataChanged's
			// caller onDBTableDataChanged.
			case MESSAGE_RELATIVE_DATA_CHANGED:
				Editable editable2 = filterEditView.getText();
				if (TextUtils.isEmpty(editable2)) {
					refreshData();
				} else {
					filterData(editable2.toString());
				}
				break;
			case MESSAGE_COMMON_SERVICE:
				refreshCommonCommunityService();
				break;
			}
		}

	};
	/**
	 * One cursor shared by the adapter, the click handlers and onScroll, so each of them can move
	 * its position; it is closed in onDestroy.
	 */
	protected Cursor mRelativeCursor;
	/**
	 * Set by cursorItemToUserContact on every tap or swipe action, and published through
	 * AppRunningInfo.
	 */
	public RelativeInfo mCurrentRelative;
	/**
	 * mFirstIndex and mTop record the first visible row and its top offset at the moment a row is
	 * selected.
	 */
	private int mFirstIndex;
	private int mTop;
	private MenuRelativeBookAdapter mRelativeBookAdapter;
	private MenuCommenServiceAdapter mCommenServiceAdapter;
	private CallPopWindow mCallWindow;

	@Override
	protected void init() {
	}

	@Override
	protected boolean onItemTouchEvent() {
		// Reports whether a swipe menu is open; false before the list view exists.
		return mRelativeListView == null ? false : mRelativeListView.isOpen();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View menu = inflater.inflate(R.layout.menu_relative_book,
				container, false);
		mRelativeListView = (SwipeMenuListView) menu
				.findViewById(R.id.familyList);
		mRelativeListView.setOnItemClickListener(this);
		mRelativeListView.setOnScrollListener(this);

		mGridview = (GridView) menu.findViewById(R.id.gridview);
		// The common-service grid starts hidden.
		mGridview.setVisibility(View.GONE);
		// 悬浮生成的TextView
		select_char_textview = (TextView) menu
				.findViewById(R.id.select_char_textview);
		sideBar = (SideBar) menu.findViewById(R.id.sidebar);
		sideBar.setTextView(select_char_textview);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// With no adapter yet, refreshData is called first so a subclass can build it
				// before the lookup below.
				if (MenuRelativeBookAbstract.this.mRelativeBookAdapter == null) {
					MenuRelativeBookAbstract.this.refreshData();
				}
				// getPositionForSection can move the shared cursor, so its position is saved here
				// and restored right after the lookup.
				int realposition = MenuRelativeBookAbstract.this.mRelativeBookAdapter
						.getCursor().getPosition();
				// 显示列表中第一次出现的位置
				int position = MenuRelativeBookAbstract.this.mRelativeBookAdapter
						.getPositionForSection(s.charAt(0));
				MenuRelativeBookAbstract.this.mRelativeBookAdapter.getCursor()
						.moveToPosition(realposition);

				// -1 means no row starts with the touched letter, and the list is left where it
				// is.
				if (position != -1) {
					mRelativeListView.setSelection(position);
				}
			}
		});

		progressBar = (LinearLayout) menu.findViewById(R.id.progressLayout);

		// 根据输入框输入值的改变来过滤搜索
		filterEditView = (ClearEditText) menu.findViewById(R.id.filter_edit);

		filterEditView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke refilters; a null text is passed on as null.
				filterData(s == null ? null : s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 侧滑菜单
		mRelativeListView.setMenuCreator(getSwipeMenuCreator());
		mRelativeListView.setOnMenuItemClickListener(getOnMenuItemClickListener());

		mCallWindow = new CallPopWindow(getActivity());

		// Registers for changes to the tables named in getListeningTables, then starts the first
		// load.
		DBHelper.getInstance().addListener(this);
		onRefresh();

		return menu;
	}

	/**
	 * The first call builds the adapter and attaches it; later calls swap the cursor, and
	 * CursorAdapter.changeCursor closes the previous one.
	 */
	protected void refreshDataFromDB() {
		if (mRelativeBookAdapter != null) {
			mRelativeBookAdapter.changeCursor(mRelativeCursor);
		} else {
			mRelativeBookAdapter = new MenuRelativeBookAdapter(
					mContext, mRelativeCursor);
			mRelativeListView.setAdapter(mRelativeBookAdapter);
		}
	}

	@Override
	public void onDestroy() {
		if (mRelativeBookAdapter != null) {
			mRelativeBookAdapter = null;
		}

		// Closing the cursor here leaves it null, which the onScroll guards check.
		if (mRelativeCursor != null) {
			mRelativeCursor.close();
			mRelativeCursor = null;
		}
		super.onDestroy();
	}

	/**
	 * Saves the scroll position, then reads the row at index into mCurrentRelative.
	 */
	private RelativeInfo cursorItemToUserContact(int index) {
		mFirstIndex = mRelativeListView.getFirstVisiblePosition();
		View v = mRelativeListView.getChildAt(0);
		mTop = (v == null) ? 0 : v.getTop();

		mCurrentRelative = getCurrentItemRelativeInfo(index);
		AppRunningInfo.setRelativeInfo(mCurrentRelative);

		return mCurrentRelative;

	}

	/**
	 * Moves the shared cursor to index and copies the listed columns into a new RelativeInfo.
	 * first_letter must be non-empty, or charAt(0) throws.
	 */
	protected RelativeInfo getCurrentItemRelativeInfo(int index) {

		RelativeInfo relativeInfo;
		mRelativeCursor.moveToPosition(index);
		relativeInfo = new RelativeInfo();
		relativeInfo.setRelativeId(mRelativeCursor.getLong(mRelativeCursor
				.getColumnIndex("relative_id")));
		relativeInfo.setRelativeName(mRelativeCursor.getString(mRelativeCursor
				.getColumnIndex("relative_name")));
		relativeInfo.setRelativeQid(mRelativeCursor.getString(mRelativeCursor
				.getColumnIndex("relative_qid")));
		relativeInfo.setFlags(mRelativeCursor.getInt(mRelativeCursor
				.getColumnIndex("flags")));
		relativeInfo
				.setfLetter(mRelativeCursor
						.getString(
								mRelativeCursor
										.getColumnIndex("first_letter"))
						.charAt(0));
		relativeInfo
				.setRelativeType(mRelativeCursor.getString(mRelativeCursor
						.getColumnIndex("relative_type")));
		return relativeInfo;
	}

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		// Any listened message posts the grid reload, so the file read and setAdapter run on the
		// handler's looper.
		mHandler.sendEmptyMessage(MESSAGE_COMMON_SERVICE); // 153：常用服务列表已存入文件，重读九宫格
	}

	@Override
	public int[][] getListeningMessages() {
		// The only message listened for is 153.
		return new int[][] { { 153, 0, 0 } };
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is resolved before branching. The name check comes first, so the "more" row
		// opens the service manager whatever its flags.
		cursorItemToUserContact(position);
		if (getResources().getString(R.string.service_more).equals(
				mCurrentRelative.getRelativeName())) {

			Intent mIntent = new Intent();
			mIntent.setClass(NVideoApp.getContext(), ServiceManagerActivity.class);
			startActivity(mIntent);

		} else if (mCurrentRelative.hasFlag(32)) {

			Map<String, Object> service = new HashMap<String, Object>();
			service.put("service_type", mCurrentRelative.getRelativeType());
			service.put("service_type_name", mCurrentRelative.getRelativeName());
			Intent mIntent = new Intent();
			mIntent.putExtra("NVideo", (Serializable) service);
			mIntent.setClass(NVideoApp.getContext(),
					ServiceListOfSomeTypeActivity.class);
			startActivity(mIntent);

		} else if (mCurrentRelative.hasFlag(2)) {
			NVideoApp.getInstance().callChanged(true);
			CallOutActivity.telephoneCall(ToolKit.getPhoneNumber(
					mCurrentRelative.getRelativeQid(), 2));

		} else {
			mCallWindow.showCallSelector(getActivity().findViewById(
					R.id.popLayout));
		}
	}

	/**
	 * Same branching as onItemClick without the flag-32 case. Other rows start an outgoing call of
	 * callType.
	 */
	public void call(RelativeInfo mInfo, String callType) {
		if (NVideoPhone.getContext().getResources()
				.getString(R.string.service_more).equals(mInfo.getRelativeName())) {

			Intent mIntent = new Intent();
			mIntent.setClass(NVideoApp.getContext(), ServiceManagerActivity.class);
			startActivity(mIntent);

		} else if (mInfo.hasFlag(2)) {
			NVideoApp.getInstance().callChanged(true);
			CallOutActivity.telephoneCall(ToolKit.getPhoneNumber(
					mInfo.getRelativeQid(), 2));
		} else {
			CallOutActivityAbstract.startCallOutgoing(mInfo, callType);
		}
	}

	protected SwipeMenuListView.SwipeMenuCreator getSwipeMenuCreator() {
		SwipeMenuListView.SwipeMenuCreator swipeMenuCreator = new SwipeMenuListView.SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				int mViewType = menu.getViewType();
				// View types come from MenuRelativeBookAdapter.getItemViewType: -1, 0 and 1 get no
				// swipe menu. Types 2 and 3 get delete (index 0) and view (index 1), then one
				// family item (index 2). This order has to match the index switch in
				// onMenuItemClickRe.
				if (-1 == mViewType || 0 == mViewType 
						|| 1 == mViewType) {
					return;
				}
				SwipeMenuItem deleteItem = SwipeMenuItem.getSwipeMenuItem(
						R.color.color_red_slid, R.drawable.slid_delete,
						R.string.relative_delete, R.color.white);
				menu.addMenuItem(deleteItem);

				SwipeMenuItem viewItem = SwipeMenuItem.getSwipeMenuItem(
						R.color.color_blue_slid, R.drawable.slid_view,
						R.string.relative_view, R.color.white);
				menu.addMenuItem(viewItem);

				switch (mViewType) {
				case 2:
					SwipeMenuItem menuRemoveFamily = SwipeMenuItem
							.getSwipeMenuItem(R.color.white,
									R.drawable.slid_relative_unset,
									R.string.relative_family_cancel,
									R.color.color_yellow);
					menu.addMenuItem(menuRemoveFamily);
					break;
				case 3:
					SwipeMenuItem menuAddFamily = SwipeMenuItem.getSwipeMenuItem(
									R.color.color_yellow_slid,
									R.drawable.slid_relative_set,
									R.string.relative_family_set,
									R.color.white);
					menu.addMenuItem(menuAddFamily);
					break;
				default:

					break;
				}

			}
		};
		return swipeMenuCreator;
	}

	private SwipeMenuListView.OnMenuItemClickListener getOnMenuItemClickListener() {
		SwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				onMenuItemClickRe(position, menu, index);
				return false;
			}
		};
		return onMenuItemClickListener;
	}

	/**
	 * The row at position becomes mCurrentRelative before any action, so RelativeViewActivity and
	 * the server messages use that row.
	 */
	private void onMenuItemClickRe(int position, SwipeMenu menu, int index) {
		cursorItemToUserContact(position);

		boolean is_intimacy = false;
		// Bit 0x80 marks an intimate relative. For example, flags 0x84 give true, so index 2 sends
		// flag "0" and clears it.
		if ((mCurrentRelative.getFlags() & 0x80) == 0x80) {
			is_intimacy = true;
		} else {
			is_intimacy = false;
		}

		switch (index) {
		case 0:
			// Flag 2 rows are deleted from the local table. Other rows send server message 13 with
			// the qid.
			if (RelativeInfo.hasFlag(2, mCurrentRelative.getFlags())) {
				TableRelativeBook.deleteRelative(mCurrentRelative
						.getRelativeQid());
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("relative_qid",
						mCurrentRelative.getRelativeQid());
				ServerMessageDispatcher.sendMessage(13,
						map);
			}
			break;
		case 1:// 查看
			Intent relative_intent = new Intent();

			relative_intent.putExtra("mCurrentRelative", mCurrentRelative);
			relative_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			relative_intent.setClass(getActivity(),
					RelativeViewActivity.class);
			startActivity(relative_intent);
			break;
		case 2:// 标星
			Map<String, Object> data = new HashMap<String, Object>();
			if (is_intimacy) {
				data.put("intimate_relationship_flag", "0");
			} else {
				data.put("intimate_relationship_flag", "1");
			}
			data.put("relative_qid",
					mCurrentRelative.getRelativeQid());
			data.put("relative_name",
					mCurrentRelative.getRelativeName());
			ServerMessageDispatcher.sendMessage(140, data);
			break;
		}
	}

	@Override
	public void onRelativeBookTimeout() {
		// Shows the progress bar, then keeps at most one timeout message queued.
		if (mHandler != null) {
			// 显示progressbar
			progressBar.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MESSAGE_RELATIVE_BOOK_TIMEOUT);
			mHandler.sendEmptyMessage(MESSAGE_RELATIVE_BOOK_TIMEOUT);
		}
	}

	@Override
	public void onRelativeBookUpdated() {
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_RELATIVE_BOOK_UPDATED_OK);
			mHandler.sendEmptyMessage(MESSAGE_RELATIVE_BOOK_UPDATED_OK);
		}
	}

	@Override
	public String[] getListeningTables() {
		return new String[] { "TableRelativeBook" };
	}

	@Override
	public void onDBTableDataChanged(String tableName) {
		// Debounced: five changes within 100 ms leave one queued message, run 300 ms after the
		// last change.
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_RELATIVE_DATA_CHANGED);
			mHandler.sendEmptyMessageDelayed(MESSAGE_RELATIVE_DATA_CHANGED,
					TIME_DELAYED);
		}
	}

	private void onRefresh() {
		// Without a cursor, a delayed refresh request goes to RelativeBookManager. With one, the
		// adapter is dropped so refreshDataFromDB builds a new one.
		if (mRelativeCursor == null) {
			if (mHandler != null) {
				mHandler.removeMessages(MESSAGE_RELATIVE_BOOK_REFRESH);
				mHandler.sendEmptyMessageDelayed(MESSAGE_RELATIVE_BOOK_REFRESH,
						TIME_DELAYED);
			}
		} else {
			mRelativeBookAdapter = null;
			refreshData();
		}
	}

	/**
	 * Stays false until the first scroll-state change, so onScroll calls made during the initial
	 * layout do not update the sidebar.
	 */
	boolean isScrollStateChanged = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Each guard skips the update when there is nothing to read: no rows, no cursor, a closed
		// or empty cursor, or an empty adapter.
		if (totalItemCount == 0)
			return;
		if (null == mRelativeCursor)
			return;
		if (mRelativeCursor.isClosed())
			return;
		if (mRelativeCursor.getCount() <= 0)
			return;
		if (null == mRelativeBookAdapter || mRelativeBookAdapter.getCount() <= 0)
			return;

		// The letter is read from the first visible row. The adapter leaves the shared cursor on
		// the last row it bound, so it is moved to firstVisibleItem first.
		if (isScrollStateChanged) {
			int curposition = -1;
			try {
				curposition = mRelativeCursor.getPosition();
				if (firstVisibleItem != curposition)
					mRelativeCursor.moveToPosition(firstVisibleItem);
			} catch (Exception e) {
				mRelativeCursor.moveToPosition(firstVisibleItem);
			}

			String section = mRelativeCursor
					.getString(mRelativeCursor
							.getColumnIndex("first_letter"));
			sideBar.setText(section);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once the list is idle again, the floating letter that the sidebar shows is hidden.
		isScrollStateChanged = true;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			select_char_textview.setVisibility(View.GONE);
	}

	/**
	 * Called with the current filter text by the text watcher and mHandler.
	 */
	protected abstract void filterData(String filterText);

	/**
	 * Called by mHandler when the filter is empty, and by onRefresh.
	 */
	protected abstract void refreshData();

	public static List<HashMap<String, Object>> getSubMenuItemsOfCommunity() {
		return FileManager.readMenu("menu-service.data");
	}

	public static List<HashMap<String, Object>> getSubMenuItemsOfCommonCommunity() {
		return FileManager.readMenu("menu-common-service.data");
	}

	/**
	 * Reused list: refreshCommonCommunityService clears and refills it on every call.
	 */
	List<HashMap<String, Object>> mCommenServices = new ArrayList<HashMap<String, Object>>();

	protected void refreshCommonCommunityService() {
		mCommenServices.clear();
		mCommenServices.addAll(getSubMenuItemsOfCommonCommunity());

		/** 加一个更多 */
		HashMap<String, Object> more = new HashMap<String, Object>();
		// The appended entry has service_type -1 and carries the same service_more label that
		// onItemClick and call compare names against.
		more.put("service_type", -1);
		more.put("service_type_name", NVideoPhone.getContext()
				.getString(R.string.service_more));
		mCommenServices.add(more);

		// A new adapter is built on every reload.
		mCommenServiceAdapter = new MenuCommenServiceAdapter(
				NVideoPhone.getContext(), mCommenServices);
		mGridview.setAdapter(mCommenServiceAdapter);
	}
}
