/*
 * Adapts a list of maps into rows that show an icon and a label. The icon comes from AvatarManager
 * for the Integer under "service_type", and the label is the String under "service_type_name".
 * Rows are recycled, and each row's ViewCache in its tag looks up its child views only once.
 */
package com.pelverel.nvideo.ui.menu;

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

class MenuCommenServiceAdapter extends AbstractBaseAdapter {

	public MenuCommenServiceAdapter(Context context, List<?> list) {
		super(context, list);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache mCache = null;
		// Inflate only when no recycled row is offered; storing the cache in the tag lets later
		// reuse of this view skip both inflation and view lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_commen_service_item, null);
			mCache = new ViewCache(convertView);
			convertView.setTag(mCache);
		} else {
			mCache = (ViewCache)convertView.getTag();
		}
		
		// Each element of mDataList is taken to be a Map with the two keys read below; the cast is
		// unchecked, so another element type fails here at run time.
		Map<String, Object> mdata = (Map<String, Object>)mDataList.get(position);
		mCache.getPhoto().setImageResource(AvatarManager.getImageRes((Integer)mdata.get("service_type")));
		mCache.getName().setText((String)mdata.get("service_type_name"));
		return convertView;
	}
	
	/**
	 * Holds one row's child views, finding each lazily on first access and keeping it for every
	 * later bind of that row.
	 */
	static class ViewCache {
		private View baseView;
		private ImageView photo;
		private TextView name;
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public ImageView getPhoto() {
			if (photo == null) {
				photo = (ImageView)baseView.findViewById(R.id.photo);
			}
			return photo;
		}
		
		public TextView getName() {
			if (name == null) {
				name = (TextView)baseView.findViewById(R.id.item_name);
			}
			return name;
		}
	}
}
