/*
 * Shows the list of service types and lets the user mark up to three of them as common. onResume
 * sends message 22. The reply fills listResultDatas, saves it with FileManager, counts the rows
 * flagged "1" and copies the rows into listResults, which the adapter draws. Swipe item 0 toggles
 * a row's common flag by sending message 154, and a reply with state 1 flips the flag on
 * mCommonService and adjusts the count. Swipe item 1 opens AddRelativeByPhoneActivity, a row tap
 * opens ServiceListOfSomeTypeActivity, the title button opens ServiceTypeAddActivity, and
 * onDestroy sends message 153.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.SwipeMenu;
import com.pelverel.nvideo.ui.widget.SwipeMenuItem;
import com.pelverel.nvideo.ui.widget.SwipeMenuListView;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceManagerActivity extends AbstractStandardActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Cap on rows flagged common; it is checked only when a flag is being turned on, so clearing a
	 * flag is never refused.
	 */
	private static final int COMMON_SERVICE_NUM = 3;
	private SwipeMenuListView listView;
	private ServiceManagerAdapter adapter;
	/**
	 * Backing list handed to the adapter; refreshListView replaces its contents in place so the
	 * adapter keeps the same reference.
	 */
	private List<HashMap<String, Object>> listResults = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows from the latest reply to 22, kept so the reply to 154 can redraw them after one map is
	 * changed.
	 */
	private List<HashMap<String, Object>> listResultDatas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows whose flag is "1": reset and recounted on each reply to 22, then moved by one on each
	 * successful reply to 154.
	 */
	private int countCommenService = 0;
	private Button titleBtn2;
	SwipeMenuListView.SwipeMenuCreator creator = new SwipeMenuListView.SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			// View types come from ServiceManagerAdapter.getItemViewType: 0 and 2 are rows not yet
			// common, 1 and 3 are common rows, and 2 and 3 (service_type 0) get only the first
			// item, so index 1 never occurs for them.
			switch (menu.getViewType()) {
			case 0:
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_yellow_slid, R.drawable.slid_relative_set,
						R.string.relative_family_set, R.color.white));
				
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_red_slid, R.drawable.slid_view,
						R.string.service_set, R.color.white));
				break;
			case 1:
				menu.addMenuItem(SwipeMenuItem
						.getSwipeMenuItem(R.color.white, R.drawable.slid_relative_unset,
								R.string.relative_family_cancel, R.color.color_yellow));
				
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_red_slid, R.drawable.slid_view,
						R.string.service_set, R.color.white));
				break;
			case 2:
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(R.color.color_yellow_slid, R.drawable.slid_relative_set,
						R.string.relative_family_set, R.color.white));
				break;
			case 3:
				menu.addMenuItem(SwipeMenuItem
						.getSwipeMenuItem(R.color.white, R.drawable.slid_relative_unset,
								R.string.relative_family_cancel, R.color.color_yellow));
				break;
			}
			
		}
	};
	
	@Override
	protected void init() {
		setContentView(R.layout.service_manager_activity);
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setMenuCreator(creator);
		// Menu indexes follow the order items are added in the creator above: 0 toggles the common
		// flag, 1 opens settings.
		listView.setOnMenuItemClickListener(getOnMenuItemClickListener());
		
		titleBtn2 = (Button) findViewById(R.id.btn2);
		titleBtn2.setBackgroundResource(R.drawable.menu_add);
		// Text is cleared so only the background drawable shows on the button.
		titleBtn2.setText("");
		titleBtn2.setVisibility(View.VISIBLE);
		titleBtn2.setOnClickListener(this);
		
		// The adapter starts over the empty listResults and shows rows only after the first reply
		// to 22.
		adapter = new ServiceManagerAdapter(this, listResults);
		listView.setAdapter(adapter);
	}
	
	private SwipeMenuListView.OnMenuItemClickListener getOnMenuItemClickListener() {
		return new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The adapter holds the same map objects as listResultDatas, so changing a row
				// changes both lists.
				mService = (Map<String, Object>) adapter.getItem(position);
				switch (index) {
				case 0:
					// Example: flag "0" with a count of 3 shows the limit toast and returns
					// without sending; with a count of 2 it sends state "1".
					boolean set_common =  "0".equals(String.valueOf(mService.get("common_service_flag")));
					if (set_common) {
						if(countCommenService >= COMMON_SERVICE_NUM){
							ToastKit.showToast(getResources().getString(R.string.service_num, COMMON_SERVICE_NUM));
							return true;
						}
					}
					// State is the value being requested: 1 sets the flag, 0 clears it.
					int state = set_common ? 1 : 0;
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("service_type", String.valueOf(mService.get("service_type")));
					data.put("state", String.valueOf(state));
					// The reply to 154 updates the row sent, even if another row is tapped first.
					mCommonService = mService;
					ServerMessageDispatcher.sendMessage(154, data);
					break;
				case 1://设置
					Intent intent = new Intent(ServiceManagerActivity.this,
							AddRelativeByPhoneActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(AddRelativeByPhoneActivity.type_activity,
							AddRelativeByPhoneActivity.type_0);
					intent.putExtra("service_type", String.valueOf(mService.get("service_type")));
					intent.putExtra("service_type_name", (String)mService.get("service_type_name"));
					startActivity(intent);
					break;
				default:
					break;
				}
				return false;
			}
		};
	}
	
	@Override
	protected void onResume() {
		// Sent each time the screen comes to the front, so changes made in other screens are
		// reloaded.
		ServerMessageDispatcher.sendMessage(22);
		super.onResume();
	}

	/**
	 * 刷新列表
	 */
	private void refreshListView(List<HashMap<String, Object>> datas) {
		// A null list leaves the current rows and the adapter untouched.
		if (datas != null) {
			listResults.clear();
			listResults.addAll(datas);
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		switch (msg) {
		case 22:
			// The count is reset before the check, so a missing or empty list leaves the count at
			// 0 while the old rows stay on screen.
			listResultDatas = (List<HashMap<String, Object>>) messageBean.getData().get("community_service");
			countCommenService = 0;
			if(listResultDatas != null &&!listResultDatas.isEmpty()){
				FileManager.saveMenu("menu-service.data", listResultDatas);
				for(Map<String, Object> map : listResultDatas){
					// String.valueOf lets both a numeric 1 and the string "1" count as flagged.
					if("1".equals(String.valueOf(map.get("common_service_flag")))){
						countCommenService ++;
					}
				}
				refreshListView(listResultDatas);
			}
			break;
		case 154: {
			// Replies with any other state leave the row and the count unchanged.
			if (1 == messageBean.getState()) {
				// Flips whichever state the row sent had when the request was sent and keeps the
				// count in step.
				if("0".equals(String.valueOf(mCommonService.get("common_service_flag")))){
					mCommonService.put("common_service_flag", "1");
					countCommenService ++;
				}else{
					mCommonService.put("common_service_flag", "0");
					countCommenService --;
				}
				// Redrawn from listResultDatas, whose maps are the ones just changed, so the new
				// flag shows.
				refreshListView(listResultDatas);
			}
		}
			break;
		}
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 22, 0, 0 },
				{ 154, 1, 1 }
		};
	}

	@Override
	protected int getTitleId() {
		return R.string.service_manager;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The whole row map goes out as the "NVideo" extra; the cast to Serializable holds for the
		// HashMap rows this list is given.
		Map<String, Object> service = (Map<String, Object>) listView.getItemAtPosition(position);
		Intent mIntent = new Intent(this, ServiceListOfSomeTypeActivity.class);
		mIntent.putExtra("NVideo", (Serializable) service);
		startActivity(mIntent);
	}
	
	/**
	 * Row of the last swipe-menu tap.
	 */
	private Map<String, Object> mService = null;
	/**
	 * Row whose toggle request was sent last.
	 */
	private Map<String, Object> mCommonService = null;
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn2:    //+号
			Intent mIntent = new Intent(getApplicationContext(), ServiceTypeAddActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Message 153 is sent as the screen is torn down.
		ServerMessageDispatcher.sendMessage(153);
		super.onDestroy();
	}

}
