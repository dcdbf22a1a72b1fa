/*
 * Part of the backend stand-in: the browse endpoints (search, a business's page, its visits,
 * favourites, comments and the auto-rob sign-up).
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Reply;

public class BrowseApi {

	static void register(Server server) {
		Store store = server.store;
		server.route("GET", "business/like/{text}/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject b : StartApi.located(store, r.q("province"), r.q("city"), r.q("district"))) {
				if (b.getString("title").contains(r.var("text"))) {
					rows.add(b);
				}
			}
			return StartApi.businessPage(store, r, rows, Comparator.comparingInt((JSONObject b) -> b.optInt("id")),
					r.q("lat"), r.q("log"));
		});
		server.route("GET", "business/byId/{bid}/{uid}", r -> {
			JSONObject b = store.byId("businesses", r.intVar("bid"));
			if (b == null) {
				return Reply.fail("商家不存在");
			}
			JSONObject detail = Store.pick(b, "title", "address", "phone", "worktime", "isShowWeb", "content",
					"photo", "lat", "log");
			detail.put("isFav", forBusiness(store, "favorites", r.intVar("bid"), r.intVar("uid")) == null ? 0 : 1);
			detail.put("autoRob", forBusiness(store, "autorobs", r.intVar("bid"), r.intVar("uid")) == null ? 0 : 1);
			return Reply.ok(detail);
		});
		// 每打开一次商家页，人气加一
		server.route("GET", "business/likenum/{bid}", r -> {
			JSONObject b = store.byId("businesses", r.intVar("bid"));
			if (b == null) {
				return Reply.fail("商家不存在");
			}
			b.put("likenum", b.optInt("likenum") + 1);
			return Reply.ok(new JSONObject().put("likenum", b.getInt("likenum")));
		});
		server.route("POST", "favorite", r -> {
			JSONObject body = r.json();
			int bid = body.getInt("business_id"), uid = body.getInt("uid");
			if (store.byId("businesses", bid) == null || store.byId("users", uid) == null) {
				return Reply.fail("收藏失败");
			}
			if (forBusiness(store, "favorites", bid, uid) == null) {
				store.insert("favorites", new JSONObject().put("uid", uid).put("business_id", bid)
						.put("createtime", body.getLong("createtime")));
			}
			return Reply.ok("收藏成功", null);
		});
		server.route("DELETE", "favorite/del/{bid}/{uid}", r -> {
			JSONObject fav = forBusiness(store, "favorites", r.intVar("bid"), r.intVar("uid"));
			if (fav == null) {
				return Reply.fail("未收藏该商家");
			}
			store.delete("favorites", fav.getInt("id"));
			return Reply.ok("已取消收藏", null);
		});
		// 最近收藏的在前
		server.route("GET", "favoriteview/{uid}/{index}/{size}", r -> {
			List<JSONObject> favs = store.where("favorites", "uid", r.intVar("uid"));
			favs.sort(TradeApi.NEWEST);
			JSONArray page = Store.page(favs, r.intVar("index"), r.intVar("size"));
			JSONArray list = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject b = store.byId("businesses", page.getJSONObject(i).getInt("business_id"));
				list.put(new JSONObject().put("business_id", b.getInt("id")).put("cover", b.getString("cover"))
						.put("title", b.getString("title")));
			}
			return Reply.ok(list);
		});
		// 最新的评论在前
		server.route("GET", "comment/{bid}/{index}/{size}", r -> {
			List<JSONObject> comments = store.where("comments", "business_id", r.intVar("bid"));
			comments.sort(TradeApi.NEWEST);
			return Reply.ok(Store.page(comments, r.intVar("index"), r.intVar("size")));
		});
		server.route("POST", "comment", r -> {
			JSONObject body = r.json();
			JSONObject user = store.byId("users", body.getInt("uid"));
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			if (user.getInt("status") == 0) {
				return Reply.fail("您的用户状态为禁用状态,不能发表评论");
			}
			if (store.byId("businesses", body.getInt("business_id")) == null) {
				return Reply.fail("商家不存在");
			}
			JSONObject comment = store.insert("comments", Store.pick(body, "uid", "avatar", "nickname",
					"business_id", "startlevel", "info", "createtime"));
			return Reply.ok("评论发表成功", comment);
		});
		// 同一请求开启或撤销某商家的自动抢
		server.route("POST", "autorob/all", r -> {
			JSONObject body = r.json();
			int bid = body.getInt("business_id"), uid = body.getInt("uid");
			JSONObject sign = forBusiness(store, "autorobs", bid, uid);
			if (sign != null) {
				store.delete("autorobs", sign.getInt("id"));
				return Reply.ok("已撤销自动抢", null);
			}
			store.insert("autorobs", new JSONObject().put("uid", uid).put("business_id", bid)
					.put("clientid", body.optString("clientid")));
			return Reply.ok("已开启自动抢", null);
		});
	}

	/** The user's row for the business in favorites or autorobs (null: none). */
	static JSONObject forBusiness(Store store, String table, int bid, int uid) {
		for (JSONObject row : store.where(table, "uid", uid)) {
			if (row.optInt("business_id") == bid) {
				return row;
			}
		}
		return null;
	}
}
