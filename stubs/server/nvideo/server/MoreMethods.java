/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * “更多”（头像、绑定盒子、导出亲友、扫码登录、续费、评价、监护人）的消息。
 * 头像文件由一个小 HTTP 服务器（文件服务器）提供，端口为消息端口加 10（同 res/values/config.xml 的
 * fileServerPort / fileServerPortTest）：POST /avatar/<relative_id>?time=<t> 存入 JPEG 并回 "true"，GET 取回；
 * GET /nvideo.apk 是升级的占位安装包。
 * 绑定（24）和导出（107）先问盒子是否在线（99 / 108），盒子空闲时告诉请求者在等盒子（101 / 111），
 * 再请盒子同意（94 / 109），盒子的回答（95 / 110）转给请求者。盒子是 qid 以 1 结尾的终端。
 * 没有付费的消息：续费（134）的有效期只由账号自己的状态算出，什么也不会延长它。
 */
package nvideo.server;

import static nvideo.server.NVideoServer.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MoreMethods implements NVideoServer.Methods, Closeable {
	/** 文件服务器的端口 = 消息端口 + 10 */
	static final int FILE_SERVER_PORT_OFFSET = 10;
	/** 升级的安装包：一个小的占位文件（替身没有新版本的应用） */
	private static final byte[] UPDATE_PACKAGE = new byte[16 * 1024];
	/** 续费一年的价格（元） */
	private static final String RENEWAL_PRICE = "30";
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final NVideoServer server;
	private final HttpServer mFileServer;
	/** relative_id -> 头像 JPEG */
	private final Map<String, byte[]> mAvatars = new ConcurrentHashMap<String, byte[]>();
	/** 等盒子同意的请求：盒子 qid -> 请求者 qid（绑定、导入各一张） */
	private final Map<String, String> mBindingRequests = new HashMap<String, String>();
	private final Map<String, String> mImportRequests = new HashMap<String, String>();
	/** 账号 qid -> 监护人 qid */
	private final Map<String, Set<String>> mGuardians = new HashMap<String, Set<String>>();
	/** 账号 qid -> 对监护服务的评价 */
	private final Map<String, String> mGuardianEvaluations = new HashMap<String, String>();

	MoreMethods(NVideoServer server) throws IOException {
		this.server = server;
		mFileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				server.getPort() + FILE_SERVER_PORT_OFFSET), 0);
		mFileServer.createContext("/avatar/", this::avatar);
		mFileServer.createContext("/nvideo.apk", exchange -> {
			NVideoServer.log("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, UPDATE_PACKAGE.length);
			exchange.getResponseBody().write(UPDATE_PACKAGE);
			exchange.close();
		});
		mFileServer.start();
	}

	@Override
	public void close() {
		mFileServer.stop(0);
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		switch (method) {
		case 24: // 绑定盒子
			askBox(c, a, method, data.optString("relative_box"), 99, null);
			return true;
		case 107: // 把亲友导出到盒子
			askBox(c, a, method, data.optString("relative_box"), 108, data.optJSONArray("list_of_add_relative"));
			return true;
		case 99: // 盒子：是否在线空闲（绑定）
		case 108: // 盒子：是否在线空闲（导入）
			boxAnswersOnline(c, a, method, data);
			return true;
		case 95: // 盒子：是否同意绑定
			NVideoServer.Client requester = requester(mBindingRequests, a, data);
			if (requester == null) {
				c.reply(method, 0, 0, "No binding request", null);
			} else if ("1".equals(data.optString("state"))) {
				requester.account.box = a.qid;
				requester.reply(method, 1, 0, "The TV box has been bound", null);
			} else {
				requester.reply(method, 0, 0, "The TV box refused the binding", null);
			}
			return true;
		case 96: // 盒子同意绑定之后
			c.reply(method, 1, 0, null, null);
			return true;
		case 110: // 盒子：是否同意导入亲友
			requester = requester(mImportRequests, a, data);
			if (requester == null) {
				c.reply(method, 0, 0, "No import request", null);
			} else if ("1".equals(data.optString("state"))) {
				JSONArray list = data.optJSONArray("list_of_add_relative");
				for (int i = 0; list != null && i < list.length(); i++) {
					String[] qidAndName = list.getString(i).split("=", 2);
					if (!qidAndName[0].equals(a.qid)) {
						a.relatives.put(qidAndName[0], qidAndName.length > 1 ? qidAndName[1] : "");
					}
				}
				c.reply(150, 1, 0, null, map("relative_book", server.relativeBook(a)));
				requester.reply(107, 1, 0, "The relatives have been imported to the TV box", null);
			} else {
				requester.reply(107, 0, 0, "The TV box refused the import", null);
			}
			return true;
		case 166: // 扫码登录电视：把等着这个 token 的未激活终端登录为本号码的电视
			String token = data.optString("connect_token");
			for (NVideoServer.Client tv : server.mClients) {
				if (tv.account == null && token.equals(tv.connectToken)) {
					tv.connectToken = null;
					tv.account = server.tvAccountOf(a);
					tv.reply(9, 1, 0, null, NVideoServer.registration(tv.account));
					c.reply(method, 1, 0, "The TV has logged in", null);
					return true;
				}
			}
			c.reply(method, 0, 0, "The QR code has expired", null);
			return true;
		case 134: // 续费：账号自注册起没有付费的有效期
			long deadline = a.createdTime;
			Map<String, Object> renewal = new HashMap<String, Object>();
			renewal.put("user_user_cdkey_date", date(a.createdTime));
			renewal.put("user_cdkey_deadline_date", date(deadline));
			renewal.put("user_cdkey_deadline_date_count", String.valueOf(Math.max(0,
					(deadline - System.currentTimeMillis()) / DAY)));
			renewal.put("cdkey_renewals_price", RENEWAL_PRICE);
			c.reply(method, 1, 0, null, renewal);
			return true;
		case 92: // 服务评价 0 差 / 1 一般 / 2 好
			int evaluate = data.optInt("evaluate", -1);
			if (evaluate < 0 || evaluate > 2) {
				c.reply(method, 0, 0, "Unknown evaluation", null);
			} else {
				server.mEvaluations.put(data.optString("evaluate_id"), evaluate);
				c.reply(method, 1, 0, "Thank you for your evaluation", null);
			}
			return true;
		case 126: // 监护服务的首次评价：不用应答（服务器发的 126 是请终端评价）
			mGuardianEvaluations.put(a.qid, data.optString("guardian_service_evaluate"));
			return true;
		case 128: // 开通或续订监护服务：账号没有监护服务（注册数据中没有 guardian_qid）
			c.reply(method, 0, 0, "No guardian service is open for this account", null);
			return true;
		case 72: // 添加监护人：只能是亲友
			JSONArray added = data.optJSONArray("list_of_contact_phone");
			for (int i = 0; added != null && i < added.length(); i++) {
				if (a.relatives.containsKey(added.getString(i))) {
					guardians(a).add(added.getString(i));
				}
			}
			c.reply(method, 1, 0, null, null);
			return true;
		case 73: // 删除监护人
			JSONArray deleted = data.optJSONArray("list_of_relative_qid");
			for (int i = 0; deleted != null && i < deleted.length(); i++) {
				guardians(a).remove(deleted.getString(i));
			}
			c.reply(method, 1, 0, null, null);
			return true;
		case 74: // 监护人列表
		case 75: // 可选为监护人的亲友
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map.Entry<String, String> e : a.relatives.entrySet()) {
				if (guardians(a).contains(e.getKey()) == (method == 74)) {
					rows.add(guardianRow(e.getKey(), e.getValue()));
				}
			}
			c.reply(method, 1, 0, null, map(method == 74 ? "list_of_guardian" : "guardian_match", rows));
			return true;
		default:
			return false;
		}
	}

	/**
	 * 绑定或导入的第一步：号码加 1 是盒子的 qid；不是盒子或不在线时回答请求者失败，否则问盒子是否在线空闲
	 */
	private void askBox(NVideoServer.Client c, NVideoServer.Account a, int method, String number, int ask,
			JSONArray relatives) {
		String boxQid = number + "1";
		NVideoServer.Client box = server.clientOf(boxQid);
		if (server.accountOfQid(boxQid) == null) {
			c.reply(method, 0, 0, number + " is not a TV box", null);
		} else if (box == null) {
			c.reply(method, 0, 0, "The TV box is offline", null);
		} else {
			(ask == 99 ? mBindingRequests : mImportRequests).put(boxQid, a.qid);
			Map<String, Object> push = map("relative_id", a.id);
			if (relatives != null) {
				push.put("list_of_add_relative", relatives);
			}
			box.reply(ask, 1, 0, null, push);
		}
	}

	/** 盒子回答了 99 / 108：空闲时告诉请求者在等盒子（101 / 111）并请盒子同意（94 / 109），否则请求者失败 */
	private void boxAnswersOnline(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) {
		boolean binding = method == 99;
		String requesterQid = (binding ? mBindingRequests : mImportRequests).get(a.qid);
		NVideoServer.Client requester = requesterQid == null ? null : server.clientOf(requesterQid);
		if (requester == null) {
			return;
		}
		if (!"1".equals(data.optString("app_is_idle"))) {
			(binding ? mBindingRequests : mImportRequests).remove(a.qid);
			requester.reply(binding ? 24 : 107, 0, 0, "The TV box is busy", null);
			return;
		}
		requester.reply(binding ? 101 : 111, 1, 0, null, null);
		Map<String, Object> push = map("relative_qid", requesterQid);
		if (!binding) {
			push.put("list_of_add_relative", data.opt("list_of_add_relative"));
		}
		c.reply(binding ? 94 : 109, 1, 0, null, push);
	}

	/** 盒子回答的请求的请求者（仍在线时），请求随之结束 */
	private NVideoServer.Client requester(Map<String, String> requests, NVideoServer.Account box, JSONObject data) {
		String requesterQid = requests.get(box.qid);
		if (requesterQid == null || !requesterQid.equals(data.optString("relative_qid"))) {
			return null;
		}
		requests.remove(box.qid);
		return server.clientOf(requesterQid);
	}

	private Set<String> guardians(NVideoServer.Account a) {
		return mGuardians.computeIfAbsent(a.qid, k -> new LinkedHashSet<String>());
	}

	/** 监护人或候选的行：relative_qid, relative_name, flags, first_letter, letters, initials */
	private static Map<String, Object> guardianRow(String qid, String name) {
		Map<String, Object> row = map("relative_qid", qid);
		row.put("relative_name", name);
		row.put("flags", 0);
		String letters = name.toLowerCase(Locale.US);
		boolean letter = !name.isEmpty() && Character.isLetter(name.charAt(0));
		row.put("first_letter", letter ? letters.substring(0, 1).toUpperCase(Locale.US) : "#");
		row.put("letters", letters);
		row.put("initials", letter ? letters.substring(0, 1) : "");
		return row;
	}

	/** 文件服务器：POST 存头像并记下修改时间，回 "true"；GET 回头像；没有该账号或头像时 404 */
	private void avatar(HttpExchange exchange) throws IOException {
		NVideoServer.log("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String id = exchange.getRequestURI().getPath().substring("/avatar/".length());
		String query = exchange.getRequestURI().getQuery();
		NVideoServer.Account a = server.accountOfId(id);
		byte[] body = null;
		if (a != null && "POST".equals(exchange.getRequestMethod()) && query != null && query.matches("time=\\d+")) {
			mAvatars.put(id, readAll(exchange.getRequestBody()));
			a.avatarTime = Long.valueOf(query.substring("time=".length()));
			body = "true".getBytes("UTF-8");
		} else if (a != null && "GET".equals(exchange.getRequestMethod())) {
			body = mAvatars.get(id);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}
}
