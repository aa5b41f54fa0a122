package com.pelverel.nvideo.ui.widget.slidingmenu;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * 旋转动画工具：让按钮绕中心转半圈并停在终点
 */
public class RoatAnimUtil {
	private static final long DURATION = 300;

	/**
	 * 转回原来的方向（180°→360°）
	 */
	public static void startAnimationIn(View view) {
		rotate(view, 180, 360);
	}

	/**
	 * 转到反方向（0°→180°）
	 */
	public static void startAnimationOut(View view) {
		rotate(view, 0, 180);
	}

	private static void rotate(View view, float fromDegrees, float toDegrees) {
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(DURATION);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
