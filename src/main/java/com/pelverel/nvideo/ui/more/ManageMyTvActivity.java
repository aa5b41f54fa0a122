/*
 * Fills the two lists of SelectBetweenTwoListActivity with placeholder strings, five on the left
 * and ten on the right, each through its own MultiSelectListAdapter. It handles no clicks and
 * declares no server messages.
 */
package com.pelverel.nvideo.ui.more;

import android.view.View;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.MultiSelectListAdapter;
import com.pelverel.nvideo.ui.widget.SelectBetweenTwoListActivity;

import java.util.LinkedList;

/**
 * 
 * 管理我的电视
 *
 */
public class ManageMyTvActivity extends SelectBetweenTwoListActivity {
	
	@Override
	protected void init() {
		// Runs first because this class reads mLeftListView and mRightListView but never assigns
		// them.
		super.init();
		
		// placeholder entries for both lists
		LinkedList<String> list = new LinkedList<String>();
		
		for(int i = 0; i < 5; ++i) {
            list.add("selected=" + i);
        }
		
		MultiSelectListAdapter adapter = new MultiSelectListAdapter(this, list, R.layout.multi_select_list_item);
		mLeftListView.setAdapter(adapter);

		// A new list, so the right adapter does not share the left adapter's data.
		list = new LinkedList<String>();

		for(int i = 0; i < 10; ++i) {
            list.add("unselected=" + i);
        }
		adapter = new MultiSelectListAdapter(this, list, R.layout.multi_select_list_item);
		mRightListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected int getTitleId() {
		return R.string.more_manage_my_tv;
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {

	}

}
