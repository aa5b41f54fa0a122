/*
 * Parses one JSON line from the server into a Serializable message, rebuilding the data tree from
 * org.json objects into HashMap, ArrayList and plain values. This lets it travel in an Intent and
 * be read back with createServerMessage. A missing number field becomes 0, a missing text field
 * null, and missing data an empty map.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.kit.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 服务器发来的一条消息（应答或推送）
 * <p>
 * 一行 JSON：{"method":N,"state":S,"type":T,"desc":"..","time_stamp":"..","sender_id":"..","data":{..}}。
 * 对象解码为 HashMap，数组为 ArrayList，整数为 Integer（超出范围为 Long），布尔为 Boolean，字符串为 String。
 */
public class ServerMessage implements Serializable {
	private static final long serialVersionUID = 4012857362230816470L;
	private static final String TAG = "ServerMessage";

	private int method;
	private int state;
	private int type;
	private String desc;
	private String timeStamp;
	private String senderId;
	/**
	 * After toValue it holds only HashMap, ArrayList, String, boxed numbers, Boolean or null,
	 * which keeps the whole message serializable.
	 */
	private HashMap<String, Object> data;

	/**
	 * 解析一行消息文本，格式错误时返回null
	 */
	public static <T> T decodeToMessage(String message, Class<T> clazz) {
		try {
			JSONObject json = new JSONObject(message);
			ServerMessage serverMessage = new ServerMessage();
			serverMessage.method = json.optInt("method");
			serverMessage.state = json.optInt("state");
			serverMessage.type = json.optInt("type");
			serverMessage.desc = json.optString("desc", null);
			serverMessage.timeStamp = json.optString("time_stamp", null);
			serverMessage.senderId = json.optString("sender_id", null);
			JSONObject data = json.optJSONObject("data");
			serverMessage.data = data == null ? new HashMap<String, Object>() : toMap(data);
			// clazz must be ServerMessage or a supertype of it. Any other class makes cast throw
			// ClassCastException, which this catch does not handle.
			return clazz.cast(serverMessage);
		} catch (JSONException e) {
			Log.e(TAG, "decodeToMessage: " + message, e);
			return null;
		}
	}

	/**
	 * 从Intent中取回的消息
	 */
	public static ServerMessage createServerMessage(Serializable serializable) {
		// Throws ClassCastException for any other Serializable, and null passes through as null.
		return (ServerMessage) serializable;
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	/**
	 * Recurses, so nested objects and arrays at any depth become maps and lists. For example,
	 * {"a":[1,{"b":null}]} maps a to a list holding 1 and a map of b to null.
	 */
	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// org.json 已将整数解为 Integer 或 Long
		return value == JSONObject.NULL ? null : value;
	}

	public int getMethod() {
		return method;
	}

	/** 1 为成功 */
	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	/** 发送者的id，回复时作为接收者 */
	public String getRelativeIdForSend() {
		return senderId;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
