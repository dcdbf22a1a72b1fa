/*
 * Drives the red-packet robbing flows under Robolectric against a freshly seeded fake backend:
 * today's packet list, the tap game, whack-a-mole, settling, records, reminders and pushes. Tests
 * move a campaign's robTime relative to now to place its window, then let the main looper and real
 * time run so the screens' clocks tick. Small amounts won in the tap game are kept in the PAY
 * preferences as business*goods*user*amount strings until RobFinish settles them. Reads and
 * changes of backend rows are made while holding the lock on the store object and are checked
 * against the server's rows afterwards. Screens that the tabs would reach after a login get their
 * signed-in state from USERINFO preferences written directly.
 */
package me.dradetec;

import static me.dradetec.TestSupport.follow;
import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.later;
import static me.dradetec.TestSupport.store;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import me.dradetec.www.activity.DayRobList;
import me.dradetec.www.activity.HitPirate;
import me.dradetec.www.activity.Login;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.MyRedPaper;
import me.dradetec.www.activity.PushRob;
import me.dradetec.www.activity.RobFinish;
import me.dradetec.www.activity.RobGoods;
import me.dradetec.www.activity.SelfMessage;
import me.dradetec.www.activity.TradeHistoryList;
import me.dradetec.www.adapter.PushRobViewAdapter;
import me.dradetec.www.service.PollingService;
import me.dradetec.www.view.AdvViewPager;

/** The rob jobs: today's packets, the tap and whack-a-mole games, settling, records, reminders, pushes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobTest {

	/**
	 * Runs before every test, so campaign rows and preferences changed by one test start from the
	 * seed in the next.
	 */
	@Before
	public void backend() throws Exception {
		TestSupport.freshBackend();
	}

	/** Changes a seeded campaign ("goods" row). */
	private static void good(int id, String key, Object value) throws Exception {
		// byId hands back the live row, so put changes what the server answers next; the lock is
		// held while it changes.
		synchronized (store()) {
			store().byId("goods", id).put(key, value);
		}
	}

	private static JSONObject row(String table, int id) throws Exception {
		synchronized (store()) {
			// Re-parses the row's JSON text, so the caller gets a snapshot that later server
			// changes do not alter.
			return new JSONObject(store().byId(table, id).toString());
		}
	}

	/** The seeded user as a login leaves it, for the screens that the tabs do not open. */
	private static void signedIn() {
		// commit writes synchronously, so a screen created right after reads user id 1 with status
		// 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit().putInt("USERID", 1)
				.putString("USERNAME", "13800000001").putString("NICKNAME", "小明").putInt("STATUS", 1).commit();
	}

	/** Logs the seeded user in on the 我的 tab, as the app does. */
	private static MainTab loggedIn() throws Exception {
		MainTab main = TestSupport.launch();
		// the home tab's loads first: the app's database helper is not safe for use from two threads
		ListView home = (ListView) main.findViewById(R.id.list_circle_common);
		// Both the home list and the day count must be filled before logging in starts.
		idleUntil("home tab", () -> rows(home) > 0 && text(main, R.id.tv_daynum).length() > 0);
		TestSupport.logInOnMyTab(main, "13800000001");
		return main;
	}

	/** Lets real time and the main looper run on until the condition holds (the games' clocks). */
	private static void playUntil(String what, BooleanSupplier condition) throws Exception {
		// A 20 s wall-clock limit; each round advances the looper 250 ms and also sleeps 50 ms of
		// real time, so threads off the main looper make progress too.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			later(250);
			Thread.sleep(50);
		}
	}

	private static Intent withBusiness(Class<?> screen, int businessId) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("business_id", businessId);
	}

	/** The list row whose id view shows the text. */
	private static View rowOf(ListView list, int id, String shown) {
		// Each row is built fresh with a null convertView; rows without the id view, such as
		// headers, are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(id) != null && text(row, id).equals(shown)) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + shown);
	}

	private static int rows(ListView list) {
		// Counts only data rows by subtracting headers and footers, and gives 0 before any adapter
		// is set so waits can poll early.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static long todayAt(int hour) {
		// Calendar is lenient, so todayAt(24) rolls over to the coming midnight; the reminder test
		// uses this.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** The small amounts the tap game keeps for the user (PAY), summed per business*goods*user. */
	private static Set<String> pay() {
		// An empty set when nothing is kept.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PAY", 0).getStringSet("DATA", new HashSet<>());
	}

	private static void keep(String... entries) {
		// Replaces the whole PAY set rather than adding to it.
		RuntimeEnvironment.getApplication().getSharedPreferences("PAY", 0).edit()
				.putStringSet("DATA", new HashSet<>(Arrays.asList(entries))).commit();
	}

	/** Big packets robbed since the seed. */
	private static int bigRobs() {
		synchronized (store()) {
			int n = 0;
			for (JSONObject pay : store().table("pays")) {
				// Rows with ids 1 to 3 are taken as seeded and not counted; only newer rows with a
				// big coupon count.
				n += pay.optInt("id") > 3 && pay.optDouble("bigcoupon") > 0 ? 1 : 0;
			}
			return n;
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The cell of the whack-a-mole grid that shows the current animation, or null. */
	private static ImageView drawn(HitPirate hit) {
		// Only the drawn cell has an AnimationDrawable background; the first one found among the
		// nine is returned.
		for (int id : new int[] { R.id.imge1, R.id.imge2, R.id.imge3, R.id.imge4, R.id.imge5, R.id.imge6,
				R.id.imge7, R.id.imge8, R.id.imge9 }) {
			ImageView cell = (ImageView) hit.findViewById(id);
			if (cell.getBackground() instanceof AnimationDrawable) {
				return cell;
			}
		}
		return null;
	}

	private static boolean isBomb(ImageView cell) {
		// A bomb's animation has boom5 as frame 1; any other drawing is a sprite.
		Drawable last = ((AnimationDrawable) cell.getBackground()).getFrame(1);
		return shadowOf(last).getCreatedFromResId() == R.drawable.boom5;
	}

	/** Opens the whack-a-mole game on a window that ends in the given ms, up to its first drawing. */
	private static HitPirate pirates(long endsIn) throws Exception {
		// The helper treats the window as 60 minutes from robTime: ending in 8000 ms means robTime
		// is 59 min 52 s ago.
		good(1, "robTime", System.currentTimeMillis() - 60 * 60000 + endsIn);
		HitPirate hit = Robolectric.buildActivity(HitPirate.class, withBusiness(HitPirate.class, 1)).setup().get();
		idleUntil("packet", () -> text(hit, R.id.tv_pirate_surplusprice).length() > 0);
		later(1000 + 700); // the clock's first tick starts the game, which draws every 700 ms
		return hit;
	}

	/** Hits the next bomb or sprite drawn, once its animation has played. */
	private static void hit(HitPirate hit, boolean bomb) {
		// Up to 40 rounds, each one ending with a 450 ms wait; a drawing is only hit if the same
		// cell still shows it 250 ms later.
		for (int round = 0; round < 40; round++, later(450)) {
			ImageView cell = drawn(hit);
			later(250);
			if (cell == null || cell != drawn(hit)) { // a hit bomb shows 1.5 s: step off the clock's beat
				later(100);
			} else if (isBomb(cell) == bomb) {
				// One drawing of the wanted kind is tapped.
				cell.performClick();
				cell.performClick(); // a second tap on the same drawing counts for nothing
				later(450);
				return;
			}
		}
		// 40 rounds without a drawing of the wanted kind fail the test.
		throw new AssertionError("nothing drawn to hit");
	}

	/** RobFinish as the tap game opens it at its end. */
	private static RobFinish settle(int businessId, int goodsId) {
		// The extras the tap game passes at its end: robTime 0, continueTime 60, FinishType 0 and
		// an empty cover.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RobFinish.class)
				.putExtra("business_id", businessId).putExtra("goods_id", goodsId).putExtra("robTime", 0L)
				.putExtra("continueTime", 60).putExtra("FinishType", 0).putExtra("cover", "");
		return Robolectric.buildActivity(RobFinish.class, intent).setup().get();
	}

	private static Intent push(int action) {
		// Restricted to the app's package, so only the app's receiver gets the broadcast.
		return new Intent("com.igexin.sdk.action.me.dradetec").setPackage("me.dradetec").putExtra("action", action);
	}

	private static Intent pushed(String payload) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Action 10001 carries a payload; taskid and messageid identify the message for the
		// acknowledgement.
		app.sendBroadcast(push(10001).putExtra("payload", payload.getBytes("UTF-8"))
				.putExtra("taskid", "t1").putExtra("messageid", "m1"));
		TestSupport.settle();
		// The activity the push started, or null when it started none.
		return shadowOf(app).getNextStartedActivity();
	}

	/** 日抢 on the home tab: the packets near the user, today's with 开抢, which opens the result. */
	@Test
	public void todaysPacketsFromTheHomeTab() throws Exception {
		// Noon today makes the row read as today's window.
		good(1, "robTime", todayAt(12));
		MainTab main = loggedIn();
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
		TestSupport.settle();
		tap(main, R.id.ll_day_rob);
		DayRobList day = follow(main, DayRobList.class);
		ListView list = (ListView) day.findViewById(R.id.list_circle_common);
		// Three campaigns are listed.
		idleUntil("rows", () -> rows(list) == 3);
		View today = rowOf(list, R.id.tv_rob_name, "老街小吃");
		assertEquals("今日12:00:00开抢", text(today, R.id.tv_rob_begintime));
		assertEquals("1000.00", text(today, R.id.tv_rob_totalprice));
		// Only today's row offers the 开抢 button; a future campaign's is invisible.
		assertEquals(View.VISIBLE, today.findViewById(R.id.btn_dayrob_remind).getVisibility());
		View tomorrow = rowOf(list, R.id.tv_rob_name, "嘉兴汽车城");
		long robTime = row("goods", 3).getLong("robTime");
		// Future rows show month, day and time instead of 今日.
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(robTime)) + "开抢",
				text(tomorrow, R.id.tv_rob_begintime));
		assertEquals(View.INVISIBLE, tomorrow.findViewById(R.id.btn_dayrob_remind).getVisibility());

		tap(today, R.id.btn_dayrob_share);
		// The chooser's EXTRA_TITLE names the business.
		Intent chooser = shadowOf(day).getNextStartedActivity();
		assertEquals("老街小吃要发~红~包啦!赶快来抢啊!", chooser.getStringExtra(Intent.EXTRA_TITLE));
		tap(today, R.id.btn_dayrob_remind);
		// The 开抢 button on today's row opens RobFinish.
		RobFinish finish = follow(day, RobFinish.class);
		idleUntil("result", () -> text(finish, R.id.tv_num_one).length() > 0);
		assertEquals("第一名:小明", text(finish, R.id.tv_num_one));
		assertEquals("第二名:小红", text(finish, R.id.tv_num_two));
		assertEquals("第三名:暂无", text(finish, R.id.tv_num_three));
		assertEquals("第1名", text(finish, R.id.tv_my_num));
		assertEquals("额外获得25.50元代金券", text(finish, R.id.tv_get_coupon));
		assertEquals("2.00枚银元已存入", text(finish, R.id.tv_get_yiyuan));
		TestSupport.screenshot(finish, "robfinish");
	}

	/** The tap game in its window: each tap a big packet from the pool or a small amount kept; the end settles. */
	@Test
	public void tapGameRobsAndSettlesAtTheEnd() throws Exception {
		signedIn();
		// randnum 100 makes every tap win.
		good(1, "randnum", 100);
		good(1, "bigprobability", 2);
		// Eight seconds of window are left, so the start timer reads 0 to 8 seconds.
		good(1, "robTime", System.currentTimeMillis() - 60 * 60000 + 8000);
		RobGoods rob = Robolectric.buildActivity(RobGoods.class, withBusiness(RobGoods.class, 1)).setup().get();
		idleUntil("packet", () -> text(rob, R.id.tv_title).equals("老街小吃的红包"));
		assertEquals("800.00", text(rob, R.id.tv_price));
		assertEquals("红包单额:0.00~20.00元", text(rob, R.id.tv_oneprice));
		// The ad carousel shows one page.
		assertEquals(1, ((AdvViewPager) rob.findViewById(R.id.vpAdv_ad_rob)).getAdapter().getCount());
		assertTrue(text(rob, R.id.tv_beginrobtime), text(rob, R.id.tv_beginrobtime).matches("开抢计时:0时0分[0-8]秒"));

		// The SoundPool is read from the private field sp to check which sounds played.
		SoundPool sound = (SoundPool) field(rob, "sp");
		for (int i = 0; i < 4; i++) {
			tap(rob, R.id.iv_rob);
		}
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.rob));
		// The title's right button turns the sound off, so the next tap plays no rob sound.
		tap(rob, R.id.title_right_btn);
		shadowOf(sound).clearPlayed();
		tap(rob, R.id.iv_rob);
		assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.rob));
		double small = 0;
		for (String entry : pay()) {
			assertTrue(entry, entry.startsWith("1*1*1*"));
			// Each entry starts "1*1*1*" (business 1, goods 1, user 1), so the amount starts at
			// index 6.
			small += Double.parseDouble(entry.substring(6));
		}
		// every tap wins (randnum 100): a big packet from the server or 0.5 kept on the phone
		final double kept = small;
		// Five taps in all, each either a big server row or 0.5 kept on the phone: kept 1.5 is
		// three small taps, so two big rows are awaited.
		idleUntil("big packets", () -> bigRobs() + Math.round(kept / 0.5) == 5);
		int bigs = bigRobs();
		// Each big packet takes 20 from the pool of 800.
		assertEquals(800 - 20.0 * bigs, row("goods", 1).getDouble("surplusprice"), 0.001);
		// Gives the screen time to refresh the pool it shows.
		later(10000);
		idleUntil("pool shown", () -> text(rob, R.id.tv_price).equals(String.format("%.2f", 800 - 20.0 * bigs)));

		// The end of the window shows a dialog; its OK opens RobFinish.
		playUntil("the end", () -> TestSupport.dialog() != null);
		tap(TestSupport.dialog().findViewById(R.id.btn_dialog_ok), R.id.btn_dialog_ok);
		RobFinish finish = follow(rob, RobFinish.class);
		idleUntil("result", () -> text(finish, R.id.tv_get_coupon).length() > 0);
		// The seeded 25.50 plus 20 per big packet plus the kept amount: two big and 1.5 kept give
		// 67.00.
		assertEquals(String.format("额外获得%.2f元代金券", 25.5 + 20 * bigs + kept), text(finish, R.id.tv_get_coupon));
		// Settling removed this user's kept entries.
		assertTrue(pay().isEmpty());
	}

	/** A sprite hit robs the pool, a bomb is a miss; the end opens the result; each game counts from 0. */
	@Test
	public void whackAMoleHitsSpritesUntilTheEnd() throws Exception {
		signedIn();
		HitPirate hit = pirates(8000);
		assertEquals("800.0", text(hit, R.id.tv_pirate_surplusprice));
		assertEquals("距结束还有:", text(hit, R.id.tv_label));
		// A bomb counts nothing and leaves the pool at 800.
		hit(hit, true);
		assertEquals("0", text(hit, R.id.tv_pirate_num));
		assertEquals(800.0, row("goods", 1).getDouble("surplusprice"), 0);
		hit(hit, false);
		idleUntil("the rob", () -> !"0".equals(text(hit, R.id.tv_pirate_num)));
		TestSupport.settle();
		assertEquals("1", text(hit, R.id.tv_pirate_num));
		double pool = row("goods", 1).getDouble("surplusprice");
		// A sprite robs either a big packet (800 − 20 = 780) or a small one (800 − 0.5 = 799.5).
		assertTrue(pool + "", pool == 780.0 || pool == 799.5);
		assertEquals(pool + "", text(hit, R.id.tv_pirate_surplusprice));
		// The user's goodsinfo price is the seeded 25.5 plus what was robbed.
		assertEquals(25.5 + 800 - pool, row("goodsinfo", 1).getDouble("price"), 0.001);

		// At the end the game starts RobFinish itself, without a dialog.
		playUntil("the end", () -> shadowOf(hit).peekNextStartedActivity() != null);
		RobFinish finish = follow(hit, RobFinish.class);
		idleUntil("result", () -> text(finish, R.id.tv_get_coupon).length() > 0);
		assertEquals(String.format("额外获得%.2f元代金券", 25.5 + 800 - pool), text(finish, R.id.tv_get_coupon));

		// A new game on a fresh window starts its count from 0, so one hit shows 1.
		HitPirate again = pirates(5000);
		hit(again, false);
		idleUntil("the rob", () -> "1".equals(text(again, R.id.tv_pirate_num)));
	}

	/** Settling sends only this user's amount of this packet, clears just those entries, and shares the result. */
	@Test
	public void settlingSendsThisUsersKeptAmount() throws Exception {
		signedIn();
		// This user's 2.5 on business 1 goods 1, another user's amount on the same packet, and
		// this user's amount on business 6 goods 2.
		keep("1*1*1*2.5", "1*1*2*3.0", "6*2*1*4.0");
		RobFinish finish = settle(1, 1);
		idleUntil("result", () -> text(finish, R.id.tv_get_coupon).length() > 0);
		// Only 2.5 leaves the pool: 800 − 2.5 = 797.5, and the user's price becomes 25.5 + 2.5 =
		// 28.0.
		assertEquals(797.5, row("goods", 1).getDouble("surplusprice"), 0.001);
		assertEquals(28.0, row("goodsinfo", 1).getDouble("price"), 0.001);
		// Only the settled entry is removed; the other two stay.
		assertEquals(new HashSet<>(Arrays.asList("1*1*2*3.0", "6*2*1*4.0")), pay());
		assertEquals("额外获得28.00元代金券", text(finish, R.id.tv_get_coupon));
		assertEquals("3.00枚银元已存入", text(finish, R.id.tv_get_yiyuan));
		assertEquals("28.00", text(finish, R.id.tv_historymoney));
		assertEquals(121.0, row("users", 1).getDouble("dollar"), 0.001);

		tap(finish, R.id.btn_finish_share);
		Intent chooser = shadowOf(finish).getNextStartedActivity();
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text ends with a query carrying the business, user, coupon and dollar
		// amounts.
		assertTrue(shared, shared.endsWith("a=get_pay&business_id=1&uid=1&coupon=28.0&dollar=3.0"));
		tap(finish, R.id.ll_get_coupon);
		assertEquals(MyRedPaper.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
		// Opening the red-packet list also finishes RobFinish.
		assertTrue(finish.isFinishing());

		// an empty pool settles nothing: the amount stays kept for later
		good(2, "surplusprice", 0.0);
		// Goods 2 now has an empty pool: a refusal toast, the result section hidden, and the entry
		// kept.
		RobFinish empty = settle(6, 2);
		idleUntil("refusal", () -> "红包已抢完".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, empty.findViewById(R.id.scll_two).getVisibility());
		assertTrue(pay().contains("6*2*1*4.0"));
	}

	/** 战绩榜 from the 我的 tab: the user's robs newest first, ten a page, each can be shared. */
	@Test
	public void robRecordsFromTheMyTab() throws Exception {
		long now = System.currentTimeMillis();
		synchronized (store()) {
			for (int i = 0; i < 10; i++) {
				// Ten records older than the seeded ones, 3000 to 3009 minutes ago, so with the
				// seed there are twelve.
				store().insert("pays", new JSONObject().put("uid", 1).put("business_id", 6).put("goods_id", 2)
						.put("createtime", now - (3000 + i) * 60000L).put("bigcoupon", 50.0).put("smallcoupon", 0.0).put("dollar", 1));
			}
		}
		MainTab main = loggedIn();
		tap(main, R.id.iv_collect);
		PushRob records = follow(main, PushRob.class);
		assertEquals("战绩榜", text(records, R.id.title_content));
		ListView list = (ListView) records.findViewById(R.id.list_circle_common);
		// The first page holds ten.
		idleUntil("records", () -> rows(list) == 10);
		// The newest record is the first row after the headers: seeded pay 3.
		View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("老街小吃", text(newest, R.id.tv_push_business));
		assertEquals("0.00", text(newest, R.id.tv_push_bigcoupon));
		assertEquals("5.50", text(newest, R.id.tv_push_smallcoupon));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(row("pays", 3).getLong("createtime"))),
				text(newest, R.id.tv_push_date));
		assertEquals("1", text(newest, R.id.tv_push_price));
		// Loading more is called directly instead of scrolling.
		records.onLoadingMore();
		later(1000);
		// The second page adds the remaining two; the last, at index 11, belongs to business 6.
		idleUntil("next page", () -> rows(list) == 12);
		assertEquals("百联电器", text(list.getAdapter().getView(list.getHeaderViewsCount() + 11, null, list), R.id.tv_push_business));

		tap(newest, R.id.btn_push_rob);
		Intent chooser = shadowOf(records).getNextStartedActivity();
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.endsWith("a=get_pay&business_id=1&uid=1&coupon=5.5&dollar=1"));

		// a row with no cover shows the no-picture image
		@SuppressWarnings("unchecked")
		HashMap<String, Object> bare = new HashMap<>(((List<HashMap<String, Object>>) field(records, "list")).get(0));
		bare.put("cover", null);
		View row = new PushRobViewAdapter(records, Arrays.asList(bare), 1, null).getView(0, null, list);
		assertEquals(R.drawable.ic_nopic, shadowOf(((ImageView) row.findViewById(R.id.iv_push_logo)).getDrawable()).getCreatedFromResId());
	}

	/** A reminder 1 minute ahead notifies within one 30 s pass; one 5 minutes ahead or not yet begun does not. */
	@Test
	public void reminderNotifiesAndOpensTheTapGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Waits while midnight is less than three minutes away.
		while (todayAt(24) - System.currentTimeMillis() < 3 * 60000) {
			Thread.sleep(1000); // reminders compare times of day: none fires across midnight
		}
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss"), day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis(), dayMs = 24 * 60 * 60000L;
		// Each entry is business,0,time of day,start,end: business 1 is a minute ahead inside its
		// range, 6 is five minutes ahead, and 4's range starts tomorrow.
		app.getSharedPreferences("REMIND", 0).edit().putStringSet("DATA", new HashSet<>(Arrays.asList(
				"1,0," + time.format(new Date(now + 60000)) + "," + day.format(new Date(now - dayMs)) + "," + day.format(new Date(now + dayMs)),
				"6,0," + time.format(new Date(now + 5 * 60000)) + "," + day.format(new Date(now - dayMs)) + "," + day.format(new Date(now + dayMs)),
				"4,0," + time.format(new Date(now + 60000)) + "," + day.format(new Date(now + dayMs)) + "," + day.format(new Date(now + 2 * dayMs))))).commit();
		// Created and started, so the reminder loop runs.
		PollingService service = Robolectric.buildService(PollingService.class).create().startCommand(0, 1).get();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 40 s of real time for a notification.
		long end = System.currentTimeMillis() + 40000;
		while (shadowOf(notices).size() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// Cleared before the count, so later passes find nothing more to remind.
		app.getSharedPreferences("REMIND", 0).edit().clear().commit();
		assertEquals(1, shadowOf(notices).size());
		Intent open = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(RobGoods.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("business_id", -1));
		for (int id : new int[] { 1, 4, 6 }) {
			// FLAG_NO_CREATE returns only an existing PendingIntent, so this checks that only
			// business 1's request code was used.
			PendingIntent made = PendingIntent.getActivity(app, id, new Intent(app, RobGoods.class), PendingIntent.FLAG_NO_CREATE);
			assertEquals("reminder " + id, id == 1, made != null);
		}
		RobGoods rob = Robolectric.buildActivity(RobGoods.class, open).setup().get();
		idleUntil("packet", () -> text(rob, R.id.tv_title).equals("老街小吃的红包"));

		// the unread-message pass (every 5 minutes, too long to wait for here) notifies this way
		service.showMsgNotification();
		// The message notification opens SelfMessage with redirectFlag 0.
		Intent messages = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SelfMessage.class.getName(), messages.getComponent().getClassName());
		assertEquals(0, messages.getIntExtra("redirectFlag", -1));
	}

	/** A pushed message is acknowledged and opens the screen of its type; a new client id is sent. */
	@Test
	public void pushesOpenTheirScreensAndTheClientIdIsSent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Type 1 opens DayRobList, and the acknowledgement is stored under FEEDBACK_ plus the task
		// and message ids.
		Intent day = pushed("{\"type\":1}");
		assertEquals(DayRobList.class.getName(), day.getComponent().getClassName());
		assertEquals(90001, app.getSharedPreferences("GETUI", 0).getInt("FEEDBACK_t1_m1", 0));
		DayRobList list = Robolectric.buildActivity(DayRobList.class, day).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_circle_common);
		idleUntil("rows", () -> rows(rows) == 3);
		good(1, "totalprice", 900.0);
		// onResume is called directly; the reload it schedules runs 2 s later.
		list.onResume(); // back on the list: it reloads after 2 s
		later(2000);
		idleUntil("reloaded", () -> "900.00".equals(text(rowOf(rows, R.id.tv_rob_name, "老街小吃"), R.id.tv_rob_totalprice)));
		// Type 0 opens TradeHistoryList.
		assertEquals(TradeHistoryList.class.getName(), pushed("{\"type\":0}").getComponent().getClassName());
		Intent message = pushed("{\"type\":3}");
		assertEquals(SelfMessage.class.getName(), message.getComponent().getClassName());
		assertEquals(0, message.getIntExtra("redirectFlag", -1));
		// Type 2 starts no activity.
		assertEquals(null, pushed("{\"type\":2}"));

		// Action 10002 carries a new client id, which is sent to the server's devices table.
		app.sendBroadcast(push(10002).putExtra("clientid", "cid-42"));
		idleUntil("client id", () -> {
			synchronized (store()) {
				return store().first("devices", "clientid", "cid-42") != null;
			}
		});
	}

	/** Before and after its window a packet can not be robbed, and both games count down to the next round. */
	@Test
	public void theRobWindow() throws Exception {
		signedIn();
		synchronized (store()) {
			store().byId("ads", 3).remove("business_id"); // an ad of no business: no ad is shown
		}
		// Business 6's window has not begun.
		RobGoods before = Robolectric.buildActivity(RobGoods.class, withBusiness(RobGoods.class, 6)).setup().get();
		idleUntil("packet", () -> text(before, R.id.tv_title).equals("百联电器的红包"));
		assertEquals(View.GONE, before.findViewById(R.id.vpAdv_ad_rob).getVisibility());
		later(1000);
		// About two hours to the start: 1:59:xx, or exactly 2:00:00 depending on the tick.
		assertTrue(text(before, R.id.tv_beginrobtime), text(before, R.id.tv_beginrobtime).matches("开抢计时:(1时59分\\d+|2时0分0)秒"));
		tap(before, R.id.iv_rob);
		// Tapping before the start shows a waiting dialog.
		assertEquals("活动还没开始请稍等", text(TestSupport.dialog().getWindow().getDecorView(), R.id.tv_dialog_hint));

		// Three hours ago: the window is over, and the countdown points to the next round about 21
		// hours ahead.
		good(1, "robTime", System.currentTimeMillis() - 3 * 60 * 60000);
		RobGoods after = Robolectric.buildActivity(RobGoods.class, withBusiness(RobGoods.class, 1)).setup().get();
		idleUntil("packet", () -> text(after, R.id.tv_title).equals("老街小吃的红包"));
		later(1000);
		assertTrue(text(after, R.id.tv_beginrobtime), text(after, R.id.tv_beginrobtime).matches("开抢计时:(20时59分\\d+|21时0分0)秒"));
		tap(after, R.id.iv_rob);
		// Tapping after the window keeps nothing.
		assertTrue(pay().isEmpty());
		HitPirate hit = Robolectric.buildActivity(HitPirate.class, withBusiness(HitPirate.class, 1)).setup().get();
		idleUntil("packet", () -> text(hit, R.id.tv_pirate_surplusprice).equals("800.0"));
		later(1000);
		assertEquals("距开抢还有:", text(hit, R.id.tv_label));
		assertTrue(text(hit, R.id.tv_pirate_clock), text(hit, R.id.tv_pirate_clock).matches("(20时59分\\d+|21时0分0)秒"));
		// Neither pool changed.
		assertEquals(800.0, row("goods", 1).getDouble("surplusprice"), 0);
		assertEquals(1200.0, row("goods", 2).getDouble("surplusprice"), 0);
	}

	/** Big-packet odds of 0 rob a big packet each time; a long press robs once; leaving stops the ad carousel. */
	@Test
	public void tapGameWithBigOddsOfZero() throws Exception {
		signedIn();
		good(1, "randnum", 100);
		// Big-packet odds of 0 make every winning tap a big packet.
		good(1, "bigprobability", 0);
		good(1, "robTime", System.currentTimeMillis() - 30 * 60000);
		ActivityController<RobGoods> game = Robolectric.buildActivity(RobGoods.class, withBusiness(RobGoods.class, 1)).setup();
		RobGoods rob = game.get();
		idleUntil("packet", () -> text(rob, R.id.tv_title).equals("老街小吃的红包"));
		tap(rob, R.id.iv_rob);
		View button = rob.findViewById(R.id.iv_rob);
		long down = SystemClock.uptimeMillis();
		// A press held past the long-press timeout, then released.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		later(ViewConfiguration.getLongPressTimeout() + 50);
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// One tap and one long press make two big packets.
		idleUntil("big packets", () -> bigRobs() == 2);
		TestSupport.settle();
		// Still two after settling: the long press robbed only once.
		assertEquals(2, bigRobs());
		game.pause().stop().destroy();
		// The carousel handler no longer holds the carousel runnable.
		assertFalse(((Handler) field(rob, "carouselHandler")).hasCallbacks((Runnable) field(rob, "thread")));
	}

	/** Whack-a-mole asks a signed-out user to log in, and starts once the user is back logged in. */
	@Test
	public void whackAMoleStartsOnceLoggedInFromItsDialog() throws Exception {
		good(1, "robTime", System.currentTimeMillis() - 30 * 60000);
		ActivityController<HitPirate> game = Robolectric.buildActivity(HitPirate.class, withBusiness(HitPirate.class, 1)).setup();
		HitPirate hit = game.get();
		// Without a signed-in user the game asks for a login.
		idleUntil("login asked", () -> TestSupport.dialog() != null);
		tap(TestSupport.dialog().findViewById(R.id.btn_dialog_ok), R.id.btn_dialog_ok);
		assertEquals(Login.class.getName(), shadowOf(hit).getNextStartedActivity().getComponent().getClassName());
		game.pause();
		// Written while the game is paused; the resume starts it.
		signedIn();
		game.resume();
		playUntil("the game", () -> drawn(hit) != null);
		game.pause().stop().destroy(); // leaving stops the drawing
		Object grid = hit.findViewById(R.id.imgelist);
		// The grid's drawing runnable is no longer posted.
		assertFalse(((Handler) field(grid, "handler")).hasCallbacks((Runnable) field(grid, "thread")));
	}

	/** A game left while it loads starts no clock, so no result opens later. */
	@Test
	public void gamesLeftWhileLoadingStartNoClock() throws Exception {
		signedIn();
		good(1, "robTime", System.currentTimeMillis() - 60 * 60000 - 1000); // just ended: the clock would settle at once
		ActivityController<HitPirate> game = Robolectric.buildActivity(HitPirate.class, withBusiness(HitPirate.class, 1))
				.create().start().resume();
		ActivityController<RobGoods> tap = Robolectric.buildActivity(RobGoods.class, withBusiness(RobGoods.class, 1))
				.create().start().resume();
		// Both games are left before their packets load.
		game.get().finish(); // left before the packet has loaded
		game.pause().stop().destroy();
		tap.get().finish();
		tap.pause().stop().destroy();
		// The load still finishes into the finished activity.
		idleUntil("packet", () -> text(game.get(), R.id.tv_pirate_surplusprice).length() > 0);
		TestSupport.settle();
		later(2000);
		// No clock ran, so no RobFinish was started and no dialog showed.
		assertEquals(null, shadowOf(game.get()).peekNextStartedActivity());
		assertEquals(null, TestSupport.dialog()); // the tap game's 查看奖励 question
	}
}
