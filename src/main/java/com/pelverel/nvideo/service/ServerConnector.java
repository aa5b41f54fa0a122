/*
 * One TCP connection per instance. connect blocks on the caller's thread, then a writer thread
 * drains a queue of lines and sends an empty line as a heartbeat whenever the queue stays empty
 * for one interval. ServerConnectorHandler does the reading through readLine. close marks the
 * connection closed only once, so only one party reports the end.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.kit.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 与服务器的 TCP 长连接：每行一条 UTF-8 JSON 消息
 * <p>
 * 发送线程依次写出排队的消息；一个心跳间隔内无消息可写时写一个空行作为心跳，服务器以空行回应。
 * 读超时为 心跳间隔 × IDEL_TIMEOUT_FACTOR，超时视为与服务器断开。
 */
public class ServerConnector {
	private static final String TAG = "ServerConnector";
	private static final int TIME_OUT_CONNECT = 10 * 1000;

	/** 读超时与心跳间隔之比，服务器可用 idel_time_out 修改 */
	public static int IDEL_TIMEOUT_FACTOR = 3;

	private static ServerConnector sServerConnector;

	/**
	 * Created unconnected, so an instance can connect only once, and a new connection needs a new
	 * ServerConnector.
	 */
	private final Socket mSocket = new Socket();
	private BufferedReader mReader;
	private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
	private volatile int mHeartBeatInterval = PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE;
	private volatile boolean isClosed;

	/** 当前的连接，未连接过时为null */
	public static ServerConnector getServerConnector() {
		return sServerConnector;
	}

	/**
	 * 在调用线程中连接服务器，成功后成为当前连接并启动发送线程
	 */
	boolean connect(String host, int port) {
		try {
			mSocket.connect(new InetSocketAddress(host, port), TIME_OUT_CONNECT);
			// The default interval of 60 times factor 3 gives a read timeout of 180000 ms.
			mSocket.setSoTimeout(mHeartBeatInterval * IDEL_TIMEOUT_FACTOR * 1000);
			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
			final Writer writer = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
			new Thread(TAG) {
				public void run() {
					writeLoop(writer);
				}
			}.start();
			// Published only after success, so getServerConnector never returns a connector whose
			// connect failed.
			sServerConnector = this;
			return true;
		} catch (IOException e) {
			Log.e(TAG, "connect " + host + ":" + port, e);
			close();
			return false;
		}
	}

	private void writeLoop(Writer writer) {
		try {
			while (!isClosed) {
				// The interval is read on each pass, so a changed interval applies from the next
				// wait.
				String line = mQueue.poll(mHeartBeatInterval, TimeUnit.SECONDS);
				writer.write(line == null ? "\n" : line + "\n");
				writer.flush();
			}
		} catch (Exception e) {
			Log.e(TAG, "writeLoop", e);
			// 关闭套接字，读线程随之报告断开
			try {
				mSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** 读一行，连接结束时返回null */
	String readLine() throws IOException {
		return mReader.readLine();
	}

	/** 排队发送一行，未连接时返回false */
	boolean send(String line) {
		return isConnected() && mQueue.offer(line);
	}

	boolean isConnected() {
		return !isClosed && mSocket.isConnected() && !mSocket.isClosed();
	}

	/**
	 * 主动关闭连接
	 * @return 之前是否未关闭（已关闭的连接不再报告状态）
	 */
	synchronized boolean close() {
		boolean wasOpen = !isClosed;
		isClosed = true;
		// Wakes a writer blocked in poll so it sees isClosed at once, instead of after a full
		// interval.
		mQueue.offer("");
		try {
			mSocket.close();
		} catch (IOException ignored) {
		}
		return wasOpen;
	}

	/**
	 * 修改心跳间隔（秒），读超时随之改变
	 */
	public void changeHeartBeatInterval(int interval) {
		mHeartBeatInterval = interval;
		try {
			// For example, interval 30 with factor 3 gives a read timeout of 90000 ms.
			mSocket.setSoTimeout(interval * IDEL_TIMEOUT_FACTOR * 1000);
		} catch (IOException e) {
			Log.e(TAG, "changeHeartBeatInterval", e);
		}
	}
}
