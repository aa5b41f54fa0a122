package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.NVideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J24: an unpaid renewal order stays open as failed; only a paid answer closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RenewOrderSubmitActivityTest {

	@Test
	public void onlyAPaidAnswerClosesTheOrder() throws Exception {
		// no service here: the order screen needs none
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(NVideoService.ACTION_SERVICE);
		Intent intent = new Intent().putExtra("cdkey_renewals_price", "30");
		RenewOrderSubmitActivity activity = Robolectric.buildActivity(RenewOrderSubmitActivity.class, intent).setup().get();

		submitAndWait(activity);
		assertEquals(activity.getString(R.string.renew_pay_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		PayTask.setResultStatusForTest("9000");
		try {
			submitAndWait(activity);
		} finally {
			PayTask.setResultStatusForTest(null);
		}
		assertEquals(activity.getString(R.string.renew_pay_success), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	private static void submitAndWait(RenewOrderSubmitActivity activity) throws InterruptedException {
		ShadowToast.reset();
		activity.findViewById(R.id.submit_order).performClick();
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
