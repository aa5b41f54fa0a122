/*
 * EditText that shows a clear icon in its right compound-drawable slot only while focused and
 * non-empty, rechecking on every text or focus change. Releasing a touch over that icon empties
 * the text.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：获得焦点且有内容时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 布局里设置了右侧图片就用它，否则用系统的清除图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		}
		// Bounds must be set because setCompoundDrawables draws each drawable at its existing
		// bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		updateClearIcon();
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		// The left, top and bottom drawables are passed back unchanged; only the right slot is
		// toggled.
		setCompoundDrawables(drawables[0], drawables[1],
				hasFocus() && length() > 0 ? mClearDrawable : null, drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时就会回调，此时清除图标还未准备好
		if (mClearDrawable != null) {
			updateClearIcon();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起点落在右侧清除图标上时清空内容
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			// For example, a width of 600 with 80 px of total right padding clears on a release at
			// x above 520; getTotalPaddingRight includes the icon's width.
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
