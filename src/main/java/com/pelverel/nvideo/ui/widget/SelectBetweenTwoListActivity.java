/*
 * Abstract base screen that sets up two side-by-side lists, each with a search field and a button,
 * plus an OK button. init() inflates the layout, binds the views and registers the activity as the
 * click listener for all three buttons. onClick tells the buttons apart by reference. The source
 * and destination collections are left to subclasses to fill.
 */
package com.pelverel.nvideo.ui.widget;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverel.nvideo.phone.R;

import java.util.HashMap;
import java.util.List;

public abstract class SelectBetweenTwoListActivity extends
		AbstractStandardActivity implements View.OnClickListener {
	private Button mLeftButton, mRightButton;
	protected EditText mLeftSearch;
	protected EditText mRightSearch;
	protected ListView mLeftListView;
	protected ListView mRightListView;
	protected Button mOkButton;

	/**
	 * With wildcard types, code can read from these collections but cannot put anything other than
	 * null into them without a cast.
	 */
	protected HashMap<?, ?> sourceUnselectedHashMap;

	protected List<?> destinationUnselectedList;

	protected HashMap<?, ?> sourceSelectedHashMap;

	protected List<?> destinationSelectedList;

	@Override
	protected void init() {
		// Has to run before the findViewById calls, since they search the inflated layout.
		setContentView(R.layout.select_between_two_list_activity);
		mLeftListView = (ListView) findViewById(R.id.left_list);
		mLeftSearch = (EditText) findViewById(R.id.left_search);
		mLeftButton = (Button) findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(this);

		mRightListView = (ListView) findViewById(R.id.right_list);
		mRightSearch = (EditText) findViewById(R.id.right_search);
		mRightButton = (Button) findViewById(R.id.right_button);
		mRightButton.setOnClickListener(this);

		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Compared by identity, because these are the same Button instances bound in init().
		if (mLeftButton == v) {

		} else if (mRightButton == v) {

		} else if (mOkButton == v) {

		}
	}

}
