/*
 * Lists the matched users received under "listUsers" and lets the user tick which ones to add as
 * relatives. initListContent first gives each map "is_checked" and "is_enabled" flags and a
 * display name, which comes from the phone's contacts when the number is found there. Row taps and
 * the adapter's box listener both update selectRelativess and the map's "is_checked". The modify
 * button sends the list to ModifyRelativeNickNameActivity and replaces the rows with the list it
 * returns. Complete sends "qid=name" entries for the selected rows and closes this screen and
 * AddRelativeByPhoneActivity.
 */
package com.pelverel.nvideo.ui.relative;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CheckRelativeByPhoneActivity extends
		AbstractStandardActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Request code that ties the nickname screen's result back to onActivityResult.
	 */
	private static final int RESOUT_MODIFY_NICK_NAME = 1;
	private Button btncomplate;
	private Button btn_modify;
	private AddRelativeAdapter adapter;
	private ListView listView;
	/**
	 * Starts empty so the screen still builds when the intent carries no extras.
	 */
	private List<Map<String, Object>> userValidateResultList = new ArrayList<Map<String, Object>>();

	/**
	 * Public so AddRelativeAdapter's listener can edit it; it holds the qid strings of the ticked
	 * rows.
	 */
	public List<String> selectRelativess = new ArrayList<String>();

	@Override
	protected void init() {
		setContentView(R.layout.check_relative_by_phone_activity);
		btncomplate = (Button) findViewById(R.id.btncomplate);
		btn_modify = (Button) findViewById(R.id.btn_modify);
		listView = (ListView) findViewById(R.id.listView);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				userValidateResultList = (List<Map<String, Object>>) bundle.getSerializable("listUsers"); 
			}
		}
		initListContent(userValidateResultList);
		// The adapter is given this same list object, so refreshListView must change it in place
		// rather than replace it.
		adapter = new AddRelativeAdapter(this, this, userValidateResultList);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		btncomplate.setOnClickListener(this);
		btn_modify.setOnClickListener(this);
	}

	/**
	 * 已添加的亲友标记为选中且不可用，未添加的亲友生成显示名称
	 * 
	 * @param data
	 */
	private void initListContent(List<Map<String, Object>> data) {
		// Every map must carry a Boolean "is_added", or unboxing throws a NullPointerException.
		for (Map<String, Object> mResult : data) {
		    boolean added = (Boolean) mResult.get("is_added");
		    mResult.put("is_checked", added);
			mResult.put("is_enabled", !added);
			if (!added) {
			    String qid = (String) mResult.get("relative_qid");
			    // The name comes from the phone's contacts by number; if none is found, the
			    // server's nickname is used, and ToolKit.createRelativeNameFromQid builds the
			    // final name from it and the qid.
			    String displayName = getNameOfPhoneNumber(ToolKit.getPhoneNumber(qid, null));
			    if (null == displayName || "".equals(displayName)) {
			        displayName = (String) mResult.get("relative_nickname");
			    }
				mResult.put("relative_nickname", ToolKit.createRelativeNameFromQid(qid, displayName, null));
			}
		}
	}

	private void refreshListView(List<Map<String, Object>> data) {
		// Clearing and refilling keeps the list object the adapter holds, so notifyDataSetChanged
		// redraws the new rows.
		userValidateResultList.clear();
		userValidateResultList.addAll(data);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 需要查找一次联系人数据库
	 * 
	 * @param phoneNumber
	 */
	private String getNameOfPhoneNumber(String phoneNumber) {
		    return getDisplayNameOfPhoneNumber(phoneNumber);
	}

	  private String getDisplayNameOfPhoneNumber(String phoneNumber) {
	    String nickName = "";
	    // Reads every contact's number and name and returns the name of the first number equal to
	    // phoneNumber after ToolKit.formatPhoneNumber; it returns "" when nothing matches or the
	    // cursor is null, and the cost grows with the number of contacts.
	    Cursor mCursor = getContentResolver().query(
	        Phone.CONTENT_URI,
	        new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
	    if (null != mCursor) {
	      while (mCursor.moveToNext()) {
	        String phoneNum = mCursor.getString(mCursor
	            .getColumnIndex(Phone.NUMBER));
	        if (null != phoneNum && phoneNumber.trim().equals(ToolKit.formatPhoneNumber(phoneNum.trim()))) {
	          nickName = mCursor.getString(mCursor
	              .getColumnIndex(Phone.DISPLAY_NAME));
	          break;
	        }
	      }
	      mCursor.close();
	    }
	    return nickName;
	  }

	@Override
	public int[][] getListeningMessages() {
		// Listens for message id 12, whose reply is handled in onMessageReceived.
		return new int[][] { { 12, 0, 0 } };
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

		Map<String, Object> mData = this.userValidateResultList.get(position);
		boolean isEnabled = (Boolean) mData.get("is_enabled");
		boolean isChecked = (Boolean) mData.get("is_checked");

		// Only rows not already added toggle; the contains check stops a qid being listed twice
		// from a tap, and the map's flag is flipped before the box so the two stay in step.
		if (isEnabled) {
			if (!(Boolean) mData.get("is_checked")) {
				if (!selectRelativess.contains(mData.get("relative_qid"))) {
					selectRelativess.add((String) mData.get("relative_qid"));
				}
			} else {
				selectRelativess.remove(mData.get("relative_qid"));
			}
			mData.put("is_checked", !isChecked);
			checkBox.setChecked(isChecked ? false : true);
		}
	}

	@SuppressWarnings("unchecked")
    @Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		switch (msg) {
		case 12:
	        // The relatives in "relative_book" of a successful reply are stored before the screen
	        // closes.
	        if (null != messageBean && messageBean.getState() == 1) {
	            TableRelativeBook.addRelatives((List) messageBean.getData().get("relative_book"));
	        }
			addContact(messageBean);
			// The screen closes after the reply whether or not the add succeeded.
			this.finish();
			break;
		}
	}

	private void addContact(ServerMessage userBean) {
		if (null == userBean || userBean.getState() != 1) {
			ToastKit.showToast4Debug(R.string.relative_adderror);
		} else {
			ToastKit.showToast4Debug(R.string.relative_addok);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK || RESOUT_MODIFY_NICK_NAME == requestCode) {
			if (null != data) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) bundle.getSerializable("mNickNameModifyList");
						if (null != list) {
							// A non-null "mNickNameModifyList" replaces every row, including their
							// "is_checked" and "is_enabled" flags.
							refreshListView(list);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify:
			Bundle bundle = new Bundle();
			// The whole list, added rows included, is sent; the nickname screen renames only rows
			// that are not added.
			bundle.putSerializable("userValidateResultList", (Serializable) userValidateResultList);
			Intent intent = new Intent(this, ModifyRelativeNickNameActivity.class);
			intent.putExtras(bundle);
			this.startActivityForResult(intent, RESOUT_MODIFY_NICK_NAME);
			break;
		case R.id.btncomplate:
			// With nothing ticked, a toast shows and the screen stays open.
			if (selectRelativess.isEmpty()) {
				ToastKit.showToast(R.string.relative_adderror);
			} else {
				List<String> list = new ArrayList<String>();

				// Goes through the rows in list order and keeps those whose qid is selected;
				// example: rows A named "Mum" and B with no name, both ticked, give "A=Mum" and
				// "B=''".
				for (int i = 0; i < userValidateResultList.size(); i++) {
					String qid = (String) userValidateResultList.get(i)
							.get("relative_qid");
					String name = (String) userValidateResultList.get(i).get(
							"relative_nickname");
					for (String s : selectRelativess) {
						if (qid.equals(s)) {
							if (TextUtils.isEmpty(name)) {
							    name = "''";
							}
							// 格式：qid=昵称
							list.add(qid + "=" + name);
							break;
						}
					}
				}
				if (list == null || list.isEmpty()) {
				} else {
					// After sending, both this screen and the phone-entry screen close.
					ServerMessageDispatcher.addRelatives(list);
					this.finish();
					AddRelativeByPhoneActivity.finishActivity();
				}
			}
		}
	}

	@Override
	public int getTitleId() {
		return R.string.add_more;
	}

	@Override
	public void releaseDirectly() {
	}
}
