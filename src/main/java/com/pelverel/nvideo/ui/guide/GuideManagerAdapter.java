/*
 * Supplies the guide pager's pages, creating each GuidePage on first request and caching it in an
 * array sized GUIDE_PAGE_COUNT, which is also the page count. release frees every page created so
 * far and empties the slots, so later getItem calls build fresh pages.
 */
package com.pelverel.nvideo.ui.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverel.nvideo.ResourceManager;

/**
 * 引导页适配器：三个引导页（GuidePage），每页显示图片 guide_page_0..2
 */
public class GuideManagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = "GuideManagerAdapter";

	private GuidePage[] mPages = new GuidePage[GuideManagerActivityAbstract.GUIDE_PAGE_COUNT];

	public GuideManagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (mPages[position] == null) {
			// Position 2, for example, looks up the drawable named guide_page_2.
			GuidePage page = new GuidePage();
			// 必须在页面创建视图之前设置图片 id
			page.setImageId(ResourceManager.getDrawable("guide_page_" + position));
			mPages[position] = page;
		}
		return mPages[position];
	}

	@Override
	public int getCount() {
		return mPages.length;
	}

	/**
	 * 释放各页的图片，引导结束时调用
	 */
	public void release() {
		for (int i = 0; i < mPages.length; i++) {
			if (mPages[i] != null) {
				mPages[i].release();
				mPages[i] = null;
			}
		}
	}
}
