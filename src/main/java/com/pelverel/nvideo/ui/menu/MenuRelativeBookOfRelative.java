/*
 * Shows the frequent-relatives list above a grid of common community services. Clicking a grid
 * item opens the service manager for the "more" entry, or else a list of that service type. Table
 * changes queue a common-service reload on mHandler before the base class reacts. Relative data
 * comes from getRelatives(false) and getRelativesForFilter(filterStr, false).
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.service.ServiceListOfSomeTypeActivity;
import com.pelverel.nvideo.ui.service.ServiceManagerActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.Map;

/**
 * 常用好友菜单
 */
public class MenuRelativeBookOfRelative extends MenuRelativeBookAbstract {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View menu = super.onCreateView(inflater, container, savedInstanceState);
		// The listener is attached after super.onCreateView, because the base class creates
		// mGridview there.
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each entry is a map, and its "service_type_name" picks the target; the whole map
				// goes out as a Serializable extra.
				Map<String, Object> service = mCommenServices.get(position);
				String serviceTypeName = (String) service.get("service_type_name");
				// The "more" tile is found by comparing its label with the localized service_more
				// string, so a real service type with that same name would also open the manager.
				if (getResources().getString(R.string.service_more).equals(serviceTypeName)) {
					Intent mIntent = new Intent();
					mIntent.setClass(NVideoApp.getContext(),
							ServiceManagerActivity.class);
					startActivity(mIntent);
				} else {
					Intent mIntent = new Intent();
					mIntent.putExtra("NVideo", (Serializable) service);
					mIntent.setClass(NVideoApp.getContext(),
							ServiceListOfSomeTypeActivity.class);
					startActivity(mIntent);
				}
			}

		});
		return menu;
	}

	@Override
	public void onStart() {
		// The grid is made visible and the service reload starts before super.onStart runs its own
		// start logic.
		mGridview.setVisibility(View.VISIBLE);
		refreshCommonCommunityService();
		super.onStart();
	}

	@Override
	protected void filterData(String filterStr) {
		// The false argument matches the one in refreshData, so filtered and unfiltered views
		// query the same set.
		mRelativeCursor = TableRelativeBook
				.getRelativesForFilter(filterStr, false);
		refreshDataFromDB();
		if (filterStr != null && !"".equals(filterStr)
				&& mRelativeCursor.getCount() == 0) {
			ToastKit.showToast(R.string.filter_nobody);
		}
	}

	@Override
	protected void refreshData() {
		mRelativeCursor = TableRelativeBook.getRelatives(false);
		refreshDataFromDB();
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDBTableDataChanged(String tableName) {
		// Removing before sending collapses a burst of table changes into one pending common-service reload,
		// and only while attached.
		if (isAdded()) {
			mHandler.removeMessages(MESSAGE_COMMON_SERVICE);
			mHandler.sendEmptyMessage(MESSAGE_COMMON_SERVICE);
		}
		// The base handling still runs after the reload is queued, even when the fragment is
		// detached.
		super.onDBTableDataChanged(tableName);
	}

}
