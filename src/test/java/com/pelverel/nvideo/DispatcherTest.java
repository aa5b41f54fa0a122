package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.db.TableCountryCode;
import com.pelverel.nvideo.service.NVideoService;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.ActivateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 服务器消息到界面的规则：分发者只交给列出该消息号、存活、在前台（或可在后台运行）的监听者；
 * 后台服务丢弃时间戳比上一条早的消息
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
	private AppHost host;

	/** 测试的监听者 */
	private static class Probe implements ServerMessageDispatcher.ServiceListener {
		final int[] row;
		final boolean alive, foreground, background;
		int received;

		Probe(int[] row, boolean alive, boolean foreground, boolean background) {
			this.row = row;
			this.alive = alive;
			this.foreground = foreground;
			this.background = background;
			ServerMessageDispatcher.getInstance().addListener(this);
		}

		public void onServiceStateChanged(int state) {
		}

		public boolean isForeground() {
			return foreground;
		}

		public boolean canBackgroundRunning() {
			return background;
		}

		public void releaseDirectly() {
		}

		public boolean isAlive() {
			return alive;
		}

		public int[][] getListeningMessages() {
			return new int[][] { row };
		}

		public void onMessageReceived(int msg, ServerMessage serverMessage) {
			received++;
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new AppHost().launch();
		assertTrue(host.runUntilForeground(ActivateActivity.class, 20000));
		// 激活界面请求的国家代码表已送达
		host.run(() -> TableCountryCode.getCountryName("1") != null);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void deliversOnlyListedNumbersToLiveListenersInFront() throws Exception {
		Probe listed = new Probe(new int[] { 88, 0, 1 }, true, true, false);
		Probe other = new Probe(new int[] { 165, 1, 1 }, true, true, false);
		Probe dead = new Probe(new int[] { 88, 1, 1 }, false, true, false);
		Probe behind = new Probe(new int[] { 88, 1, 1 }, true, false, false);
		Probe background = new Probe(new int[] { 88, 0, 0 }, true, false, true);
		// 未登录时改昵称：服务器以失败回应
		assertTrue(ServerMessageDispatcher.sendMessage(88, new HashMap<String, Object>()));
		assertTrue(host.runUntil(() -> listed.received == 1 && background.received == 1, 10000));
		assertEquals(0, other.received + dead.received + behind.received);
		assertEquals("Not logged in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceDropsAMessageOlderThanTheLastOne() throws Exception {
		Probe probe = new Probe(new int[] { 23, 0, 0 }, true, true, false);
		Method process = NVideoService.class.getDeclaredMethod("processServerMessage", String.class);
		process.setAccessible(true);
		long time = System.currentTimeMillis() + 3600000;
		String message = "{\"method\":23,\"state\":1,\"time_stamp\":\"%d\",\"data\":{\"relative_nickname\":\"%s\"}}";
		process.invoke(host.service, String.format(message, time, "new"));
		process.invoke(host.service, String.format(message, time - 1, "old"));
		host.runUntil(() -> false, 200);
		assertEquals("new", AppRunningInfo.ACCOUNT_RELATIVE_NAME);
		assertEquals(1, probe.received);
	}
}
