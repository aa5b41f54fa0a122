/*
 * Renewal screen that requests message 134 on every resume. From the reply map it fills in the
 * used date, the deadline, the remaining days and the price, and it enables the renew button.
 * Clicking that button passes the price string to RenewOrderSubmitActivity. Layout, view ids and
 * strings are all looked up by name through ResourceManager.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.Map;

/**
 * 续费界面
 * 
 */
public class RenewActivity extends AbstractStandardActivity implements
		View.OnClickListener {

	private TextView renew_used_time;
	private TextView renew_expire_time;
	private TextView renew_usable_days;
	private TextView renew_price;
	private Button renew;

	private String price;

	@Override
	protected void init() {
		setContentView(ResourceManager.getLayout("os_renew_activity"));
		renew_used_time = (TextView) findViewById(ResourceManager.getId("tv1"));
		renew_expire_time = (TextView) findViewById(ResourceManager.getId("tv2"));
		renew_usable_days = (TextView) findViewById(ResourceManager.getId("tv3"));
		renew_price = (TextView) findViewById(ResourceManager.getId("tv4"));
		renew = (Button) findViewById(ResourceManager.getId("renew"));
		renew.setOnClickListener(this);
		// The button stays disabled until the first reply sets price, so a click cannot send a
		// null price before then.
		renew.setEnabled(false);
		showProgressCircle();
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { 134, 0,
				0 }, };
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request repeats on every resume, so the figures are refreshed after returning from
		// the order screen.
		ServerMessageDispatcher
				.sendMessage(134);
	}

	@Override
	public void onMessageReceived(int msgType, ServerMessage userBean) {
		// The progress circle is dismissed for any message type, before the switch.
		dismissProgressCircle();
		switch (msgType) {
		case 134:
			renew.setEnabled(true);
			Map<String, Object> map = userBean.getData();
			// String.valueOf turns a missing key into the text "null" instead of failing.
			renew_used_time.setText(String.valueOf(map.get("user_user_cdkey_date")
					));
			renew_expire_time.setText(String.valueOf(map.get("user_cdkey_deadline_date")
					));
			renew_usable_days.setText(getResources().getString(
					ResourceManager.getString("renew_usable_days_content"),
					String.valueOf(map.get("user_cdkey_deadline_date_count"))));
			price=String.valueOf(map.get("cdkey_renewals_price"));
			renew_price
					.setText(getResources().getString(
							ResourceManager
									.getString("renew_price_content"),price));
			break;
		default:
			break;
		}
	}

	@Override
	protected int getTitleId() {
		return ResourceManager.getString("renew");
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		// The price goes on as the string taken from the last reply.
		mIntent.putExtra("cdkey_renewals_price", price);
		mIntent.setClass(this, RenewOrderSubmitActivity.class);
		this.startActivity(mIntent);
	}

}
