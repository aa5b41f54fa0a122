/*
 * Adapter that shows each data element, cast to String, in the item_text view of the row layout
 * given to the constructor.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;

import java.util.List;

/**
 * ListView适配器
 * 
 */
public final class MultiSelectListAdapter extends AbstractBaseAdapter {
	private int mItemLayout = 0;

	public MultiSelectListAdapter(Context context, List<?> menu, int res) {
		super(context, menu);
		mItemLayout = res;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused; only new rows are inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(mItemLayout, null);
		}

		String item = (String) mDataList.get(position);
		TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
		itemText.setText(item);

		return convertView;
	}
}
