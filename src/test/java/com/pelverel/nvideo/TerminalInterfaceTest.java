/*
 * Checks TerminalInterface's number checks and parsing after init with a SIM country of cn, and
 * checks that NVideoApp only builds a popup-dialog intent while its state is idle. The anonymous
 * NVideoApp stubs out init and the abstract members so its state logic can run without starting
 * the app.
 */
package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.service.ServerMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

/**
 * Number checks and parsing of the terminal, and the app state that decides the popup dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalInterfaceTest {

	@Test
	public void mobileNumbersAreCheckedAndParsedForTheTerminalCountry() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before init, which the test relies on for the local country that the one-argument
		// check and parseMobilePhoneNumber use.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
		TerminalInterface.init(app);
		assertTrue(TerminalInterface.isRealMobilePhoneNumber("13812345678", "86"));
		assertFalse(TerminalInterface.isRealMobilePhoneNumber("13812345678", "44"));
		assertTrue(TerminalInterface.isRealMobilePhoneNumber("13812345678"));
		// 不是本国号码时按带国家代码的号码解析
		assertNull(TerminalInterface.parseMobilePhoneNumber("447911123456"));
		Phonenumber.PhoneNumber number = TerminalInterface.parseMobilePhoneNumberAddLeading("447911123456");
		assertEquals(44, number.getCountryCode());
		assertEquals(7911123456L, number.getNationalNumber());
		assertEquals(13812345678L, TerminalInterface.parseMobilePhoneNumberAddLeading("13812345678").getNationalNumber());
		// A qid is the number plus one terminal digit; here the trailing 1 gives type 1.
		assertEquals(1, TerminalInterface.getTerminalType("138123456781"));
	}

	@Test
	public void popupDialogCarriesItsExtrasOnlyWhileIdle() {
		NVideoApp app = new NVideoApp() {
			@Override protected void init() {}
			@Override public void showMobileDataInfo() {}
			@Override public Class<?> getClassByIndex(int indexOfClass) { return null; }
			@Override public List<HashMap<String, Object>> getCommnunityServiceList() { return null; }
			@Override public int[] getAudioSetting() { return null; }
		};
		Context context = RuntimeEnvironment.getApplication();
		ServerMessage message = ServerMessage.decodeToMessage(
				"{\"method\":92,\"data\":{\"evaluate_id\":\"7\"}}", ServerMessage.class);
		// After activityChanged(true) the state is 1, and the intent carries dialog_id,
		// relative_qid, the evaluate_id from the message data, and the message object itself.
		app.activityChanged(true);
		assertEquals(1, app.getState());
		Intent intent = app.createPopupDialogIntent(context, 2, "138123456780", message);
		assertEquals(2, intent.getIntExtra("dialog_id", 0));
		assertEquals("138123456780", intent.getStringExtra("relative_qid"));
		assertEquals("7", intent.getStringExtra("evaluate_id"));
		assertSame(message, intent.getSerializableExtra("ServerMessage"));
		// With a call going on the state becomes 4, which is not idle, so no intent is made and
		// the result is null.
		app.callChanged(true);
		assertEquals(4, app.getState());
		assertFalse(app.isIdleState());
		assertNull(app.createPopupDialogIntent(context, 3, "138123456780", message));
	}
}
