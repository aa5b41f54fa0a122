/*
 * Lists the countries from listResults and returns the one the user taps. The tapped map goes into
 * the "list_of_country_code" extra with RESULT_OK, and the screen then finishes. A letter SideBar
 * shows the current letter in select_char_textview and jumps the list to the adapter's first
 * position for that letter. super.init must run first because it fills listResults, which the
 * adapter and the click handler read.
 */
package com.pelverel.nvideo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.SideBar;

public final class CountryCodesListActivity extends CountryCodeListActivityAbstract {
	private CountryCodesListAdapter adapter;
	private ListView listView;
	private TextView select_char_textview;
	protected SideBar sideBar;

	@Override
	protected void init() {
		super.init();
		adapter = new CountryCodesListAdapter(this, listResults);
		listView = (ListView) findViewById(R.id.country_code_List);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mIntent=new Intent();
				mIntent.putExtra("list_of_country_code",listResults.get(position));
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});

		select_char_textview = (TextView) findViewById(R.id.select_char_textview);
		sideBar = (SideBar) this.findViewById(R.id.sidebar);
		sideBar.setTextView(select_char_textview);
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter != null) {
					// The touched string is upper-cased and only its first character is looked up,
					// so "b" searches for 'B'. A position of -1 leaves the list where it is.
					int position = adapter.getPositionForSection(s.toUpperCase().charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}

			}
		});
	}
}
