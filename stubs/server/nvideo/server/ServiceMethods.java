/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 服务（我的服务、常用服务、服务类型、服务者、私人医生）的消息。
 * 服务类型、公共服务者和医生是替身自己的数据，在旁边的 services.json 里（从工程根目录读取）。
 * 替身不收费：订阅私人医生后服务等待付款，剩余天数为 0。
 */
package nvideo.server;

import static nvideo.server.NVideoServer.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServiceMethods implements NVideoServer.Methods {
	private static final String DATA_FILE = "stubs/server/nvideo/server/services.json";
	/** 常用服务最多几个 */
	private static final int COMMON_SERVICE_NUM = 3;
	private final NVideoServer server;
	private final JSONArray mTypes, mProviders, mDoctors;
	/** 我的服务：qid -> (服务类型 -> {service_type, service_type_name, common_service_flag}) */
	private final Map<String, Map<Integer, Map<String, Object>>> mServices = new HashMap<String, Map<Integer, Map<String, Object>>>();
	/** 指定的服务者："qid 服务类型" -> 服务者的 qid */
	private final Map<String, String> mAssigned = new HashMap<String, String>();
	/** 订阅的私人医生：qid -> 医生的 qid */
	private final Map<String, Set<String>> mSubscriptions = new HashMap<String, Set<String>>();

	/** 提供服务的账号：公共服务者、私人医生、被指定的服务者 */
	boolean provides(String qid) throws JSONException {
		for (JSONArray list : Arrays.asList(mProviders, mDoctors)) {
			for (int i = 0; i < list.length(); i++) {
				if (qid.equals(list.getJSONObject(i).getString("relative_qid"))) {
					return true;
				}
			}
		}
		return mAssigned.containsValue(qid);
	}

	ServiceMethods(NVideoServer server) {
		this.server = server;
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
			mTypes = data.getJSONArray("types");
			mProviders = data.getJSONArray("providers");
			mDoctors = data.getJSONArray("doctors");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read " + DATA_FILE, e);
		}
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		Map<Integer, Map<String, Object>> mine = servicesOf(a);
		int type = data.optInt("service_type", -1);
		Map<String, Object> service = mine.get(type);
		switch (method) {
		case 22: // 我的服务
		case 153: // 常用服务
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row : mine.values()) {
				if (method == 22 || "1".equals(row.get("common_service_flag"))) {
					rows.add(row);
				}
			}
			c.reply(method, 1, 0, null, map("community_service", rows));
			return true;
		case 154: // 设为/取消常用服务
			boolean common = "1".equals(data.optString("state"));
			if (service == null) {
				c.reply(method, 0, 0, "This service is not in your list", null);
			} else if (common && !"1".equals(service.get("common_service_flag")) && commonCount(mine) >= COMMON_SERVICE_NUM) {
				c.reply(method, 0, 0, "At most " + COMMON_SERVICE_NUM + " common services can be set", null);
			} else {
				service.put("common_service_flag", common ? "1" : "0");
				c.reply(method, 1, 0, common ? "Set as a common service" : "No longer a common service", null);
			}
			return true;
		case 158: // 可添加的服务类型
			List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < mTypes.length(); i++) {
				JSONObject t = mTypes.getJSONObject(i);
				if (!mine.containsKey(t.getInt("service_type"))) {
					types.add(row(t.getInt("service_type"), t.getString("service_type_name"), false));
				}
			}
			c.reply(method, 1, 0, null, map("list_of_service_type", types));
			return true;
		case 159: // 添加服务类型
			JSONObject known = typeOf(type);
			if (known == null || service != null) {
				c.reply(method, 0, 0, known == null ? "Unknown service type" : "The service is already in your list", null);
			} else {
				mine.put(type, row(type, known.getString("service_type_name"), false));
				c.reply(method, 1, 0, "The service has been added", null);
			}
			return true;
		case 152: // 指定服务者
			NVideoServer.Account provider = server.accountOfQid(data.optString("relative_qid", null));
			if (service == null) {
				c.reply(method, 0, 0, "This service is not in your list", null);
			} else if (provider == null) {
				c.reply(method, 0, 0, "Please choose a provider", null);
			} else {
				mAssigned.put(a.qid + " " + type, provider.qid);
				c.reply(method, 1, 0, "The provider has been set", null);
			}
			return true;
		case 160: // 某类服务的服务者
			if (service == null) {
				c.reply(method, 0, 0, "This service is not in your list", null);
				return true;
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < mProviders.length(); i++) {
				if (mProviders.getJSONObject(i).getInt("service_type") == type) {
					list.add(copy(mProviders.getJSONObject(i)).put("service_personal_flag", "0"));
				}
			}
			if (type == 0) {
				for (String qid : subscriptionsOf(a)) {
					list.add(subscription(doctorOf(qid)).put("service_personal_flag", "1"));
				}
			} else if (mAssigned.containsKey(a.qid + " " + type)) {
				NVideoServer.Account p = server.accountOfQid(mAssigned.get(a.qid + " " + type));
				list.add(new JSONObject().put("relative_qid", p.qid).put("relative_id", p.id)
						.put("service_provider_name", p.nickname).put("service_personal_flag", "1")
						.put("avatar_last_modified_time", "0"));
			}
			c.reply(method, 1, 0, list.isEmpty() ? "No provider has been set for this service" : null,
					map("list_of_service_info", list));
			return true;
		case 161: // 全部私人医生
			List<JSONObject> doctors = new ArrayList<JSONObject>();
			for (int i = 0; i < mDoctors.length(); i++) {
				doctors.add(mDoctors.getJSONObject(i));
			}
			c.reply(method, 1, 0, null, map("list_of_service_info", doctors));
			return true;
		case 163: // 医生详情及我的订阅
		case 164: // 订阅私人医生
			String qid = data.optString("relative_qid");
			JSONObject doctor = doctorOf(qid);
			if (doctor == null) {
				c.reply(method, 0, 0, "No such doctor", null);
			} else if (method == 163) {
				c.send(server.envelope(method, 1, 0, null, null, null).put("data",
						subscriptionsOf(a).contains(qid) ? subscription(doctor) : doctor).toString());
			} else if (!subscriptionsOf(a).add(qid)) {
				c.reply(method, 0, 0, "You have already subscribed to this doctor", null);
			} else {
				c.reply(method, 1, 0, "Subscribed; the service starts once it is paid", null);
			}
			return true;
		default:
			return false;
		}
	}

	/** 账号的服务，第一次用到时是数据文件中的默认服务 */
	private Map<Integer, Map<String, Object>> servicesOf(NVideoServer.Account a) throws JSONException {
		Map<Integer, Map<String, Object>> mine = mServices.get(a.qid);
		if (mine == null) {
			mine = new LinkedHashMap<Integer, Map<String, Object>>();
			for (int i = 0; i < mTypes.length(); i++) {
				JSONObject t = mTypes.getJSONObject(i);
				if (t.optBoolean("default")) {
					mine.put(t.getInt("service_type"), row(t.getInt("service_type"), t.getString("service_type_name"),
							t.optBoolean("common")));
				}
			}
			mServices.put(a.qid, mine);
		}
		return mine;
	}

	private Set<String> subscriptionsOf(NVideoServer.Account a) {
		return mSubscriptions.computeIfAbsent(a.qid, k -> new LinkedHashSet<String>());
	}

	private static int commonCount(Map<Integer, Map<String, Object>> mine) {
		int count = 0;
		for (Map<String, Object> row : mine.values()) {
			if ("1".equals(row.get("common_service_flag"))) {
				count++;
			}
		}
		return count;
	}

	private static Map<String, Object> row(int type, String name, boolean common) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("service_type", type);
		row.put("service_type_name", name);
		row.put("common_service_flag", common ? "1" : "0");
		return row;
	}

	private JSONObject typeOf(int type) throws JSONException {
		for (int i = 0; i < mTypes.length(); i++) {
			if (mTypes.getJSONObject(i).getInt("service_type") == type) {
				return mTypes.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject doctorOf(String qid) throws JSONException {
		for (int i = 0; i < mDoctors.length(); i++) {
			if (mDoctors.getJSONObject(i).getString("relative_qid").equals(qid)) {
				return mDoctors.getJSONObject(i);
			}
		}
		return null;
	}

	/** 订阅了的医生：未付款，服务还没开始 */
	private static JSONObject subscription(JSONObject doctor) throws JSONException {
		return copy(doctor).put("service_provide_begin_time", "").put("service_provide_end_time", "")
				.put("service_provide_left_days", "0");
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}
}
