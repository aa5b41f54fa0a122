/*
 * Decides whether to offer adding a caller to the relative book, and shows that offer.
 * checkRelativeFromServer drops any cached answer, registers a static listener and sends message
 * 64 with the phone number taken from the qid. The listener stores each returned relative_qid with
 * its is_added flag in a static map. ignoreRelative reads that map later and treats a missing
 * entry like an already added one. showAddRelativeDialog sends the add request on confirm and
 * notifies the caller's handler on every way out of the dialog.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把对方加入亲友录：先向服务器核对（消息64）对方是否为系统用户、是否已是亲友，再弹出添加对话框。
 */
public class AddToRelativeBook {
	private static final String TAG = "AddToRelativeBook";

	/** 服务器核对的结果：qid -> is_added；没有的 qid 是未核对完或不是系统用户 */
	private static final Map<String, Boolean> mMatches = new HashMap<String, Boolean>();

	/** 收下消息64的结果，与界面无关，一直在 */
	private static final ServerMessageDispatcher.ServiceListener mListener = new ServerMessageDispatcher.ServiceListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onMessageReceived(int msg, ServerMessage serverMessage) {
			// A reply without relative_match leaves the map unchanged.
			List<Map<String, Object>> matches = (List<Map<String, Object>>) serverMessage.getData()
					.get("relative_match");
			if (matches == null) {
				return;
			}
			for (Map<String, Object> match : matches) {
				// A later reply for the same qid overwrites the earlier one; a match without
				// is_added stores null, which ignoreRelative treats as "do not prompt".
				mMatches.put((String) match.get("relative_qid"), (Boolean) match.get("is_added"));
			}
		}

		@Override
		public int[][] getListeningMessages() {
			// Only message 64 is requested for this listener.
			return new int[][] { { 64, 0, 0 } };
		}

		@Override
		public void onServiceStateChanged(int state) {
		}

		@Override
		public boolean isForeground() {
			return false;
		}

		@Override
		public boolean canBackgroundRunning() {
			return true;
		}

		@Override
		public void releaseDirectly() {
		}

		@Override
		public boolean isAlive() {
			// Reports itself as always alive, able to run in the background and not in the
			// foreground, since no screen owns it.
			return true;
		}
	};

	/**
	 * 按号码向服务器查询对方，结果由 ignoreRelative 读取
	 */
	public static void checkRelativeFromServer(String relativeQid) {
		// Removing the old answer first makes ignoreRelative return true until the new reply
		// arrives.
		mMatches.remove(relativeQid);
		ServerMessageDispatcher.getInstance().addListener(mListener);
		List<String> numbers = new ArrayList<String>();
		// The server is queried by phone number, so the qid is converted to its number first.
		numbers.add(ToolKit.getPhoneNumber(relativeQid, null));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("list_of_contact_phone", numbers);
		ServerMessageDispatcher.sendMessage(64, data);
	}

	/**
	 * 不必提示添加：电话联系人、客服、服务项，已是亲友，不是系统用户，或服务器还没有答复
	 */
	public static boolean ignoreRelative(String relativeQid, int flags) {
		if (TextUtils.isEmpty(relativeQid) || RelativeInfo.isSpecialQid(flags)) {
			return true;
		}
		Boolean isAdded = mMatches.get(relativeQid);
		Log.d(TAG, "ignoreRelative " + relativeQid + " is_added=" + isAdded);
		// With no reply, null gives true; is_added true gives true; only is_added false gives
		// false, so the dialog is offered only for a known user who has not been added yet.
		return isAdded == null || isAdded;
	}

	/**
	 * 询问是否加为亲友；确定时发送添加请求。按下任一按钮或按返回键取消后向 handler 发送 what
	 */
	public static Dialog showAddRelativeDialog(Activity activity, final String relativeQid,
			String relativeName, final Handler handler, final int what) {
		// An empty name is sent as two single quotes, for example q=''.
		final String name = TextUtils.isEmpty(relativeName) ? "''" : relativeName;
		CustomDialog dialog = new CustomDialog.Builder(activity)
				.setTitle(ToolKit.createRelativeNameFromQid(relativeQid, relativeName, null))
				.setMessage(R.string.confirm_to_add_to_relative_book)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 格式：qid=昵称
						ServerMessageDispatcher.addRelative(relativeQid + "=" + name);
						dialog.dismiss();
						// what is sent on every way out of the dialog, so the caller always gets
						// one message to continue with.
						handler.sendEmptyMessage(what);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						handler.sendEmptyMessage(what);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.sendEmptyMessage(what);
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
