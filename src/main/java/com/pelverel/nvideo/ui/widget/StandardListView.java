/*
 * Uses one selector color while the list lacks focus and swaps to another when focus arrives,
 * through a focus listener that both constructors install.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.pelverel.nvideo.ResourceManager;

/**
 * 当Listview拥有焦点时，Seletor变为深颜色
 * 当Listview失去焦点时，Seletor的颜色变化为，选中item时的颜色
 *
 */
public class StandardListView extends ListView {

	public StandardListView(Context context) {
		super(context);
		init(context);
	}

	public StandardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.setSelector(ResourceManager.getColor("list_item_content"));
		this.setOnFocusChangeListener(focusListener);
	}
	
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View currentView = getSelectedView();
			// The swap happens only while an item is selected. With no selected view, the selector
			// keeps its previous color.
			if (currentView != null) {
				StandardListView.this.setSelector(ResourceManager.getColor(hasFocus?"list_select":"list_item_content"));
			}
		}
	};
	
}
