/*
 * Composes the recommendation SMS and sends it to the chosen contacts. Recipients come from the
 * intent's phone and name lists, plus the static RecommendActivity.phoneNumber when it is set. The
 * text defaults to a resource string built from the app name and download URL, and onResume
 * replaces it with RecommendActivity.msgContent when that is non-empty. Send checks the SIM and
 * the recipients, sends through SystemKit, posts the numbers as message 70, records each message
 * locally and finishes. Add-more saves the draft into msgContent and goes back.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 发送消息窗口
 * 
 * 
 */
public class RecommendAppOfSendMessageActivity extends
		AbstractStandardActivity implements View.OnClickListener {

	private Button addMoreButton;
	private Button send;
	private EditText messageEditText;
	private List<String> contactNumList;
	private List<String> contactNameList;
	private String phoneNumber;
	private TextView num;

	@Override
	public void onMessageReceived(int msgType, ServerMessage userBean) {
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	protected int getTitleId() {
		return R.string.more_recommend;
	}

	@Override
	protected void init() {
		setContentView(R.layout.more_recommendapp_sendmessage);
		initViews();
	}

	@SuppressWarnings("unused")
	private void initViews() {
		num = (TextView) findViewById(R.id.num);
		messageEditText = (EditText) findViewById(R.id.edt1);
		Resources res = this.getResources();
		String message = res.getString(
				R.string.more_recommend_sendmessage_content,
				res.getString(R.string.app_name),
				res.getString(R.string.app_download_url));
		messageEditText.setText(message);
		addMoreButton = (Button) findViewById(R.id.add_more);
		addMoreButton.setOnClickListener(this);
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);
		contactNumList = getIntent().getStringArrayListExtra(
				"list_of_contact_phone");
		contactNameList = getIntent().getStringArrayListExtra(
				"list_of_contact_name");

		// The extra is copied into the static field, so later openings of this screen still add
		// that number even when their intent lacks the extra.
		phoneNumber = getIntent().getStringExtra("phone_number");
		if (phoneNumber != null) {
			// 分享推荐时确保只有一个电话号码被添加进list.
			RecommendActivity.phoneNumber = phoneNumber;
		}
		if (RecommendActivity.phoneNumber != null) {
			if (contactNumList == null) {
				contactNumList = new ArrayList<String>();
			}
			if (contactNameList == null) {
				contactNameList = new ArrayList<String>();
			}
			// The bare number is used as its own display name.
			contactNumList.add(RecommendActivity.phoneNumber);
			contactNameList.add(RecommendActivity.phoneNumber);
		}

		if (contactNumList != null && !contactNumList.isEmpty()) {
			int cnt = contactNumList.size();
			String contactnum = getResources().getString(
					R.string.more_recommend_number_contact, cnt);
			// Reversing puts the last-added name first. For names [A, B, C] the label reads "C B"
			// followed by the count text; with one name only that name is shown.
			Collections.reverse(contactNameList);
			String namelist = contactNameList.get(0);
			if (cnt > 1) {
				namelist += " " + contactNameList.get(1);
			}
			num.setText(namelist+contactnum);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (RecommendActivity.msgContent != null
				&& !RecommendActivity.msgContent.equals("")) {
			messageEditText.setText(RecommendActivity.msgContent);
		}
		// The cursor is moved to the length of the trimmed text.
		ToolKit.setEditTextSelection(messageEditText, messageEditText.getText().toString().trim()
				.length());

	}

	/**
	 * 返回发送推荐列表
	 */
	private void toRecommendActivity() {
		// Only when opened with a phone_number extra does this start a new RecommendActivity; in
		// every case this screen finishes.
		if (phoneNumber != null) {// 如果是其余界面推荐过来
			Intent intent = new Intent(RecommendAppOfSendMessageActivity.this,
					RecommendActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();// back
	}

	@Override
	public void onClick(View b) {
		// The keyboard is hidden for every click before the button is checked.
		ToolKit.hideKeyboard(messageEditText);

		switch (b.getId()) {
		case R.id.add_more:
			RecommendActivity.msgContent = messageEditText.getText().toString().trim();
			toRecommendActivity();
			break;
		case R.id.send:
			if (!NVideoApp.getTerminal().isSimCardReady()) {
				ToastKit.showToast(R.string.more_recommend_sendmessage_nosimcard);
				return;
			}else if(contactNumList==null||contactNumList.isEmpty()){
				ToastKit.showToast(R.string.more_recommend_sendmessage_toaddfirst);
				return;
			}
			String msgContent = messageEditText.getText().toString().trim();
			// The SMS goes out first, and only then are the server notified with message 70 and
			// each number recorded locally.
			SystemKit.sendSMS(contactNumList, msgContent, this);
			// 保存数据
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("list_of_contact_phone", contactNumList);
			ServerMessageDispatcher
					.sendMessage(
							70,
							param);
			insertSMSToDB(msgContent);

			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 插入发送信息到本地数据库
	 * 
	 * @param msg
	 */
	private void insertSMSToDB(String msg) {
		for (String num : contactNumList) {
			ToolKit.insertSMStoDB(this, num, msg);
		}
	}
}
