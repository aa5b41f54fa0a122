/*
 * Builds a popup menu from a table of rows, each holding a drawable id, a string id and an item
 * code. The constructor inflates the menu layout and wraps it in a focusable PopWindow. It shows
 * the rows through a MenuMoreAdapter and passes the caller's item-click listener straight to the
 * list. Callers show and dismiss the popup through getPopWindow().
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.menu.MenuMoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class MenuPopWindow {
	/**
	 * Item codes stored in the third column of each menu row.
	 */
	public static final int item_0 = 0;
	public static final int item_1 = 1;
	public static final int item_2 = 2;
	/** 消息栏菜单选项 */
	public static final int[][] mMenuItems1 = {
			{ R.drawable.add_relative, R.string.relative_add, item_0 },
			{ R.drawable.more_sns_share_app, R.string.more_sns_share_app,
					item_1 },
			{ R.drawable.more_capture_qrcode, R.string.more_capture_qrcode,
					item_2 } };
	/** 联系人菜单选项 */
	public static final int[][] mMenuItems2 = {
			{ R.drawable.relative_edit_icon, R.string.relative_modify, item_0 },
			{ R.drawable.relative_commen_icon, R.string.relative_family_set,
					item_1 },
			{ R.drawable.relative_edit_delete, R.string.relative_delete, item_2 } };
	/** 守护对象列表菜单动作 */
	public final static int[][] mMenuItems3 = {
			{ R.drawable.relative_edit_icon, R.string.relative_modify, item_0 },
			{ R.drawable.slid_relative_unset, R.string.relative_family_cancel,
					item_1 },
			{ R.drawable.relative_edit_delete, R.string.relative_delete, item_2 } };
	/** 通话记录菜单 */
	public final static int[][] mMenuItems4 = {
			{ R.drawable.more_sns_share_app, R.string.more_sns_share_app,
					item_0 },
			{ R.drawable.relative_edit_delete, R.string.callrecord_delete,
					item_1 } };

	private PopWindow mPopWindow;
	private MenuPopWindow menuPopWindow = this;

	/**
	 * Returns this same object.
	 */
	public MenuPopWindow getInstance() {
		return menuPopWindow;
	}

	public MenuPopWindow(final Context mContext, int[][] mMenuItems,
			AdapterView.OnItemClickListener mClickListener) {
		View menu = LayoutInflater.from(mContext).inflate(
				R.layout.menu_list, null, false);

		mPopWindow = new PopWindow(menu);
		mPopWindow.setFocusable(true);

		/** 菜单列表 */
		ListView mListView = (ListView) menu.findViewById(R.id.listview);
		List<int[]> mMenuItemList = new ArrayList<int[]>();
		// Each row array is added by reference, so the adapter sees the very arrays held in the
		// static tables.
		for (int i = 0; i < mMenuItems.length; i++) {
			mMenuItemList.add(mMenuItems[i]);
		}
		MenuMoreAdapter mMenuMoreAdapter = new MenuMoreAdapter(mContext,
				mMenuItemList, R.layout.menu_list_item);
		mListView.setAdapter(mMenuMoreAdapter);
		mListView.setOnItemClickListener(mClickListener);
	}

	public PopWindow getPopWindow() {
		return mPopWindow;
	}

}
