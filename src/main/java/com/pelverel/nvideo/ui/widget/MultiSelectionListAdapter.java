/*
 * Binds contact maps to rows with a name, an optional number and a checkbox whose tag is the row
 * map, and reports checkbox changes to the caller's listener. Sections are first-letter char
 * values: getSectionForPosition reads first_letter, and getPositionForSection scans the rows for
 * the first match.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;

import java.util.List;
import java.util.Map;

/**
 * 多选联系人列表适配器：每行一个复选框（tag为该行数据），可按首字母定位
 */
public class MultiSelectionListAdapter extends AbstractBaseAdapterOfSectionIndexer {
	private int mItemLayout;
	private CompoundButton.OnCheckedChangeListener mListener;
	/** 单行布局只显示名字，双行布局再显示号码 */
	private boolean mOneLineLayout;

	public MultiSelectionListAdapter(Context context, int itemLayout,
			List<Map<String, Object>> list,
			CompoundButton.OnCheckedChangeListener listener, boolean oneLineLayout) {
		super(context, list);
		mItemLayout = itemLayout;
		mListener = listener;
		mOneLineLayout = oneLineLayout;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mItemLayout, null);
		}
		Map<String, Object> data = (Map<String, Object>) mDataList.get(position);
		String qid = (String) data.get("relative_qid");
		Integer flags = (Integer) data.get("flags");
		// 亲友数据的名字键有 relative_name 和 relative_nickname 两种
		String name = (String) (data.containsKey("relative_name") ? data.get("relative_name")
				: data.get("relative_nickname"));
		((TextView) convertView.findViewById(R.id.item_name)).setText(ToolKit
				.createRelativeNameFromQid(qid, name, flags));
		if (!mOneLineLayout) {
			((TextView) convertView.findViewById(R.id.item_num)).setText(ToolKit
					.getPhoneNumber(qid, flags));
		}
		// 先去掉监听再设置选中状态，复用的行不会把状态报给上一行的数据
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
		checkBox.setOnCheckedChangeListener(null);
		// The tag lets the listener find which row map changed.
		checkBox.setTag(data);
		// is_checked must be present as a Boolean, because it is unboxed here.
		checkBox.setChecked((Boolean) data.get("is_checked"));
		checkBox.setOnCheckedChangeListener(mListener);
		return convertView;
	}

	@Override
	public void updateListView(List<Map<String, Object>> list) {
		// Delegates to refreshList, which replaces the list and notifies the view.
		refreshList(list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getPositionForSection(int section) {
		// A linear scan, so a section such as 'B' (66) returns the index of the first row whose
		// first_letter starts with B, or -1 if there is none.
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 该行首字母的char值
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getSectionForPosition(int position) {
		return ((String) ((Map<String, Object>) mDataList.get(position)).get("first_letter"))
				.charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied; sections exist only as char values.
		return null;
	}
}
