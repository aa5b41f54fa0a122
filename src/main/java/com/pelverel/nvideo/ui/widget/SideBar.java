/*
 * Vertical index bar that draws 28 captions ("*", "#", A to Z) in equal-height rows and highlights
 * the chosen one. A touch maps the finger's y to a row. When the row changes, the listener
 * receives the caption, the optional floating TextView shows it in large text, and the highlight
 * moves. Lifting or cancelling hides that TextView. setText lets the host move the highlight to a
 * letter, but it is ignored while eventOn marks a gesture in progress.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.R;
import com.pelverel.nvideo.kit.ToolKit;

/**
 * SideBar 右侧字母索引条
 * 
 */
public final class SideBar extends View {
	/**
	 * The array index is the row index used by both drawing and touch mapping, so reordering
	 * entries moves rows.
	 */
	private static String[] CAPTION_CHARS = {"*","#","A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	private static final int TEXT_COLOR_NORMAL = Color.rgb(200, 200, 200);
	/**
	 * This is a colour resource id, not a colour value, so onDraw resolves it through
	 * getResources().
	 */
	private static final int TEXT_COLOR_SELECTED = R.color.left_menu_pressed;

	/**
	 * Sizes are in sp and are converted to pixels through ToolKit.
	 */
	private static final int TEXT_SIZE_NORMAL = 14;
	private static final int TEXT_SIZE_SELECTED = 30;

	/**
	 * Index into CAPTION_CHARS, with -1 meaning no row is highlighted.
	 */
	private int mChoosed = -1;

	private Paint mPaint = new Paint();

	private TextView mTextDialog;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public SideBar(Context context) {
		super(context);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param attrs
	 */
	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置浮动提示框
	 * 
	 * @param mTextDialog
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int height = getHeight();
		final int width = getWidth();
		// Integer division: a 570px bar gives 20px rows and leaves 10px unused at the bottom.
		final int singleHeight = height / CAPTION_CHARS.length;

		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setFakeBoldText(false);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(ToolKit.convertToPx(TypedValue.COMPLEX_UNIT_SP,
				TEXT_SIZE_NORMAL));

		for (int i = 0; i < CAPTION_CHARS.length; i++) {
			// Both branches reset colour and bold, so the highlighted style never carries over to
			// later rows.
			if (i == mChoosed) {
				mPaint.setColor(getResources().getColor(TEXT_COLOR_SELECTED));
				mPaint.setFakeBoldText(true);
			}else{
				mPaint.setColor(TEXT_COLOR_NORMAL);
				mPaint.setFakeBoldText(false);
			}
			final float xPos = width / 2 - mPaint.measureText(CAPTION_CHARS[i])
					/ 2;

			// The baseline sits at the bottom of each row: row 0 draws at y 20 for 20px rows.
			final float yPos = singleHeight * i + singleHeight;

			canvas.drawText(CAPTION_CHARS[i], xPos, yPos, mPaint);
		}
		setBackgroundResource(com.pelverel.nvideo.phone.R.drawable.sidebar_action_up_background);
	}

	/**
	 * True from any touch event until UP or CANCEL, and it blocks setText meanwhile.
	 */
	boolean eventOn = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		setBackgroundResource(com.pelverel.nvideo.phone.R.drawable.sidebar_action_up_background);
		eventOn = true;
		OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;

		final int action = event.getAction();
		final float y = event.getY();
		// A press starts a new gesture, so even the highlighted letter counts as a change.
		final int oldChoose = action == MotionEvent.ACTION_DOWN ? -1 : mChoosed;
		// Row under the finger, in the rows that onDraw draws: y 250 on a 560px bar (20px rows)
		// gives 12.5, truncated to 12 ("K"). Values outside the array when dragging past the ends
		// or into the leftover pixels at the bottom are ignored below.
		final int c = (int) (y / (getHeight() / CAPTION_CHARS.length));

		switch (action) {
		// Ending a gesture keeps mChoosed, so the last touched letter stays highlighted.
		case MotionEvent.ACTION_UP:
			eventOn = false;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			eventOn = false;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		// DOWN, MOVE and any other action fall through here.
		default:
			setBackgroundResource(com.pelverel.nvideo.phone.R.drawable.sidebar_background);
			// A drag that stays within one row reports only once.
			if (oldChoose != c) {
				if (c >= 0 && c < CAPTION_CHARS.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(CAPTION_CHARS[c]);
					}
					if (mTextDialog != null) {
						mTextDialog.setText(CAPTION_CHARS[c]);
						mTextDialog.setTypeface(Typeface.DEFAULT);
						// The sp size is converted by hand, so it is passed as pixels: the result
						// is 30sp.
						mTextDialog.setTextSize(TypedValue.COMPLEX_UNIT_PX, ToolKit.convertToPx(
								TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SELECTED));
						mTextDialog.setVisibility(View.VISIBLE);
					}
					mChoosed = c;

					invalidate();
				}

			}

			break;
		}
		// Every event is consumed without calling super, so the view's own OnTouchListener and
		// onTouchEvent are never reached.
		return true;
	}

	/**
	 * Exact, case-sensitive match. An unknown string or null leaves c at -1 and clears the
	 * highlight.
	 */
	public void setText(String firstLetter) {
		setBackgroundResource(com.pelverel.nvideo.phone.R.drawable.sidebar_action_up_background);
		if (!eventOn) {
			int c = -1;
			for (int i = 0; i < CAPTION_CHARS.length; i++) {
				if (CAPTION_CHARS[i].equals(firstLetter)) {
					c = i;
					break;
				}
			}
			mChoosed =  c;
			invalidate();
		} else {
			return;
		}
	}

	/**
	 * Lets the host set or clear the flag that setText checks.
	 */
	public void setEventOn(boolean eventOn) {
		this.eventOn = eventOn;
	}

	/**
	 * 触摸条目回调接口
	 * 
	 */
	public static interface OnTouchingLetterChangedListener {
		/**
		 * 触摸条目回调方法
		 * 
		 * @param s
		 */
		public void onTouchingLetterChanged(String s);

	}

	/**
	 * Null means touches only update the bar and the floating TextView.
	 */
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	/**
	 * 设置触摸条目回调方法
	 * 
	 * @param onTouchingLetterChangedListener
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

}
