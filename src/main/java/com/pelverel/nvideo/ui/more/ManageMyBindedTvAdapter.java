/*
 * Draws each row of a single-choice list with a radio button, the item's text and an action label
 * that marks the selected row differently from the others. Both constructors pass their arguments
 * straight to SingleChoicAdapter. That class supplies mInflater, mItemLayout, mCheckBoxResourceID
 * and mSelectedItem, which getView reads. getView reuses recycled views through a ViewHolder and
 * rebinds the selection state on every call.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.SingleChoicAdapter;

import java.util.List;

public final class ManageMyBindedTvAdapter<T> extends SingleChoicAdapter<T> {

    public ManageMyBindedTvAdapter(Context context,int checkBoxResourceId,
			int itemLayout) {
		super(context,checkBoxResourceId,itemLayout);
	}
    
    public ManageMyBindedTvAdapter(Context context, List<T> data,int checkBoxResourceId,
			int itemLayout) {
		super(context,data,checkBoxResourceId,itemLayout);
	}

	@Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
        if (convertView == null) {
            // Child lookups and the drawable setup run only when a new view is inflated; recycled
            // views take them from the tag.
            convertView = mInflater.inflate(mItemLayout, null);
            viewHolder = new ViewHolder();
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.item_text);
            viewHolder.mRadioButton = (RadioButton) convertView.findViewById(R.id.item_state);
            viewHolder.mActionView = (TextView) convertView.findViewById(R.id.item_action);
            convertView.setTag(viewHolder);
            // A resource id of 0 keeps the layout's own radio drawable.
            if (mCheckBoxResourceID != 0) {
            	viewHolder.mRadioButton.setButtonDrawable(mCheckBoxResourceID);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recomputed on every bind, because a recycled view may still hold another row's state.
        // For example, with mSelectedItem 2, row 2 gets binding_default in gray and the other rows
        // get binding_change in black.
        boolean selected = mSelectedItem == position;
        viewHolder.mRadioButton.setChecked(selected);
        // The item must be non-null, since toString is called on it.
        viewHolder.mTextView.setText(getItem(position).toString());
        viewHolder.mActionView.setText(selected ? R.string.binding_default : R.string.binding_change);
        viewHolder.mActionView.setTextColor(selected ? Color.GRAY : Color.BLACK );
        
        return convertView;
    }
	
	/**
	 * Caches the three child views of a row so rebinding skips findViewById.
	 */
	private static class ViewHolder {
        public RadioButton mRadioButton;
        public TextView mTextView;
        public TextView mActionView;
    }
}
