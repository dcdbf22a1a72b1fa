/*
 * Part of the backend stand-in: the account endpoints (register, look up by phone, change the
 * nickname and the password, upload the avatar) and the feedback.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import backend.Server.Reply;
import backend.Server.Request;

public class AccountApi {

	/** Where uploaded avatars are served, below the app's host. */
	static final String AVATARS = "/app/image/upload/";

	static void register(Server server) {
		Store store = server.store;
		server.route("POST", "user", r -> {
			JSONObject body = r.json();
			String phone = body.getString("username");
			if (store.first("users", "username", phone) != null) {
				return Reply.fail("该手机号码已注册");
			}
			JSONObject user = new JSONObject().put("username", phone)
					.put("password", body.getString("password")).put("nickname", phone).put("avatar", "")
					.put("status", 1).put("jifen", 0).put("price", 0).put("dollar", 0.0);
			store.insert("users", user);
			return Reply.ok("注册成功", null);
		});
		server.route("GET", "user/byPhone/{phone}", r -> {
			JSONObject user = store.first("users", "username", r.var("phone"));
			return user == null ? Reply.fail("该手机号码未注册")
					: Reply.ok(new JSONObject().put("id", user.getInt("id")));
		});
		server.route("GET", "user/modifynick/{uid}", r -> {
			JSONObject user = store.byId("users", r.intVar("uid"));
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			user.put("nickname", r.q("nickname"));
			return Reply.ok("昵称修改成功", null);
		});
		server.route("GET", "user/modifypwd/{uid}", r -> {
			JSONObject user = store.byId("users", r.intVar("uid"));
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			user.put("password", r.q("password"));
			return Reply.ok("密码修改成功", null);
		});
		server.route("POST", "upload/avatar", r -> {
			Map<String, String> fields = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			multipart(r, fields, files);
			JSONObject user = store.byId("users", Integer.parseInt(fields.get("id")));
			if (user == null) {
				return Reply.fail("头像上传失败");
			}
			Map.Entry<String, byte[]> file = files.entrySet().iterator().next();
			String path = AVATARS + user.getInt("id") + "_" + file.getKey();
			store.uploads.put(path, file.getValue());
			user.put("avatar", "http://www.host.example" + path);
			return Reply.ok("头像上传成功", null);
		});
		server.route("POST", "feedback", r -> {
			JSONObject body = r.json();
			if (store.byId("users", body.getInt("uid")) == null) {
				return Reply.fail("用户不存在");
			}
			store.insert("feedback", Store.pick(body, "uid", "info", "createtime"));
			return Reply.ok("提交成功,感谢您的反馈", null);
		});
	}

	/**
	 * Splits a multipart/form-data body: plain fields by name, file parts by their file name.
	 * Bytes are carried as ISO-8859-1 text, which keeps them as they are.
	 */
	static void multipart(Request r, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, part.length() - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
			} else if (name != null) {
				fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String headers, String key) {
		int at = headers.indexOf(" " + key + "=\"");
		if (at < 0) {
			return null;
		}
		int start = at + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}
}
