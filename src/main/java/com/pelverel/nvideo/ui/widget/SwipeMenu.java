package com.pelverel.nvideo.ui.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表某一行的侧滑菜单：菜单项按加入顺序排列，下标即点击回调中的index
 */
public class SwipeMenu {
	List<SwipeMenuItem> mMenuItems = new ArrayList<SwipeMenuItem>();
	/** 该行在适配器中的类型（getItemViewType） */
	int mViewType;
	/** 该行在列表中的位置 */
	int mPosition;

	public void addMenuItem(SwipeMenuItem item) {
		mMenuItems.add(item);
	}

	public void removeMenuItem(SwipeMenuItem item) {
		mMenuItems.remove(item);
	}

	public SwipeMenuItem getMenuItem(int index) {
		return mMenuItems.get(index);
	}

	public int getViewType() {
		return mViewType;
	}

	public int getPosition() {
		return mPosition;
	}
}
