/*
 * Base class for the country-code picker. init sets the layout and replaces listResults with the
 * list passed in the "list_of_country_code" extra, so subclasses must call super.init before
 * reading it. If the extra is missing, listResults becomes null. The screen listens for no server
 * messages and ignores any it receives.
 */
package com.pelverel.nvideo.ui;

import com.pelverel.nvideo.R;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountryCodeListActivityAbstract extends  AbstractStandardActivity {
	protected List<HashMap<String, String>> listResults = new ArrayList<HashMap<String, String>>();
	

	@Override
	protected void init() {
		setContentView(ResourceManager.getLayout("os_country_code_list_activity"));
		this.listResults=(List<HashMap<String, String>>) getIntent().getSerializableExtra("list_of_country_code");
	}
	
	

	@Override
	protected int getTitleId() {
		return R.string.country_code_select_title;
	}


	@Override
	public int[][] getListeningMessages() {
		return new int[][] {};
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
	}


}
