/*
 * Binds each String[] row from the activity to a label, an EditText value and an action button,
 * using the row's third slot to decide whether the value can be edited. The activity's TextWatcher
 * is attached only to editable rows, and every button sends clicks to the activity's listener with
 * its position as tag.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;

/**
 * 亲友信息适配器类
 */
final class AccountInfoAdapter extends AbstractBaseAdapter {
	private View.OnClickListener mListener;
	private TextWatcher mTextWatcher;

	
	/**
	 * 构造函数
	 */
	AccountInfoAdapter(Context context, List<?> list, View.OnClickListener listener,TextWatcher textWatcher) {
		super(context, list);
		this.mListener = listener;
		this.mTextWatcher = textWatcher;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 绑定layout
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.more_account_info_item, null);
		}
		String[] item = (String[])mDataList.get(position);
		//item
		TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
		itemName.setText(item[0]);
		EditText itemValue = (EditText) convertView.findViewById(R.id.item_value);
		// A recycled row may hold the watcher from an earlier bind: it comes off before setText.
		itemValue.removeTextChangedListener(mTextWatcher);
		itemValue.setText(item[1]);
		// item[2] is parsed as a boolean string; null or anything other than "true" gives a
		// read-only value.
		itemValue.setFocusable(Boolean.parseBoolean(item[2]));
		itemValue.setFocusableInTouchMode(Boolean.parseBoolean(item[2]));
		if (Boolean.parseBoolean(item[2])) {
			itemValue.requestFocus();
			itemValue.addTextChangedListener(mTextWatcher);
			// Puts the cursor at the end; item[1] must be non-null here, or length() throws.
			itemValue.setSelection(item[1].length());
		}
		//button
		Button button = (Button) convertView.findViewById(R.id.item_button);
		// The tag is the row position, which the activity's onClick reads to pick the action.
		button.setTag(position);
		button.setOnClickListener(mListener);
		// Only rows 0 and 1 show a button, with the modify and QR icons; the others keep their
		// layout space as INVISIBLE.
		if (position == 0) {
			button.setVisibility(View.VISIBLE);
			button.setBackgroundResource(R.drawable.info_modify);
		} else if (1 == position) {
			button.setVisibility(View.VISIBLE);
			button.setBackgroundResource(R.drawable.info_qrcode);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
}
