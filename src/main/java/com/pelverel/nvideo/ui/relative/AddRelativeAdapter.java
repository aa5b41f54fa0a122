/*
 * Shows each map of the list as one row with a nickname, a number derived from "relative_qid", a
 * terminal-type icon and a tick box. Each box's listener writes its state back into that row's map
 * under "is_checked". It also adds the row's qid to, or removes it from, the selectRelativess list
 * of the owning CheckRelativeByPhoneActivity. Because the state lives in the map, a recycled view
 * redraws the right tick.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

public class AddRelativeAdapter extends AbstractBaseAdapter {
	private CheckRelativeByPhoneActivity mActivity;
	public AddRelativeAdapter(Context context, CheckRelativeByPhoneActivity activity, List<Map<String, Object>> list) {
		super(context, list);
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.add_relative_item, null);
		}
		TextView tv_nickname = (TextView) convertView
				.findViewById(R.id.relative_nickname);
		CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.check_box);
		ImageView terminalType = (ImageView) convertView.findViewById(R.id.terminal_type);
		// The row's position is stored as the view's tag on every bind, so it always matches the
		// current row and never a recycled one.
		convertView.setTag(Integer.valueOf(position));
		
		TextView relative_qid = (TextView) convertView.findViewById(R.id.relative_qid);
		
		Map<String, Object> relative = (Map<String, Object>) mDataList.get(position);
		String qid = (String) relative.get("relative_qid");
		String nickName = (String) relative.get("relative_nickname");
		// "is_added" must be a non-null Boolean; a missing key makes the unboxing throw a
		// NullPointerException, and the same holds for "is_checked" on rows not yet added.
		boolean isAdded = (Boolean) relative.get("is_added");
		// "type" goes through String.valueOf before parsing, so it may be stored as a number or a
		// string; 6 selects terminal_type_pc, 0 selects terminal_type_phone, and any other value
		// keeps terminal_type_tv, while a missing type becomes "null" and makes Integer.valueOf
		// throw.
		String type = String.valueOf(relative.get("type"));
		int resImage = R.drawable.terminal_type_tv;
		if (6 == Integer.valueOf(type)) {
		    resImage = R.drawable.terminal_type_pc;
		} else if (Integer.valueOf(type) == 0) {
		    resImage = R.drawable.terminal_type_phone;
		}
		terminalType.setImageResource(resImage);
		
		tv_nickname.setText(nickName);
		relative_qid.setText(ToolKit.getPhoneNumber(qid, null));

		// The listener of the row this view showed before must not see the ticks set here.
		checkBox.setOnCheckedChangeListener(null);
		// A relative who is already added stays ticked and cannot be unticked; the others show
		// their own "is_checked".
		if (isAdded) {
			checkBox.setChecked(true);
			checkBox.setEnabled(false);
		} else {
			checkBox.setChecked((Boolean) relative.get("is_checked"));
			checkBox.setEnabled(true);
		}
		checkBox.setOnCheckedChangeListener(new CheckedListener(relative));

		return convertView;
	}

	/**
	 * The listener holds the very map of its row, taken from the adapter's data list, so its
	 * update is seen the next time that row is bound.
	 */
	private class CheckedListener implements
			CompoundButton.OnCheckedChangeListener {
		private Map<String, Object> relative;

		public CheckedListener(Map<String, Object> relative) {
			this.relative = relative;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {
				mActivity.selectRelativess
						.add((String) relative.get("relative_qid"));
			} else {
				mActivity.selectRelativess.remove(relative.get("relative_qid"));
			}
			relative.put("is_checked", isChecked);
		}
	}
}
