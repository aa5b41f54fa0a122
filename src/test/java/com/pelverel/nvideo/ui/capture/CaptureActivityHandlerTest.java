/*
 * Drives CaptureActivity's decode handler with one QR text per payload kind and checks which
 * screen starts and with which extras. Every scan goes through scan(), so a null intent means
 * nothing was launched; binary payloads come from payload().
 */
package com.pelverel.nvideo.ui.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * J13C/J19: each kind of scanned QR payload leads to its screen; an unknown one, or a web page on
 * another host than the app's server, keeps scanning.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityHandlerTest {

	@Test
	public void eachPayloadKindOpensItsScreen() throws Exception {
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity activity = controller.get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
		// The qid has twelve digits, and the expected phone_number is its first eleven, so the
		// last digit is dropped when the URL is built.
		AppRunningInfo.ACCOUNT_RELATIVE_QID = "139000000000";

		// A page on the server's host opens the web login screen, with country_code and
		// phone_number appended after the existing query.
		Intent web = scan(activity, "http://127.0.0.1/login?id=7");
		assertEquals(CaptureResultLoginWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/login?id=7&country_code=86&phone_number=13900000000", web.getStringExtra("html"));

		// For a type 1 payload, the first string becomes connect_token and the last becomes
		// previous_relative_qid; the middle one is not checked.
		Intent tv = scan(activity, payload(1, "tok", "86", "139000000001"));
		assertEquals(CaptureResultLoginActivity.class.getName(), tv.getComponent().getClassName());
		assertEquals("tok", tv.getStringExtra("connect_token"));
		assertEquals("139000000001", tv.getStringExtra("previous_relative_qid"));

		// Type 0 with a twelve-digit qid: the display extra keeps eleven digits, and the trailing
		// digit, 1 here, becomes terminal_type.
		Intent relative = scan(activity, payload(0, "138123456781"));
		assertEquals(CaptureResultRelativeActivity.class.getName(), relative.getComponent().getClassName());
		assertEquals("13812345678", relative.getStringExtra("relative_qid_for_display"));
		assertEquals(1, relative.getIntExtra("terminal_type", -1));

		// A bare digit string is read the same way, so its trailing 0 gives terminal_type 0.
		Intent plain = scan(activity, "138123456780");
		assertEquals("13812345678", plain.getStringExtra("relative_qid_for_display"));
		assertEquals(0, plain.getIntExtra("terminal_type", -1));

		// ShadowToast is reset after each pass so the next pass reads its own toast.
		for (String text : new String[] { "http://203.0.113.9/login?id=7", "hello" }) {
			assertNull(scan(activity, text));
			assertEquals(activity.getString(R.string.qrcode_format_error), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		controller.pause();
	}

	/**
	 * Drains the main looper so a posted launch happens, then returns the next started intent or
	 * null.
	 */
	private static Intent scan(CaptureActivity activity, String text) {
		activity.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The payload is writeInt's 4-byte big-endian type followed by each text with writeUTF's
	 * 2-byte length prefix. NO_WRAP keeps newlines out of the QR text.
	 */
	private static String payload(int type, String... texts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type);
		for (String text : texts) {
			out.writeUTF(text);
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}
}
