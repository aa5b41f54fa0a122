/*
 * Binds each row of a private-doctor list from a map, reusing row views through a ViewCache kept
 * as the view's tag. Rows whose service_personal_flag is "0" are free entries: they show a "free"
 * label and the default avatar and hide office, hospital, sex, days left and the more button.
 * Other rows show those fields and may start an avatar download. Because rows are recycled, each
 * branch sets visibility for the views it touches, so a row reused from the other kind still looks
 * right. The more button opens ServicePrivateDoctorView2Activity with the row's map and the
 * current service type.
 */
package com.pelverel.nvideo.ui.service;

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
 * 个性化服务中私人医生列表Adapter
 */
public class ServicePrivateDoctorsListAdapter extends AbstractBaseAdapter {

	public ServicePrivateDoctorsListAdapter(Context context, List<?> dataList) {
		super(context, dataList);
	}

	@SuppressWarnings("unchecked")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		// A new row view is inflated and given its ViewCache as tag; a recycled convertView
		// already carries one, so child lookups happen once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.service_of_doctor_item, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		// Each list element must be a map keyed by server field names; the cast is unchecked.
		final Map<String,Object> service = (Map<String, Object>) mDataList.get(position);

		viewCache.getName().setText(String.valueOf(service.get("service_provider_name")));

		TextView forFree = viewCache.getForFree();
		String qid = String.valueOf(service.get("relative_qid"));
        // The entry's "flags" value is cast to Integer, so the map must hold an Integer there or
        // the cast throws ClassCastException.
        AvatarManager.setAvaterOfSomebody(viewCache.getImageView(), null, qid, (Integer) service.get("flags"));

		// A personal flag of "0" marks a free entry; any other value, including a missing key,
		// takes the paid branch.
		if ("0".equals(String.valueOf(service.get("service_personal_flag")))) {
			forFree.setVisibility(View.VISIBLE);
			forFree.setText(R.string.for_free);

			viewCache.getItemOffice().setVisibility(View.GONE);
			viewCache.getItemHospital().setVisibility(View.GONE);
			viewCache.getItemSex().setVisibility(View.GONE);
			viewCache.getItemOffice().setVisibility(View.GONE);
			viewCache.getMoreButton().setVisibility(View.GONE);

			viewCache.getItemLeftTime().setVisibility(View.GONE);

			// Free entries get the default doctor avatar as background after the call above, and
			// no download is started for them.
			viewCache.getImageView().setBackgroundResource(R.drawable.avater_service_doctor_default);
		} else {
		    // The more button is shown again for paid rows, since a recycled free row left it
		    // gone.
		    viewCache.getMoreButton().setVisibility(View.VISIBLE);

			forFree.setVisibility(View.GONE);

			// Paid entries show department and level, workplace, the sex icon and the days left
			// (also in a row that a free entry hid them in).
			viewCache.getItemOffice().setVisibility(View.VISIBLE);
			viewCache.getItemHospital().setVisibility(View.VISIBLE);
			viewCache.getItemSex().setVisibility(View.VISIBLE);
			viewCache.getItemLeftTime().setVisibility(View.VISIBLE);
			viewCache.getItemOffice().setText(service.get("doctor_department") + " " +
			        service.get("doctor_level"));
			viewCache.getItemHospital().setText(String.valueOf(service.get(
					"service_provider_workplace")));
			if ("0".equals(String.valueOf(service.get("service_privider_sex")))) {
				viewCache.getItemSex().setBackgroundResource(R.drawable.sex_female);
			} else {
				viewCache.getItemSex().setBackgroundResource(R.drawable.sex_male);
			}

			// Remaining days fill the service_left_time string; a missing value shows as "null".
			viewCache.getItemLeftTime().setText(
					mContext.getResources().getString(R.string.service_left_time,
					        String.valueOf(service.get("service_provide_left_days"))));

			// The avatar is fetched only when the timestamp text is non-empty, not "null", parses
			// to a non-zero number and the flags are not a special qid; for example time "12345"
			// with relative_id "678" builds the address from 678 and 12345.
			String time = (String) service.get("avatar_last_modified_time");
			if (time != null && !"".equals(time) && !"null".equals(time)) {
				Long friendHeadPicLastModifyTime = Long.valueOf(time);
				if (friendHeadPicLastModifyTime != null && 0 != friendHeadPicLastModifyTime
						&& !RelativeInfo.isSpecialQid((Integer) service.get("flags"))) {
					// relative_id must be a String of digits here; Long.parseLong throws
					// NumberFormatException otherwise.
					long sendId = Long.parseLong((String) service.get("relative_id"));
					String url = ConfigOfApplication.getDownLoadAddress(sendId,
							friendHeadPicLastModifyTime);
					AvatarManager.getInstance().showImageAsynOrNot(viewCache.getImageView(), url,
							qid, friendHeadPicLastModifyTime);
				}
			}
		}
		// The service-time line is handled for free and paid rows alike: shown when a begin time
		// exists, hidden otherwise, which also resets recycled rows.
		Object beginTime = service.get("service_privider_work_begin_time");
		if (beginTime != null && !"".equals(beginTime)) {
			viewCache.getItemServiceTime().setVisibility(View.VISIBLE);
			viewCache.getItemServiceTime().setText(
					mContext.getResources().getString(R.string.service_doctor_time, String.valueOf(beginTime),
					        String.valueOf(service.get("service_privider_work_end_time"))));
		} else {
			viewCache.getItemServiceTime().setVisibility(View.GONE);
		}

		// A new listener is attached on every bind so a click uses this position's map, not the
		// map the recycled row showed before.
		viewCache.getMoreButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, ServicePrivateDoctorView2Activity.class);
				mIntent.putExtra("NVideo", (Serializable) service);
				// The type is read from a static field of ServiceListOfSomeTypeActivity and turned
				// into a String by concatenation.
				mIntent.putExtra("service_type",
				        ServiceListOfSomeTypeActivity.serviceType + "");
				// With FLAG_ACTIVITY_CLEAR_TOP, if the detail screen is already in the task,
				// Android clears the activities above it and reuses it.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(mIntent);
			}
		});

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

		/** 免费 */
		private TextView forFree;
		/** 姓名 */
		private TextView name;
		/** 性别 */
		private ImageView item_sex;
		/** 科室,职称合并,用于显示 */
		private TextView item_office;
		/** 医院 */
		private TextView item_hospital;
		/** 时间图标 */
		private ImageView item_time;
		/**
		 * The view used as the "more" button, returned by getMoreButton.
		 */
		private ImageView item_view;
		/** 服务时间 */
		private TextView item_service_time;
		/** 剩余时间 */
		private TextView item_left_time;
		/** 头像View */
		private ImageView photo;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public ImageView getMoreButton() {
			if(item_view == null) {
				item_view = (ImageView) baseView.findViewById(R.id.item_view);
			}
			return item_view;
		}

		public ImageView getItemTime() {
			if(item_time == null) {
				item_time = (ImageView) baseView.findViewById(R.id.item_time);
			}
			return item_time;
		}

		public ImageView getItemSex() {
			if(item_sex == null) {
				item_sex = (ImageView) baseView.findViewById(R.id.item_sex);
			}
			return item_sex;
		}

		public TextView getItemLeftTime() {
			if(item_left_time == null) {
				item_left_time = (TextView) baseView.findViewById(R.id.item_left_time);
			}
			return item_left_time;
		}

		public TextView getItemServiceTime() {
			if(item_service_time == null) {
				item_service_time = (TextView) baseView.findViewById(R.id.item_service_time);
			}
			return item_service_time;
		}

		public TextView getItemHospital() {
			if(item_hospital == null) {
				item_hospital = (TextView) baseView.findViewById(R.id.item_hospital);
			}
			return item_hospital;
		}

		public TextView getItemOffice() {
			if(item_office == null) {
				item_office = (TextView) baseView.findViewById(R.id.item_office);
			}
			return item_office;
		}

		public TextView getForFree() {
			if(forFree == null) {
				forFree = (TextView) baseView.findViewById(R.id.for_free);
			}
			return forFree;
		}

		public TextView getName() {
			if(name == null){
				name = (TextView) baseView.findViewById(R.id.item_name);
			}
			return name;
		}

		public ImageView getImageView() {
			if(photo == null) {
				photo = (ImageView) baseView.findViewById(R.id.photo);
			}
			return photo;
		}
	}

}
