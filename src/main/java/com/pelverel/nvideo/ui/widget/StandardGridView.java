package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.pelverel.nvideo.ResourceManager;

/**
 * 将GridView粘贴到尽头
 * 让光标不跳出界面
 *
 */
public final class StandardGridView extends GridView {
	public StandardGridView(Context context) {
		super(context);
		init();
	}
	public StandardGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		this.setSelector(ResourceManager.getDrawable("os_gridview_selector"));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
			// Right on the adapter's last item is consumed, keeping focus inside the grid. Other
			// keys go to GridView.
			if(getSelectedItemPosition() == getCount() - 1){
				processed = true;
			}
		}
		if (!processed) {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}
}
