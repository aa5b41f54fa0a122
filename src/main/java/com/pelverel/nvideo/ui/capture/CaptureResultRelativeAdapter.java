/*
 * Adapter for the terminal rows of CaptureResultRelativeActivity. Each list item is an int[3] of
 * image resource id, text resource id and check flag, and getView copies these onto a recycled or
 * newly inflated add_relative_item row.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;

class CaptureResultRelativeAdapter extends AbstractBaseAdapter {

	/**
	 * Values for index 2 of an item array; getView treats any value other than UNCHECKED as
	 * checked.
	 */
	final static int UNCHECKED = 0;
	final static int CHECKED = 1;

	CaptureResultRelativeAdapter(Context context, List<?> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = mInflater.inflate(R.layout.add_relative_item, null);
			// The checkbox is made non-clickable, so a tap anywhere on the row reaches the
			// ListView's item click listener, which flips the flag and refreshes the list.
			v.findViewById(R.id.check_box).setClickable(false);
		}

		ImageView terminalImage = (ImageView) v
				.findViewById(R.id.terminal_type);
		TextView terminalText = (TextView) v
				.findViewById(R.id.relative_nickname);
		CheckBox checked = (CheckBox) v.findViewById(R.id.check_box);

		int[] item = (int[]) getItem(position);

		terminalImage.setImageResource(item[0]);
		terminalText.setText(item[1]);
		// Set on every bind, so a recycled row never shows the previous item's tick.
		checked.setChecked(item[2] != UNCHECKED);

		return v;
	}

}
