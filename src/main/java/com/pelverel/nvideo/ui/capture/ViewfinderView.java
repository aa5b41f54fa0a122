/*
 * Draws the scan overlay: a centered square frame whose side is three fifths of the shorter view
 * edge, a translucent mask around it, a laser line across its middle, and a hint line beneath it.
 * A flag set from the decode thread switches the frame's border colour. The flag stays set until
 * drawViewfinder clears it at the start of the next scan.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.pelverel.nvideo.phone.R;

/**
 * 取景框：中间方框外加半透明遮罩，框中一条红线和提示文字；解码找到可能的定位点时方框变色，直到重新开始扫描
 */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frame = new Rect();
	/**
	 * Volatile because addPossibleResultPoint runs on the decode thread while onDraw reads the
	 * flag on the UI thread.
	 */
	private volatile boolean foundPoints;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 开始新一轮扫描时重画
	 */
	public void drawViewfinder() {
		foundPoints = false;
		invalidate();
	}

	/**
	 * 解码线程调用
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		foundPoints = true;
		// postInvalidate is used instead of invalidate because this method is called off the UI
		// thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// For example, a 1080x1920 view gives a side of 648 and a frame of (216, 636)-(864, 1284);
		// the four rectangles below cover everything outside that frame.
		int side = Math.min(width, height) * 3 / 5;
		frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2,
				(height + side) / 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		int middle = frame.centerY();
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 2, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(foundPoints ? getResources().getColor(R.color.possible_result_points)
				: 0xFFFFFFFF);
		canvas.drawRect(frame, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(getResources().getString(R.string.place_qrcode_center),
				frame.centerX(), frame.bottom + paint.getTextSize() * 2, paint);
	}
}
