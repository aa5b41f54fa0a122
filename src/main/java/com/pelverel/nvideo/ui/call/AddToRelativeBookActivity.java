/*
 * Shows a transparent, empty activity for the relative whose qid and name come in the intent, and
 * finishes at once if no qid is given. Otherwise init starts a server check on that relative and
 * posts INVITE_DIALOG_CHECK one second later. handleMessage then either finishes, when
 * AddToRelativeBook.ignoreRelative says so or the activity is already finishing, or shows the
 * add-relative dialog. Message 13 finishes the activity and is also posted as a twenty-second
 * timeout.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class AddToRelativeBookActivity extends AbstractStandardActivity implements Handler.Callback {

	private String mRelativeQid;
	private String mRelativeName;
	private Handler mHandler;
	private int flags;

	@Override
	protected void init() {
		FrameLayout bg = new FrameLayout(this);
		bg.setBackgroundResource(android.R.color.transparent);
		setContentView(bg);
		Intent data = getIntent();
		mRelativeQid = data.getStringExtra("relative_qid");
		mRelativeName = data.getStringExtra("relative_name");
		flags = data.getIntExtra("flags", 0);
		// Without a relative there is nothing to check, so no server check or delayed message is
		// issued.
		if (TextUtils.isEmpty(mRelativeQid)) {
			finish();
			return;
		}
		mHandler = new Handler(this);
		
		AddToRelativeBook.checkRelativeFromServer(mRelativeQid);
		// ignoreRelative is consulted only after this one-second delay, which starts after the
		// server check has been requested.
		mHandler.sendEmptyMessageDelayed(INVITE_DIALOG_CHECK, 1000L);
	}
	
	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][]{
				new int[]{64, 0, 0}};
	}

	@Override
	public void onMessageReceived(int what, ServerMessage userBean) {
		switch (what) {
		case 64:

			break;

		default:
			break;
		}
	}
	
	private static final int INVITE_DIALOG_CHECK = 17;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case INVITE_DIALOG_CHECK:
			// isFinishing covers the case where the activity was closed during the one-second
			// wait, so no dialog is shown on a dying activity.
			if (AddToRelativeBook.ignoreRelative(mRelativeQid, flags) || isFinishing()) {
				finish();
			} else {
				dismissCurrentDialog();
				// Removing any pending 13 before posting keeps a single twenty-second timeout;
				// after it the activity finishes whether or not the dialog was answered.
				mHandler.removeMessages(13);
				mHandler.sendEmptyMessageDelayed(13, 20000L);
				// The same handler and message code 13 are handed to the dialog helper, and code
				// 13 is handled below by finishing.
				mDialog = AddToRelativeBook.showAddRelativeDialog(this, mRelativeQid, mRelativeName, mHandler, 13);
			}
			return true;
		case 13:
			finish();
			return true;
		default:
			break;
		}
		return false;
	}
}
