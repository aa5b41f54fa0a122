/*
 * Draws the service rows for ServiceManagerActivity. Each row's type is worked out from
 * service_type and common_service_flag, and SwipeMenuListView uses that type to build a different
 * swipe menu. One layout is inflated for every type, and a ViewCache stored in the view's tag
 * keeps the child lookups so recycled rows skip findViewById.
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

public class ServiceManagerAdapter extends AbstractBaseAdapter {

	public ServiceManagerAdapter(Context context, List<?> list) {
		super(context, list);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the four values 0 to 3 that getItemViewType returns.
		return 4;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		Map<String, Object> mService = (Map<String, Object>) getItem(position);
		// parseInt throws if service_type is not numeric text.
		boolean is_doctor = Integer.parseInt(String.valueOf(mService.get("service_type"))) == 0;
		boolean set_common =  "0".equals(String.valueOf(mService.get("common_service_flag")));
		// Example: service_type 0 with flag "0" gives 2; service_type 5 with flag "1" gives 1.
		return set_common ? (is_doctor ? 2 : 0) : (is_doctor ? 3 : 1);
	}
	
	/**
	 * Each getter looks up its child on the first call and keeps it for later calls on the same
	 * row view.
	 */
	static class ViewCache {
		private View baseView;
		private TextView letter;
		private View separator;
		private ImageView photo;
		private TextView name;
		private TextView forFree;
		private ImageView terminalType;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getTerminalType() {
			if (terminalType == null) {
				terminalType = (ImageView) baseView.findViewById(R.id.terminal_type);
			}
			return terminalType;
		}
		
		public TextView getForFree() {
			if (forFree == null) {
				forFree = (TextView) baseView.findViewById(R.id.for_free);
			}
			return forFree;
		}

		public TextView getLetter() {
			if (letter == null) {
				letter = (TextView) baseView.findViewById(R.id.catalog);
			}
			return letter;
		}

		public View getSeparator() {
			if (separator == null) {
				separator = baseView.findViewById(R.id.separator);
			}
			return separator;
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

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			// All four view types share this layout; only their swipe menus differ.
			convertView = mInflater.inflate(R.layout.menu_relative_book_item, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		Map<String, Object> service = (Map<String, Object>) mDataList.get(position);

		// 姓名
		TextView name = viewCache.getName();
		String serviceTypeName = String.valueOf(service.get("service_type_name"));
		name.setText(serviceTypeName);

		// 常用服务标记
		TextView forFree = viewCache.getForFree();
		// The common label shows only for flag "1" and is hidden otherwise, so a recycled view
		// does not keep an old label.
		if ("1".equals(String.valueOf(service.get("common_service_flag")))) {
			forFree.setVisibility(View.VISIBLE);
			forFree.setText(R.string.service_common);
		} else {
			forFree.setVisibility(View.GONE);
		}

		// 头像
		ImageView photo = viewCache.getImageView();
		// Here service_type must be stored as an Integer for the cast, unlike getItemViewType,
		// which reads it through String.valueOf.
		photo.setBackgroundResource(AvatarManager.getImageRes((Integer)service.get("service_type")));
		return convertView;
	}
}
