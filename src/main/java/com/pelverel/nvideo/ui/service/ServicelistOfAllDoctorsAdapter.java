/*
 * Binds each row of the all-doctors list from a server map, reusing row views through a ViewCache
 * kept as the view's tag. Every row shows name, sex icon, department and level, workplace, monthly
 * charge and operation scope. It sets the qid's avatar and starts a download when the map carries
 * a usable timestamp. The more button opens ServicePrivateDoctorViewActivity with the row's map
 * under "NVideo" and the service type taken from the hosting activity's own intent, which are the
 * extras that screen's init reads.
 */
package com.pelverel.nvideo.ui.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 全部医生列表Adapter
 */
public class ServicelistOfAllDoctorsAdapter extends AbstractBaseAdapter {

	public ServicelistOfAllDoctorsAdapter(Context context, List<?> dataList) {
		super(context, dataList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		// A new row view is inflated with its ViewCache as tag; a recycled one reuses the cache
		// from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.service_of_all_doctor_item, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		// Each element must be a map keyed by server field names; the cast is unchecked.
		final Map<String, Object> service = (Map<String, Object>) mDataList.get(position);
		viewCache.getName().setText(String.valueOf(service.get("service_provider_name")));

		// "0" picks the female icon; any other value, including a missing key, picks the male
		// icon.
		if ("0".equals(String.valueOf(service.get("service_privider_sex")))) {
			viewCache.getItemSex().setBackgroundResource(R.drawable.sex_female);
		} else {
			viewCache.getItemSex().setBackgroundResource(R.drawable.sex_male);
		}

		// Concatenation prints a missing department or level as "null".
		viewCache.getItemOffice().setText(service.get("doctor_department") + " " +
		        service.get("doctor_level"));
		viewCache.getItemHospital().setText(
				String.valueOf(service.get("service_provider_workplace")));

		viewCache.getItemCost().setText(
				mContext.getResources().getString(R.string.service_charge_per_month,
				        String.valueOf(service.get("service_charge_per_month"))));

		// Unlike the detail screen, a missing scope appears here as the text "null".
		viewCache.getItemContent().setText(String.valueOf(service.get("doctor_operation_scope")));

		viewCache.getMoreButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, ServicePrivateDoctorViewActivity.class);
				mIntent.putExtra("NVideo", (Serializable) service);
				mIntent.putExtra("service_type",
				        ((Activity) mContext).getIntent().getStringExtra("service_type"));
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(mIntent);
			}
		});

		String qid = String.valueOf(service.get("relative_qid"));
		// The qid's avatar is set first; the download below may then replace it.
		AvatarManager.setAvaterOfSomebody(viewCache.getImageView(), null, qid, 0);
		
		String time = (String) service.get("avatar_last_modified_time");
		// The download needs a timestamp text that is non-empty, not "null" and a non-zero number,
		// and flags that are not a special qid; "flags" must hold an Integer for the cast.
		if (time != null && !"".equals(time) && !"null".equals(time)) {
			Long friendHeadPicLastModifyTime = Long.valueOf(time);
			if (friendHeadPicLastModifyTime != null && 0 != friendHeadPicLastModifyTime
					&& !RelativeInfo.isSpecialQid((Integer) service.get("flags"))) {
				// relative_id must be a String of digits; Long.parseLong throws
				// NumberFormatException otherwise.
				long sendId = Long.parseLong((String) service.get("relative_id"));
				String url = ConfigOfApplication.getDownLoadAddress(sendId,
						friendHeadPicLastModifyTime);
				AvatarManager.getInstance().showImageAsynOrNot(viewCache.getImageView(), url, qid,
						friendHeadPicLastModifyTime);
			}
		}
		return convertView;
	}

	/**
	 * 列表项控件缓存
	 */
	static class ViewCache {

		/**
		 * Root of the row; each getter finds its child in it on first call and keeps it in the
		 * matching field.
		 */
		private View baseView;

		/** 姓名 */
		private TextView name;
		/** 性别 */
		private ImageView item_sex;
		/** 科室,职称合并显示 */
		private TextView item_office;
		/** 医院 */
		private TextView item_hospital;
		/** 费用 */
		private TextView item_cost;
		/**
		 * Shows the doctor_operation_scope value.
		 */
		private TextView item_content;
		/**
		 * The view used as the "more" button, returned by getMoreButton.
		 */
		private ImageView item_view;
		/** 头像View */
		private ImageView photo;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getMoreButton() {
			if (item_view == null) {
				item_view = (ImageView) baseView.findViewById(R.id.item_view);
			}
			return item_view;
		}

		public ImageView getItemSex() {
			if (item_sex == null) {
				item_sex = (ImageView) baseView.findViewById(R.id.item_sex);
			}
			return item_sex;
		}

		public TextView getItemCost() {
			if (item_cost == null) {
				item_cost = (TextView) baseView.findViewById(R.id.item_cost);
			}
			return item_cost;
		}

		public TextView getItemHospital() {
			if (item_hospital == null) {
				item_hospital = (TextView) baseView.findViewById(R.id.item_hospital);
			}
			return item_hospital;
		}

		public TextView getItemOffice() {
			if (item_office == null) {
				item_office = (TextView) baseView.findViewById(R.id.item_office);
			}
			return item_office;
		}

		public TextView getItemContent() {
			if (item_content == null) {
				item_content = (TextView) baseView.findViewById(R.id.item_content);
			}
			return item_content;
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) baseView.findViewById(R.id.item_name);
			}
			return name;
		}

		public ImageView getImageView() {
			if (photo == null) {
				photo = (ImageView) baseView.findViewById(R.id.photo);
			}
			return photo;
		}
	}
}
