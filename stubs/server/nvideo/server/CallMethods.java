/*
 * NVideo 服务器替身（a stand-in of the NVideo server for tests; not the real server）的一部分：
 * 通话（呼叫、应答、拒绝、挂断、忙、转电视、音视频操作、录像、多方通话）的消息。
 */
package nvideo.server;

import org.json.JSONException;
import org.json.JSONObject;

class CallMethods implements NVideoServer.Methods {
	private final NVideoServer server;

	CallMethods(NVideoServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(NVideoServer.Client c, NVideoServer.Account a, int method, JSONObject data) throws JSONException {
		return false;
	}
}
