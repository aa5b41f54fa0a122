/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 通话（呼叫、应答、拒绝、挂断、忙、转电视、音视频操作、录像、多方通话）的消息。
 * 消息号与键见客户端 CallOutActivityAbstract、VideoActivityAbstract、MultiVideoActivityAbstract 的说明。
 * 通话与会议只存在内存中；房间数据由这里分配。
 */
package nvideo.server;

import static nvideo.server.NVideoServer.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CallMethods implements NVideoServer.Methods {
	/** 视频服务器的编号（替身只有一台） */
	private static final String SERVER_NO = "1";
	/** 接通后多久通知双方媒体已连通（27） */
	private static final long MEDIA_CONNECTED_DELAY = 1000;
	/** 通话结束到请求评价（92）：应用先关掉通话界面 */
	private static final long EVALUATE_DELAY = 1000;
	/** 视频质量预设：{id, 名称, 宽, 高, 帧率, 码率} */
	private static final Object[][] QUALITIES = { { 1, "Smooth", 320, 240, 10, 150000 },
			{ 2, "Standard", 640, 480, 15, 400000 }, { 3, "HD", 1280, 720, 20, 1000000 } };

	/** 一次一对一通话 */
	private static class Call {
		final NVideoServer.Account caller, callee;
		final long startTime = System.currentTimeMillis();
		/** 应答后分配，0 为还在呼叫 */
		int roomId;
		String callType;
		/** 正在录像的一方的 qid */
		final List<String> recording = new ArrayList<String>();

		Call(NVideoServer.Account caller, NVideoServer.Account callee) {
			this.caller = caller;
			this.callee = callee;
		}

		NVideoServer.Account peerOf(NVideoServer.Account a) {
			return a.qid.equals(caller.qid) ? callee : caller;
		}

		boolean between(String qid1, String qid2) {
			return Arrays.asList(caller.qid, callee.qid).containsAll(Arrays.asList(qid1, qid2));
		}
	}

	/** 一次多方通话：参加者（含发起者） */
	private static class Meeting {
		int roomId;
		final List<NVideoServer.Account> members = new ArrayList<NVideoServer.Account>();
	}

	private final NVideoServer server;
	private final List<Call> mCalls = new ArrayList<Call>();
	/** meeting_token -> 会议 */
	private final Map<String, Meeting> mMeetings = new HashMap<String, Meeting>();
	private int mNextRoomId = 1;

	CallMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		if (a == null) {
			return false;
		}
		String qid = data.optString("relative_qid");
		Call call = null;
		for (Call each : mCalls) {
			// 呼叫信令按对方找，其余找自己已接通的通话
			if (method <= 7 || method == 63 ? each.between(a.qid, qid) : each.roomId != 0 && each.between(a.qid, a.qid)) {
				call = each;
			}
		}
		switch (method) {
		case 3: // 呼叫请求：被叫在线时转给被叫
			NVideoServer.Account callee = server.accountOfQid(qid);
			if (callee == null || server.clientOf(qid) == null) {
				c.reply(method, 0, 0, "The relative is not online", null);
				return true;
			}
			mCalls.add(new Call(a, callee));
			Map<String, Object> request = map("relative_qid", a.qid);
			request.put("relative_name", a.nickname);
			request.put("call_type", data.optString("call_type", "1"));
			request.put("call_transferring", data.optString("call_transferring", "0"));
			push(callee, method, 1, null, a.qid, request);
			c.reply(method, 1, 0, null, map("relative_qid", qid));
			return true;
		case 4: // 被叫接听：向双方发房间数据
			if (call == null || call.callee != a || call.roomId != 0) {
				c.reply(method, 0, 0, "The call has ended", null);
				return true;
			}
			call.roomId = mNextRoomId++;
			call.callType = data.optString("call_type", "1");
			c.reply(method, 1, 0, null, room(call, call.caller));
			push(call.caller, method, 1, null, a.qid, room(call, call.callee));
			mediaConnectedLater(call);
			return true;
		case 6: // 被叫拒绝
		case 63: // 被叫忙
			if (call != null && call.callee == a && call.roomId == 0) {
				mCalls.remove(call);
				push(call.caller, method, 1, a.nickname + (method == 6 ? " refused the call" : " is busy"), a.qid,
						map("relative_qid", a.qid));
			} else if (method == 63 && server.accountOfQid(qid) != null) {
				// 忙着，不能接受转到电视的请求（5）：告诉请求者
				push(server.accountOfQid(qid), method, 1, a.nickname + " is busy", a.qid, map("relative_qid", a.qid));
			}
			return true;
		case 7: // 挂断或取消呼叫
			if (call != null) {
				mCalls.remove(call);
				push(call.peerOf(a), method, 1, a.nickname + " hung up", a.qid, map("relative_qid", a.qid));
				// 与服务者的通话结束：等双方都离开通话后请对方评价这次服务（evaluate_id 为替身自己的）
				for (NVideoServer.Account party : Arrays.asList(call.caller, call.callee)) {
					if (call.roomId != 0 && server.services.provides(call.peerOf(party).qid)) {
						String evaluateId = String.valueOf(call.roomId);
						later(EVALUATE_DELAY, () -> push(party, 92, 1, null, null, map("evaluate_id", evaluateId)));
					}
				}
			}
			return true;
		case 61: // 视频质量预设
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Object[] quality : QUALITIES) {
				Map<String, Object> row = new HashMap<String, Object>();
				String[] keys = { "video_quality_id", "video_quality_name", "video_width", "video_height", "video_fps",
						"video_bitrate" };
				for (int i = 0; i < keys.length; i++) {
					row.put(keys[i], quality[i]);
				}
				list.add(row);
			}
			c.reply(method, 1, 0, null, map("list_of_video_quality", list));
			return true;
		case 65: // 转为音频：关自己的摄像头
		case 69: // 转为视频：开自己的摄像头
			if (call == null) {
				c.reply(method, 0, 0, "Not in a call", null);
				return true;
			}
			Map<String, Object> operations = operations(method == 65 ? 2 : 4, a, null);
			c.reply(66, 1, 0, null, operations);
			push(call.peerOf(a), 66, 1, null, a.qid, operations);
			return true;
		case 113: // 请求录像
		case 114: // 停止录像
			boolean start = method == 113;
			if (call == null || start == call.recording.contains(a.qid)) {
				c.reply(method, 0, 0, call == null ? "Not in a call" : start ? "Already recording" : "Not recording", null);
				return true;
			}
			if (start) {
				call.recording.add(a.qid);
			} else {
				call.recording.remove(a.qid);
			}
			c.reply(method, 1, 0, null, map("record_video_type", data.optString("record_video_type", "0")));
			// 录像时在视频上叠加时间
			c.reply(115, 1, 0, null, map("timestamp_show", start ? "1" : "0"));
			return true;
		case 135: // 对方电视的局域网地址
			NVideoServer.Client tv = call == null ? null : server.clientOf(call.peerOf(a).qid);
			if (tv == null) {
				c.reply(138, 0, 0, "The relative is not online", null);
			} else {
				c.reply(138, 1, 0, null, map("local_ip_address", tv.socket.getInetAddress().getHostAddress()));
			}
			return true;
		case 16: // 电视已接受转移（已转发给请求者）：通知通话双方
			for (Call each : mCalls) {
				if (each.roomId == data.optInt("room_id") && "1".equals(data.optString("state"))) {
					moveToTv(each, a, data.optString("remote_id_for_video"));
				}
			}
			return true;
		case 141: // 发起多方通话
			meet(c, a, data.optJSONArray("list_of_relative_qid"));
			return true;
		case 142: // 应邀：接听或拒绝
		case 143: // 离开
			Meeting meeting = mMeetings.get(data.optString("meeting_token"));
			if (meeting == null || !meeting.members.contains(a)) {
				return true;
			}
			Map<String, Object> member = map("relative_id", a.id);
			if (method == 142) {
				member.put("state", data.optString("state"));
			}
			if (method == 143 || "0".equals(data.optString("state"))) {
				meeting.members.remove(a);
			}
			for (NVideoServer.Account other : meeting.members) {
				if (other != a) {
					push(other, method, 1, null, a.qid, member);
				}
			}
			if (meeting.members.size() <= 1) {
				mMeetings.values().remove(meeting);
			}
			return true;
		case 145: // 多方通话转到绑定的电视：电视加入会议
			Meeting joined = mMeetings.get(data.optString("meeting_token"));
			NVideoServer.Account box = a.box == null ? null : server.accountOfQid(a.box);
			if (joined == null || !joined.members.contains(a) || box == null || server.clientOf(box.qid) == null) {
				c.reply(method, 0, 0, joined == null ? "The meeting has ended" : "The TV box is not online", null);
				return true;
			}
			joined.members.add(box);
			Map<String, Object> move = new HashMap<String, Object>();
			for (String key : Arrays.asList("server_no", "room_id", "meeting_token", "relative_id_of_enlarge", "relative_id")) {
				move.put(key, data.opt(key));
			}
			push(box, method, 1, null, a.qid, move);
			c.reply(method, 1, 0, null, null);
			return true;
		default:
			return false;
		}
	}

	/** 一方的房间数据：peer 为对方 */
	private Map<String, Object> room(Call call, NVideoServer.Account peer) {
		Map<String, Object> room = map("server_no", SERVER_NO);
		room.put("room_id", call.roomId);
		room.put("time_stamp", String.valueOf(call.startTime));
		room.put("relative_id", peer.id);
		room.put("relative_qid", peer.qid);
		room.put("call_type", call.callType);
		return room;
	}

	/** 音视频操作（66）的数据：对 who 的摄像头和话筒做 operationCode（2 关、4 开摄像头，8 关、16 开话筒） */
	private static Map<String, Object> operations(int operationCode, NVideoServer.Account who, String switchType) {
		Map<String, Object> operation = map("operation_code", String.valueOf(operationCode));
		operation.put("remote_id_for_video", who.id);
		operation.put("remote_id_for_audio", who.id);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(operation);
		Map<String, Object> data = map("list_of_operation", list);
		if (switchType != null) {
			data.put("switch_type", switchType);
		}
		return data;
	}

	/** 通话转到 tv：转移的一方关掉自己的摄像头和话筒，对方改看、改听电视 */
	private void moveToTv(Call call, NVideoServer.Account tv, String videoOfPeer) {
		NVideoServer.Account mover = call.caller.id.equals(videoOfPeer) ? call.callee : call.caller;
		push(mover, 66, 1, null, tv.qid, operations(2 | 8, mover, "0"));
		push(call.peerOf(mover), 66, 1, null, tv.qid, operations(4 | 16, tv, null));
	}

	/** 接通一会儿后通知双方媒体已连通（27），通话已结束则不发 */
	private void mediaConnectedLater(final Call call) {
		later(MEDIA_CONNECTED_DELAY, () -> {
			if (mCalls.contains(call)) {
				push(call.caller, 27, 1, null, null, null);
				push(call.callee, 27, 1, null, null, null);
			}
		});
	}

	/** delay 毫秒后在服务器的锁内做 job */
	private void later(long delay, Runnable job) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (server) {
				job.run();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** 发起多方通话：在线的被邀请者与发起者组成会议，推给被邀请者 */
	private void meet(NVideoServer.Client c, NVideoServer.Account a, JSONArray qids) throws JSONException {
		Meeting meeting = new Meeting();
		meeting.members.add(a);
		for (int i = 0; qids != null && i < qids.length(); i++) {
			NVideoServer.Account invited = server.accountOfQid(qids.getString(i));
			if (invited != null && server.clientOf(invited.qid) != null && !meeting.members.contains(invited)) {
				meeting.members.add(invited);
			}
		}
		if (meeting.members.size() < 2) {
			c.reply(141, 0, 0, "Nobody is online", null);
			return;
		}
		meeting.roomId = mNextRoomId++;
		String token = a.qid + "-" + meeting.roomId;
		mMeetings.put(token, meeting);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (NVideoServer.Account member : meeting.members) {
			Map<String, Object> row = map("relative_id", member.id);
			row.put("relative_qid", member.qid);
			all.add(row);
		}
		Map<String, Object> data = map("server_no", SERVER_NO);
		data.put("room_id", meeting.roomId);
		data.put("meeting_token", token);
		data.put("relative_id", a.id);
		data.put("relative_qid", a.qid);
		data.put("list_of_relative", all);
		c.reply(141, 1, 0, null, data);
		for (NVideoServer.Account member : meeting.members) {
			if (member != a) {
				push(member, 141, 1, null, a.qid, data);
			}
		}
	}

	/** 推给该账号在线的终端 */
	private void push(NVideoServer.Account to, int method, int state, String desc, String sender, Map<String, ?> data) {
		NVideoServer.Client c = server.clientOf(to.qid);
		if (c != null) {
			c.send(server.envelope(method, state, 0, desc, sender, data).toString());
		}
	}
}
