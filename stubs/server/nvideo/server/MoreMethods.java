/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * “更多”（资料、头像、绑定盒子、导出亲友、扫码登录、续费、评价、监护人）的消息。
 */
package nvideo.server;

import org.json.JSONException;
import org.json.JSONObject;

class MoreMethods implements NVideoServer.Methods {
	private final NVideoServer server;

	MoreMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		return false;
	}
}
