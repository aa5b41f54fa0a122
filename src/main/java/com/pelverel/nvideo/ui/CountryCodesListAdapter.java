/*
 * Shows a scrollable list of country codes, where each row is a map holding "first_letter",
 * "country_name" and "country_code". A letter header appears above the earliest row for each
 * letter. getView reuses recycled rows through a ViewCache stored as the row's tag, and the cache
 * looks up its three text views the first time each is asked for. Each header check scans the list
 * for the first row whose uppercased letter matches. Because only the earliest match gets a
 * header, the data must be grouped by first letter for every group to get its header.
 */
package com.pelverel.nvideo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryCodesListAdapter extends AbstractBaseAdapter{
	
	public CountryCodesListAdapter(Context context, List<?> dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache;
        if (convertView == null) {
            // Inflating with a null parent means the row's root layout parameters are not resolved
            // against the list.
            convertView = mInflater.inflate(ResourceManager.getLayout("os_country_code_list_item"), null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        
		// Each list element is assumed to be a String-to-String map; any other element type fails
		// this cast.
		@SuppressWarnings("unchecked")
		Map<String, String> countrycodeInfo = (HashMap<String, String>)mDataList.get(position); 
		// show the letter header only on the first item of each section
		if (position == getPositionForSection(getSectionForPosition(position))) {
			viewCache.getCatalog().setVisibility(View.VISIBLE);
			viewCache.getCatalog().setText(""+countrycodeInfo.get("first_letter"));
        } else {
        	// The header must be reset here because a recycled row may still show a header from
        	// its previous position; GONE also removes the space it took.
        	viewCache.getCatalog().setVisibility(View.GONE);
        }
		viewCache.getCountryCodeName().setText(String.valueOf(countrycodeInfo.get("country_name")));
		viewCache.getCountryCodeCode().setText(String.valueOf(countrycodeInfo.get("country_code")));
		return convertView;
        
	}
	
	/**
	 * Each call is a linear scan, and getView calls it once per bound row. It returns -1 when no
	 * row starts with the letter. Rows are compared by their uppercased first character, so a
	 * lowercase section never matches.
	 */
	public int getPositionForSection(char section) {
        for (int i = 0; i < mDataList.size(); i++) {  
		  String firstLetter=(((Map<String, String>) mDataList.get(i)).get("first_letter")).toString().toUpperCase(); 
		  int letter = firstLetter.charAt(0);  
		  if (letter == section) {  
              return i; 
		  }
		}  
        return -1;
    }
	
	/**
	 * Returns the uppercased first character of the row's "first_letter" value; this is the
	 * section key that getPositionForSection searches for.
	 */
	public char getSectionForPosition(int position) {  
        return ((Map<String, String>) mDataList.get(position)).get("first_letter").toUpperCase().charAt(0);  
    }  
	
	/**
	 * Holder kept in a row's tag so that repeated binds skip findViewById after each view's first
	 * lookup.
	 */
	static class ViewCache {
		private View baseView;
		private TextView catalog;
		private TextView country_code_name;
		private TextView country_code;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public TextView getCountryCodeCode() {
			if(country_code == null){
				country_code = (TextView) baseView.findViewById(ResourceManager.getId("country_code"));
			}
			return country_code;
		}
		
		public TextView getCountryCodeName() {
			if(country_code_name == null){
				country_code_name = (TextView) baseView.findViewById(ResourceManager.getId("item_name"));
			}
			return country_code_name;
		}
		
		public TextView getCatalog() {
				if(catalog == null){
					catalog = (TextView) baseView.findViewById(ResourceManager.getId("catalog"));
				}
			return catalog;
		}
		
	}
	
	
}
