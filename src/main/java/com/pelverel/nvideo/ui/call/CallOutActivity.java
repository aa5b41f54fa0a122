/*
 * Outgoing-call screen built on CallOutActivityAbstract that can fall back to an ordinary phone
 * call. callByMobilePhone offers that fallback only when a SIM is ready, the callee's qid maps to
 * a real mobile number, and that number differs from the account's own. Confirming closes the
 * screen and dials through telephoneCall, which starts ACTION_CALL and reports the dialed number
 * to the server as message 70.
 */
package com.pelverel.nvideo.ui.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 呼出界面
 */
public final class CallOutActivity extends CallOutActivityAbstract {
	private static final String TAG = "CallOutActivity";

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	protected void initCallInfoAndInterface() {
		super.initCallInfoAndInterface();
		setViewBackground(R.id.requestArea, R.drawable.callout_bg);
	}

	/**
	 * Any one condition blocks the phone fallback: no ready SIM, a number that is not a real
	 * mobile number, or the account's own number.
	 */
	private static boolean cannotCallByTelphone(String relativeQid){
		return !NVideoApp.getTerminal().isSimCardReady()
				|| !TerminalInterface.isRealMobilePhoneNumber(ToolKit.getPhoneNumber(relativeQid, null))
				|| ToolKit.getPhoneNumber(relativeQid, null).equals(ToolKit.getPhoneNumber(AppRunningInfo.ACCOUNT_RELATIVE_QID, null));
	}
	// true 已弹出电话呼叫提示，false 无法通过电话呼叫
	@Override
	protected boolean callByMobilePhone() {
		Log.i(TAG, "relativeNotOnline()+ 1");
		// Returning false tells the caller that no phone-call prompt was shown.
		if (cannotCallByTelphone(getRelativeQidForDisplay())) {
			return false;
		}
		
		new CustomDialog.Builder(this).setTitle(
				ResourceManager.getString("tip"))
				.setContentView(ResourceManager.getLayout("os_list_dialog"))
				.setMessage(ResourceManager.getString("call_by_phone"))
				.setPositiveButton(ResourceManager.getString("ok"),
						mNotonlineListener)
				.setNegativeButton(ResourceManager.getString("cancel"),
						mNotonlineListener).show();
		return true;
	}

	private DialogInterface.OnClickListener mNotonlineListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int buttonId) {
			// Both buttons dismiss the dialog, close the request area and finish the activity;
			// only the positive button dials.
			dialog.dismiss();
			// 关闭请求呼叫界面
			closeRequestArea();
			finish();
			// BUTTON1 is the deprecated name for DialogInterface.BUTTON_POSITIVE.
			if (DialogInterface.BUTTON1 == buttonId) {

				telephoneCall(ToolKit.getPhoneNumber(getRelativeQidForDisplay(), null));
			}
		}
	};

	/**
	 * 拨打电话
	 */
	public static void telephoneCall(String contactNumber) {
		if (!NVideoApp.getTerminal().isSimCardReady()) {
			ToastKit.showToast(R.string.more_recommend_sendmessage_nosimcard);
			// With no SIM the call is reported as not started and nothing is dialed.
			NVideoApp.getInstance().callChanged(false);
		}else{
		    try {
		        Intent intent =new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ contactNumber));
			    // NEW_TASK is needed because the call is started from the application context, not
			    // an Activity.
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    NVideoApp.getInstance().startActivity(intent);
	    	    NVideoApp.getInstance().phoneCallPlaced();
	            // 提交服务器,客户端请求拨打电话成功邀请好友
	            List<String> list = new ArrayList<String>();
	            // The server receives a one-item list holding the dialed number, with invite flag
	            // "1".
	            list.add(contactNumber);
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            map.put("list_of_contact_phone", list);
	            map.put("server_invite_flag", "1");
	            ServerMessageDispatcher.sendMessage(70, map);
			} catch (Exception e) {
				e.printStackTrace();
				NVideoApp.getInstance().callChanged(false);
			}
		}
	}
	
}
