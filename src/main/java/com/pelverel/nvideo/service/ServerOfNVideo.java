/*
 * Connects to the NVideo server and sends JSON messages over the current connection.
 * connectInThread and reconnectInThread run connect on a new thread. connect picks the release or
 * test host and port from resources, opens a ServerConnector and reports state 1 or 2 to the
 * listener; on success it also starts a ServerConnectorHandler thread for that connector.
 * sendMessage takes whatever connector ServerConnector.getServerConnector() returns, builds
 * {"method","receiver_id","data"} and returns the result of send.
 */
package com.pelverel.nvideo.service;

import android.content.res.Resources;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * NVideo 服务器：按设置（release 时用正式服务器，否则用测试服务器）建立连接并发送消息
 * <p>
 * 发送的消息：{"method":N,"receiver_id":"..","data":{..}}，receiver_id 只在指定接收者时出现。
 */
public class ServerOfNVideo {
	private static final String TAG = "ServerOfNVideo";

	/**
	 * 在新线程中连接服务器；已连接时再报告已连接（如网络断开又恢复而连接一直在）
	 */
	public static void connectInThread(final ServerConnectorHandler.ServerConnectionListener listener) {
		ServerConnector current = ServerConnector.getServerConnector();
		// A live connection is reported as state 1 on the calling thread, and no thread is
		// started.
		if (current != null && current.isConnected()) {
			listener.onServerStateChanged(1);
			return;
		}
		new Thread(TAG) {
			public void run() {
				connect(listener);
			}
		}.start();
	}

	/**
	 * 在新线程中关闭当前连接（不报告断开）并重新连接
	 */
	public static void reconnectInThread(final ServerConnectorHandler.ServerConnectionListener listener) {
		new Thread(TAG) {
			public void run() {
				ServerConnector current = ServerConnector.getServerConnector();
				if (current != null) {
					current.close();
				}
				connect(listener);
			}
		}.start();
	}

	private static void connect(ServerConnectorHandler.ServerConnectionListener listener) {
		Resources res = NVideoService.getContext().getResources();
		boolean release = ConfigOfApplication.isRelease;
		// Host and port both follow ConfigOfApplication.isRelease, so a release build always pairs
		// tcpReleaseServer with tcpServerPort.
		String host = res.getString(release ? R.string.tcpReleaseServer : R.string.tcpTestServer);
		int port = res.getInteger(release ? R.integer.tcpServerPort : R.integer.tcpServerPortTest);
		Log.d(TAG, "connect " + host + ":" + port);
		ServerConnector connector = new ServerConnector();
		// State 1 is reported before the handler thread starts. On failure only state 2 is
		// reported and no handler thread is started.
		if (connector.connect(host, port)) {
			listener.onServerStateChanged(1);
			new Thread(new ServerConnectorHandler(connector, listener), "ServerConnectorHandler").start();
		} else {
			listener.onServerStateChanged(2);
		}
	}

	public static boolean sendMessage(int msg) {
		return sendMessage(msg, null, null);
	}

	public static boolean sendMessage(int msg, Map data) {
		return sendMessage(msg, null, data);
	}

	public static boolean sendMessage(int msg, String receiverId, Map data) {
		ServerConnector connector = ServerConnector.getServerConnector();
		// Without a connector the message is dropped rather than queued, and the caller sees
		// false.
		if (connector == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("method", msg);
			if (receiverId != null) {
				json.put("receiver_id", receiverId);
			}
			if (data != null) {
				// The map becomes a nested object; for example sendMessage(7, {relative_qid: q})
				// sends {"method":7,"data":{"relative_qid":q}}.
				json.put("data", new JSONObject(data));
			}
			return connector.send(json.toString());
		} catch (JSONException e) {
			Log.e(TAG, "sendMessage " + msg, e);
			return false;
		}
	}
}
