/*
 * Forwards each possible result point that ZXing reports during decoding to the viewfinder, which
 * notes that points were found and schedules a redraw.
 */
package com.pelverel.nvideo.ui.capture;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 解码中找到的可能定位点交给取景框显示
 */
final class ViewfinderResultPointCallback implements ResultPointCallback {
	private final ViewfinderView viewfinderView;

	ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		viewfinderView.addPossibleResultPoint(point);
	}
}
