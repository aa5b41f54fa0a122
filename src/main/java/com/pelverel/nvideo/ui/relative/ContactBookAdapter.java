/*
 * Shows contact rows, each a String[] whose element 0 is the number or qid shown, element 1 the
 * name and element 3 the section key. Tick state is read from a map keyed by qid that the caller
 * shares, and one listener from the caller serves every box. Each box carries its position as a
 * tag so that listener can tell which row changed. A null listener hides the boxes.
 * getPositionForSection finds the first row of a section.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;

import java.util.List;
import java.util.Map;

public class ContactBookAdapter extends BaseAdapter {
  private Context mContext;
  private List<String[]> systemRelativeList;
  private Map<String, Boolean> mCheckFlag;
  private CompoundButton.OnCheckedChangeListener checkListener;
  protected LayoutInflater mInflater;
  /**
   * Layout resource that the caller supplies for every row.
   */
  private int resid;

  public ContactBookAdapter(Context context, List<String[]> system,
      Map<String, Boolean> flag, CompoundButton.OnCheckedChangeListener listener, int residGroup) {
    this.mContext = context;
    this.systemRelativeList = system;
    this.mCheckFlag = flag;
    this.checkListener = listener;
    this.mInflater = LayoutInflater.from(mContext);
    resid = residGroup;
  }

  @Override
  public int getCount() {
    return systemRelativeList.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public Object getItem(int position) {
    return systemRelativeList.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
		// 一个条目的布局
		if (convertView == null) {
			convertView = mInflater.inflate(resid,
					null);
		}

		String[] result = systemRelativeList.get(position);

		// 一个条目的名称
		TextView name = (TextView) convertView.findViewById(R.id.contact_name);
		name.setText(result[1]);

		// 一个条目的号码
		TextView number = (TextView) convertView
				.findViewById(R.id.contact_number);
		String qid = result[0];
		number.setText(qid);

		// 一个条目的是否选中
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.box);
		// 去除所有监听
		checkBox.setOnCheckedChangeListener(null);

		// mCheckFlag needs an entry for every qid; a missing one unboxes null and throws a
		// NullPointerException.
		checkBox.setChecked(mCheckFlag.get(qid));
		checkBox.setTag(Integer.valueOf(position));

		if (checkListener == null) {
			// INVISIBLE keeps the box's space, so rows line up the same with or without selection.
			checkBox.setVisibility(View.INVISIBLE);
		} else {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnCheckedChangeListener(checkListener);
		}
		return convertView;
  }

  public String getSectionForPosition(int position) {
    // Returns the whole section string at element 3, not only its first letter.
    return systemRelativeList.get(position)[3];
  }

  public int getPositionForSection(char section) {
    for (int i = 0; i < getCount(); i++) {
      // Only the row's side is upper-cased, so section must already be upper case; example: with
      // sections "a" and "b", section 'B' returns 1, and no match returns -1, while an empty
      // section string makes charAt throw.
      if (systemRelativeList.get(i)[3].toUpperCase().charAt(0) == section) {
        return i;
      }
    }
    return -1;
  }
}
