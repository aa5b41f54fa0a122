/*
 * FrameLayout that keeps a checked flag, flips it on each click, and adds state_checked to its
 * drawable state while checked, so state-list backgrounds follow the flag.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * 可勾选的 FrameLayout：点击时切换勾选状态，勾选时 drawable 状态含 state_checked（录像列表的格子用）
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked;

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshing only on a real change avoids needless rebuilds of the drawable state.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick lets click listeners see the new state.
		toggle();
		return super.performClick();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			View.mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
