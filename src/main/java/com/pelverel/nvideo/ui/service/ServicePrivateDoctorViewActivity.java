/*
 * Shows one doctor's details from the map passed in the "NVideo" extra, then asks the server for
 * more fields with message 163 and fills them in when the reply arrives. init first renders what
 * the list row already carried, keeps the relative_qid and service type, and sends 163.
 * onMessageReceived sets time, location and success case, and replaces scope and monthly charge
 * only when the reply has values for them. The commit button sends 164 with the same qid and type,
 * and the screen closes when that reply has state 1.
 */
package com.pelverel.nvideo.ui.service;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.slidingmenu.RoatAnimUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 个性化服务 --> 医生服务 --> 私人医生详情
 */
public final class ServicePrivateDoctorViewActivity extends AbstractStandardActivity implements View.OnClickListener {

	private Button more;
	private Button commit;
	private TextView name;
	private ImageView item_sex;
	private TextView item_office;
	private TextView item_hospital;
	private TextView item_cost;
	private TextView item_content;
	private TextView item_service_time;
	private TextView item_address;
	private TextView doctor_success_case;
	/**
	 * Whether the success-case text is shown; it starts false, so the first tap on "more" reveals
	 * it.
	 */
	private boolean success_case_vis = false;
	private ImageView photo;
	/** 服务类型 */
	private String serviceType;
	/**
	 * The doctor's relative_qid from the passed map, reused for the avatar, the 163 request and
	 * the 164 commit; a missing key leaves the text "null" here.
	 */
	private String mQid;

	@Override
	protected void init() {
		setContentView(R.layout.service_of_private_doctor_view);

		name = (TextView) findViewById(R.id.item_name);
		item_office = (TextView) findViewById(R.id.item_office);
		item_hospital = (TextView) findViewById(R.id.item_hospital);
		item_cost = (TextView) findViewById(R.id.item_cost);
		item_content = (TextView) findViewById(R.id.item_content);
		item_service_time = (TextView) findViewById(R.id.item_service_time);
		item_address = (TextView) findViewById(R.id.item_address);
		doctor_success_case = (TextView) findViewById(R.id.doctor_success_case);
		photo = (ImageView) findViewById(R.id.photo);

		item_sex = (ImageView) findViewById(R.id.item_sex);

		more = (Button) findViewById(R.id.more);
		more.setOnClickListener(this);
		commit = (Button) findViewById(R.id.commit);
		commit.setOnClickListener(this);

		// The caller must put a serializable map under "NVideo" keyed by the server field names;
		// the cast is unchecked and map is used without a null check.
		Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("NVideo");
		name.setText(String.valueOf(map.get("service_provider_name")));
		// Sex code "0" picks the female icon; any other value, including a missing key that
		// String.valueOf turns into "null", picks the male icon.
		if ("0".equals(String.valueOf(map.get("service_privider_sex")))) {
			item_sex.setBackgroundResource(R.drawable.sex_female);
		} else {
			item_sex.setBackgroundResource(R.drawable.sex_male);
		}
		// Concatenation prints a missing part as "null", so a department of "Surgery" with no
		// level shows "Surgery null".
		item_office.setText(map.get("doctor_department") + " " + map.get("doctor_level"));
		item_hospital.setText(String.valueOf(map.get("service_provider_workplace")));
		item_cost.setText(getResources().getString(R.string.service_charge_per_month,
		        String.valueOf(map.get("service_charge_per_month"))));
		Object scope = map.get("doctor_operation_scope");
		// A missing or empty scope shows as blank rather than "null"; the 163 reply may fill it in
		// later.
		item_content.setText((scope == null || "".equals(scope)) ? "" : String.valueOf(scope));

		this.mQid = String.valueOf(map.get("relative_qid"));
		this.serviceType = getIntent().getStringExtra("service_type");

		AvatarManager.setAvaterOfSomebody(photo, null, mQid, 0);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("relative_qid", mQid);
		data.put("service_type", serviceType);
		// The detail request carries the qid, the service type and a buy flag of "1"; its reply is
		// handled under case 163 below.
		data.put("service_buy_flag", "1");

		ServerMessageDispatcher.sendMessage(163, data);
	}

	/**
	 * 根据成功案例的展开状态旋转"更多"按钮
	 */
	private void rotate180Degrate() {
		// onClick flips success_case_vis only after this call, so the flag still holds the state
		// before the tap: hidden cases get the out animation, shown ones the in animation.
		if (!success_case_vis) {
			RoatAnimUtil.startAnimationOut(more);
		} else {
			RoatAnimUtil.startAnimationIn(more);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:
			// Visibility and animation both read the old flag, and the flag is flipped last;
			// changing this order would invert both.
			doctor_success_case.setVisibility(success_case_vis ? View.GONE : View.VISIBLE);
			rotate180Degrate();
			success_case_vis = !success_case_vis;
			break;

		case R.id.commit:
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("relative_qid", mQid);
			params.put("service_type", serviceType);
			// Commit repeats the qid and type without the buy flag; the screen stays open until
			// the 164 reply arrives.
			ServerMessageDispatcher.sendMessage(164, params);
			break;
		}
	}

	@Override
	public void onMessageReceived(int msgCode, ServerMessage messageBean) {
		switch (msgCode) {
		case 164:
			// Only state 1 closes the screen; any other state leaves it open with nothing shown
			// here.
			if (messageBean.getState() == 1) {
				finish();
			}
			break;

		case 163:
			Map<String, Object> map = (Map<String, Object>) messageBean.getData();
			// Begin and end times fill the service_doctor_time string; a missing time appears as
			// "null".
			item_service_time.setText(getResources().getString(R.string.service_doctor_time,
			        String.valueOf(map.get("service_privider_work_begin_time")),
			        String.valueOf(map.get("service_privider_work_end_time"))));
			item_address.setText(String.valueOf(map.get("service_provider_location")));
			doctor_success_case.setText(String.valueOf(map.get("doctor_success_case")));
			Object scope = map.get("doctor_operation_scope");
			// Scope and charge overwrite the values set in init only when the reply has a
			// non-empty value, so otherwise the list row's values stay on screen.
			if (scope != null && !"".equals(scope)) {
				item_content.setText(String.valueOf(scope));
			}

			Object charge_per = map.get("service_charge_per_month");
			if (charge_per != null && !"".equals(charge_per)) {
				item_cost.setText(getResources().getString(R.string.service_charge_per_month,
				        String.valueOf(charge_per)));
			}
			break;

		}
	}

	@Override
	public int[][] getListeningMessages() {
		// Lists the two codes onMessageReceived handles, 163 and 164.
		return new int[][] { { 163, 0, 0 },
		        { 164, 1, 1 } };
	}

	@Override
	protected int getTitleId() {
		return R.string.service_doctor_view;
	}
}
