/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 亲友（查找、添加、删除、改名、常用、邀请）的消息。
 */
package nvideo.server;

import org.json.JSONException;
import org.json.JSONObject;

class RelativeMethods implements NVideoServer.Methods {
	private final NVideoServer server;

	RelativeMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		return false;
	}
}
