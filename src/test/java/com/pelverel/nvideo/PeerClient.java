package com.pelverel.nvideo;

import com.pelverel.nvideo.service.ServerMessage;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import nvideo.server.NVideoServer;

/**
 * 测试自己的第二个终端：一条到服务器替身的连接，按协议收发消息（对方的手机或电视盒子）
 */
public final class PeerClient {
	private final Socket socket;
	private final Writer writer;
	private final BufferedReader reader;
	public String qid, id;

	/** 只连接，不激活（如等扫码登录的电视） */
	public PeerClient(AppHost host) throws Exception {
		socket = new Socket(InetAddress.getLoopbackAddress(), host.server.getPort());
		socket.setSoTimeout(10000);
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}

	/** 连接并用号码激活（terminalType 0 手机，1 电视） */
	public PeerClient(AppHost host, String phone, int terminalType) throws Exception {
		this(host);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("phone_number", phone);
		send(67, data);
		next(67);
		data.put("verify_code", host.server.getVerifyCode(phone));
		data.put("country_code", "1");
		data.put("terminal_type", String.valueOf(terminalType));
		send(68, data);
		Map<String, Object> registration = next(68).getData();
		qid = (String) registration.get("relative_qid");
		id = (String) registration.get("relative_id");
	}

	public void send(int method, Map<String, Object> data) throws Exception {
		send(method, null, data);
	}

	public void send(int method, String receiverId, Map<String, Object> data) throws Exception {
		JSONObject json = new JSONObject().put("method", method).put("data", new JSONObject(data));
		if (receiverId != null) {
			json.put("receiver_id", receiverId);
		}
		writer.write(json + "\n");
		writer.flush();
	}

	/** 读到给定消息号的消息为止（其间的其他消息丢弃），超时抛出异常 */
	public ServerMessage next(int method) throws Exception {
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				throw new SocketTimeoutException("closed");
			}
			if (!line.isEmpty()) {
				ServerMessage message = ServerMessage.decodeToMessage(line, ServerMessage.class);
				if (message.getMethod() == method) {
					return message;
				}
			}
		}
	}

	public void close() throws Exception {
		socket.close();
	}
}
