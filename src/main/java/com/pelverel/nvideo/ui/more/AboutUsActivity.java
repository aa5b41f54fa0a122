package com.pelverel.nvideo.ui.more;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class AboutUsActivity extends AbstractStandardActivity {


	@Override
	protected void init() {
		setContentView(ResourceManager.getLayout("os_more_aboutus_activity"));
		TextView tv = (TextView) findViewById(ResourceManager.getId("version_textview"));
		String version=getResources().getString(ResourceManager.getString("version_code"))+ConfigOfApplication.getAppVersionName();
		// The hardware codec suffix is added only on TV builds that have the codec turned on.
		if(ConfigOfApplication.isTv() && ConfigOfApplication.isHardwareCodecEnable()){
			version+=" "+getResources().getString(ResourceManager.getString("version_suffix_hardware_codec"));
		}
		// Non-release builds also get a test suffix.
		if(!ConfigOfApplication.isRelease){
			version+=" "+getResources().getString(ResourceManager.getString("version_suffix_test"));
		}
		tv.setText(version);
	}

	@Override
	public int getTitleId() {
		return ResourceManager.getString("more_aboutus");
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int type, ServerMessage message) {
	}
	/**
	 * This span gives every line the metrics of a plain Paint at the given text size, whatever
	 * text or font the line actually holds.
	 */
	private static class Height implements LineHeightSpan{
	    private Paint.FontMetricsInt fontMetrics;
		public Height(float size) {
	        Paint paint = new Paint();
	        paint.setTextSize(size);
	        // The metrics are read once here and copied into each line by chooseHeight().
	        fontMetrics = paint.getFontMetricsInt();
		}
		
		@Override
		public void chooseHeight(CharSequence text, int start, int end,
				int spanstartv, int v, Paint.FontMetricsInt fm) {
	        fm.top = fontMetrics.top;
	        fm.bottom = fontMetrics.bottom;
	        fm.ascent = fontMetrics.ascent;
	        fm.descent = fontMetrics.descent;
	        fm.leading = fontMetrics.leading;
		}
	}
}
