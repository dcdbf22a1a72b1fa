/*
 * Part of the backend stand-in: the rob endpoints. A "goods" row is a business's red-packet
 * campaign; a rob takes its amount from the campaign's pool (surplusprice, never below 0), adds it
 * to the user's red packet of that campaign (the "goodsinfo" row, made on the first rob) and records
 * a "pays" row. Every recorded rob earns the user one silver dollar (users.dollar, pays.dollar).
 */
package backend;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Reply;
import backend.Server.Request;

public class RobApi {

	static void register(Server server) {
		Store store = server.store;
		server.route("GET", "businessgood/rob/{bid}", r -> {
			JSONObject good = current(store, r.intVar("bid"));
			if (good == null) {
				return Reply.fail("该商家暂无红包");
			}
			JSONObject business = store.byId("businesses", good.getInt("business_id"));
			JSONObject rob = Store.pick(good, "robTime", "continueTime", "surplusprice", "cover",
					"bigoneprice", "smalloneprice", "start_time", "end_time", "randnum",
					"bigprobability", "onenumber", "kaishi", "jieshu");
			rob.put("serverTime", System.currentTimeMillis());
			rob.put("goodid", good.getInt("id"));
			rob.put("title", business.getString("title"));
			return Reply.ok(rob);
		});
		server.route("GET", "adofrob", r -> Reply.ok(StartApi.ads(store, "rob", r)));
		// 打海盗: each hit is a big packet by the campaign's odds (1 in bigprobability), else a small one
		server.route("GET", "goods/rob", r -> {
			JSONObject good = good(store, r);
			Reply refused = refused(store, r, good, true);
			if (refused != null) {
				return refused;
			}
			boolean big = Math.random() * good.getInt("bigprobability") < 1;
			return robbed(store, r, good, big, big ? good.getDouble("bigoneprice") : good.getDouble("smalloneprice"));
		});
		server.route("GET", "goods/robbig", r -> {
			JSONObject good = good(store, r);
			Reply refused = refused(store, r, good, true);
			return refused != null ? refused : robbed(store, r, good, true, good.getDouble("bigoneprice"));
		});
		// settles the small amounts the tap game kept on the phone, then shows the result
		server.route("GET", "goods/robsmall", r -> {
			JSONObject good = good(store, r);
			Reply refused = refused(store, r, good, false);
			if (refused != null) {
				return refused;
			}
			double amount;
			try {
				amount = Double.parseDouble(r.q("totalsmallprice"));
			} catch (NumberFormatException e) {
				return Reply.fail("金额有误");
			}
			if (amount > 0) {
				if (good.getDouble("surplusprice") <= 0) {
					return Reply.fail("红包已抢完");
				}
				take(store, good, store.byId("users", Integer.parseInt(r.q("uid"))), false, amount);
			}
			return Reply.ok(result(store, good, Integer.parseInt(r.q("uid"))));
		});
		server.route("GET", "goods/pushrob", r -> {
			JSONObject good = good(store, r);
			return good == null ? Reply.fail("红包不存在") : Reply.ok(result(store, good, intQ(r, "uid")));
		});
		// 限时开抢: the campaigns near the user that have not ended, by rob time
		server.route("GET", "goodsrob/pushrob/{uid}/{index}/{size}", r -> {
			long now = System.currentTimeMillis();
			int uid = r.intVar("uid");
			List<JSONObject> goods = new ArrayList<>();
			for (JSONObject good : store.table("goods")) {
				JSONObject b = store.byId("businesses", good.getInt("business_id"));
				if (b != null && good.getLong("jieshu") >= now
						&& StartApi.inPlace(b, r.q("province"), r.q("city"), r.q("district"))) {
					goods.add(good);
				}
			}
			goods.sort(Comparator.comparingLong(g -> g.optLong("robTime")));
			JSONArray page = Store.page(goods, r.intVar("index"), r.intVar("size"));
			JSONArray list = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject good = page.getJSONObject(i);
				JSONObject item = record(store, good, pays(store, uid, good.getInt("id")));
				item.put("goodsid", good.getInt("id"));
				item.put("dayRobTime", good.getLong("robTime"));
				item.put("continueTime", good.getInt("continueTime"));
				item.put("kaishi", good.getLong("kaishi"));
				item.put("jieshu", good.getLong("jieshu"));
				item.put("serverTime", now);
				item.put("totalprice", good.getDouble("totalprice"));
				item.put("istoday", StartApi.isToday(good.getLong("robTime")) ? 1 : 0);
				item.put("dayRobTimeother", new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(good.getLong("robTime"))));
				item.put("autoRob", BrowseApi.forBusiness(store, "autorobs", good.getInt("business_id"), uid) == null ? 0 : 1);
				list.put(item);
			}
			return Reply.ok(list);
		});
		// 战绩榜: the user's robs, newest first
		server.route("GET", "pay/{uid}/{index}/{size}", r -> {
			List<JSONObject> pays = store.where("pays", "uid", r.intVar("uid"));
			pays.sort(TradeApi.NEWEST);
			JSONArray page = Store.page(pays, r.intVar("index"), r.intVar("size"));
			JSONArray list = new JSONArray();
			for (int i = 0; i < page.length(); i++) {
				JSONObject pay = page.getJSONObject(i);
				List<JSONObject> one = new ArrayList<>();
				one.add(pay);
				list.put(record(store, store.byId("goods", pay.getInt("goods_id")), one));
			}
			return Reply.ok(list);
		});
		// the push client id of this device, for pushes to it
		server.route("POST", "autorob/device", r -> {
			JSONObject body = r.json();
			JSONObject device = store.first("devices", "devicecode", body.optString("devicecode"));
			if (device == null) {
				device = store.insert("devices", new JSONObject().put("devicecode", body.optString("devicecode")));
			}
			device.put("clientid", body.optString("clientid"));
			return Reply.ok(null);
		});
	}

	/** The campaign a business's rob screens show: its first one that has not ended, else its last. */
	static JSONObject current(Store store, int businessId) {
		JSONObject last = null;
		for (JSONObject good : store.where("goods", "business_id", businessId)) {
			if (good.optLong("jieshu") >= System.currentTimeMillis()) {
				return good;
			}
			last = good;
		}
		return last;
	}

	/** The campaign named by goodsid, when it belongs to business_id. */
	static JSONObject good(Store store, Request r) {
		JSONObject good = store.byId("goods", intQ(r, "goodsid"));
		return good != null && String.valueOf(good.optInt("business_id")).equals(r.q("business_id")) ? good : null;
	}

	static int intQ(Request r, String name) {
		try {
			return Integer.parseInt(r.q(name));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Why a rob is refused, or null: unknown campaign or user, wrong md5, outside the rob window. */
	static Reply refused(Store store, Request r, JSONObject good, boolean inWindow) throws Exception {
		if (good == null) {
			return Reply.fail("红包不存在");
		}
		if (store.byId("users", intQ(r, "uid")) == null) {
			return Reply.fail("请先登录");
		}
		if (!md5(r.q("business_id") + r.q("goodsid") + r.q("uid")).equals(r.q("md5"))) {
			return Reply.fail("校验失败");
		}
		long now = System.currentTimeMillis(), robTime = good.getLong("robTime");
		if (inWindow && (now < robTime || now >= robTime + good.getInt("continueTime") * 60000L)) {
			return Reply.fail("不在开抢时间内");
		}
		return null;
	}

	/** A rob during the game: refused when the pool is empty; answers the pool and the user's packet. */
	static Reply robbed(Store store, Request r, JSONObject good, boolean big, double amount) throws Exception {
		if (good.getDouble("surplusprice") <= 0) {
			return Reply.fail("红包已抢完");
		}
		JSONObject info = take(store, good, store.byId("users", intQ(r, "uid")), big, amount);
		return Reply.ok(new JSONObject().put("goods_price", good.getDouble("surplusprice"))
				.put("user_price", info.getDouble("price")));
	}

	/** Moves up to amount from the pool into the user's red packet and records it; returns the packet. */
	static JSONObject take(Store store, JSONObject good, JSONObject user, boolean big, double amount) throws Exception {
		double taken = Math.min(amount, good.getDouble("surplusprice"));
		good.put("surplusprice", WalletApi.money(good.getDouble("surplusprice") - taken));
		JSONObject business = store.byId("businesses", good.getInt("business_id"));
		JSONObject info = WalletApi.packetFor(store, user.getInt("id"), new JSONObject()
				.put("business_id", good.getInt("business_id")).put("goods_id", good.getInt("id"))
				.put("mark", good.optString("gtitle")).put("exchangeplace", business.optString("address"))
				.put("exchangetime", business.optString("worktime")));
		info.put("price", WalletApi.money(info.getDouble("price") + taken));
		store.insert("pays", new JSONObject().put("uid", user.getInt("id"))
				.put("business_id", good.getInt("business_id")).put("goods_id", good.getInt("id"))
				.put("createtime", System.currentTimeMillis()).put("bigcoupon", big ? taken : 0.0)
				.put("smallcoupon", big ? 0.0 : taken).put("dollar", 1));
		user.put("dollar", user.optDouble("dollar", 0) + 1);
		return info;
	}

	/** What RobFinish shows: the campaign's top three and the user's place, coupon and dollars. */
	static JSONObject result(Store store, JSONObject good, int uid) throws Exception {
		Map<Integer, Double> totals = new LinkedHashMap<>();
		double dollars = 0;
		for (JSONObject pay : store.where("pays", "goods_id", good.getInt("id"))) {
			totals.merge(pay.getInt("uid"), pay.getDouble("bigcoupon") + pay.getDouble("smallcoupon"), Double::sum);
			if (pay.getInt("uid") == uid) {
				dollars += pay.getInt("dollar");
			}
		}
		List<Integer> order = new ArrayList<>(totals.keySet());
		order.sort(Comparator.comparingDouble((Integer u) -> totals.get(u)).reversed());
		List<String> names = new ArrayList<>();
		// as few names as users robbed, up to three (暂无 when none did)
		for (int i = 0; i < Math.max(1, Math.min(3, order.size())); i++) {
			JSONObject user = i < order.size() ? store.byId("users", order.get(i)) : null;
			names.add(user == null ? "暂无" : user.optString("nickname"));
		}
		double history = 0;
		for (JSONObject pay : store.where("pays", "uid", uid)) {
			history += pay.getDouble("bigcoupon") + pay.getDouble("smallcoupon");
		}
		JSONObject business = store.byId("businesses", good.getInt("business_id"));
		return new JSONObject().put("sharenum", 0).put("sharedollar", 0)
				.put("content", business.optString("content"))
				.put("rank", String.join(",", names))
				.put("ranking", order.contains(uid) ? "第" + (order.indexOf(uid) + 1) + "名" : "未上榜")
				.put("coupon", WalletApi.money(totals.getOrDefault(uid, 0.0))).put("yinyuan", dollars)
				.put("historymoney", new DecimalFormat("#0.00").format(history))
				.put("photo", business.has("photo") ? business.getJSONArray("photo") : new JSONArray());
	}

	/** A list row: the campaign's title and cover with the given robs summed (PushRob, DayRobList). */
	static JSONObject record(Store store, JSONObject good, List<JSONObject> pays) throws Exception {
		double big = 0, small = 0;
		int dollar = 0;
		long last = 0;
		for (JSONObject pay : pays) {
			big += pay.getDouble("bigcoupon");
			small += pay.getDouble("smallcoupon");
			dollar += pay.getInt("dollar");
			last = Math.max(last, pay.getLong("createtime"));
		}
		DecimalFormat money = new DecimalFormat("#0.00");
		return new JSONObject().put("goods_id", good.getInt("id"))
				.put("business_id", good.getInt("business_id"))
				.put("title", store.byId("businesses", good.getInt("business_id")).getString("title"))
				.put("cover", good.optString("cover"))
				.put("createtime", last == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)))
				.put("bigcoupon", money.format(big)).put("smallcoupon", money.format(small))
				.put("dollar", dollar + "");
	}

	static List<JSONObject> pays(Store store, int uid, int goodsId) {
		List<JSONObject> pays = new ArrayList<>();
		for (JSONObject pay : store.where("pays", "uid", uid)) {
			if (pay.optInt("goods_id") == goodsId) {
				pays.add(pay);
			}
		}
		return pays;
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
