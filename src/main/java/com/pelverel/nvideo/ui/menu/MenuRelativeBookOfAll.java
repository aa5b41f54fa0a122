/*
 * Lists every relative from the contacts query and lets a filter string narrow it, with
 * refreshDataFromDB rebinding the list after each new cursor.
 */
package com.pelverel.nvideo.ui.menu;

import android.view.View;

import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.ToastKit;

/**
 * 所有好友菜单
 */
public class MenuRelativeBookOfAll extends MenuRelativeBookAbstract {
	@Override
	protected void filterData(String filterStr) {
		mRelativeCursor = TableRelativeBook.getRelativesOfContacts(filterStr);
		refreshDataFromDB();
		// A toast appears only for a non-empty filter that matches nobody, so an empty or null
		// filter never reports "nobody".
		if (filterStr != null && !"".equals(filterStr)
				&& mRelativeCursor.getCount() == 0) {
			ToastKit.showToast(R.string.filter_nobody);
		}
	}

	@Override
	protected void refreshData() {
		mRelativeCursor = TableRelativeBook.getRelativesOfContacts();
		refreshDataFromDB();
		progressBar.setVisibility(View.INVISIBLE);
	}
}
