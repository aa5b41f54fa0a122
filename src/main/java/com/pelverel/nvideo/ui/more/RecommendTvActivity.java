/*
 * Shows a tutorial image; tapping it opens the tutorial web page with an ACTION_VIEW intent. Any
 * exception from the launch, such as ActivityNotFoundException when no app handles the link, is
 * caught and ignored, so the tap then does nothing.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

/**
 * 推荐遥看教程
 * 
 */
public final class RecommendTvActivity extends AbstractStandardActivity
		implements View.OnClickListener {

	// 推荐遥看教程网页
	private final String RECOMMEND_TV_URL = "http://www.tvguide-demo.example/m/toTvHelp";

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int msgType, ServerMessage serverMessage) {
	}

	@Override
	protected void init() {
		setContentView(R.layout.more_recommend_tv_activity);
		ImageView recommendTV = (ImageView) findViewById(R.id.recommend_tv);
		recommendTV.setOnClickListener(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.more_recommend_tv;
	}

	@Override
	public void onClick(View v) {
		if (R.id.recommend_tv == v.getId()) {
			try {
				Uri uri = Uri.parse(RECOMMEND_TV_URL);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e) {
			}
		
		}
	}

}
