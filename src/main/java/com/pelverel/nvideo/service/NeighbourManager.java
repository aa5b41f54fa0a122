/*
 * Finds terminals on the local network over UDP. listen opens one socket on a fixed port and logs
 * every qid datagram it receives, while multicast and check send this account's qid through that
 * same socket, to subnet broadcast addresses or to one known LAN address. Sending does nothing
 * until listen has opened the socket. exit closes the socket, which ends the receive thread.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.kit.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 局域网邻居：在本网段广播自己的 qid，收听其他终端的广播，并直接向已绑定电视的局域网地址发送
 */
public class NeighbourManager {
	private static final String TAG = "NeighbourManager";
	private static final int PORT = 20140;

	private static DatagramSocket sSocket;

	/**
	 * 开始收听邻居的广播
	 */
	public static synchronized void listen() {
		if (sSocket != null) {
			return;
		}
		try {
			sSocket = new DatagramSocket(PORT);
			// Broadcast must be enabled on the socket before multicast can send to subnet
			// broadcast addresses.
			sSocket.setBroadcast(true);
		} catch (Exception e) {
			Log.e(TAG, "listen", e);
			return;
		}
		final DatagramSocket socket = sSocket;
		new Thread(TAG) {
			public void run() {
				byte[] buffer = new byte[256];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						// Blocks until a datagram arrives. Closing the socket in exit makes this
						// call throw, which is the only way the loop ends.
						socket.receive(packet);
						String qid = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
						Log.d(TAG, "neighbour " + qid + " at " + packet.getAddress());
					}
				} catch (Exception e) {
					Log.d(TAG, "listen end: " + e);
				}
			}
		}.start();
	}

	/**
	 * 向各网卡所在网段的广播地址发送自己的 qid
	 */
	public static void multicast() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InterfaceAddress address : ni.getInterfaceAddresses()) {
					// IPv6 entries have no broadcast address and are skipped here.
					if (address.getBroadcast() != null) {
						send(address.getBroadcast());
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "multicast", e);
		}
	}

	/**
	 * 直接向已绑定电视的局域网地址发送自己的 qid
	 */
	public static void check(String bindingTvQid, String localIpAddress) {
		if (bindingTvQid == null || localIpAddress == null || localIpAddress.length() == 0) {
			return;
		}
		try {
			send(InetAddress.getByName(localIpAddress));
		} catch (Exception e) {
			Log.e(TAG, "check", e);
		}
	}

	private static void send(final InetAddress address) {
		final DatagramSocket socket = sSocket;
		final String qid = AppRunningInfo.ACCOUNT_RELATIVE_QID;
		if (socket == null || qid == null) {
			return;
		}
		// A new thread per packet keeps network I/O off the caller's thread.
		new Thread(TAG) {
			public void run() {
				try {
					byte[] data = qid.getBytes("UTF-8");
					socket.send(new DatagramPacket(data, data.length, address, PORT));
				} catch (Exception e) {
					Log.e(TAG, "send " + address, e);
				}
			}
		}.start();
	}

	/**
	 * 停止收听
	 */
	public static synchronized void exit() {
		if (sSocket != null) {
			sSocket.close();
			sSocket = null;
		}
	}
}
