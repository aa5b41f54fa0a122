/*
 * Shows one private-doctor service for a relative, taken from the map in the "NVideo" extra. init
 * fills the name, phone number and avatar from that map and loads the call records kept for the
 * relative's qid. It then sends message 163 with the qid and the service_type extra, and the reply
 * fills the working hours, the start and end of the service and the days left. The more button
 * passes the same map and service_type on to ServicePrivateDoctorViewActivity.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.CallRecordDetailAdapter;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServicePrivateDoctorView2Activity extends AbstractStandardActivity implements
		View.OnClickListener {

	private TextView name;
	private TextView item_phonenum;
	private TextView service_time;
	private TextView service_start;
	private TextView service_end;
	private TextView service_remain;
	private Button more;
	private ImageView photo;
	private CallRecordDetailAdapter mAdapter;
	private ListView mListView;
	private String mQid;

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		setContentView(R.layout.service_of_private_doctor_view_2);
		name = (TextView) findViewById(R.id.item_name);
		item_phonenum = (TextView) findViewById(R.id.item_phonenum);
		service_start = (TextView) findViewById(R.id.service_start);
		service_time = (TextView) findViewById(R.id.service_time);
		service_end = (TextView) findViewById(R.id.service_end);
		service_remain = (TextView) findViewById(R.id.service_remain);
		photo = (ImageView) findViewById(R.id.photo);
		more = (Button) findViewById(R.id.more);
		more.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listView);
		// The adapter is bound to mCallRecordDetails, which refreshCallRecordDetail later fills in
		// place.
		mAdapter = new CallRecordDetailAdapter(this, mCallRecordDetails);
		mListView.setAdapter(mAdapter);
		TextView mEmptyView = (TextView)findViewById(R.id.list_no_data);
		// The empty view shows whenever the call-record list has no rows.
		mListView.setEmptyView(mEmptyView);
		
		// The "NVideo" extra must be present, or map.get throws. This field keeps the intent map
		// for onClick.
		map = (Map<String, Object>) getIntent().getSerializableExtra("NVideo");
		name.setText(String.valueOf(map.get("service_provider_name")));
		// String.valueOf turns a missing relative_qid into the text "null", which is then used for
		// the phone lookup, the avatar and the query.
		mQid = String.valueOf(map.get("relative_qid"));
		item_phonenum.setText(ToolKit.getPhoneNumber(mQid, null));
		AvatarManager.setAvaterOfSomebody(photo, null, mQid, 0);
		
		// Must run after mQid is set, since the records are looked up by it.
		refreshCallRecordDetail();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("relative_qid", mQid);
		// service_type comes from a separate string extra, not from the map.
		params.put("service_type", getIntent().getStringExtra("service_type"));
		params.put("service_buy_flag", "0");
		
		ServerMessageDispatcher.sendMessage(163, params);
	}
	
	private Map<String, Object> map;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:
			Intent mIntent = new Intent(this, ServicePrivateDoctorViewActivity.class);
			mIntent.putExtra("NVideo", (Serializable) map);
			mIntent.putExtra("service_type", getIntent().getStringExtra("service_type"));
			// With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing
			// ServicePrivateDoctorViewActivity in the task are cleared.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		switch (msg) {
		case 163:
			// This local map is the reply data and hides the intent map field inside this case.
			Map<String, Object> map = (Map<String, Object>) messageBean.getData(); 
			// The format string takes the provider's work begin and end times as its two
			// arguments.
			service_time.setText(getResources().getString(R.string.service_doctor_time, String.valueOf(map.get("service_privider_work_begin_time")), String.valueOf(map.get("service_privider_work_end_time"))));
			service_start.setText(String.valueOf(map.get("service_provide_begin_time")));
			service_end.setText(String.valueOf(map.get("service_provide_end_time")));
			service_remain.setText(String.valueOf(map.get("service_provide_left_days")));
			break;
		}
	}
	
	private List<CallRecordDetail> mCallRecordDetails = new ArrayList<CallRecordDetail>();
	/**
	 * 查询通讯记录列表
	 */
	private void refreshCallRecordDetail() {	
		List<CallRecordDetail> list = TableCallRecordDetail.listCallRecordDetail(mQid);
		// A null or empty result keeps the rows already shown.
		if(list != null && list.size() != 0){
			mCallRecordDetails.clear();
			mCallRecordDetails.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public int[][] getListeningMessages() {
		return new int[][] { 
				{ 163, 0, 0 },
		};
	}

	@Override
	protected int getTitleId() {
		return R.string.service_doctor_view;
	}
}
