/*
 * Exercises the wallet screens of a logged-in user under Robolectric against a freshly seeded
 * backend, asserting both screen text and the store's rows. Most tests log in on the 我的 tab and
 * follow a tap to the next activity; others finish the main tab and build an activity directly
 * with the extras its caller would pass. Helpers read adapter rows without list headers, read the
 * prompt showing last, decode QR codes from image views with ZXing, and feed the capture screen a
 * camera preview frame that holds a generated QR code. Uses, gifts, withdrawals and exchanges are
 * each checked on screen and in the users, goodsinfo, yongs and exchanges rows.
 */
package me.dradetec;

import static me.dradetec.TestSupport.dialog;
import static me.dradetec.TestSupport.follow;
import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.settle;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Server;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.MyBag;
import me.dradetec.www.activity.MyBagNotice;
import me.dradetec.www.activity.MyDollarBag;
import me.dradetec.www.activity.MyExchange;
import me.dradetec.www.activity.MyRedPaper;
import me.dradetec.www.activity.MyRedPaperList;
import me.dradetec.www.activity.Policy;
import me.dradetec.www.activity.RedPaperUse;
import me.dradetec.www.activity.YongList;
import me.dradetec.www.activity.Zhuan;
import me.dradetec.www.qr.scan.MipcaActivityCapture;
import me.dradetec.www.view.AdvViewPager;

/** The wallet: red packets held, used by QR code and given away, use records, scanning, the purse. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {

	@Before
	public void backend() throws Exception {
		// Every test starts from the same seed: user 1 with 120 silver, 100 copper and packets
		// worth 25.50 and 12.
		TestSupport.freshBackend();
	}

	/** Logs in on the 我的 tab, as a user does, and stays there. */
	private static MainTab myTab(String phone) throws Exception {
		MainTab main = TestSupport.launch();
		ListView home = (ListView) main.findViewById(R.id.list_circle_common);
		// Login waits until the home list is loaded, more than 8 adapter positions with its
		// header; settle lets the rest of that load finish.
		idleUntil("home tab", () -> home.getAdapter() != null && home.getAdapter().getCount() > 8);
		settle();
		TestSupport.logInOnMyTab(main, phone);
		return main;
	}

	/** A user's red packets of one business, as MyRedPaper opens them. */
	private static MyRedPaperList packets(String phone, int businessId) throws Exception {
		// The main tab is only needed for the login; finishing it leaves the built list as the one
		// activity under test.
		myTab(phone).finish();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRedPaperList.class)
				.putExtra("business_id", businessId);
		MyRedPaperList list = Robolectric.buildActivity(MyRedPaperList.class, intent).setup().get();
		// Also stops once the list is finishing, so a list that closes itself does not hang the
		// wait.
		idleUntil("packets", () -> rows(list).size() > 0 || list.isFinishing());
		return list;
	}

	/** The adapter's rows (list headers and footers left out). */
	private static List<View> rows(Activity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.list_circle_common);
		List<View> rows = new ArrayList<>();
		if (lv == null) {
			// Most screens use list_circle_common; the held-packets screen uses list_common.
			lv = (ListView) activity.findViewById(R.id.list_common);
		}
		if (lv.getAdapter() != null) {
			// Unwrapping the header adapter makes index 0 the first data row, unlike the positions
			// given to performItemClick.
			ListAdapter adapter = lv.getAdapter() instanceof HeaderViewListAdapter
					? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				rows.add(adapter.getView(i, null, lv));
			}
		}
		return rows;
	}

	private static List<String> texts(List<View> rows, int id) {
		List<String> texts = new ArrayList<>();
		for (View row : rows) {
			texts.add(text(row, id));
		}
		return texts;
	}

	private static GridView grid(Activity activity) {
		// The pull-to-refresh wrapper holds the grid whose adapter carries the items.
		return ((PullToRefreshGridView) activity.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static void tick(Activity activity, int id) {
		((CheckBox) activity.findViewById(id)).setChecked(true);
	}

	/** The custom view of the AlertDialog shown last. */
	private static View alert() {
		// Alerts with a custom layout are read through ShadowDialog's latest dialog rather than
		// the prompt helper.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The message of the prompt showing last, "" while none shows. */
	private static String dialogText() {
		View hint = dialog() == null ? null : dialog().getWindow().getDecorView().findViewById(R.id.tv_dialog_hint);
		// Returns "" rather than null, so idleUntil conditions can call string methods while
		// nothing shows.
		return hint == null ? "" : ((TextView) hint).getText().toString();
	}

	private static String decode(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Reads the drawn bitmap's ARGB pixels; RGBLuminanceSource and HybridBinarizer turn them
		// into the black-and-white matrix the reader needs, and decode throws when no code is
		// found.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	private static JSONObject row(String table, int id) throws Exception {
		return Server.ensureStarted() == null ? null : Server.ensureStarted().store.byId(table, id);
	}

	/** 我的红包 lists the businesses, a business its packets with the ad footer, whose carousel ends with it. */
	@Test
	public void myRedPacketsByBusiness() throws Exception {
		MainTab main = myTab("13800000001");
		tap(main, R.id.iv_gif);
		MyRedPaper businesses = follow(main, MyRedPaper.class);
		GridView gv = grid(businesses);
		// User 1 holds packets of two businesses.
		idleUntil("businesses", () -> gv.getAdapter().getCount() == 2);
		assertEquals("老街小吃", text(gv.getAdapter().getView(0, null, gv), R.id.tv_gv_item));
		assertEquals("百联电器", text(gv.getAdapter().getView(1, null, gv), R.id.tv_gv_item));

		// The first business opens its packet list, holding one packet.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		MyRedPaperList list = follow(businesses, MyRedPaperList.class);
		idleUntil("packets", () -> rows(list).size() == 1);
		View packet = rows(list).get(0);
		assertEquals("25.50", text(packet, R.id.tv_redpaper_price));
		// Only the format of the validity period is checked: a start and an end time.
		assertTrue(text(packet, R.id.tv_rob_youxiao),
				text(packet, R.id.tv_rob_youxiao).matches("有效期:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d至\\d{4}-.*:\\d\\d"));
		assertEquals("2.兑换地点:老街小吃前台", text(packet, R.id.tv_exchangeplace));
		assertEquals("3.备注:满50元可用", text(packet, R.id.tv_mark));
		// The ad pager sits in the list's footer, with one page.
		AdvViewPager ads = (AdvViewPager) ((ListView) list.findViewById(R.id.list_circle_common))
				.findViewById(R.id.vpAdv_ad);
		assertEquals(1, ads.getAdapter().getCount());
		TestSupport.screenshot(list, "wallet-packets");

		// The cover opens the business's shop with business_id 1.
		tap(packet, R.id.iv_redpaper_cover);
		Intent goods = shadowOf(list).getNextStartedActivity();
		assertEquals(Goods.class.getName(), goods.getComponent().getClassName());
		assertEquals(1, goods.getIntExtra("business_id", 0));

		// The carousel is a Runnable posted on the list's handler; destroying the activity must
		// remove it, or it keeps running for a screen that is gone.
		Handler handler = ReflectionHelpers.getField(list, "handler");
		Runnable carousel = ReflectionHelpers.getField(list, "thread");
		assertTrue(handler.hasCallbacks(carousel));
		new Instrumentation().callActivityOnDestroy(list);
		assertFalse("the ad carousel outlives its screen", handler.hasCallbacks(carousel));
	}

	/** The PAY upload: only the user's own small amounts go up, under his id, and leave the store. */
	@Test
	public void pendingSmallAmountsUploadOnlyTheUsersOwn() throws Exception {
		MainTab main = myTab("13800000001");
		SharedPreferences pay = main.getSharedPreferences("PAY", 0);
		// Two pending entries go under PAY/DATA before the wallet opens; opening MyRedPaper starts
		// the upload.
		pay.edit().putStringSet("DATA", new HashSet<>(Arrays.asList("1*1*1*1.5", "1*1*2*2.0"))).commit();
		tap(main, R.id.iv_gif);
		MyRedPaper businesses = follow(main, MyRedPaper.class);
		// Waits until the first entry leaves the set, then settle lets the rest of the upload
		// finish.
		idleUntil("upload", () -> !pay.getStringSet("DATA", null).contains("1*1*1*1.5"));
		settle();
		// The second entry stays pending; goodsinfo 1 rose by the first entry's 1.5 (25.5 to
		// 27.0), and goodsinfo 3, user 2's packet, keeps 8.0.
		assertEquals(new HashSet<>(Arrays.asList("1*1*2*2.0")), pay.getStringSet("DATA", null));
		assertEquals(27.0, row("goodsinfo", 1).getDouble("price"), 0.001);
		assertEquals(8.0, row("goodsinfo", 3).getDouble("price"), 0.001);
		businesses.finish();
	}

	/** Use 5 of 25.50 with the agreement ticked; the QR code holds the use URL; a later refusal keeps it. */
	@Test
	public void usingAPacketShowsItsQrCode() throws Exception {
		MyRedPaperList list = packets("13800000001", 1);
		tap(rows(list).get(0), R.id.ll_redpaper_use);
		RedPaperUse use = follow(list, RedPaperUse.class);
		assertEquals("25.50 元", text(use, R.id.tv_use_price));
		tap(use, R.id.tv_policy);
		Policy policy = follow(use, Policy.class);
		assertEquals("关于我们", text(policy, R.id.title_content));

		// Paying 5 of 25.50 leaves 20.50 and creates use record 3, after the two seeded records.
		type(use, R.id.et_use_price, "5");
		tick(use, R.id.chb_use);
		tap(use, R.id.btn_use);
		idleUntil("paid", () -> dialogText().startsWith("支付成功"));
		assertEquals("20.50 元", text(use, R.id.tv_use_price));
		assertEquals("支付5.00元", text(use, R.id.tv_use_dir));
		JSONObject yong = row("yongs", 3);
		// The QR code encodes the use URL with record id 3 and that record's snid.
		assertEquals("http://www.redpaper.example/app/rest/yong/use/3/" + yong.getString("snid"),
				decode((ImageView) use.findViewById(R.id.iv_qcode)));
		TestSupport.screenshot(use, "wallet-use");

		// The server's balance drops to 0.5 while the screen still shows 20.50, so a use of 6
		// passes the screen's checks and only the server refuses it.
		row("goodsinfo", 1).put("price", 0.5);
		type(use, R.id.et_use_price, "6");
		tap(use, R.id.btn_use);
		idleUntil("refused", () -> dialogText().equals("红包余额不足"));
		// The refusal leaves the shown balance and the last payment's text as they were.
		assertEquals("20.50 元", text(use, R.id.tv_use_price));
		assertEquals("支付5.00元", text(use, R.id.tv_use_dir));

		// Leaving returns result 1000; handing it to the list makes the list reload and show the
		// server's 0.50.
		tap(use, R.id.title_left_btn);
		assertEquals(1000, shadowOf(use).getResultCode());
		shadowOf(list).receiveResult(use.getIntent(), 1000, new Intent());
		idleUntil("reloaded", () -> text(rows(list).get(0), R.id.tv_redpaper_price).equals("0.50"));
	}

	/** The use is refused without the tick, above the balance, at zero, and when the server holds less. */
	@Test
	public void usesBeyondTheRulesAreRefused() throws Exception {
		MyRedPaperList list = packets("13800000001", 1);
		tap(rows(list).get(0), R.id.ll_redpaper_use);
		RedPaperUse use = follow(list, RedPaperUse.class);
		type(use, R.id.et_use_price, "5");
		// The checks run in order: the agreement tick, the shown balance (26 is over 25.50), then
		// a positive amount.
		tap(use, R.id.btn_use);
		assertEquals("请阅读本软件相关协议,并同意", dialogText());
		tick(use, R.id.chb_use);
		type(use, R.id.et_use_price, "26");
		tap(use, R.id.btn_use);
		assertEquals("你的余额不足", dialogText());
		type(use, R.id.et_use_price, "0");
		tap(use, R.id.btn_use);
		assertEquals("输入金额要大于0", dialogText());
		// The server holds 4.0, less than the 5 asked, so only the server refuses; no use record 3
		// appears and the balance stays 4.0.
		row("goodsinfo", 1).put("price", 4.0);
		type(use, R.id.et_use_price, "5");
		tap(use, R.id.btn_use);
		idleUntil("refused", () -> dialogText().equals("红包余额不足"));
		assertNull(row("yongs", 3));
		assertEquals(4.0, row("goodsinfo", 1).getDouble("price"), 0.001);
	}

	private static Zhuan zhuan(MyRedPaperList list, String amount, String phone) {
		// Opens the gift screen from the first packet, fills in amount and phone, ticks the
		// agreement and submits; a confirm prompt follows.
		tap(rows(list).get(0), R.id.ll_redpaper_zhuan);
		Zhuan zhuan = follow(list, Zhuan.class);
		type(zhuan, R.id.et_zhuan_price, amount);
		type(zhuan, R.id.et_zhuan_phone, phone);
		tick(zhuan, R.id.chb_zhuan);
		tap(zhuan, R.id.btn_zhuan_ok);
		return zhuan;
	}

	/** Giving 10 of 25.50 to a registered phone; the receiver's packets then hold it; a later refusal keeps 15.5. */
	@Test
	public void givingPartOfAPacketToAnotherPhone() throws Exception {
		Zhuan zhuan = zhuan(packets("13800000001", 1), "10", "13800000002");
		idleUntil("confirm", () -> dialogText().equals("您确定要为手机13800000002的用户转赠红包吗?"));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		idleUntil("given", () -> dialogText().startsWith("转赠成功"));
		// 25.5 - 10 leaves 15.5 for user 1.
		assertEquals("15.5元", text(zhuan, R.id.tv_zhuan_price));

		// 50 is over the remaining 15.5, so it is refused after the confirm, leaving 15.5.
		type(zhuan, R.id.et_zhuan_price, "50");
		tap(zhuan, R.id.btn_zhuan_ok);
		idleUntil("confirm", () -> dialogText().startsWith("您确定"));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		idleUntil("refused", () -> dialogText().equals("红包余额不足"));
		assertEquals("15.5元", text(zhuan, R.id.tv_zhuan_price));
		// User 2's packet of the same business held 8 and now holds 18.00.
		MyRedPaperList theirs = packets("13800000002", 1);
		assertEquals(Arrays.asList("18.00"), texts(rows(theirs), R.id.tv_redpaper_price));
	}

	/** A packet of a campaign the receiver lacks becomes a new one; unregistered and excess are refused. */
	@Test
	public void givingCreatesTheReceiversPacketAndRefusesWhatItMust() throws Exception {
		MyRedPaperList list = packets("13800000001", 6);
		// 13 is more than user 1's packet of business 6 holds, so it is refused after the confirm.
		Zhuan zhuan = zhuan(list, "13", "13800000002");
		idleUntil("confirm", () -> dialogText().startsWith("您确定"));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		idleUntil("refused", () -> dialogText().equals("红包余额不足"));
		zhuan.finish();

		// A phone with no account is flagged in the first prompt and refused after OK.
		zhuan = zhuan(list, "5", "13900000000");
		idleUntil("unregistered", () -> dialogText().contains("不是注册用户"));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		idleUntil("refused", () -> dialogText().equals("该手机号不是注册用户,无法转赠"));
		zhuan.finish();

		// 4.5 goes through and leaves 7.5, so the packet held 12.
		zhuan = zhuan(list, "4.5", "13800000002");
		idleUntil("confirm", () -> dialogText().startsWith("您确定"));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		idleUntil("given", () -> dialogText().startsWith("转赠成功"));
		assertEquals("7.5元", text(zhuan, R.id.tv_zhuan_price));
		// User 2 held nothing of business 6; the gift creates a new packet of 4.50.
		assertEquals(Arrays.asList("4.50"), texts(rows(packets("13800000002", 6)), R.id.tv_redpaper_price));
	}

	/** The uses, newest first, with their status; an unconfirmed one shows its QR code and its amount to the fen again; pull down refreshes. */
	@Test
	public void useRecordsShowTheirStatusAndTheQrCode() throws Exception {
		// Record 2 is given 3.5, so its amount has to show with two decimals, as 3.50.
		row("yongs", 2).put("price", 3.5);
		MainTab main = myTab("13800000001");
		tap(main, R.id.iv_yong);
		YongList yongs = follow(main, YongList.class);
		// Two records, newest first: record 2 unconfirmed, record 1 done.
		idleUntil("records", () -> rows(yongs).size() == 2);
		assertEquals(Arrays.asList("已支付商家未确认", "消费成功"), texts(rows(yongs), R.id.tv_yong_status));
		assertEquals(Arrays.asList("百联电器", "老街小吃"), texts(rows(yongs), R.id.tv_yong_businessname));
		ListView lv = (ListView) yongs.findViewById(R.id.list_circle_common);
		// performItemClick counts the header, so position 1 is record 2, which opens its QR alert;
		// position 2 is the done record 1, which gives a prompt instead.
		lv.performItemClick(null, 1, 0);
		View qr = alert();
		assertEquals("支付3.50元", text(qr, R.id.tv_alert_direction));
		assertEquals("http://www.shop.example/app/rest/yong/use/2/75120943",
				decode((ImageView) qr.findViewById(R.id.iv_alert)));
		tap(qr, R.id.confirm_alert);
		lv.performItemClick(null, 2, 0);
		assertEquals("交易已经成功", dialogText());

		// Once record 2 is confirmed in the store, a pull-down and the refresh's delay show both
		// records as done.
		row("yongs", 2).put("status", 1);
		yongs.onDownPullRefresh();
		TestSupport.later(1000);
		idleUntil("refreshed", () -> texts(rows(yongs), R.id.tv_yong_status).equals(Arrays.asList("消费成功", "消费成功")));
	}

	/** The camera sees a use URL; opened, it confirms that use, and the records say so. */
	@Test
	public void scanningAUseCodeOpensItAndConfirmsTheUse() throws Exception {
		MainTab main = myTab("13800000001");
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		settle();
		tap(main, R.id.ll_scan);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MipcaActivityCapture scan = follow(main, MipcaActivityCapture.class);
		String url = "http://www.shop.example/app/rest/yong/use/2/75120943";
		// A code holding plain text starts no activity.
		show(scan, "no code here");
		assertNull(shadowOf(scan).getNextStartedActivity());
		// A URL is opened with ACTION_VIEW, and the capture screen finishes.
		show(scan, url);
		Intent view = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		assertTrue(scan.isFinishing());

		// Fetching the URL confirms the use on the backend, which answers code 1; record 2 then
		// shows as done from the 我的 tab, tab 2.
		try (InputStream in = new URL(view.getDataString()).openStream()) {
			assertEquals(1, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("code"));
		}
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		settle();
		tap(main, R.id.iv_yong);
		YongList yongs = follow(main, YongList.class);
		idleUntil("records", () -> rows(yongs).size() == 2);
		assertEquals(Arrays.asList("消费成功", "消费成功"), texts(rows(yongs), R.id.tv_yong_status));
	}

	/** Text that is no web address is shown. */
	@Test
	public void scanningOtherTextShowsIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Built directly, without a login, since scanning text needs none.
		MipcaActivityCapture scan = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
		show(scan, "会员卡 0012");
		assertEquals("会员卡 0012", dialogText());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	/** The surface comes up and the camera delivers one preview frame showing the QR code of text. */
	private static void show(MipcaActivityCapture scan, String text) throws Exception {
		SurfaceView surface = (SurfaceView) scan.findViewById(R.id.preview_view);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Calling surfaceCreated on each registered callback lets the capture screen open its
			// camera before the frame is delivered.
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A 4:2:0 YUV preview frame: width * height luminance bytes plus half as many chroma
		// bytes, so a 640x480 preview gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0xff makes every pixel white, so only the code's dark modules show.
		Arrays.fill(frame, (byte) 0xff);
		// The code is drawn into the top-left square of the luminance plane, its side the shorter
		// dimension, with a row stride of width.
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 0xff);
			}
		}
		// Delivers the frame; idle then runs the decode result posted to the main looper.
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MyDollarBag purse(String phone) throws Exception {
		MainTab main = myTab(phone);
		tap(main, R.id.iv_bag);
		MyDollarBag purse = follow(main, MyDollarBag.class);
		// Waits for the three exchange items and the copper balance.
		idleUntil("purse", () -> grid(purse).getAdapter().getCount() == 3 && text(purse, R.id.tv_mybag_price).length() > 0);
		return purse;
	}

	private static View withdraw(MyDollarBag purse, int coin, String account) {
		// Tapping a coin amount opens the withdrawal alert; the account goes in and OK submits it.
		tap(purse, coin);
		View view = alert();
		((EditText) view.findViewById(R.id.et_aliaycode)).setText(account);
		tap(view, R.id.confirm_alert_mybag);
		return view;
	}

	/** The balances; 20 silver dollars to Alipay; the exchange grid and the notice. */
	@Test
	public void thePurseShowsBalancesAndWithdrawsSilverDollars() throws Exception {
		MyDollarBag purse = purse("13800000001");
		// User 1's seeded 100 copper and 120.00 silver.
		assertEquals("100", text(purse, R.id.tv_mybag_price));
		assertEquals("120.00", text(purse, R.id.tv_mybag_dollar));
		GridView gv = grid(purse);
		assertEquals("100枚", text(gv.getAdapter().getView(0, null, gv), R.id.tv_bag_item_price));
		assertEquals("电饭煲", text(gv.getAdapter().getView(2, null, gv), R.id.tv_bag_item));
		TestSupport.screenshot(purse, "wallet-purse");

		// iv_mybag_ten withdraws 20 silver, 120.00 to 100.00, and the store agrees.
		withdraw(purse, R.id.iv_mybag_ten, "pay@example.com");
		idleUntil("withdrawn", () -> text(purse, R.id.tv_mybag_dollar).equals("100.00"));
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		assertEquals(100.0, row("users", 1).getDouble("dollar"), 0.001);

		tap(purse, R.id.ll_mybag_notice);
		assertEquals(MyBagNotice.class.getName(), shadowOf(purse).getNextStartedActivity().getComponent().getClassName());
	}

	/** No account, or more than the balance, withdraws nothing. */
	@Test
	public void withdrawalsBeyondTheRulesAreRefused() throws Exception {
		MyDollarBag purse = purse("13800000002");
		// A blank account is refused.
		withdraw(purse, R.id.iv_mybag_five, " ");
		assertEquals("支付宝账号不能为空", dialogText());
		// iv_mybag_hundred asks for more than user 2's 30 silver and is refused before any form
		// shows; the balance stays 30.
		tap(purse, R.id.iv_mybag_hundred);
		assertEquals("银元不足,兑换失败", dialogText());
		assertEquals(30.0, row("users", 2).getDouble("dollar"), 0.001);
	}

	private static MyExchange exchange(MyDollarBag purse, int item, String quantity) {
		GridView gv = grid(purse);
		// The item opens its exchange screen; its button opens the quantity alert only when the
		// exchange is allowed, otherwise a prompt, which the AlertDialog check tells apart.
		gv.performItemClick(gv.getAdapter().getView(item, null, gv), item, 0);
		MyExchange exchange = follow(purse, MyExchange.class);
		tap(exchange, R.id.iv_duihuan);
		if (dialog() instanceof AlertDialog) {
			View view = alert();
			((EditText) view.findViewById(R.id.et_coin)).setText(quantity);
			tap(view, R.id.confirm_alert_coin);
		}
		return exchange;
	}

	/** A silver dollar for 100 copper; copper, silver and stock move. */
	@Test
	public void exchangingCopperForSilverDollars() throws Exception {
		MyDollarBag purse = purse("13800000001");
		// Item 0 gives one silver for 100 copper: copper 100 to 0, silver 120 to 121, and its
		// stock shows 999 afterwards.
		MyExchange exchange = exchange(purse, 0, "1");
		idleUntil("exchanged", () -> dialogText().equals("兑换成功"));
		assertEquals("999枚", text(exchange, R.id.tv_chg_number));
		tap(exchange, R.id.title_left_btn);
		// Result 501 from the exchange screen makes the purse reload its balances.
		shadowOf(purse).receiveResult(exchange.getIntent(), 501, new Intent());
		idleUntil("balances", () -> text(purse, R.id.tv_mybag_price).equals("0"));
		assertEquals("121.00", text(purse, R.id.tv_mybag_dollar));
	}

	/** Goods are paid in copper (50 buy the 50-copper item with 30 silver); beyond stock or copper is refused. */
	@Test
	public void exchangingGoodsIsBoundByCopperAndStock() throws Exception {
		MyDollarBag purse = purse("13800000002");
		// User 2 has 50 copper; item 1 costs 50 each and has 5 in stock: 6 is over the stock, 2
		// need 100 copper, item 2 costs more than 50, and 1 leaves copper 0 and stock 4.
		exchange(purse, 1, "6");
		assertEquals("库存不足,请重新输入兑换数量", dialogText());
		exchange(purse, 1, "2");
		assertEquals("铜钱不足,兑换失败", dialogText());
		exchange(purse, 2, "1");
		assertEquals("铜钱不足,兑换失败", dialogText());
		exchange(purse, 1, "1");
		idleUntil("exchanged", () -> dialogText().equals("兑换成功"));
		assertEquals(0, row("users", 2).getInt("price"));
		assertEquals(4, row("exchanges", 2).getInt("number"));
	}

	private static MyBag bag() throws Exception {
		// Finishes the main tab after login and builds MyBag directly; user 1 holds two packets.
		myTab("13800000001").finish();
		MyBag bag = Robolectric.buildActivity(MyBag.class).setup().get();
		idleUntil("held packets", () -> rows(bag).size() == 2);
		return bag;
	}

	private static void duihuan(MyBag bag, int row, String amount) {
		// Opens a row's copper alert, enters the amount and confirms.
		tap(rows(bag).get(row), R.id.btn_bg_duihuan);
		View view = alert();
		((EditText) view.findViewById(R.id.et_alert)).setText(amount);
		tap(view, R.id.confirm_alert);
	}

	/** 5 yuan of a packet become 500 copper; the list reloads; pull down refreshes, up loads more. */
	@Test
	public void copperExchangeTurnsPacketMoneyIntoCopper() throws Exception {
		MyBag bag = bag();
		assertEquals("100", text(bag, R.id.tv_price));
		assertEquals(Arrays.asList("老街小吃红包", "百联电器红包"), texts(rows(bag), R.id.tv_bg_title));
		// 5 yuan at 100 copper per yuan: copper goes from 100 to 600 and the packet from 25.5 to
		// 20.5.
		duihuan(bag, 0, "5");
		idleUntil("exchanged", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("600", text(bag, R.id.tv_price));
		// The list reloads only after a 2 s delay.
		TestSupport.later(2000);
		idleUntil("reloaded", () -> texts(rows(bag), R.id.tv_bg_price).equals(Arrays.asList("20.5", "12.0")));
		TestSupport.screenshot(bag, "wallet-copper");

		// With goodsinfo 2 at 2.0 and nine more packets added, user 1 holds 11, more than the
		// first page of 10.
		row("goodsinfo", 2).put("price", 2.0);
		for (int i = 0; i < 9; i++) {
			Server.ensureStarted().store.insert("goodsinfo", new JSONObject().put("uid", 1).put("business_id", 4)
					.put("goods_id", 3).put("price", 1.0).put("mark", "").put("exchangeplace", "").put("exchangetime", ""));
		}
		// Dragging down from 100 to 500 refreshes and shows the first 10 packets.
		drag(bag, 100, 500);
		idleUntil("refreshed", () -> rows(bag).size() == 10);
		assertEquals(Arrays.asList("20.5", "2.0"), texts(rows(bag), R.id.tv_bg_price).subList(0, 2));
		ListView lv = (ListView) bag.findViewById(R.id.list_common);
		// Scrolling to the last row lets an upward drag load the eleventh.
		lv.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(bag, 400, 100);
		idleUntil("more", () -> rows(bag).size() == 11);
	}

	/** A finger drags the list from y0 to y1 and lets go; what that starts has its 2 s. */
	private static void drag(MyBag bag, int y0, int y1) {
		View swipe = bag.findViewById(R.id.swipe_container_common);
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		// Ten moves split the distance evenly: 100 to 500 passes 140, 180, and so on up to 500,
		// all stamped with the same time t.
		for (int i = 1; i <= 10; i++) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y1, 0));
		// Advances 2 s so the refresh or load-more started on release runs.
		TestSupport.later(2000);
	}

	/** No number, below the minimum, or above the balance here or on the server: nothing moves. */
	@Test
	public void copperExchangeBeyondTheRulesIsRefused() throws Exception {
		MyBag bag = bag();
		// "." gives no amount, 0.4 is below the minimum, 26 is over the 25.5 held: all refused on
		// the screen by toast.
		duihuan(bag, 0, ".");
		assertEquals("金额不能为空", ShadowToast.getTextOfLatestToast());
		duihuan(bag, 0, "0.4");
		assertEquals("金额不足最小兑换额,无法兑换", ShadowToast.getTextOfLatestToast());
		duihuan(bag, 0, "26");
		assertEquals("可用余额不足", ShadowToast.getTextOfLatestToast());
		// The server drops to 0.4 while the screen shows 25.5, so 0.5 passes the screen's checks
		// and only the server refuses it.
		row("goodsinfo", 1).put("price", 0.4);
		// The refusal repeats the previous toast's text, so a rise in the toast count, not the
		// text, shows it arrived.
		int shown = ShadowToast.shownToastCount();
		duihuan(bag, 0, "0.5");
		idleUntil("refused", () -> ShadowToast.shownToastCount() > shown);
		assertEquals("可用余额不足", ShadowToast.getTextOfLatestToast());
		// Copper stays 100 on screen and in the store, and the packet keeps 0.4.
		assertEquals("100", text(bag, R.id.tv_price));
		assertEquals(100, row("users", 1).getInt("price"));
		assertEquals(0.4, row("goodsinfo", 1).getDouble("price"), 0.001);
	}
}
