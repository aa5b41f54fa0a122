/*
 * 测试用的 NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）。
 * 测试在进程内启动它：new NVideoServer(port)，端口取设置 res/values/config.xml 的 tcpServerPortTest；
 * README 的启动命令 `mvn -q -Pstart test` 也这样启动它。
 * 只监听回环地址。协议同客户端：每行一条 UTF-8 JSON，客户端发 {"method","receiver_id","data"}，
 * 服务器发 {"method","state","type","desc","time_stamp","sender_id","data"}；空行是心跳，原样回一个空行。
 * 账号按 qid（号码加终端位：手机和电视是分开的账号）保存在内存中，应答都由已收到的数据算出；带 receiver_id 的消息转发给该 qid 的在线终端。
 * 激活验证码不发短信，写进日志并留给测试读取（getVerifyCode）。
 */
package nvideo.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NVideoServer {
	private static final String TAG = "NVideoServer";
	/** 国家代码表：{国家代码, 名称, ISO 国家} */
	private static final String[][] COUNTRIES = { { "86", "China", "CN" }, { "1", "United States", "US" },
			{ "44", "United Kingdom", "GB" }, { "852", "Hong Kong", "HK" }, { "81", "Japan", "JP" },
			{ "49", "Germany", "DE" } };
	/** 不需登录的消息 */
	private static final List<Integer> WITHOUT_LOGIN = Arrays.asList(-1, 0, 8, 9, 21, 67, 68, 165);
	/** keep-online 探测的间隔（毫秒） */
	private static final long KEEP_ONLINE_INTERVAL = 60 * 1000;

	/** 一个账号 */
	static class Account {
		String phone, countryCode, qid, id, nickname, registerDate;
		long createdTime = System.currentTimeMillis();
		/** 亲友：qid -> 昵称 */
		final Map<String, String> relatives = new LinkedHashMap<String, String>();
		/** 绑定的盒子的 qid；头像的修改时间（见 MoreMethods），没有时为 null */
		String box;
		Long avatarTime;
	}

	/** 一个连接着的终端 */
	class Client {
		final Socket socket;
		final Writer writer;
		Account account;
		/** 未激活时发给它的扫码登录 token（见 MoreMethods 166） */
		String connectToken;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		synchronized void send(String line) {
			try {
				writer.write(line + "\n");
				writer.flush();
			} catch (IOException e) {
				log("send failed: " + e);
			}
		}

		void reply(int method, int state, int type, String desc, Map<String, ?> data) {
			send(envelope(method, state, type, desc, null, data).toString());
		}
	}

	private final ServerSocket mServerSocket;
	/** 账号，按 qid */
	private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
	/** 电话号码 -> 最近发出的验证码 */
	private final Map<String, String> mVerifyCodes = new ConcurrentHashMap<String, String>();
	final List<Client> mClients = new CopyOnWriteArrayList<Client>();
	/** 各功能的消息处理，switch 未处理的消息依次交给它们 */
	private final List<Methods> mMethods = new ArrayList<Methods>();
	/** 服务（结束的通话是否与服务者的，见 CallMethods 7） */
	final ServiceMethods services;
	/** 服务评价：evaluate_id -> 评价（见 MoreMethods 92） */
	final Map<String, Integer> mEvaluations = new ConcurrentHashMap<String, Integer>();
	private final Random mRandom = new Random();
	private long mLastTimeStamp;
	private int mNextId = 10000;
	/** 测试告诉替身的新版本：版本号低于它的终端在 21 时得到升级数据 */
	private volatile int mNewVersionCode;
	private volatile Map<String, Object> mNewVersion;

	public NVideoServer(int port) throws IOException {
		mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log("listening on " + mServerSocket.getLocalSocketAddress());
		mMethods.add(new RelativeMethods(this));
		mMethods.add(new CallMethods(this));
		mMethods.add(new MoreMethods(this));
		mMethods.add(services = new ServiceMethods(this));
		startDaemon(this::acceptLoop);
		startDaemon(this::keepOnlineLoop);
	}

	public static void main(String[] args) throws Exception {
		new NVideoServer(Integer.parseInt(args[0]));
		Thread.currentThread().join();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	/** 收到的服务评价：evaluate_id -> 0 差 / 1 一般 / 2 好（供测试读取） */
	public Map<String, Integer> getEvaluations() {
		return mEvaluations;
	}

	/** 最近发给该号码的验证码（替代短信，供测试读取） */
	public String getVerifyCode(String phoneNumber) {
		return mVerifyCodes.get(phoneNumber);
	}

	/** 有新版本（升级方式 updateMode，见 AutoUpdateManager）；下载地址指向文件服务器上的占位安装包（见 MoreMethods） */
	public void offerUpdate(int versionCode, String versionName, String updateMode) {
		Map<String, Object> update = new HashMap<String, Object>();
		update.put("update_mode", updateMode);
		update.put("app_version_name", versionName);
		update.put("download_url", "http://" + mServerSocket.getInetAddress().getHostAddress() + ":"
				+ (getPort() + MoreMethods.FILE_SERVER_PORT_OFFSET) + "/nvideo.apk");
		mNewVersion = update;
		mNewVersionCode = versionCode;
	}

	public void close() throws IOException {
		mServerSocket.close();
		for (Client c : mClients) {
			c.socket.close();
		}
		for (Methods m : mMethods) {
			if (m instanceof java.io.Closeable) {
				((java.io.Closeable) m).close();
			}
		}
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	/** 一组消息的处理：处理了返回 true */
	interface Methods {
		boolean handle(Client c, Account a, int method, JSONObject data) throws JSONException;
	}

	/** 该 qid 在线的终端，不在线时为 null */
	Client clientOf(String qid) {
		for (Client c : mClients) {
			if (c.account != null && c.account.qid.equals(qid)) {
				return c;
			}
		}
		return null;
	}

	static void log(String text) {
		System.out.println("[" + TAG + "] " + text);
	}

	private void acceptLoop() {
		try {
			while (true) {
				final Socket socket = mServerSocket.accept();
				startDaemon(() -> serve(socket));
			}
		} catch (IOException e) {
			log("closed");
		}
	}

	private void serve(Socket socket) {
		Client client = null;
		try {
			client = new Client(socket);
			mClients.add(client);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					client.send("");
				} else {
					log("<- " + line);
					handle(client, new JSONObject(line));
				}
			}
		} catch (IOException | JSONException e) {
			log("client ends: " + e);
		} finally {
			mClients.remove(client);
		}
	}

	/** 每隔一段时间向每个终端发 -1，终端以 -1 回应自己是否空闲 */
	private void keepOnlineLoop() {
		try {
			while (!mServerSocket.isClosed()) {
				Thread.sleep(KEEP_ONLINE_INTERVAL);
				for (Client c : mClients) {
					c.reply(-1, 1, 0, null, new HashMap<String, Object>());
				}
			}
		} catch (InterruptedException e) {
			// 结束
		}
	}

	private synchronized String nextTimeStamp() {
		mLastTimeStamp = Math.max(System.currentTimeMillis(), mLastTimeStamp + 1);
		return String.valueOf(mLastTimeStamp);
	}

	JSONObject envelope(int method, int state, int type, String desc, String senderId, Map<String, ?> data) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", method).put("state", state).put("type", type).put("desc", desc == null ? "" : desc)
					.put("time_stamp", nextTimeStamp()).put("sender_id", senderId)
					.put("data", data == null ? new JSONObject() : new JSONObject(data));
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 按消息号处理一条客户端消息；后来的功能在这里加 case
	 */
	private synchronized void handle(Client c, JSONObject message) throws JSONException {
		int method = message.getInt("method");
		JSONObject data = message.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
		}
		String receiverId = message.optString("receiver_id", null);
		if (receiverId != null) {
			relay(c, method, receiverId, data);
			// 转发之后各功能还可据此更新自己的状态（如 16 转到电视之后通知通话双方）
			for (Methods m : mMethods) {
				if (m.handle(c, c.account, method, data)) {
					break;
				}
			}
			return;
		}
		Account a = c.account;
		if (a == null && !WITHOUT_LOGIN.contains(method)) {
			c.reply(method, 0, 0, "Not logged in", null);
			return;
		}
		switch (method) {
		case -1: // keep-online 的回应：不用应答
			break;
		case 0: // 检查账号
		case 8: // 登录
		case 21: // 版本与账号
			if (21 == method && data.optInt("app_version_code") < mNewVersionCode) {
				c.reply(method, 0, 1, "A new version is available", mNewVersion);
				break;
			}
			a = accountOfQid(data.optString("relative_qid", null));
			if (a == null) {
				Map<String, Object> country = countryOf(data.optString("locale_country"));
				country.put("connect_token", c.connectToken = Long.toHexString(mRandom.nextLong()));
				c.reply(method, 0, 0, "This phone is not activated", country);
			} else {
				c.account = a;
				c.reply(method, 1, 0, null, registration(a));
			}
			break;
		case 67: // 发送验证码
			String phone = data.optString("phone_number");
			if (phone.isEmpty()) {
				c.reply(method, 0, 0, "Please enter the phone number", null);
			} else {
				String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
				mVerifyCodes.put(phone, code);
				log("verify code for " + phone + ": " + code);
				c.reply(method, 1, 0, "The verify code has been sent", null);
			}
			break;
		case 9: // 电视激活
		case 68: // 手机激活或更换号码
			activate(c, method, data);
			break;
		case 23: // 自己的资料
			Map<String, Object> profile = new HashMap<String, Object>();
			profile.put("relative_qid", a.qid);
			profile.put("relative_nickname", a.nickname);
			profile.put("created_time", a.createdTime);
			profile.put("relative_box", a.box);
			Account box = accountOfQid(a.box);
			profile.put("box_name", box == null ? null : box.nickname);
			profile.put("avatar_last_modified_time", a.avatarTime);
			c.reply(method, 1, 0, null, profile);
			break;
		case 88: // 改自己的昵称
			String nickname = data.optString("relative_nickname").trim();
			if (nickname.isEmpty()) {
				c.reply(method, 0, 0, "The nickname is empty", null);
			} else {
				a.nickname = nickname;
				c.reply(method, 1, 0, "The nickname has been changed", null);
			}
			break;
		case 165: // 国家代码表
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (String[] country : COUNTRIES) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("country_code", country[0]);
				row.put("country_name", country[1]);
				row.put("first_letter", country[1].substring(0, 1));
				rows.add(row);
			}
			c.reply(method, 1, 0, null, map("list_of_country_code", rows));
			break;
		default:
			for (Methods m : mMethods) {
				if (m.handle(c, a, method, data)) {
					return;
				}
			}
			c.reply(method, 0, 0, "Unsupported method " + method, null);
			break;
		}
	}

	/** 验证码正确时激活：新号码建账号；带 previous_relative_qid 时把原账号换到新号码 */
	private void activate(Client c, int method, JSONObject data) {
		String phone = data.optString("phone_number");
		String code = mVerifyCodes.get(phone);
		if (code == null || !code.equals(data.optString("verify_code"))) {
			c.reply(method, 0, 0, "The verify code is wrong", null);
			return;
		}
		mVerifyCodes.remove(phone);
		Account a = accountOfQid(data.optString("previous_relative_qid", null));
		if (a != null) {
			mAccounts.remove(a.qid);
		} else {
			a = accountOfQid(phone + data.optString("terminal_type", "0"));
		}
		if (a == null) {
			a = new Account();
			a.id = String.valueOf(mNextId++);
			a.nickname = phone;
		}
		a.phone = phone;
		a.countryCode = data.optString("country_code");
		a.qid = phone + data.optString("terminal_type", "0");
		a.registerDate = nextTimeStamp();
		mAccounts.put(a.qid, a);
		// 同一账号在另一终端激活：原来的终端被强制下线（推送 1）
		for (Client other : mClients) {
			if (other != c && other.account == a) {
				other.account = null;
				other.reply(1, 1, 0, "Your account has signed in on another phone", null);
			}
		}
		c.account = a;
		c.reply(method, 1, 0, "Activated", registration(a));
	}

	/** 带 receiver_id 的消息：转发给该 qid 的在线终端，sender_id 为发送者的 qid */
	void relay(Client from, int method, String receiverId, JSONObject data) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : iterable(data.keys())) {
			map.put(key, data.get(key));
		}
		String sender = from.account == null ? null : from.account.qid;
		if (method == 5) {
			// 转到电视的请求：像呼叫请求一样带上请求者，忙时的 63 据此回给他
			map.put("relative_qid", sender);
		}
		for (Client c : mClients) {
			if (c.account != null && receiverId.equals(c.account.qid)) {
				c.send(envelope(method, 1, 0, null, sender, map).toString());
				return;
			}
		}
		from.reply(method, 0, 0, "The receiver is offline", null);
	}

	private static <T> Iterable<T> iterable(final java.util.Iterator<T> it) {
		return () -> it;
	}

	/** 只有一个键的数据 */
	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	/** 该号码的账号：手机和电视是分开的账号 */
	List<Account> accountsOfPhone(String phone) {
		List<Account> accounts = new ArrayList<Account>();
		for (Account a : mAccounts.values()) {
			if (a.phone.equals(phone)) {
				accounts.add(a);
			}
		}
		return accounts;
	}

	/** 该 id 的账号，没有时为 null */
	Account accountOfId(String id) {
		for (Account a : mAccounts.values()) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** 扫码登录的电视（见 MoreMethods 166）：该号码的电视账号，没有时新建，按 qid 保存，与手机账号分开 */
	Account tvAccountOf(Account phone) {
		Account tv = accountOfQid(phone.phone + "1");
		if (tv == null) {
			tv = new Account();
			tv.id = String.valueOf(mNextId++);
			tv.phone = phone.phone;
			tv.countryCode = phone.countryCode;
			tv.qid = phone.phone + "1";
			tv.nickname = phone.nickname;
			tv.registerDate = nextTimeStamp();
			mAccounts.put(tv.qid, tv);
		}
		return tv;
	}

	Account accountOfQid(String qid) {
		for (Account a : mAccounts.values()) {
			if (a.qid.equals(qid)) {
				return a;
			}
		}
		return null;
	}

	/** 终端所在国家，未知时为中国 */
	private static Map<String, Object> countryOf(String iso) {
		String[] found = COUNTRIES[0];
		for (String[] country : COUNTRIES) {
			if (country[2].equalsIgnoreCase(iso)) {
				found = country;
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("country_code", found[0]);
		map.put("country_name", found[1]);
		return map;
	}

	/** 注册数据（8/21/0/68 成功时） */
	static Map<String, Object> registration(Account a) {
		Map<String, Object> reg = new HashMap<String, Object>();
		reg.put("relative_qid", a.qid);
		reg.put("relative_id", a.id);
		reg.put("country_code", a.countryCode);
		reg.put("user_last_register_date", a.registerDate);
		reg.put("relative_box", a.box);
		return reg;
	}

	/** 亲友录的行：relative_id, relative_qid, relative_nickname, flags（见 RelativeBookManager） */
	List<Map<String, Object>> relativeBook(Account a) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> e : a.relatives.entrySet()) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("relative_qid", e.getKey());
			row.put("relative_nickname", e.getValue());
			Account relative = accountOfQid(e.getKey());
			row.put("relative_id", relative == null ? "0" : relative.id);
			row.put("avatar_last_modified_time", relative == null || relative.avatarTime == null ? 0 : relative.avatarTime);
			row.put("flags", 0);
			rows.add(row);
		}
		return rows;
	}
}
