/*
 * Reads lines from a ServerConnector until the stream ends or fails. It passes each non-empty line
 * to the listener and reports state 2 or 3 at the end.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.kit.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * 连接的读线程：把收到的每条消息交给监听者，连接结束时报告断开
 * <p>
 * 状态：1 已连接，2 连接失败或网络断开，3 服务器关闭连接或超时无应答。
 */
public class ServerConnectorHandler implements Runnable {
	private static final String TAG = "ServerConnectorHandler";

	/**
	 * 连接状态和服务器消息的监听者
	 */
	public interface ServerConnectionListener {
		void onServerStateChanged(int state);

		void onMessageReceived(String message);
	}

	private final ServerConnector mConnector;
	private final ServerConnectionListener mListener;

	ServerConnectorHandler(ServerConnector connector, ServerConnectionListener listener) {
		mConnector = connector;
		mListener = listener;
	}

	@Override
	public void run() {
		// Starts at 3, so both a clean end of stream and an idle timeout report 3.
		int state = 3;
		try {
			String line;
			while ((line = mConnector.readLine()) != null) {
				// 空行是心跳的回应
				if (line.length() != 0) {
					mListener.onMessageReceived(line);
				}
			}
		} catch (SocketTimeoutException e) {
			// This catch must stay before the IOException one, since SocketTimeoutException is a
			// subclass of IOException.
			Log.d(TAG, "idle time out");
		} catch (IOException e) {
			Log.e(TAG, "run", e);
			state = 2;
		}
		// Reports only when this close is the first, so a connection that close already ended
		// elsewhere stays silent.
		if (mConnector.close()) {
			mListener.onServerStateChanged(state);
		}
	}
}
