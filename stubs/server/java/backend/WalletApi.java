/*
 * Part of the backend stand-in: the wallet endpoints. A user's red packets (goodsinfo rows, the
 * balance in yuan, joined with the business's campaign in goods), their use by QR code (yongs),
 * giving them away, the copper coins (users.price; a fen of packet money buys one) and silver
 * dollars (users.dollar), the exchange items (exchanges) and withdrawals to Alipay (aliaytakes).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import backend.Server.Reply;

public class WalletApi {

	private static final Random RANDOM = new Random();

	static void register(Server server) {
		Store store = server.store;
		// 用户持有红包的商家
		server.route("GET", "goodsinfo/{uid}/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			List<Integer> seen = new ArrayList<>();
			for (JSONObject info : held(store, r.intVar("uid"))) {
				int bid = info.getInt("business_id");
				JSONObject b = store.byId("businesses", bid);
				if (b != null && !seen.contains(bid)) {
					seen.add(bid);
					rows.add(new JSONObject().put("business_id", bid).put("cover", b.optString("cover"))
							.put("title", b.optString("title")));
				}
			}
			return Reply.ok(Store.page(rows, r.intVar("index"), r.intVar("size")));
		});
		// 用户在一个商家的红包
		server.route("GET", "goodsinfo/redpaper/{uid}/{bid}/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject info : held(store, r.intVar("uid"))) {
				if (info.getInt("business_id") == r.intVar("bid")) {
					JSONObject good = store.byId("goods", info.getInt("goods_id"));
					JSONObject row = Store.pick(info, "id", "business_id", "goods_id", "price", "mark",
							"exchangeplace", "exchangetime");
					row.put("title", good.optString("title"));
					row.put("content", good.optString("content"));
					row.put("cover", good.optString("cover"));
					row.put("start_time", timeText(good.opt("start_time")));
					row.put("end_time", timeText(good.opt("end_time")));
					row.put("bigoneprice", good.optDouble("bigoneprice"));
					row.put("userlimitprice", good.optDouble("userlimitprice"));
					row.put("gtitle", good.optString("gtitle"));
					row.put("coupon", good.optInt("coupon"));
					rows.add(row);
				}
			}
			return Reply.ok(Store.page(rows, r.intVar("index"), r.intVar("size")));
		});
		// 用户的铜钱和他持有的红包
		server.route("GET", "goodsinfo/allgoods", r -> {
			JSONObject user = store.byId("users", Integer.parseInt(r.q("uid")));
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject info : held(store, user.getInt("id"))) {
				JSONObject good = store.byId("goods", info.getInt("goods_id"));
				JSONObject row = new JSONObject().put("goodsinfoid", info.getInt("id"))
						.put("goods_id", info.getInt("goods_id")).put("price", info.getDouble("price"));
				for (String key : new String[] { "title", "gtitle", "cover" }) {
					row.put(key, good.optString(key));
				}
				for (String key : new String[] { "smalloneprice", "bigoneprice" }) {
					row.put(key, good.optDouble(key));
				}
				row.put("coupon", good.optInt("coupon"));
				rows.add(row);
			}
			return Reply.ok(new JSONObject().put("userprice", user.getInt("price")).put("array",
					Store.page(rows, Integer.parseInt(r.q("first")), Integer.parseInt(r.q("maxcolumn")))));
		});
		server.route("GET", "adofgoods", r -> Reply.ok(StartApi.ads(store, "goods", r)));

		// 使用红包：扣除金额，记下待商家扫码确认的消费
		server.route("POST", "yong", r -> {
			JSONObject body = r.json();
			JSONObject info = own(store, body.getInt("goodsinfoid"), body.getInt("uid"));
			int price = body.getInt("price");
			if (info == null) {
				return Reply.fail("红包不存在");
			}
			if (price <= 0) {
				return Reply.fail("使用金额要大于0");
			}
			if (price > info.getDouble("price")) {
				return Reply.fail("红包余额不足");
			}
			info.put("price", money(info.getDouble("price") - price));
			JSONObject yong = store.insert("yongs", new JSONObject().put("uid", info.getInt("uid"))
					.put("goodsinfo_id", info.getInt("id")).put("business_id", info.getInt("business_id"))
					.put("goods_id", info.getInt("goods_id")).put("price", price)
					.put("snid", String.format("%08d", RANDOM.nextInt(100000000))).put("status", 0)
					.put("createtime", System.currentTimeMillis()));
			return Reply.ok("支付成功,请商家扫描二维码确认", Store.pick(yong, "id", "snid"));
		});
		server.route("GET", "yong/list/{uid}/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject yong : store.where("yongs", "uid", r.intVar("uid"))) {
				JSONObject b = store.byId("businesses", yong.getInt("business_id"));
				JSONObject row = Store.pick(yong, "id", "snid", "status", "price");
				row.put("title", b == null ? "" : b.optString("title"));
				row.put("cover", b == null ? "" : b.optString("cover"));
				rows.add(0, row);
			}
			return Reply.ok(Store.page(rows, r.intVar("index"), r.intVar("size")));
		});
		// 二维码里的地址：商家扫码后确认这笔消费
		server.route("GET", "yong/use/{id}/{snid}", r -> {
			JSONObject yong = store.byId("yongs", r.intVar("id"));
			if (yong == null || !yong.getString("snid").equals(r.var("snid"))) {
				return Reply.fail("无效的消费码");
			}
			if (yong.getInt("status") != 0) {
				return Reply.fail("该消费已确认过");
			}
			yong.put("status", 1);
			return Reply.ok("消费成功", null);
		});

		// 转赠：从自己的红包转到对方同一活动的红包（没有就新建）
		server.route("POST", "zhuan", r -> {
			JSONObject body = r.json();
			JSONObject info = own(store, body.getInt("goodsinfoid"), body.getInt("uid"));
			JSONObject receiver = store.first("users", "username", body.getString("phone"));
			double price = body.getDouble("price");
			if (info == null) {
				return Reply.fail("红包不存在");
			}
			if (receiver == null) {
				return Reply.fail("该手机号不是注册用户,无法转赠");
			}
			if (price <= 0) {
				return Reply.fail("转赠金额要大于0");
			}
			if (price > info.getDouble("price")) {
				return Reply.fail("红包余额不足");
			}
			JSONObject target = packetFor(store, receiver.getInt("id"), info);
			info.put("price", money(info.getDouble("price") - price));
			target.put("price", money(target.getDouble("price") + price));
			return Reply.ok("转赠成功", new JSONObject().put("price", info.getDouble("price")));
		});

		server.route("GET", "exchange/list/{index}/{size}", r -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject item : store.table("exchanges")) {
				JSONObject b = store.byId("businesses", item.optInt("business_id"));
				if (b == null || StartApi.inPlace(b, r.q("province"), r.q("city"), r.q("district"))) {
					rows.add(item);
				}
			}
			return Reply.ok(Store.page(rows, r.intVar("index"), r.intVar("size")));
		});
		// 用铜钱兑换商品
		server.route("POST", "exchange", r -> exchange(store, r.json(), false));
		// 用铜钱兑换银元，每件一枚银元
		server.route("POST", "exchange/yinyuan", r -> exchange(store, r.json(), true));
		// 银元提现到支付宝
		server.route("POST", "aliaytake", r -> {
			JSONObject body = r.json();
			JSONObject user = store.byId("users", body.getInt("uid"));
			int dollar = body.getInt("dollar");
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			if (body.optString("aliaycode").trim().isEmpty()) {
				return Reply.fail("支付宝账号不能为空");
			}
			if (dollar <= 0 || user.getDouble("dollar") < dollar) {
				return Reply.fail("银元不足,兑换失败");
			}
			user.put("dollar", money(user.getDouble("dollar") - dollar));
			store.insert("aliaytakes", Store.pick(body, "uid", "dollar", "rmb", "aliaycode", "createtime"));
			return Reply.ok("提现申请已提交", new JSONObject().put("dollar", user.getDouble("dollar")));
		});
		// 红包金额兑换成铜钱，1分1枚
		server.route("POST", "duihuan", r -> {
			JSONObject body = r.json();
			JSONObject info = own(store, body.getInt("goodsinfoid"), body.getInt("uid"));
			double price = money(body.getDouble("price"));
			if (info == null) {
				return Reply.fail("红包不存在");
			}
			if (price <= 0) {
				return Reply.fail("金额不能为零");
			}
			if (price > info.getDouble("price")) {
				return Reply.fail("可用余额不足");
			}
			JSONObject user = store.byId("users", info.getInt("uid"));
			info.put("price", money(info.getDouble("price") - price));
			user.put("price", user.getInt("price") + (int) Math.round(price * 100));
			return Reply.ok("兑换成功", new JSONObject().put("totalprice", user.getInt("price")));
		});
	}

	/** The user's red packets that still hold money. */
	static List<JSONObject> held(Store store, int uid) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject info : store.where("goodsinfo", "uid", uid)) {
			if (info.optDouble("price") > 0) {
				rows.add(info);
			}
		}
		return rows;
	}

	/** The red packet if it belongs to the user, else null. */
	static JSONObject own(Store store, int goodsinfoid, int uid) throws Exception {
		JSONObject info = store.byId("goodsinfo", goodsinfoid);
		return info != null && info.getInt("uid") == uid ? info : null;
	}

	/** The quantity is the price sent over the item's price per piece. */
	static Reply exchange(Store store, JSONObject body, boolean toDollar) throws Exception {
		JSONObject item = store.byId("exchanges", body.getInt("id"));
		JSONObject user = store.byId("users", body.getInt("uid"));
		if (item == null || user == null || (item.getInt("istodollar") != 0) != toDollar) {
			return Reply.fail("兑换物品不存在");
		}
		int number = body.getInt("price") / item.getInt("price");
		int cost = number * item.getInt("price");
		if (number <= 0) {
			return Reply.fail("兑换数量要大于0");
		}
		if (number > item.getInt("number")) {
			return Reply.fail("库存不足,兑换失败");
		}
		if (user.getInt("price") < cost) {
			return Reply.fail("铜钱不足,兑换失败");
		}
		user.put("price", user.getInt("price") - cost);
		item.put("number", item.getInt("number") - number);
		if (toDollar) {
			user.put("dollar", money(user.getDouble("dollar") + number));
		}
		return Reply.ok("兑换成功", null);
	}

	/** The user's packet of the same campaign as from, made from it (empty) when there is none. */
	static JSONObject packetFor(Store store, int uid, JSONObject from) throws Exception {
		for (JSONObject info : store.where("goodsinfo", "uid", uid)) {
			if (info.getInt("goods_id") == from.getInt("goods_id")) {
				return info;
			}
		}
		return store.insert("goodsinfo", Store.pick(from, "business_id", "goods_id", "mark",
				"exchangeplace", "exchangetime").put("uid", uid).put("price", 0.0));
	}

	/** Rounded to the fen. */
	static double money(double yuan) {
		return Math.round(yuan * 100) / 100.0;
	}

	/** Goods times are epoch ms; the lists send them as "yyyy-MM-dd HH:mm:ss.0". */
	static String timeText(Object time) {
		return time instanceof Number
				? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(new Date(((Number) time).longValue()))
				: String.valueOf(time);
	}
}
