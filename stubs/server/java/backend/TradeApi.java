/*
 * Part of the backend stand-in: the trade endpoints. A trade of type 0 offers part of the seller's
 * red packet (goodsinfo, price in yuan) for silver dollars (yinyuan); type 1 asks for a business's
 * packet and offers silver dollars. Taking one moves the yuan between the two users' packets of that
 * goods and the silver dollars (users.dollar) the other way, and closes the trade (status 1).
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Reply;

public class TradeApi {

	static void register(Server server) {
		Store store = server.store;
		// 附近进行中的交易，新的在前
		server.route("GET", "tradeview/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject trade : store.where("trades", "status", 0)) {
				JSONObject b = store.byId("businesses", trade.getInt("business_id"));
				if (b != null && StartApi.inPlace(b, r.q("province"), r.q("city"), r.q("district"))) {
					rows.add(trade);
				}
			}
			return Reply.ok(views(store, rows, r.intVar("index"), r.intVar("size")));
		});
		server.route("GET", "tradeview/{tradeid}", r -> {
			JSONObject trade = store.byId("trades", r.intVar("tradeid"));
			return trade == null ? Reply.fail("交易不存在") : Reply.ok(view(store, trade));
		});
		// 我发布的和我买到、卖出的交易
		server.route("GET", "tradeview/user/{uid}/{index}/{size}", r -> {
			int uid = r.intVar("uid");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject trade : store.table("trades")) {
				if (trade.getInt("uid") == uid || trade.optInt("buyuid", -1) == uid) {
					rows.add(trade);
				}
			}
			return Reply.ok(views(store, rows, r.intVar("index"), r.intVar("size")));
		});
		server.route("POST", "trade", r -> {
			JSONObject body = r.json();
			JSONObject user = store.byId("users", body.optInt("uid", -1));
			if (user == null) {
				return Reply.fail("请先登录");
			}
			JSONObject good = store.byId("goods", body.optInt("goods_id"));
			if (good == null) {
				return Reply.fail("红包不存在");
			}
			int type = body.optInt("type"), price = body.optInt("price"), yinyuan = body.optInt("yinyuan");
			JSONObject trade = new JSONObject();
			if (type == 0) {
				JSONObject info = store.byId("goodsinfo", body.optInt("goodsinfo_id"));
				if (info == null || info.getInt("uid") != user.getInt("id")
						|| info.getInt("goods_id") != good.getInt("id")) {
					return Reply.fail("您没有这个红包");
				}
				if (info.getDouble("price") < price) {
					return Reply.fail("红包余额不足");
				}
				trade.put("goodsinfo_id", info.getInt("id"));
			} else if (user.getDouble("dollar") < yinyuan) {
				return Reply.fail("银元不足");
			}
			trade.put("uid", user.getInt("id"));
			trade.put("type", type);
			trade.put("status", 0);
			trade.put("goods_id", good.getInt("id"));
			trade.put("business_id", good.getInt("business_id"));
			trade.put("price", price);
			trade.put("yinyuan", yinyuan);
			trade.put("notice", body.optString("notice"));
			trade.put("createtime", System.currentTimeMillis());
			store.insert("trades", trade);
			return Reply.ok("发布成功", view(store, trade));
		});
		// 买下出售的红包
		server.route("POST", "trade/buy", r -> take(store, r.json(), 0));
		// 把红包卖给求购者
		server.route("POST", "trade/mai", r -> take(store, r.json(), 1));
		server.route("DELETE", "trade/{id}", r -> {
			JSONObject trade = store.byId("trades", r.intVar("id"));
			if (trade == null) {
				return Reply.fail("交易不存在");
			}
			if (trade.getInt("status") != 0) {
				return Reply.fail("交易已完成,不能撤销");
			}
			store.delete("trades", trade.getInt("id"));
			return Reply.ok("撤销成功", null);
		});
		// 交易的对话，新的在前
		server.route("GET", "tradechat/{tradeid}/{index}/{size}", r -> {
			List<JSONObject> rows = store.where("tradechats", "tradeid", r.intVar("tradeid"));
			rows.sort(NEWEST);
			JSONArray list = new JSONArray();
			JSONArray page = Store.page(rows, r.intVar("index"), r.intVar("size"));
			for (int i = 0; i < page.length(); i++) {
				list.put(Store.pick(page.getJSONObject(i), "id", "uid", "tradeid", "isfabu", "avatar", "nick",
						"content", "createtime"));
			}
			return Reply.ok(list);
		});
		server.route("POST", "tradechat", r -> {
			JSONObject body = r.json();
			if (store.byId("trades", body.optInt("tradeid")) == null) {
				return Reply.fail("交易不存在");
			}
			JSONObject chat = Store.pick(body, "uid", "tradeid", "avatar", "nick", "content", "isfabu");
			chat.put("createtime", System.currentTimeMillis());
			store.insert("tradechats", chat);
			return Reply.ok("留言成功", null);
		});
		// 可以求购的商家红包
		server.route("GET", "businessgood/mai/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject good : store.table("goods")) {
				JSONObject b = store.byId("businesses", good.getInt("business_id"));
				if (b != null && StartApi.inPlace(b, r.q("province"), r.q("city"), r.q("district"))) {
					rows.add(good);
				}
			}
			JSONArray list = new JSONArray();
			JSONArray page = Store.page(rows, r.intVar("index"), r.intVar("size"));
			for (int i = 0; i < page.length(); i++) {
				JSONObject good = page.getJSONObject(i);
				JSONObject b = store.byId("businesses", good.getInt("business_id"));
				list.put(new JSONObject().put("goodid", good.getInt("id")).put("businessid", b.getInt("id"))
						.put("cover", good.getString("cover")).put("title", good.getString("title"))
						.put("address", b.getString("address")).put("coupon", good.getInt("coupon"))
						.put("bigoneprice", good.getDouble("bigoneprice")));
			}
			return Reply.ok(list);
		});
	}

	static final Comparator<JSONObject> NEWEST = Comparator
			.comparingLong((JSONObject row) -> row.optLong("createtime"))
			.thenComparingInt(row -> row.optInt("id")).reversed();

	/**
	 * Takes an open trade of the given type for body.buyuid: for type 0 the taker buys the
	 * seller's offer, for type 1 the taker sells to the requester.
	 */
	static Reply take(Store store, JSONObject body, int type) throws Exception {
		JSONObject trade = store.byId("trades", body.optInt("id"));
		if (trade == null || trade.getInt("type") != type) {
			return Reply.fail("交易不存在");
		}
		if (trade.getInt("status") != 0) {
			return Reply.fail("交易已完成");
		}
		JSONObject taker = store.byId("users", body.optInt("buyuid", -1));
		if (taker == null) {
			return Reply.fail("请先登录");
		}
		if (taker.getInt("id") == trade.getInt("uid")) {
			return Reply.fail("不能和自己交易");
		}
		JSONObject owner = store.byId("users", trade.getInt("uid"));
		JSONObject buyer = type == 0 ? taker : owner, seller = type == 0 ? owner : taker;
		int price = trade.getInt("price"), yinyuan = trade.getInt("yinyuan");
		JSONObject from = null;
		if (type == 0) {
			from = store.byId("goodsinfo", trade.getInt("goodsinfo_id"));
		} else {
			for (JSONObject info : store.where("goodsinfo", "uid", seller.getInt("id"))) {
				if (info.getInt("goods_id") == trade.getInt("goods_id") && info.getDouble("price") >= price) {
					from = info;
					break;
				}
			}
		}
		if (buyer.getDouble("dollar") < yinyuan) {
			return Reply.fail(type == 0 ? "银元不足" : "求购者银元不足");
		}
		if (from == null || from.getDouble("price") < price) {
			return Reply.fail(type == 0 ? "卖家红包余额不足" : "您没有足够的该商家红包");
		}
		JSONObject to = WalletApi.packetFor(store, buyer.getInt("id"), from);
		from.put("price", from.getDouble("price") - price);
		to.put("price", to.getDouble("price") + price);
		buyer.put("dollar", buyer.getDouble("dollar") - yinyuan);
		seller.put("dollar", seller.getDouble("dollar") + yinyuan);
		trade.put("status", 1);
		trade.put("buyuid", taker.getInt("id"));
		return Reply.ok("交易成功", view(store, trade));
	}

	/** The rows newest first, one page of them as the lists show them. */
	static JSONArray views(Store store, List<JSONObject> rows, int index, int size) throws Exception {
		rows.sort(NEWEST);
		JSONArray page = Store.page(rows, index, size), list = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			list.put(view(store, page.getJSONObject(i)));
		}
		return list;
	}

	/** A trade with its business's title and the publisher's avatar and nickname. */
	static JSONObject view(Store store, JSONObject trade) throws Exception {
		JSONObject view = Store.pick(trade, "id", "uid", "type", "status", "business_id", "goods_id", "price",
				"yinyuan", "notice", "createtime");
		JSONObject user = store.byId("users", trade.getInt("uid"));
		view.put("title", store.byId("businesses", trade.getInt("business_id")).getString("title"));
		view.put("avatar", user.optString("avatar"));
		view.put("submitname", user.optString("nickname"));
		return view;
	}
}
