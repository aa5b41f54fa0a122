/*
 * Shows the call history of one contact: name, phone number, avatar and a list of call details.
 * Details are loaded by call record id or, when the id is -1, by the contact's qid. The list is
 * reloaded through a debounced handler message on resume and whenever the CallRecord or
 * CallRecordDetail tables change. Tapping any row starts a video call to the contact.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.List;

/**
 * 通话记录详情
 */
public final class CallRecordDetailActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener, 
		DBHelper.DBTableDataChangedListener {

	/**
	 * -1 means no record id was passed, and details are then looked up by qid.
	 */
	private long mCallRecordId;
	private ListView listView;
	private String mName = "";
	private String mQid = "";
	private int mFlags = 0;
	CallRecordDetailAdapter adapter;
	public TextView nameView;
	public TextView numberView;
	private ImageView photo;
	@Override
	protected void init() {
		setContentView(R.layout.call_record_detail_activity);
		Intent data = getIntent();
		// The cast keeps only the low 32 bits of the id; the default -1L stays -1, which selects
		// the qid lookup.
		mCallRecordId = (int) data.getLongExtra("call_cecord_id", -1L);
		mQid = data.getStringExtra("relative_qid");
		mName = data.getStringExtra("relative_name");
		mFlags = data.getIntExtra("flags", 0);

		nameView = (TextView)findViewById(R.id.tv1);
		nameView.setText(mName);
		
		numberView = (TextView)findViewById(R.id.tv2);
		String phoneNumber = ToolKit.getPhoneNumber(mQid, null);
		numberView.setText(phoneNumber);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// Paired with removeListener in onDestroy; changes to the tables named in
		// getListeningTables arrive in onDBTableDataChanged.
		DBHelper.getInstance().addListener(this);
		
		ImageView terminalType = (ImageView)findViewById(R.id.terminal_type);
		photo = (ImageView)findViewById(R.id.photo);
		
		//设置头像和来源
		AvatarManager.setAvaterOfSomebody(photo, terminalType, mQid, mFlags);
	}
	
	@Override
	public void onResume() {
		refreshCommand();
		super.onResume();
	}
	
    @Override
	protected void onDestroy() {
		DBHelper.getInstance().removeListener(this);
		AvatarManager.recycleBitmap(bitmap);
		super.onDestroy();
	}

	Bitmap bitmap;

	private void callOut() {
		RelativeInfo dataBean = new RelativeInfo();
		// The relative id is filled with the call record id, which may be -1.
		dataBean.setRelativeId(mCallRecordId);
		dataBean.setRelativeName(mName);
		dataBean.setRelativeQid(mQid);
		AppRunningInfo.setRelativeInfo(dataBean);
		
		// Row taps always start a video call ("1"), whatever the row shows.
		CallOutActivityAbstract.startCallOutgoing(dataBean, "1");
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		callOut();
	}

	@Override
	public int getTitleId() {
		return R.string.call_record;
	}

	@Override
	public void onMessageReceived(int what, ServerMessage userBean) {
		
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}
	
	private static final int MESSAGE_REFRESH = 1;
	private static final int TIME_DELAYED = 200;
	
	/**
	 * 刷新列表
	 */
	private void refreshCommand() {
		// Removing the pending message first debounces refreshes: two table changes 100 ms apart
		// give one reload, 200 ms after the second.
		mHandler.removeMessages(MESSAGE_REFRESH);
		mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, TIME_DELAYED);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MESSAGE_REFRESH == msg.what) {
				refreshAction();
			}
		}
	};
	/**
	 * 刷新列表
	 */
	private void refreshAction() {
		List<CallRecordDetail> list;
		if (-1 == mCallRecordId) {
			list = TableCallRecordDetail.listCallRecordDetail(mQid);
		} else {
			list = TableCallRecordDetail.listCallRecordDetail((int)mCallRecordId);
		}
		// On a null or empty result the old adapter stays, so the previous list remains on screen.
		if (list==null || list.size()==0) {
			return;
		}
		adapter = new CallRecordDetailAdapter(CallRecordDetailActivity.this, list);
		listView.setAdapter(adapter);
	}
	DBHelper dbHelper = DBHelper.getInstance();
	@Override
	public String[] getListeningTables() {
		return new String[] {"CallRecord", "CallRecordDetail"};
	}
	@Override
	public void onDBTableDataChanged(String t) {
		refreshCommand();
	}

}
