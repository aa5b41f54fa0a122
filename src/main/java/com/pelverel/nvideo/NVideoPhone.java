/*
 * Supplies the phone build's answers to NVideoApp's hooks: an indexed table of activity and
 * service classes, a mobile-data toast, the community service menu list and audio settings. Each
 * method answers from fixed values or static lookups, and init() does nothing.
 */
package com.pelverel.nvideo;

import android.media.AudioManager;

import com.pelverel.nvideo.service.NVideoServicePhone;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.CountryCodesListActivity;
import com.pelverel.nvideo.ui.call.CallInActivity;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.MultiVideoActivity;
import com.pelverel.nvideo.ui.call.VideoActivity;
import com.pelverel.nvideo.ui.guide.GuideManagerActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuRelativeBookAbstract;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.HashMap;
import java.util.List;

/**
 * 作为手机版的nvideo的Application
 * <p>
 */
public final class NVideoPhone extends NVideoApp {

	/**
	 * Position matters: getClassByIndex returns classes[index] directly, so index 0 gives
	 * CallInActivity and index 8 NVideoServicePhone. An index outside 0..8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Class<?>[] classes = { CallInActivity.class, CallOutActivity.class,
			VideoActivity.class, MultiVideoActivity.class,
			CountryCodesListActivity.class, ActivateActivity.class,
			MenuMain.class,GuideManagerActivity.class, NVideoServicePhone.class };

	@Override
	protected void init() {
	}

	@Override
	public void showMobileDataInfo() {
		// 提示用户正在使用流量
		if (4 == getState()
				&& ServerMessageDispatcher.getInstance().isMobileNetwork()) {
			// Shown only when the app state equals 4 and the dispatcher reports a mobile network.
			// Otherwise nothing is shown.
			ToastKit.showToast(com.pelverel.nvideo.phone.R.string.using_mobile_data);
		}
	}

	@Override
	public Class<?> getClassByIndex(int indexOfClass) {
		return classes[indexOfClass];
	}

	@Override
	public List<HashMap<String, Object>> getCommnunityServiceList() {
		List<HashMap<String, Object>> items = MenuRelativeBookAbstract
				.getSubMenuItemsOfCommunity();
		// Falls back to the common community items when the specific list is null or empty. The
		// result is null only if the fallback also returns null.
		if (items == null || items.isEmpty()) {
			items = MenuRelativeBookAbstract.getSubMenuItemsOfCommonCommunity();
		}
		return items;
	}
	
	@Override
	public int[] getAudioSetting() {
		// Three entries: the music stream, normal audio mode, and 0 as the third value.
		return new int[]{AudioManager.STREAM_MUSIC,AudioManager.MODE_NORMAL,0};
	}
}
