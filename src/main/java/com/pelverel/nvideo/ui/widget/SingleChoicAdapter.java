package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选列表适配器基类：记录当前选中项，子类只需实现getView
 */
public abstract class SingleChoicAdapter<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	/** 单选框的按钮图片 */
	protected int mCheckBoxResourceID;
	/** 列表项布局 */
	protected int mItemLayout;
	/** 当前选中项的位置 */
	protected int mSelectedItem;
	private List<T> mData;

	public SingleChoicAdapter(Context context, int checkBoxResourceId, int itemLayout) {
		this(context, new ArrayList<T>(), checkBoxResourceId, itemLayout);
	}

	public SingleChoicAdapter(Context context, List<T> data, int checkBoxResourceId, int itemLayout) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		mCheckBoxResourceID = checkBoxResourceId;
		mItemLayout = itemLayout;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectedItem() {
		return mSelectedItem;
	}

	/**
	 * 选中某项并刷新列表
	 */
	public void setSelectedItem(int position) {
		mSelectedItem = position;
		notifyDataSetChanged();
	}
}
