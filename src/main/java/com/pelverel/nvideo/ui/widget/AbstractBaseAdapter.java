/*
 * Base list adapter holding a context, an inflater and a data list. Counts and items come straight
 * from the list, item ids are positions, and refreshList swaps the list reference and notifies the
 * view.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：持有数据列表，子类只需实现getView
 */
public abstract class AbstractBaseAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	/** 列表数据，子类可整体替换 */
	protected List<?> mDataList;

	public AbstractBaseAdapter(Context context, List<?> dataList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDataList = dataList;
	}

	@Override
	public int getCount() {
		// The list must be non-null; both the constructor and refreshList take it as given.
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 替换数据并刷新列表
	 */
	public void refreshList(List<?> dataList) {
		mDataList = dataList;
		notifyDataSetChanged();
	}
}
