/*
 * Confirmation screen for a scanned account-login code. It reads the token, previous country code
 * and previous relative qid extras, and when the login button is tapped it sends server message
 * 166 with those values plus this device's own country code and phone number. The screen then
 * finishes at once and does not wait for a reply, since it listens for no messages and ignores
 * anything received.
 */
package com.pelverel.nvideo.ui.capture;

import android.content.Intent;
import android.view.View;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.HashMap;

/**
 * 扫码登录确认页面
 *
 */
public class CaptureResultLoginActivity extends AbstractStandardActivity implements View.OnClickListener {
	private String connectToken;
	private String countryCode;
	private String relativeQid;
	@Override
	protected void init() {
		setContentView(R.layout.capture_result_login_activity);
		Intent it=getIntent();
		if (it==null){
			// With no intent the screen finishes, and the login button never gets its listener.
			finish();
		}else{
			connectToken=it.getStringExtra("connect_token");
			countryCode=it.getStringExtra("previous_country_code");
			relativeQid=it.getStringExtra("previous_relative_qid");
			
			findViewById(R.id.button_login).setOnClickListener(this);
		}
	}

	@Override
	protected int getTitleId() {
		return 0;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_login:{
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("connect_token", connectToken);
			data.put("previous_country_code", countryCode);
			data.put("previous_relative_qid", relativeQid);
			data.put("country_code", TerminalInterface.getInstance().getCountryCode());
			// The scanned values sit under their previous_ keys, while the plain country_code and
			// phone_number keys carry this account's own identity.
			data.put("phone_number", ToolKit.getPhoneNumber(AppRunningInfo.ACCOUNT_RELATIVE_QID, 0));
			
			ServerMessageDispatcher.sendMessage(166, data);
			finish();
			break;
		}
		}
	}

	@Override
	public void onMessageReceived(int what, ServerMessage bean) {

	}

	@Override
	public int[][] getListeningMessages() {
		// Null registers no server messages, so onMessageReceived is never expected to do
		// anything.
		return null;
	}

}
