/*
 * Runs a guide in a ViewPager that moves on by itself. onCreate wires the pager and the page
 * indicator radio buttons, lets the subclass init() run, then posts the first timed message
 * carrying the current page index. Each message moves the pager one page on and reposts itself
 * with the next index. onPageSelected records the page on screen, so the handler can stop when the
 * user has swiped ahead. After the last page appears, two more 4-second delays pass and the
 * activity finishes with RESULT_OK; on TV the chain stops at the last page.
 */
package com.pelverel.nvideo.ui.guide;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Window;
import android.widget.RadioButton;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;

/**
 * 引导页面抽象类
 */
public abstract class GuideManagerActivityAbstract extends FragmentActivity implements OnPageChangeListener {
	private static final String TAG = "GuideManagerActivityAbstract";
	private static final int MESSAGE_NEXT_PAGE = 1;
	private static final int TIME_DELAYED_NEXT_PAGE = 4 * 1000;
	public static final int GUIDE_PAGE_COUNT = 3;
	
	private GuideManagerAdapter mGuideAdapter;
	protected ViewPager mPager;	
	protected RadioButton[] mRadioButtons = new RadioButton[GUIDE_PAGE_COUNT];
	protected int pageSelected = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(MESSAGE_NEXT_PAGE == msg.what) {
				int selected = (Integer) msg.obj;	
				Log.d(TAG, "pageSelected=" + pageSelected + ", selected=" + selected);

				/**
				 * 只有pageSelected不大于selected时才设置mPager
				 */
				if(selected < pageSelected) {
					return;
				}

				switch(selected) {
				case 0:	
				case 1:					
					mPager.setCurrentItem(selected+1, true); // 有过渡动画效果
					selected++;
					break;

				// Index 2 is already on screen, so this only counts up to 3. The reposted message
				// then reaches default and finishes; on TV nothing is posted and the guide stays
				// open.
				case 2:	
					selected++;
					if(ConfigOfApplication.isTv()) {
						return;
					}
					break;
					
				default:	
					finish();
					return;
				}	

				Message message = mHandler.obtainMessage(MESSAGE_NEXT_PAGE, selected);
				mHandler.sendMessageDelayed(message, TIME_DELAYED_NEXT_PAGE);
			}							
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceManager.getLayout("os_guide_manager_activity"));
		NVideoApp.getInstance().activityChanged(true);

		mGuideAdapter = new GuideManagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(ResourceManager.getId("guide_page_manager"));
		mPager.setAdapter(mGuideAdapter);	
		mPager.setOnPageChangeListener(this);

		// 导航page
		String[] radioButtonIds = {"guide_page_button_0", "guide_page_button_1", "guide_page_button_2",};	
		for(int i=0; i<radioButtonIds.length; i++) {
			RadioButton radioButton = (RadioButton)findViewById(ResourceManager.getId(radioButtonIds[i]));
			mRadioButtons[i] = radioButton;
		}

		init();

		// pageSelected is 0 unless init() changed it, so page 1 normally appears 4 seconds after
		// create.
		Message message = mHandler.obtainMessage(MESSAGE_NEXT_PAGE, pageSelected);
		mHandler.sendMessageDelayed(message, TIME_DELAYED_NEXT_PAGE);
	}

	/**
	 * 初始化数据
	 */
	protected abstract void init();
	
	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Also runs for the handler's own setCurrentItem calls, keeping its comparison current;
		// position must be below GUIDE_PAGE_COUNT to index mRadioButtons.
		pageSelected = position;
		mRadioButtons[position].requestFocus();
		mRadioButtons[position].setChecked(true);
	}

	@Override
	protected void onDestroy() {
		// Removed first so no queued message reaches mPager after it is set to null below.
		mHandler.removeMessages(MESSAGE_NEXT_PAGE);

		mPager.removeAllViews();
		mPager.setAdapter(null);
		mPager = null;

		mGuideAdapter.release();
		mGuideAdapter = null;

		for(int i=0; i<mRadioButtons.length; i++) {
			mRadioButtons[i] = null;
		}
		mRadioButtons = null;

		NVideoApp.getInstance().activityChanged(false);
		super.onDestroy();
	}

}
