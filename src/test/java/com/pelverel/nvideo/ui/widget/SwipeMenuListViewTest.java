/*
 * Tests single widgets under Robolectric with the plain Application. Each widget is built by hand
 * on the application context, or in an activity for the grid, then driven by synthetic touches,
 * key events or direct calls. touch sends one MotionEvent through dispatchTouchEvent, so a swipe
 * is a run of down, move and up events on the same view. The list is measured and laid out, and
 * the grid attached and idled, before any child view or selection is read.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget rules the lists rest on: swipe menus, the letter index and its popup, MyListView's header
 * offset, the grid's right key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private ArrayAdapter<String> rows(String... texts) {
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void menuItemOfSwipedRowReportsRowAndItem() {
		SwipeMenuListView list = new SwipeMenuListView(context, null);
		list.setAdapter(rows("a", "b", "c"));
		list.setMenuCreator(new SwipeMenuListView.SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Two menu items, so index 1 below means the second.
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(0, 0, android.R.string.ok));
				menu.addMenuItem(SwipeMenuItem.getSwipeMenuItem(0, 0, android.R.string.cancel, 0));
			}
		});
		// Both stay -1 until the listener runs; the listener then stores the position and the menu
		// index.
		final int[] clicked = { -1, -1 };
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				clicked[0] = position;
				clicked[1] = index;
				// Returns false, and the test then expects the menu to be closed.
				return false;
			}
		});
		// Measuring and laying out at 480x800 creates the row children the test reads.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		// Child 1 is row "b" at position 1. Its child 1 is the menu whose child 1 is clicked
		// below.
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		// Drags from x 400 to 100, 300 pixels to the left, at the row's middle height, which must
		// open its menu.
		touch(list, MotionEvent.ACTION_DOWN, 400, y);
		touch(list, MotionEvent.ACTION_MOVE, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		assertTrue(list.isOpen());

		((ViewGroup) row.getChildAt(1)).getChildAt(1).performClick();
		// Position 1 and menu item index 1.
		assertArrayEquals(new int[] { 1, 1 }, clicked);
		assertFalse(list.isOpen());
	}

	@Test
	public void sectionIndexerFindsFirstRowOfLetter() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String letter : new String[] { "A", "B", "B", "D" }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("first_letter", letter);
			data.add(row);
		}
		MultiSelectionListAdapter adapter = new MultiSelectionListAdapter(context, 0, data, null, true);
		// The rows' letters are A, B, B, D. The first B is at position 1; no row starts with C, so
		// that lookup gives -1.
		assertEquals(1, adapter.getPositionForSection('B'));
		assertEquals(-1, adapter.getPositionForSection('C'));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void sideBarShowsTheTouchedLetterAtThirtySp() {
		SideBar bar = new SideBar(context);
		TextView popup = new TextView(context);
		bar.setTextView(popup);
		// The bar is 1120 pixels tall, and the touch at y 500 must land on the letter K.
		bar.layout(0, 0, 60, 1120);
		touch(bar, MotionEvent.ACTION_DOWN, 30, 500);
		assertEquals("K", popup.getText().toString());
		// 30sp at xhdpi, density 2, is 60 pixels; the 0.5 allows for rounding.
		assertEquals(60f, popup.getTextSize(), 0.5f);
	}

	@Test
	public void gridKeepsRightOnlyOnItsLastItem() {
		ResourceManager.init(context);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StandardGridView grid = new StandardGridView(activity);
		grid.setNumColumns(4);
		// 40 items in 4 columns make 10 rows, so only part of the grid fits in 200 pixels.
		String[] texts = new String[40];
		Arrays.fill(texts, "x");
		grid.setAdapter(rows(texts));
		activity.setContentView(grid, new ViewGroup.LayoutParams(480, 200));
		// Idling the main looper runs the layout, so children and a selection exist.
		shadowOf(Looper.getMainLooper()).idle();
		// Right on the last cell on screen is GridView's own; right on the last item stays there.
		KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		// The last child on screen, which is not the last item.
		grid.setSelection(grid.getChildCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(grid.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
		grid.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		// On position 39, the last of 40, right is consumed and the selection stays there.
		assertTrue(grid.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
		assertEquals(39, grid.getSelectedItemPosition());
	}

	@Test
	public void myListViewRowsStartAfterOneHeader() {
		MyListView list = new MyListView(context, null);
		list.setAdapter(rows("first"));
		// Position 0 is the one header, so the adapter's first row is at position 1.
		assertEquals("first", list.getItemAtPosition(1));
	}
}
