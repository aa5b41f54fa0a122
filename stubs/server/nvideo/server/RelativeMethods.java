/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 亲友（查找、添加、删除、改名、常用、邀请）的消息。
 * 亲友录有变化（12、13、56、140）后向该终端推送整本亲友录 150，下次刷新即可看到。
 */
package nvideo.server;

import static nvideo.server.NVideoServer.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RelativeMethods implements NVideoServer.Methods {
	/** 常用亲友的标志 */
	private static final int FLAG_COMMON = 0x80;
	private final NVideoServer server;
	/** 账号 qid -> 设为常用的亲友 qid */
	private final Map<String, Set<String>> mCommon = new HashMap<String, Set<String>>();
	/** 账号 qid -> 邀请过的号码 */
	private final Map<String, Set<String>> mInvited = new HashMap<String, Set<String>>();

	RelativeMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		String qid = data.optString("relative_qid");
		switch (method) {
		case 64: // 按号码查找用户
			c.reply(method, 1, 0, null, map("relative_match", match(a, data.optJSONArray("list_of_contact_phone"))));
			return true;
		case 12: // 添加亲友 "qid=昵称"
			JSONArray list = data.optJSONArray("list_of_add_relative");
			for (int i = 0; list != null && i < list.length(); i++) {
				String[] qidAndName = list.getString(i).split("=", 2);
				a.relatives.put(qidAndName[0], qidAndName.length > 1 ? qidAndName[1] : "");
			}
			c.reply(method, 1, 0, null, map("relative_book", book(a)));
			break;
		case 13: // 删除亲友
			a.relatives.remove(qid);
			common(a).remove(qid);
			c.reply(method, 1, 0, null, null);
			break;
		case 56: // 改亲友的名称
			if (a.relatives.containsKey(qid)) {
				a.relatives.put(qid, data.optString("relative_nickname"));
			}
			c.reply(method, 1, 0, null, null);
			break;
		case 140: // 设为或取消常用亲友
			if (a.relatives.containsKey(qid) && "1".equals(data.optString("intimate_relationship_flag"))) {
				common(a).add(qid);
			} else {
				common(a).remove(qid);
			}
			c.reply(method, 1, 0, null, null);
			break;
		case 150: // 亲友录（RelativeBookManager）
			c.reply(method, 1, 0, null, map("relative_book", book(a)));
			return true;
		case 70: // 短信邀请或拨打电话的号码
			JSONArray numbers = data.optJSONArray("list_of_contact_phone");
			Set<String> invited = mInvited.computeIfAbsent(a.qid, k -> new HashSet<String>());
			for (int i = 0; numbers != null && i < numbers.length(); i++) {
				invited.add(numbers.getString(i));
			}
			c.reply(method, 1, 0, "Invited " + invited.size() + " number(s)", null);
			return true;
		default:
			return false;
		}
		// 亲友录变了：推送整本
		c.reply(150, 1, 0, null, map("relative_book", book(a)));
		return true;
	}

	private Set<String> common(NVideoServer.Account a) {
		return mCommon.computeIfAbsent(a.qid, k -> new HashSet<String>());
	}

	/** 亲友录的行，常用亲友带 0x80 */
	private List<Map<String, Object>> book(NVideoServer.Account a) {
		List<Map<String, Object>> rows = server.relativeBook(a);
		for (Map<String, Object> row : rows) {
			row.put("flags", common(a).contains(row.get("relative_qid")) ? FLAG_COMMON : 0);
		}
		return rows;
	}

	/** 号码是系统用户的（提问者自己除外）：relative_qid, relative_nickname, relative_id, type, is_added */
	private List<Map<String, Object>> match(NVideoServer.Account a, JSONArray numbers) throws JSONException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			for (NVideoServer.Account user : server.accountsOfPhone(numbers.getString(i))) {
				if (user == a) {
					continue;
				}
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("relative_qid", user.qid);
				row.put("relative_nickname", user.nickname);
				row.put("relative_id", user.id);
				row.put("type", user.qid.substring(user.qid.length() - 1));
				row.put("is_added", a.relatives.containsKey(user.qid));
				rows.add(row);
			}
		}
		return rows;
	}
}
