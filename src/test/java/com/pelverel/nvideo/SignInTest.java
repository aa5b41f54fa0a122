/*
 * Drives the whole app through AppHost, starting from its own startup screen, and checks sign-in,
 * activation, number change, the update offer and forced sign-out against host.server. setUp
 * builds a fresh AppHost and tearDown closes it, so the service, the connection and the server's
 * records last for one test only. relaunchTo and submit are shared steps: relaunchTo closes every
 * screen but keeps the service, and submit fills the activation form with the code that
 * host.server recorded. Several checks read private NVideoService fields by reflection
 * (mServiceState, mConnectListener, mHandler), so renaming those fields breaks these tests.
 */
package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableCountryCode;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.NVideoService;
import com.pelverel.nvideo.service.ServerConnectorHandler;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.more.AccountInfoActivity;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * 启动与登录（J2）、激活与更换号码（J3）、升级提示（J28），都从应用自己的启动界面开始
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Account qids here are the number followed by 0, as the checks on
	 * AppRunningInfo.ACCOUNT_RELATIVE_QID show; OTHER is only the new number used when the number
	 * is changed.
	 */
	private static final String PHONE = "2015550123", OTHER = "2015550124";
	/**
	 * Rebuilt for every test; all helpers reach the app, the service and the server through it.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** 关闭所有界面（后台服务和连接留着），再从启动界面启动，运行到 cls 在前面；其间不应出现激活界面 */
	private void relaunchTo(final Class<? extends Activity> cls) throws Exception {
		// Finishes the top activity and waits up to five seconds for it to leave the front, one at
		// a time, so the loop ends only when no activity is in the foreground.
		while (host.foreground() != null) {
			final Activity top = host.foreground();
			top.finish();
			assertTrue(host.runUntil(() -> host.foreground() != top, 5000));
		}
		host.launch();
		// A one-element array lets the lambda below record that the activation screen appeared,
		// since lambdas cannot assign captured locals.
		final boolean[] activation = { false };
		// Activation must never show for a signed-in account, not even briefly, so every poll is
		// checked and not just the last one; on timeout the message names the activity in front.
		assertTrue("in front: " + host.foreground(), host.runUntil(() -> {
			activation[0] |= host.foreground() instanceof ActivateActivity;
			return cls.isInstance(host.foreground());
		}, 20000));
		assertFalse(activation[0]);
	}

	/** 在激活界面填号码、取验证码，填入服务器记下的验证码（right 为 false 时填另一个）并确认 */
	private void submit(final Activity activity, final String phone, boolean right) throws Exception {
		((EditText) activity.findViewById(R.id.phone_number_edittext)).setText(phone);
		// The code request travels over the service connection, so the test polls up to ten
		// seconds until the server has a code for this phone.
		activity.findViewById(R.id.get_activate_code_button).performClick();
		assertTrue(host.runUntil(() -> host.server.getVerifyCode(phone) != null, 10000));
		// The wrong code is the right one plus one, wrapped to four digits: 0412 becomes 0413 and
		// 9999 becomes 0000, so it differs from the code that was sent.
		String sent = host.server.getVerifyCode(phone);
		((EditText) activity.findViewById(R.id.activate_code_edittext))
				.setText(right ? sent : String.format("%04d", (Integer.parseInt(sent) + 1) % 10000));
		((CheckBox) activity.findViewById(R.id.agree_checkbox)).setChecked(true);
		// The agreement box is ticked before OK is pressed; waiting for the result (next screen or
		// toast) is left to the caller.
		activity.findViewById(R.id.ok_button).performClick();
	}

	@Test
	public void activatedAccountSignsInStraightToTheMainMenu() throws Exception {
		host.activate(PHONE);
		// host.activate signs the number in, and the saved qid is that number with 0 appended.
		assertEquals(PHONE + "0", AppRunningInfo.ACCOUNT_RELATIVE_QID);
		// 服务器替身按保存的 qid 认出账号：直接进入主菜单
		relaunchTo(MenuMain.class);
		assertEquals(PHONE + "0", AppRunningInfo.ACCOUNT_RELATIVE_QID);
		assertTrue(MenuMain.isRunning());
		// 网络断开又恢复：后台服务又报告已连接
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// mServiceState is private, so it is read by reflection on host.service.
		Field state = NVideoService.class.getDeclaredField("mServiceState");
		state.setAccessible(true);
		// Null first drops the network, then the saved info restores it; each step broadcasts
		// CONNECTIVITY_ACTION so the service checks again, then the test waits up to ten seconds
		// for the matching state.
		for (NetworkInfo info : new NetworkInfo[] { null, network }) {
			shadowOf(cm).setActiveNetworkInfo(info);
			host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Computed outside the lambda so that the lambda captures an effectively final value.
			int expected = info == null ? NVideoService.SERVICE_STATE_DISCONNECTED : NVideoService.SERVICE_STATE_CONNECTED;
			assertTrue(host.runUntil(() -> expected == state.getInt(host.service), 10000));
		}
	}

	@Test
	public void activationAfterTheSystemDestroyedTheStartupScreenOpensTheMainMenu() throws Exception {
		// 不是第一次启动（没有引导页）；启动界面在激活界面之下被系统销毁
		ConfigOfRunning config = ConfigOfRunning.load();
		// Saving the current version code marks the app as launched before, so StartupActivity
		// skips the guide pages and goes straight to activation.
		config.versionCode = ConfigOfApplication.getAppVersionCode();
		ConfigOfRunning.save(config);
		// Built through Robolectric rather than host.launch so the test holds the controller and
		// can destroy the startup screen below.
		ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		assertTrue(host.runUntilForeground(ActivateActivity.class, 20000));
		Activity activity = host.foreground();
		// Destroying the startup screen while activation is in front is how the test reproduces
		// the system reclaiming it.
		startup.pause().stop().destroy();
		assertFalse(StartupActivity.isRunning());
		submit(activity, PHONE, true);
		assertTrue(host.runUntilForeground(AccountInfoActivity.class, 20000));
	}

	@Test
	public void failedCountryTableReplyKeepsTheTable() throws Exception {
		host.launch();
		assertTrue(host.runUntilForeground(ActivateActivity.class, 20000));
		Activity activity = host.foreground();
		// Waits until the country table is loaded, i.e. until code 1 maps to United States.
		host.run(() -> "United States".equals(TableCountryCode.getCountryName("1")));
		// 服务器回复国家代码表失败，没有表
		Field field = NVideoService.class.getDeclaredField("mConnectListener");
		field.setAccessible(true);
		((ServerConnectorHandler.ServerConnectionListener) field.get(host.service))
				.onMessageReceived("{\"method\":165,\"state\":0,\"desc\":\"busy\"}");
		// Runs everything the listener posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("United States", TableCountryCode.getCountryName("1"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wrongCodeShowsTheServersTextAndStays() throws Exception {
		host.launch();
		assertTrue(host.runUntilForeground(ActivateActivity.class, 20000));
		Activity activity = host.foreground();
		// With a wrong code the toast must carry the server's text, and the same activation screen
		// must stay in front.
		submit(activity, PHONE, false);
		assertTrue(host.runUntil(() -> "The verify code is wrong".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(activity == host.foreground() && !activity.isFinishing());
	}

	@Test
	public void changesTheNumberFromTheMoreTab() throws Exception {
		MenuMain menu = host.activate(PHONE);
		// The list under radio_button3 is built later, so the test waits for it before clicking
		// position 2, which opens the activation screen.
		menu.findViewById(R.id.radio_button3).performClick();
		assertTrue(host.runUntil(() -> menu.findViewById(R.id.listview) != null, 5000));
		ListView list = (ListView) menu.findViewById(R.id.listview);
		list.performItemClick(null, 2, 2);
		assertTrue(host.runUntilForeground(ActivateActivity.class, 5000));
		submit(host.foreground(), OTHER, true);
		// 新的主菜单打开改名提示，原来的主菜单关闭
		assertTrue(host.runUntilForeground(AccountInfoActivity.class, 20000));
		// The old menu finishes at once but is destroyed later; MenuMain.isRunning still holds
		// because the new menu is alive.
		assertTrue(menu.isFinishing());
		assertTrue(host.runUntil(() -> menu.isDestroyed(), 5000) && MenuMain.isRunning());
		assertEquals(OTHER + "0", AppRunningInfo.ACCOUNT_RELATIVE_QID);
		// 新号码登录：直接进入主菜单
		relaunchTo(MenuMain.class);
		assertEquals(OTHER + "0", AppRunningInfo.ACCOUNT_RELATIVE_QID);
	}

	@Test
	public void newerVersionIsOfferedAfterSignIn() throws Exception {
		host.activate(PHONE);
		// An update one version above the installed one, with version name 9.9, is offered by the
		// server at the next sign-in, so the relaunch ends at StandardDialogActivity instead of
		// the main menu.
		host.server.offerUpdate(ConfigOfApplication.getAppVersionCode() + 1, "9.9", "0");
		relaunchTo(StandardDialogActivity.class);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(((TextView) notice.findViewById(R.id.message)).getText().toString().contains("9.9"));
		// 升级：下载完安装包交给安装程序
		notice.findViewById(R.id.positiveButton).performClick();
		// Waits for the first intent in host.outside; it must carry the Android package archive
		// type so the system installer takes the download.
		host.run(() -> !host.outside.isEmpty());
		assertEquals("application/vnd.android.package-archive", host.outside.get(0).getType());
	}

	@Test
	public void signInOnAnotherPhoneForcesThisOneOut() throws Exception {
		MenuMain menu = host.activate(PHONE);
		// A second client signing in with the same number and closing at once makes the server
		// push the sign-out to this device.
		new PeerClient(host, PHONE, 0).close();
		// 推送 1：界面关闭；服务 6 秒后 System.exit，测试在那之前取消它
		Field field = NVideoService.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		final Handler handler = (Handler) field.get(host.service);
		// Each poll removes any pending 103 message, so the delayed System.exit never runs and
		// ends the test run; the poll succeeds on the first pass that found one.
		assertTrue(host.runUntil(() -> {
			boolean exiting = handler.hasMessages(103);
			handler.removeMessages(103);
			return exiting;
		}, 10000));
		assertTrue(menu.isFinishing());
	}
}
