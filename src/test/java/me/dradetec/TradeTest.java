/*
 * Drives the red-packet market screens through the app's own UI under Robolectric, each test
 * starting from a freshly seeded backend whose stored rows it then checks directly. Helpers log a
 * user in on the 我的 tab, open the market from the home tab and wait for its rows. rows binds every
 * adapter position anew and keeps only rows carrying a given view, so list headers and footers
 * drop out and indexes count data rows only. Dialog helpers wait for a prompt's message and press
 * its OK button. Assertions compare on-screen text with the store's users, goodsinfo, trades and
 * tradechats rows, so every movement of silver and packet value is checked on both sides of a
 * trade.
 */
package me.dradetec;

import static me.dradetec.TestSupport.dialog;
import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.settle;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.TradeChatList;
import me.dradetec.www.activity.TradeGoodsList;
import me.dradetec.www.activity.TradeHistoryList;
import me.dradetec.www.activity.TradeList;
import me.dradetec.www.activity.TradeMaiList;
import me.dradetec.www.service.PushDemoReceiver;

/**
 * The red-packet market: buying and selling to open trades, publishing sell offers and buy
 * requests, my trades, and the trade chat, against the backend stand-in. Seeded: 小明 (user 1,
 * 120 silver dollars, 25.5 of 老街小吃 and 12 of 百联电器), 小红 (user 2, 30 silver dollars, 8 of
 * 老街小吃); open trades 1 (小明 sells 20 of 老街小吃 for 15), 2 (小红 asks 20 of 老街小吃 for 25),
 * 3 (小明 sells 10 of 百联电器 for 50); trade 4 done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {

	/**
	 * Login phones of seeded user 1 and user 2; dollar(1) and dollar(2) read the silver balances
	 * of the same two users.
	 */
	private static final String MING = "13800000001", HONG = "13800000002";

	@Before
	public void backend() throws Exception {
		// Runs before every test, so each one starts from the seeded balances and open trades
		// rather than from what an earlier test changed.
		TestSupport.freshBackend();
	}

	/** The home tab, with the user logged in on the 我的 tab first (null: nobody). */
	private MainTab home(String phone) throws Exception {
		MainTab main = TestSupport.launch();
		// the home tab's loads done first: they share the app's database handle with the login
		idleUntil("home", () -> text(main, R.id.tv_daynum).length() > 0
				&& StartTest.names((ListView) main.findViewById(R.id.list_circle_common)).size() == 8);
		// With null the home tab is returned as launched, so the market is seen logged out.
		if (phone != null) {
			TestSupport.logInOnMyTab(main, phone);
			((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
			settle();
		}
		return main;
	}

	/** 特惠 on the home tab opens the market; waits for its first page. */
	private TradeList market(String phone, int rows) throws Exception {
		MainTab main = home(phone);
		tap(main, R.id.ll_trade);
		TradeList market = TestSupport.follow(main, TradeList.class);
		// The seed holds three open trades, so callers pass 3 until a trade closes or is added;
		// counting rows with the title view counts trade rows only.
		waitRows(market, R.id.tv_trade_businesstitle, rows);
		return market;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list_circle_common);
	}

	/**
	 * The data rows of a refresh list (its own header and footer left out), freshly bound; none
	 * if a row is gone while they are read.
	 */
	private static List<View> rows(Activity activity, int id) {
		ListView list = list(activity);
		List<View> rows = new ArrayList<>();
		try {
			// The list's adapter includes the header and footer, so each position is bound with a
			// null convertView for fresh content, and rows lacking the id view are skipped.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (row.findViewById(id) != null) {
					rows.add(row);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// A reload can shrink the adapter between getCount and getView; the partial result is
			// dropped, so a caller polling through idleUntil just tries again.
			rows.clear();
		}
		return rows;
	}

	private static List<String> texts(Activity activity, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(activity, id)) {
			texts.add(text(row, id));
		}
		return texts;
	}

	private static void waitRows(Activity activity, int id, int count) throws InterruptedException {
		// Polls until exactly count rows are bound, so it also waits for rows to disappear after a
		// trade closes.
		idleUntil(count + " rows", () -> rows(activity, id).size() == count);
	}

	/** Taps the button in the n-th data row. */
	private static void tapRow(Activity activity, int n, int button) {
		// n counts data rows only: in the seeded market 0 is user 2's request for 20 at 25, 1 user
		// 1's offer of 20 for 15, and 2 user 1's offer of 10 for 50.
		tap(rows(activity, R.id.tv_trade_businesstitle).get(n), button);
	}

	/** The showing dialog's message, after its message appears. */
	private static String prompt() throws InterruptedException {
		// Also waits for the hint view, since the dialog can be showing before its message layout
		// is attached.
		idleUntil("a prompt", () -> dialog() != null && dialog().findViewById(R.id.tv_dialog_hint) != null);
		return text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint);
	}

	private static void ok() {
		// Presses OK on the dialog showing last, the confirm step before a trade or a cancel is
		// sent.
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
	}

	/** The refresh list's own delays (pull-down, load-more) pass. */
	private static void aSecondLater() {
		// Advances the main looper's clock by one second, so callbacks the refresh list posted
		// with a delay run, which a plain idle would not do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static JSONObject row(String table, int id) throws Exception {
		// Reads a row straight from the backend's store, bypassing the app, so assertions see what
		// the server committed.
		return Server.ensureStarted().store.byId(table, id);
	}

	private static double dollar(int uid) throws Exception {
		return row("users", uid).getDouble("dollar");
	}

	private static double packet(int goodsinfo) throws Exception {
		return row("goodsinfo", goodsinfo).getDouble("price");
	}

	private static void assertToast(String text) throws InterruptedException {
		// Compares with the latest toast only, so an earlier toast with the same text would
		// satisfy it as well.
		idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void marketBuysASellOfferAndClosesIt() throws Exception {
		// User 2 has 30 silver and is not the seller of trade 1, so buying it is allowed.
		TradeList market = market(HONG, 3);
		assertEquals(List.of("老街小吃", "老街小吃", "百联电器"), texts(market, R.id.tv_trade_businesstitle));
		View offer = rows(market, R.id.tv_trade_businesstitle).get(1);
		assertEquals("代金券20元", text(offer, R.id.tv_trade_price));
		assertEquals("15枚", text(offer, R.id.tv_trade_yinyuan));
		assertEquals("小明", text(offer, R.id.tv_trade_fabuname));

		// Row 1 is trade 1; the confirm names the packet value and the 15 silver it costs.
		tapRow(market, 1, R.id.btn_trade);
		assertEquals("老街小吃现金红包20元  本次交易将花费您15枚银元", prompt());
		ok();
		assertEquals("交易成功", prompt());
		// The bought trade leaves the open list, 3 rows becoming 2, while trades 2 and 3 remain.
		waitRows(market, R.id.tv_trade_businesstitle, 2);
		assertEquals(List.of("求购老街小吃红包", "百联电器10元券"), texts(market, R.id.tv_trade_notice));
		// Silver moves 15 from buyer to seller: 30 - 15 = 15 and 120 + 15 = 135; packet value
		// moves 20: goodsinfo 1 of user 1 falls from 25.5 to 5.5, goodsinfo 3 of user 2 rises from
		// 8 to 28.
		assertEquals(15.0, dollar(2), 0.001);
		assertEquals(135.0, dollar(1), 0.001);
		assertEquals(5.5, packet(1), 0.001);
		assertEquals(28.0, packet(3), 0.001);
		// Status 1 marks the trade done, which is why it no longer lists.
		assertEquals(1, row("trades", 1).getInt("status"));
		TestSupport.screenshot(market, "trade-list");
	}

	@Test
	public void marketSellsToABuyRequestAndOpensChatAndShop() throws Exception {
		// User 1 takes row 0, user 2's request for 20 at 25, as the seller.
		TradeList market = market(MING, 3);
		tapRow(market, 0, R.id.btn_trade);
		assertEquals("本次交易将花费您老街小吃现金红包20元  您将获得25枚银元", prompt());
		ok();
		assertEquals("交易成功", prompt());
		waitRows(market, R.id.tv_trade_businesstitle, 2);
		// A request pays the other way: user 1 gains 25 (120 to 145), user 2 pays 25 (30 to 5),
		// and 20 of packet value moves from goodsinfo 1 to goodsinfo 3 as in a sale.
		assertEquals(145.0, dollar(1), 0.001);
		assertEquals(5.0, dollar(2), 0.001);
		assertEquals(5.5, packet(1), 0.001);
		assertEquals(28.0, packet(3), 0.001);

		// With trade 2 gone, row 0 is now trade 1, so its chat button starts the chat with tradeid
		// 1.
		tapRow(market, 0, R.id.btn_talk);
		Intent chat = shadowOf(market).getNextStartedActivity();
		assertEquals(TradeChatList.class.getName(), chat.getComponent().getClassName());
		assertEquals(1, chat.getExtras().getInt("tradeid"));
		// Tapping a row's title opens that trade's business shop; row 1 is now trade 3, whose
		// business id is 6.
		tapRow(market, 1, R.id.tv_trade_businesstitle);
		Intent shop = shadowOf(market).getNextStartedActivity();
		assertEquals(Goods.class.getName(), shop.getComponent().getClassName());
		assertEquals(6, shop.getExtras().getInt("business_id"));
	}

	@Test
	public void marketRulesWhoMayTakeATrade() throws Exception {
		// 自己的交易不能买
		TradeList mine = market(MING, 3);
		// Row 1 is user 1's own trade 1; the refusal comes only after the confirm, as a toast.
		tapRow(mine, 1, R.id.btn_trade);
		ok();
		assertToast("不能和自己交易");
		// 银元不够不能买: 小红 has 30, trade 3 costs 50
		TradeList market = market(HONG, 3);
		// Row 2 is trade 3; the refusal changes neither its status, nor user 2's silver, nor user
		// 1's goodsinfo 2.
		tapRow(market, 2, R.id.btn_trade);
		ok();
		assertToast("银元不足");
		assertEquals(0, row("trades", 3).getInt("status"));
		assertEquals(30.0, dollar(2), 0.001);
		assertEquals(12.0, packet(2), 0.001);
		// 成交的交易不能再买: bought from its chat, then again from the list still showing it
		tapRow(market, 1, R.id.btn_talk);
		// The chat's own buy button completes trade 1 while the market screen behind it still
		// lists the trade.
		TradeChatList chat = TestSupport.follow(market, TradeChatList.class);
		idleUntil("trade", () -> text(chat, R.id.tv_tradechat_title).length() > 0);
		tap(chat, R.id.btn_tradechat);
		assertEquals("交易成功", prompt());
		// Once bought, the chat hides its buy button.
		assertFalse(chat.findViewById(R.id.btn_tradechat).isShown());
		// The stale row still offers trade 1; the server refuses it, and user 2 stays at 15,
		// charged only once.
		tapRow(market, 1, R.id.btn_trade);
		ok();
		assertToast("交易已完成");
		assertEquals(15.0, dollar(2), 0.001);
		// 求购者银元已不够: 小红 now has 15 and asked for 20 yuan at 25
		TradeList seller = market(MING, 2);
		// A fresh market for user 1 lists 2 rows, trade 1 being closed, so row 0 is user 2's
		// request, trade 2.
		tapRow(seller, 0, R.id.btn_trade);
		ok();
		assertToast("求购者银元不足");
		// The refused sale leaves goodsinfo 1 at 5.5, what remained after the earlier purchase of
		// 20.
		assertEquals(25.5 - 20, packet(1), 0.001);
	}

	@Test
	public void marketNeedsLogin() throws Exception {
		// Logged out, the market still lists all three trades.
		TradeList market = market(null, 3);
		// The sell, ask-to-buy and history entries each ask for login instead of opening their
		// screens.
		for (int id : new int[] { R.id.ll_buy, R.id.ll_mai, R.id.iv_trade_history }) {
			tap(market, id);
			assertEquals("您还没有登录,请先登录!", prompt());
			dialog().dismiss();
		}
		tapRow(market, 1, R.id.btn_trade);
		// The buy button's prompt is worded differently from the others, so it is asserted on its
		// own.
		assertEquals("您还没登录,请先登录!", prompt());
		dialog().dismiss();
		tapRow(market, 1, R.id.btn_talk);
		assertEquals("您还没有登录,请先登录!", prompt());
		// No prompt led to a started activity, the chat included.
		assertNull(shadowOf(market).getNextStartedActivity());
	}

	/** 我要卖, a row's dialog: one of the two vouchers, a price and a note. */
	private static void sell(Activity goods, int row, Integer voucher, String yinyuan) {
		ListView list = list(goods);
		// Positions here count the list header, so 1 is the first packet row; the click opens that
		// packet's sell dialog.
		list.performItemClick(null, row, 0);
		View form = dialog().getWindow().getDecorView();
		// null leaves the voucher choice untouched, to check what a fresh dialog starts with.
		if (voucher != null) {
			form.findViewById(voucher).performClick();
		}
		((android.widget.EditText) form.findViewById(R.id.et_tradegoods_yinyuan)).setText(yinyuan);
		((android.widget.EditText) form.findViewById(R.id.et_tradegoods_notice)).setText("出售");
		tap(form, R.id.confirm_alert_tradegoods);
	}

	@Test
	public void sellPublishesAnOfferFromMyPacket() throws Exception {
		TradeList market = market(MING, 3);
		tap(market, R.id.ll_buy);
		TradeGoodsList goods = TestSupport.follow(market, TradeGoodsList.class);
		waitRows(goods, R.id.tv_tradegoods_title, 2);
		// User 1's two packets, worth 25.5 and 12.
		assertEquals(List.of("老街小吃红包", "百联电器红包"), texts(goods, R.id.tv_tradegoods_title));
		assertEquals(List.of("25.50元", "12.00元"), texts(goods, R.id.tv_tradegoods_price));

		// Row 1 is goodsinfo 1; the coupon choice sets the price to 20, offered for 12 silver.
		sell(goods, 1, R.id.radioCoupon, "12");
		assertEquals("发布成功", prompt());
		JSONObject trade = row("trades", 5);
		// Trade 5 follows the four seeded trades; its price is the coupon's 20, not the packet's
		// whole 25.5.
		assertEquals(List.of(1, 0, 1, 1, 20, 12), List.of(trade.getInt("uid"), trade.getInt("type"),
				trade.getInt("goods_id"), trade.getInt("goodsinfo_id"), trade.getInt("price"), trade.getInt("yinyuan")));

		// The market does not reload by itself; a pull-down plus its one-second delay puts the new
		// offer at the top of 4 rows.
		market.onDownPullRefresh();
		aSecondLater();
		waitRows(market, R.id.tv_trade_businesstitle, 4);
		assertEquals("出售", text(rows(market, R.id.tv_trade_notice).get(0), R.id.tv_trade_notice));
		tap(market, R.id.iv_trade_history);
		// The history lists all of user 1's trades, 1, 3 and done trade 4 plus the new one, newest
		// first.
		TradeHistoryList mine = TestSupport.follow(market, TradeHistoryList.class);
		waitRows(mine, R.id.tv_trade_businesstitle, 4);
		assertEquals("出售", text(rows(mine, R.id.tv_trade_notice).get(0), R.id.tv_trade_notice));
	}

	@Test
	public void sellRefusesWhatThePacketDoesNotHoldOrNoVoucherChosen() throws Exception {
		TradeList market = market(MING, 3);
		tap(market, R.id.ll_buy);
		TradeGoodsList goods = TestSupport.follow(market, TradeGoodsList.class);
		waitRows(goods, R.id.tv_tradegoods_title, 2);
		// 百联电器 offers a 50 yuan voucher; the packet holds 12
		sell(goods, 2, R.id.radioBig, "30");
		assertToast("红包余额不足");
		// a voucher chosen in an earlier dialog does not carry over to the next one
		list(goods).performItemClick(null, 1, 0);
		dialog().findViewById(R.id.radioCoupon).performClick();
		tap(dialog().getWindow().getDecorView(), R.id.cancel_alert_tradegoods);
		// With no voucher chosen the amount is 0, and the form refuses it.
		sell(goods, 2, null, "30");
		assertEquals("红包金额不能为0", prompt());
		// settle lets any request the form might have sent finish before checking that no trade 5
		// exists.
		settle();
		assertNull(row("trades", 5));
	}

	@Test
	public void askToBuyPublishesARequestWithinMySilver() throws Exception {
		TradeList market = market(HONG, 3);
		tap(market, R.id.ll_mai);
		TradeMaiList mai = TestSupport.follow(market, TradeMaiList.class);
		// The ask-to-buy list shows three business packets with their addresses.
		waitRows(mai, R.id.tv_trademai_title, 3);
		assertEquals(List.of("老街小吃红包", "百联电器红包", "汽车城保养红包"), texts(mai, R.id.tv_trademai_title));
		assertEquals("浙江省嘉兴市南湖区建国路5号", texts(mai, R.id.tv_trademai_address).get(1));

		ListView list = list(mai);
		// Position 2, counting the header, is the second business row, whose larger voucher is 50.
		list.performItemClick(null, 2, 0);
		View form = dialog().getWindow().getDecorView();
		assertEquals("50", text(form, R.id.radioSaleBig));
		((android.widget.EditText) form.findViewById(R.id.et_tradegoods_yinyuan)).setText("40");
		tap(form, R.id.confirm_alert_tradegoods);
		assertToast("银元不足");

		// A fresh dialog for the same row; without picking a voucher the request goes out at 50
		// for 20 silver.
		list.performItemClick(null, 2, 0);
		form = dialog().getWindow().getDecorView();
		((android.widget.EditText) form.findViewById(R.id.et_tradegoods_yinyuan)).setText("20");
		((android.widget.EditText) form.findViewById(R.id.et_tradegoods_notice)).setText("求购百联电器");
		tap(form, R.id.confirm_alert_tradegoods);
		assertEquals("发布成功", prompt());
		// After a refresh the new request, trade 5, heads the list of 4.
		market.onDownPullRefresh();
		aSecondLater();
		waitRows(market, R.id.tv_trade_businesstitle, 4);
		View request = rows(market, R.id.tv_trade_businesstitle).get(0);
		assertEquals("百联电器", text(request, R.id.tv_trade_businesstitle));
		assertEquals("代金券50元", text(request, R.id.tv_trade_price));
		assertEquals("20枚", text(request, R.id.tv_trade_yinyuan));

		// 小明 holds only 12 of 百联电器
		TradeList seller = market(MING, 4);
		// User 1 holds 12 in that business's packet, under the 50 asked, so the sale is refused
		// and trade 5 stays open with status 0.
		tapRow(seller, 0, R.id.btn_trade);
		ok();
		assertToast("您没有足够的该商家红包");
		assertEquals(0, row("trades", 5).getInt("status"));
	}

	@Test
	public void myTradesFromAPushCancelAnOpenOne() throws Exception {
		// Logs user 1 in, so the history the push opens shows his trades.
		home(MING);
		Bundle extras = new Bundle();
		extras.putInt("action", 10001);
		extras.putByteArray("payload", "{\"type\":0}".getBytes(StandardCharsets.UTF_8));
		// A push with action 10001 and a payload of type 0 makes the receiver start an activity on
		// the application; the test builds that activity from the started intent.
		new PushDemoReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtras(extras));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		TradeHistoryList mine = Robolectric.buildActivity(TradeHistoryList.class, started).setup().get();
		// User 1's trades 1 and 3 plus done trade 4.
		waitRows(mine, R.id.tv_trade_businesstitle, 3);
		assertEquals(List.of("老街小吃20元代金券,15银元出", "百联电器10元券", "老街小吃5元券"),
				texts(mine, R.id.tv_trade_notice));
		View done = rows(mine, R.id.tv_trade_businesstitle).get(2);
		// A done trade shows no chat or cancel button, only its finished label.
		assertEquals(View.GONE, done.findViewById(R.id.btn_talk).getVisibility());
		assertEquals("交易完成", text(done, R.id.btn_trade));
		// a row that showed an open trade, reused for the done one, sends no edit of the open one
		View reused = list(mine).getAdapter().getView(1, null, list(mine));
		list(mine).getAdapter().getView(3, reused, list(mine));
		// Rebinding must clear the listener set for the open trade, or tapping the done row would
		// act on trade 1.
		assertFalse(reused.findViewById(R.id.btn_trade).hasOnClickListeners());

		// On one's own open trade the chat button cancels the trade instead of opening a chat.
		tap(rows(mine, R.id.tv_trade_businesstitle).get(0), R.id.btn_talk);
		assertEquals("确定要撤销交易吗?", prompt());
		ok();
		assertEquals("撤销成功", prompt());
		waitRows(mine, R.id.tv_trade_businesstitle, 2);
		// Cancelling deletes the trade row, and goodsinfo 1 still holds the seeded 25.5.
		assertNull(row("trades", 1));
		assertEquals(25.5, packet(1), 0.001);
	}

	@Test
	public void chatShowsTheTradeAndSendsAndBuys() throws Exception {
		TradeList market = market(HONG, 3);
		tapRow(market, 1, R.id.btn_talk);
		TradeChatList chat = TestSupport.follow(market, TradeChatList.class);
		// The chat's first page is 10 messages, newest first.
		waitRows(chat, R.id.tv_chat_time, 10);
		assertEquals("老街小吃", text(chat, R.id.tv_tradechat_title));
		assertEquals("代金券20元", text(chat, R.id.tv_tradechat_price));
		assertEquals("15枚", text(chat, R.id.tv_tradechat_yinyuan));
		assertEquals("小明", text(chat, R.id.tv_tradechat_fabuname));
		List<View> messages = rows(chat, R.id.tv_chat_time);
		// User 2's own message sits on the right, with the left side hidden.
		assertEquals("14银元可以的话我就买了", text(messages.get(0), R.id.tv_myself_chat_info));
		assertEquals(View.GONE, messages.get(0).findViewById(R.id.ll_chat_other).getVisibility());
		assertEquals("好的", text(messages.get(1), R.id.tv_other_chat_info));
		assertEquals(View.GONE, messages.get(1).findViewById(R.id.ll_chat_myself).getVisibility());
		// The other side's message carries the publisher mark, user 1 being the seller.
		assertEquals(View.VISIBLE, messages.get(1).findViewById(R.id.tv_other_isfabu).getVisibility());

		type(chat, R.id.et_comment, "14银元成交吧");
		tap(chat, R.id.btn_tradechat_send);
		// The sent message becomes the newest, row 0.
		idleUntil("sent", () -> text(rows(chat, R.id.tv_chat_time).get(0), R.id.tv_myself_chat_info)
				.equals("14银元成交吧"));
		assertEquals("", text(chat, R.id.et_comment));
		// isfabu is 0 on the new message because its sender, user 2, is not the trade's publisher.
		assertEquals(0, row("tradechats", 12).getInt("isfabu"));

		// Buying from the chat: user 2 pays 15 (30 to 15) and gains 20 on goodsinfo 3 (8 to 28);
		// the button then hides.
		tap(chat, R.id.btn_tradechat);
		assertEquals("交易成功", prompt());
		assertEquals(15.0, dollar(2), 0.001);
		assertEquals(28.0, packet(3), 0.001);
		assertEquals(View.GONE, chat.findViewById(R.id.btn_tradechat).getVisibility());
	}

	@Test
	public void chatAfterLoadingOlderMessagesSendsAndShowsTheNewestAgain() throws Exception {
		TradeList market = market(HONG, 3);
		tapRow(market, 1, R.id.btn_talk);
		TradeChatList chat = TestSupport.follow(market, TradeChatList.class);
		waitRows(chat, R.id.tv_chat_time, 10);
		// Loading more, with its one-second delay, appends one older message at the end.
		chat.onLoadingMore();
		aSecondLater();
		waitRows(chat, R.id.tv_chat_time, 11);
		assertEquals("你好,这个红包还在吗?", text(rows(chat, R.id.tv_chat_time).get(10), R.id.tv_myself_chat_info));

		type(chat, R.id.et_comment, "在吗");
		tap(chat, R.id.btn_tradechat_send);
		// Sending reloads the first page and drops the older message, so 11 rows go back to 10
		// with the new message on top.
		idleUntil("reloaded", () -> rows(chat, R.id.tv_chat_time).size() == 10);
		assertEquals("在吗", text(rows(chat, R.id.tv_chat_time).get(0), R.id.tv_myself_chat_info));
	}

	@Test
	public void chatOfMyOwnOrAClosedTradeOffersNoTrade() throws Exception {
		TradeList market = market(MING, 3);
		tapRow(market, 1, R.id.btn_talk);
		TradeChatList chat = TestSupport.follow(market, TradeChatList.class);
		waitRows(chat, R.id.tv_chat_time, 10);
		// The publisher cannot buy his own trade, so the chat's buy button is gone.
		assertEquals(View.GONE, chat.findViewById(R.id.btn_tradechat).getVisibility());
		// 小明's own messages are on the right, marked as the publisher's
		View reply = rows(chat, R.id.tv_chat_time).get(1);
		assertEquals("好的", text(reply, R.id.tv_myself_chat_info));
		assertEquals(View.VISIBLE, reply.findViewById(R.id.tv_myself_isfabu).getVisibility());
		// An empty message is refused with a prompt before anything is sent.
		type(chat, R.id.et_comment, "");
		tap(chat, R.id.btn_tradechat_send);
		assertEquals("留言不能为空!", prompt());

		// 小红 keeps the chat open, buys the trade from the list, then refreshes the chat
		TradeList market2 = market(HONG, 3);
		tapRow(market2, 1, R.id.btn_talk);
		TradeChatList open = TestSupport.follow(market2, TradeChatList.class);
		waitRows(open, R.id.tv_chat_time, 10);
		// For user 2 the buy button shows at first.
		assertEquals(View.VISIBLE, open.findViewById(R.id.btn_tradechat).getVisibility());
		tapRow(market2, 1, R.id.btn_trade);
		ok();
		assertEquals("交易成功", prompt());
		// The chat learns of the purchase only on refresh; the buy and refresh buttons then both
		// hide.
		tap(open, R.id.btn_tradechat_refresh);
		assertToast("刷新成功");
		assertEquals(View.GONE, open.findViewById(R.id.btn_tradechat).getVisibility());
		assertEquals(View.GONE, open.findViewById(R.id.btn_tradechat_refresh).getVisibility());
	}

	@Test
	public void chatOfATradeCancelledMeanwhileOpensNoShop() throws Exception {
		TradeList market = market(HONG, 3);
		// Trade 1 is deleted from the store after the list loaded, so the list still shows it.
		TestSupport.store().delete("trades", 1);
		tapRow(market, 1, R.id.btn_talk);
		TradeChatList chat = TestSupport.follow(market, TradeChatList.class);
		// The chat messages still load for the missing trade.
		waitRows(chat, R.id.tv_chat_time, 10);
		tap(chat, R.id.tv_tradechat_title);
		// With the trade gone, the title has no business to open.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}
}
