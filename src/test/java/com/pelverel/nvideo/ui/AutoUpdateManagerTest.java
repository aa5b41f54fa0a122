/*
 * Shows the update notice over a plain activity with update_mode 2 and checks that pressing Back
 * neither closes the dialog nor finishes the activity.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * J28: a forced update (update_mode "2") cannot be dismissed into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateManagerTest {

	@Test
	public void forcedNoticeStaysOnBack() {
		Activity host = Robolectric.setupActivity(Activity.class);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("update_mode", "2");
		data.put("app_version_name", "9.9");
		data.put("download_url", "http://127.0.0.1:9/nvideo.apk");
		// checkUpdateInfo must show the notice before it returns, as the latest dialog is read
		// right after; the download itself is never started here.
		new AutoUpdateManager(host, data, true).checkUpdateInfo();

		Dialog notice = ShadowDialog.getLatestDialog();
		notice.onBackPressed();
		assertTrue(notice.isShowing());
		assertFalse(host.isFinishing());
	}
}
