/*
 * Binds each service-provider map to a row of the doctor item layout, hiding doctor-only fields
 * once per inflated row. For each row it sets the name, the avatar (from relative_qid and flags),
 * the workplace, a free marker and an optional service-time line. Rows are recycled, so the
 * visibility of every optional view is set on each call.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 某类服务（私人医生以外）的服务者列表Adapter：头像、名称、单位、服务时间，免费的标出“免费”
 */
public class ServiceofSomeTypeAdapter extends AbstractBaseAdapter {
	public ServiceofSomeTypeAdapter(Context context, List<?> list) {
		super(context, list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Hiding these fields only when a row is inflated is enough, because no later code
			// makes them visible again.
			convertView = mInflater.inflate(R.layout.service_of_doctor_item, null);
			// 医生才有的内容不显示
			convertView.findViewById(R.id.item_sex).setVisibility(View.GONE);
			convertView.findViewById(R.id.item_office).setVisibility(View.GONE);
			convertView.findViewById(R.id.item_left_time).setVisibility(View.GONE);
			convertView.findViewById(R.id.item_time).setVisibility(View.GONE);
			convertView.findViewById(R.id.item_view).setVisibility(View.GONE);
		}
		// flags must hold an Integer or null, since it is cast before being passed on.
		Map<String, Object> service = (Map<String, Object>) mDataList.get(position);

		((TextView) convertView.findViewById(R.id.item_name)).setText(String.valueOf(service
				.get("service_provider_name")));
		AvatarManager.setAvaterOfSomebody((ImageView) convertView.findViewById(R.id.photo),
				null, String.valueOf(service.get("relative_qid")), (Integer) service.get("flags"));

		TextView workplace = (TextView) convertView.findViewById(R.id.item_hospital);
		Object place = service.get("service_provider_workplace");
		// A missing workplace shows an empty string rather than the text null.
		workplace.setText(place == null ? "" : String.valueOf(place));

		// Comparing through String.valueOf means both the number 0 and the string "0" mark a free
		// service.
		TextView forFree = (TextView) convertView.findViewById(R.id.for_free);
		// 个人标志为"0"的是免费服务
		if ("0".equals(String.valueOf(service.get("service_personal_flag")))) {
			forFree.setVisibility(View.VISIBLE);
			forFree.setText(R.string.for_free);
		} else {
			forFree.setVisibility(View.GONE);
		}

		// The line appears only for a non-empty begin time, which is formatted together with the
		// end time into service_doctor_time.
		TextView serviceTime = (TextView) convertView.findViewById(R.id.item_service_time);
		Object beginTime = service.get("service_privider_work_begin_time");
		if (beginTime == null || "".equals(String.valueOf(beginTime))) {
			serviceTime.setVisibility(View.GONE);
		} else {
			serviceTime.setVisibility(View.VISIBLE);
			serviceTime.setText(mContext.getResources().getString(R.string.service_doctor_time,
					String.valueOf(beginTime), String.valueOf(service.get("service_privider_work_end_time"))));
		}
		return convertView;
	}
}
