package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.pelverel.nvideo.phone.R;

/**
 * The resource pipeline: the checked-in R ids resolve to the written resources, by id and by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void pinnedIdsAndSettingsResolve() {
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		assertEquals("app_name", res.getResourceEntryName(R.string.app_name));
		ResourceManager.init(app);
		assertEquals(R.string.app_name, ResourceManager.getString("app_name"));
		assertEquals(R.id.activity_title, ResourceManager.getId("activity_title"));
		assertEquals(-1, ResourceManager.getLayout("no_such_layout"));
		assertEquals("127.0.0.1", res.getString(ResourceManager.getString("tcpReleaseServer")));
	}
}
