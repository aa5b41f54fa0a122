/*
 * Checks how ServerMessage decodes JSON, and runs a ServerConnector against an NVideoServer on a
 * free local port. ServerConnectorHandler reads on its own thread and hands both state changes and
 * message strings to the test through a blocking queue.
 */
package com.pelverel.nvideo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelverel.nvideo.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nvideo.server.NVideoServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConnectorTest {

	@Test
	public void decodesToTheTypesThatCallersCast() {
		// Numbers that fit an int decode as Integer and larger ones as Long, objects as HashMap,
		// arrays as ArrayList and JSON null as null, which are the types callers cast to.
		ServerMessage m = ServerMessage.decodeToMessage("{\"method\":23,\"state\":1,\"time_stamp\":\"5\",\"sender_id\":\"x\","
				+ "\"data\":{\"a\":[{\"b\":true}],\"small\":7,\"big\":1700000000000,\"s\":\"t\",\"n\":null}}", ServerMessage.class);
		assertEquals(23, m.getMethod());
		assertEquals("5", m.getTimeStamp());
		assertEquals("x", m.getRelativeIdForSend());
		HashMap<?, ?> row = (HashMap<?, ?>) ((java.util.ArrayList<?>) m.getData().get("a")).get(0);
		assertEquals(Boolean.TRUE, row.get("b"));
		assertEquals(Integer.valueOf(7), m.getData().get("small"));
		assertEquals(Long.valueOf(1700000000000L), m.getData().get("big"));
		assertNull(m.getData().get("n"));
		// A message without data gives an empty map, and text that is not JSON gives null, not an
		// exception.
		assertTrue(ServerMessage.decodeToMessage("{\"method\":1}", ServerMessage.class).getData().isEmpty());
		assertNull(ServerMessage.decodeToMessage("not json", ServerMessage.class));
	}

	@Test
	public void talksToTheServerAndReportsItsEnd() throws Exception {
		// Binding port 0 and closing it finds a free port for the server.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		NVideoServer server = new NVideoServer(port);
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		ServerConnector connector = new ServerConnector();
		assertTrue(connector.connect(RuntimeEnvironment.getApplication().getString(R.string.tcpTestServer), port));
		// Events holds Integer states and String messages, which the test casts as needed.
		new Thread(new ServerConnectorHandler(connector, new ServerConnectorHandler.ServerConnectionListener() {
			public void onServerStateChanged(int state) {
				events.add(state);
			}

			public void onMessageReceived(String message) {
				events.add(message);
			}
		})).start();

		assertTrue(connector.send("{\"method\":165}"));
		// Waits up to five seconds; method 165 comes back with state 1 and a list_of_country_code
		// whose codes are strings.
		ServerMessage reply = ServerMessage.decodeToMessage((String) events.poll(5, TimeUnit.SECONDS), ServerMessage.class);
		assertEquals(165, reply.getMethod());
		assertEquals(1, reply.getState());
		List<?> countries = (List<?>) reply.getData().get("list_of_country_code");
		assertTrue(((HashMap<?, ?>) countries.get(0)).get("country_code") instanceof String);

		server.close();
		// Closing the server makes the handler report state 3, after which send returns false.
		assertEquals(3, events.poll(5, TimeUnit.SECONDS));
		assertTrue(!connector.send("{\"method\":165}"));
	}
}
