/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 服务（我的服务、常用服务、服务类型、服务者、私人医生）的消息。
 */
package nvideo.server;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceMethods implements NVideoServer.Methods {
	private final NVideoServer server;

	ServiceMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		return false;
	}
}
