/*
 * Part of the backend stand-in: the message endpoints. A message row is {id, username, info,
 * createtime (ms), status (0 unread, 1 read)}.
 */
package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Reply;

public class MessageApi {

	static void register(Server server) {
		Store store = server.store;
		// 一页消息，新的在前
		server.route("GET", "message/{username}/{index}/{size}", r -> {
			List<JSONObject> rows = store.where("messages", "username", r.var("username"));
			rows.sort(TradeApi.NEWEST);
			JSONArray page = Store.page(rows, r.intVar("index"), r.intVar("size"));
			JSONArray messages = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				messages.put(Store.pick(page.getJSONObject(i), "id", "info", "createtime", "status"));
			}
			return Reply.ok(messages);
		});
		server.route("GET", "message/read/{id}", r -> {
			JSONObject message = store.byId("messages", r.intVar("id"));
			if (message == null) {
				return Reply.fail("消息不存在");
			}
			message.put("status", 1);
			return Reply.ok(null);
		});
		server.route("DELETE", "message/{id}", r -> store.delete("messages", r.intVar("id"))
				? Reply.ok(null) : Reply.fail("消息不存在"));
		// code 1: 有未读消息
		server.route("GET", "message/noread/{username}", r -> {
			for (JSONObject message : store.where("messages", "username", r.var("username"))) {
				if (message.optInt("status") == 0) {
					return Reply.ok(null);
				}
			}
			return Reply.fail("没有未读消息");
		});
	}
}
