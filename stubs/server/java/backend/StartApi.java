/*
 * Part of the backend stand-in: what the four tabs call as they open (ads, business lists, the
 * day's rob count, categories, the version) and the user lookups of the login.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Reply;
import backend.Server.Request;

public class StartApi {

	static void register(Server server) {
		Store store = server.store;
		server.route("GET", "ad", r -> Reply.ok(ads(store, "index", r)));
		server.route("GET", "category", r -> {
			JSONArray categories = new JSONArray();
			for (JSONObject row : store.table("categories")) {
				categories.put(Store.pick(row, "id", "name"));
			}
			return Reply.ok(categories);
		});
		server.route("GET", "businessgood/zuikuo/{index}/{size}", r -> businessPage(store, r,
				located(store, r.q("province"), r.q("city"), r.q("district")),
				Comparator.comparingInt((JSONObject b) -> b.optInt("likenum")).reversed(),
				r.q("lat"), r.q("log")));
		server.route("GET", "business/list/{index}/{size}", r -> businessPage(store, r,
				located(store, r.q("province"), r.q("city"), r.q("district")),
				TradeApi.NEWEST, r.q("lat"), r.q("log")));
		server.route("POST", "business/route", r -> {
			JSONObject body = r.json();
			List<JSONObject> rows = new ArrayList<>();
			int category = body.optInt("category", -1);
			for (JSONObject b : located(store, body.optString("province"), body.optString("city"),
					body.optString("district"))) {
				if (category == -1 || b.optInt("category") == category) {
					rows.add(b);
				}
			}
			String lat = body.optString("lat"), log = body.optString("log");
			Comparator<JSONObject> order;
			switch (body.optInt("sort")) {
			case 1:
				order = Comparator.comparingDouble(b -> distance(b, lat, log));
				break;
			case 2:
				order = Comparator.comparingInt((JSONObject b) -> b.optInt("likenum")).reversed();
				break;
			default:
				order = Comparator.comparingDouble((JSONObject b) -> b.optDouble("startlevel")).reversed();
			}
			rows.sort(order);
			return Reply.ok(businesses(store, Store.page(rows, body.optInt("index"),
					body.optInt("maxColumn", 10)), lat, log));
		});
		server.route("GET", "goodsrob/daynum", r -> {
			int num = 0;
			for (JSONObject good : store.table("goods")) {
				JSONObject b = store.byId("businesses", good.optInt("business_id"));
				if (b != null && inPlace(b, r.q("province"), r.q("city"), r.q("district"))
						&& isToday(good.optLong("robTime"))) {
					num++;
				}
			}
			return Reply.ok(new JSONObject().put("num", num));
		});
		server.route("GET", "version/{type}", r -> {
			JSONObject version = store.byId("versions", r.intVar("type"));
			return version == null ? Reply.fail("没有版本信息")
					: Reply.ok(Store.pick(version, "versioncode", "version", "content", "downloadurl"));
		});
		server.route("GET", "user", r -> {
			JSONObject user = store.first("users", "username", r.q("username"));
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			if (!user.getString("password").equals(r.q("password"))) {
				return Reply.fail("密码错误");
			}
			if (!r.q("clientid").isEmpty()) {
				user.put("clientid", r.q("clientid"));
			}
			return Reply.ok("登录成功", user(user));
		});
		server.route("GET", "user/byId/{uid}", r -> {
			JSONObject user = store.byId("users", r.intVar("uid"));
			return user == null ? Reply.fail("用户不存在") : Reply.ok(user(user));
		});
	}

	static JSONObject user(JSONObject user) throws Exception {
		return Store.pick(user, "id", "username", "nickname", "avatar", "status", "jifen", "price",
				"password", "dollar");
	}

	/** Ads of one place ("index", "rob", "goods") in the asked location. */
	static JSONArray ads(Store store, String place, Request r) throws Exception {
		JSONArray ads = new JSONArray();
		for (JSONObject ad : store.where("ads", "place", place)) {
			if (inPlace(ad, r.q("province"), r.q("city"), r.q("district"))) {
				ads.put(Store.pick(ad, "id", "photourl", "title", "business_id"));
			}
		}
		return ads;
	}

	/** An empty filter matches every place. */
	static boolean inPlace(JSONObject row, String province, String city, String district) {
		return (province.isEmpty() || province.equals(row.optString("province")))
				&& (city.isEmpty() || city.equals(row.optString("city")))
				&& (district.isEmpty() || district.equals(row.optString("district")));
	}

	static List<JSONObject> located(Store store, String province, String city, String district) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject b : store.table("businesses")) {
			if (inPlace(b, province, city, district)) {
				rows.add(b);
			}
		}
		return rows;
	}

	static Reply businessPage(Store store, Request r, List<JSONObject> rows,
			Comparator<JSONObject> order, String lat, String log) throws Exception {
		rows.sort(order);
		return Reply.ok(businesses(store, Store.page(rows, r.intVar("index"), r.intVar("size")), lat, log));
	}

	/** Business rows as the lists show them, with the distance in km from (lat, log). */
	static JSONArray businesses(Store store, JSONArray rows, String lat, String log) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject b = rows.getJSONObject(i);
			JSONObject item = Store.pick(b, "id", "title", "street", "direction", "startlevel", "cover",
					"likenum", "totalprice");
			item.put("commentnum", store.where("comments", "business_id", b.getInt("id")).size());
			item.put("distance", String.format("%.2f", distance(b, lat, log)));
			list.put(item);
		}
		return list;
	}

	/** Great-circle distance in km; 0 without a position to measure from. */
	static double distance(JSONObject b, String lat, String log) {
		try {
			double la1 = Math.toRadians(Double.parseDouble(lat));
			double lo1 = Math.toRadians(Double.parseDouble(log));
			double la2 = Math.toRadians(b.getDouble("lat"));
			double lo2 = Math.toRadians(b.getDouble("log"));
			double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
					+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
			return 2 * 6371 * Math.asin(Math.sqrt(h));
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean isToday(long time) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		return day.format(new Date(time)).equals(day.format(new Date()));
	}
}
