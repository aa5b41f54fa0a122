/*
 * Shows call records in a swipe list whose rows offer delete, detail and, where allowed,
 * add-as-relative actions. Records flow from TableCallRecord and TableCallRecordDetail through
 * getAllCallRecord into listCallRecords, the list the adapter shares. Every reload goes through
 * refreshCommand, a debounced 200 ms message posted once from onCreateView and again whenever
 * DBHelper reports a change to either listened table. Tapping a row stores it in AppRunningInfo
 * and opens the call selector popup.
 */
package com.pelverel.nvideo.ui.menu;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.CallPopWindow;
import com.pelverel.nvideo.ui.call.CallRecordDetailActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.SwipeMenu;
import com.pelverel.nvideo.ui.widget.SwipeMenuItem;
import com.pelverel.nvideo.ui.widget.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录
 */
public final class MenuCallRecord extends MenuAbstract implements AdapterView.OnItemClickListener,
		DBHelper.DBTableDataChangedListener {
	
	private static final int MESSAGE_REFRESH = 1;
	private static final int TIME_DELAYED = 200;
	
	private SwipeMenuListView mListView;
	private List<CallRecord> listCallRecords = new ArrayList<CallRecord>();
	private MenuCallRecordAdapter mCallRecordAdapter;
	
	private CallPopWindow mCallWindow;
	
	/**
	 * Row to restore after a refresh and its top offset; this class never assigns them after their
	 * initial values -1 and 0.
	 */
	private int focusItem = -1;		//获取listViewfocus条目
	private int mTop;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(MESSAGE_REFRESH == msg.what) {
				refreshAction();
				// 焦点条目为最后一条时选中其上一条
				if(mCallRecordAdapter!=null && focusItem<mCallRecordAdapter.getCount()-1) {
					mListView.setSelectionFromTop(focusItem, mTop);	
				}else {
					mListView.setSelection(focusItem - 1);
				}
			}
		}
	};

	@Override
	protected void init() {
	}
	/**
	 * Items are added in a fixed order, so index 0 is delete, 1 is detail and 2 is add in
	 * onMenuItemClick. View type 0 comes from the adapter and means the qid is already a relative
	 * or has a service type; only then is the add item dropped.
	 */
	SwipeMenuListView.SwipeMenuCreator creator = new SwipeMenuListView.SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			int mViewType = menu.getViewType();
			
			//删除
			menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_red_slid, R.drawable.slid_delete, R.string.callrecord_delete));
			//查看详情
			menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_blue_slid, R.drawable.slid_view, R.string.callrecord_view));
			//加为亲友
			menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_yellow_slid, R.drawable.slid_relative_add, R.string.callrecord_add));
			
			switch (mViewType) {
			case 0: // 已在亲友录中或为服务号，不显示加为亲友
				menu.removeMenuItem(menu.getMenuItem(2));
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected boolean onItemTouchEvent() {
		// True while a row's swipe menu is open, so the touch counts as intercepted.
		return mListView.isOpen();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View menu = inflater.inflate(R.layout.list_activity, container, false);
		mListView = (SwipeMenuListView) menu.findViewById(R.id.listview);
		mCallRecordAdapter = new MenuCallRecordAdapter(mContext, listCallRecords);
		mListView.setAdapter(mCallRecordAdapter);
		mListView.setOnItemClickListener(this);

		TextView mEmptyView = (TextView) menu.findViewById(R.id.list_no_data);
		mListView.setEmptyView(mEmptyView);

		// Registered here and removed in onDestroy. The first load runs 200 ms later, so the empty
		// view can show until then.
		DBHelper.getInstance().addListener(this);
		refreshCommand();
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				final CallRecord callRecord = (CallRecord) mCallRecordAdapter
						.getItem(position);
				switch (index) {
				case 0:
					// Nothing is removed from the list here; the shown rows change only on a later
					// refresh, such as one posted by onDBTableDataChanged.
					TableCallRecord
							.deleteCallRecord((int) callRecord.getCallRecordId(),
									callRecord.getRelativeQid());
					break;
				case 1:
					// 查看详情
					Intent intent = new Intent().setClass(mContext,
							CallRecordDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("relative_qid", callRecord.getRelativeQid());
					intent.putExtra("call_cecord_id", callRecord.getCallRecordId());
					intent.putExtra("relative_name", callRecord.getRelativeName());
					intent.putExtra("flags", callRecord.getFlags());
					mContext.startActivity(intent);
					break;
				case 2:
					//add relative
					addRelative(callRecord.getRelativeQid(), callRecord.getRelativeName());
					break;
				default:
					break;
				}
				return false;
			}
		});
		mCallWindow = new CallPopWindow(getActivity());
		return menu;
	}

	@Override
	public void onResume() {
		// Marks all details read on each resume, before super.onResume; the counts already shown
		// stay until the next reload.
		TableCallRecordDetail.updateCallRecordDetailAllReaded();
		super.onResume();
	}
	/**
	 * Loads all records, then loads each record's details. The record takes its state and start
	 * time from the first detail and, as its count, the number of details in state 0. Records with
	 * no details are removed, and a null or empty list is returned as it is.
	 */
	private List<CallRecord> getAllCallRecord() {
		List<CallRecord> list = TableCallRecord.listCallRecord();
		if (list == null || list.size() == 0) {
			return list;
		} else {
			CallRecord callRecord;
			for (int i = 0; i < list.size(); i++) {
				callRecord = list.get(i);
				int callRecordId = (int) callRecord.getCallRecordId();
				List<CallRecordDetail> callRecordDetails = TableCallRecordDetail
						.getCallRecordDetails(callRecordId);
				if (callRecordDetails != null && !callRecordDetails.isEmpty()
						&& callRecordDetails.size() > 0) {
					// 状态为联系列表中最后的状态
					callRecord.setState(callRecordDetails.get(0).getState());
					// 时间为联系列表中最后的时间
					callRecord.setCreateTime(callRecordDetails.get(0)
							.getStartCallTime());
					// 统计记录中未读未接的个数
					callRecord.setTimes(TableCallRecordDetail
							.getCallRecordOfState(callRecordId, 0));
				} else {
					// The i-- keeps the loop from skipping the element that moved into slot i;
					// e.g. for [A, B, C] with B empty, B goes at i=1, i drops to 0, and the next
					// pass reads C at 1.
					list.remove(i);
					i--;
				}
			}
		}
		return list;
	}

	/**
	 * Removing first collapses a burst of table changes into one reload 200 ms after the last
	 * change.
	 */
	private void refreshCommand() {
		mHandler.removeMessages(MESSAGE_REFRESH);
		mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, TIME_DELAYED);
	}

	private void refreshAction() {
		List<CallRecord> mList = getAllCallRecord();
		// Refills the same list object the adapter was built with, then hands it to refreshList
		// and notifies; the null branch builds a new adapter instead.
		listCallRecords.clear();
		listCallRecords.addAll(mList);

		if (mCallRecordAdapter == null) {
			mCallRecordAdapter = new MenuCallRecordAdapter(mContext, listCallRecords);
			mListView.setAdapter(mCallRecordAdapter);
		} else {
			mCallRecordAdapter.refreshList(listCallRecords);
			mCallRecordAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the table listener added in onCreateView and drops a refresh still queued.
		DBHelper.getInstance().removeListener(this);
		mHandler.removeMessages(MESSAGE_REFRESH);
		if (mCallRecordAdapter != null) {
			mCallRecordAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(int message, ServerMessage inParams) {

	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}
	
	
	/**
	 * The relative is sent only after OK, as one string of the form qid=name; e.g. qid q1 and name
	 * n1 give q1=n1.
	 */
	public void addRelative(final String qid, final String name) {
		new CustomDialog.Builder(mContext).setTitle(R.string.tip)
				.setMessage(R.string.confirm_to_add_to_relative_book)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ServerMessageDispatcher.addRelative(qid + "="
										+ name);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row goes into AppRunningInfo before the popup is shown; the returned value is not
		// used here.
		getCurrentItemRelativeInfo(position);    //放到AppRunningInfo
		mCallWindow.showCallSelector(getActivity().findViewById(R.id.popLayout));
	}
	/***
	 * 获得点击的通话信息
	 * @param position
	 */
	private RelativeInfo getCurrentItemRelativeInfo(int position) {
		RelativeInfo relativeInfo = null;
		if (mCallRecordAdapter != null) {
			CallRecord callRecord = (CallRecord) mCallRecordAdapter.getItem(position);
			if(callRecord!=null) {
				relativeInfo = new RelativeInfo();
				// The relative id is filled from the call record id.
				relativeInfo.setRelativeId(callRecord.getCallRecordId());
				relativeInfo.setRelativeName(callRecord.getRelativeName());
				relativeInfo.setRelativeQid(callRecord.getRelativeQid());
				relativeInfo.setFlags(callRecord.getFlags());
				AppRunningInfo.setRelativeInfo(relativeInfo);
			}
			
		}
		return relativeInfo;
	}
	@Override
	public String[] getListeningTables() {
		// Tables whose changes this listener asks DBHelper to report.
		return new String[]{"CallRecord", "CallRecordDetail"};
	}
	@Override
	public void onDBTableDataChanged(String tablename) {
		refreshCommand();
	}

}
