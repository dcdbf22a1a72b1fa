/*
 * Drives the app's 更多 tab and its message centre under Robolectric against a freshly seeded fake
 * backend, then checks what the screens show, start and store. Most tests first reach a screen
 * through tab() or more(), which wait on asynchronous loads before anything is tapped. The
 * download helpers take the UpdateService request out of the activity's queue of started services
 * and run the service by hand until its notification carries text. The message-centre helpers read
 * rows through the header-wrapping adapter and feed the list slow touch drags. Tests change
 * backend rows through store() between steps, so the server's next answer reflects the change.
 */
package me.dradetec;

import static me.dradetec.TestSupport.dialog;
import static me.dradetec.TestSupport.follow;
import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.later;
import static me.dradetec.TestSupport.store;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import me.dradetec.www.activity.About;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.SelfMessage;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.service.PollingService;
import me.dradetec.www.service.UpdateService;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.RefreshListView;

/** The 更多 tab (version, downloads, cache, about, hotline, share) and the message centre. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest {

	/**
	 * Runs before every test, so rows that one test changes, such as versioncode or message
	 * status, are back to the seed in the next.
	 */
	@Before
	public void backend() throws Exception {
		TestSupport.freshBackend();
	}

	/** A tab, opened once the home tab has loaded (and cached) its lists. */
	private static MainTab tab(int index) throws Exception {
		// The launch alone does not wait for the home tab's lists; the wait on the config folder
		// below does that.
		MainTab main = TestSupport.launch();
		File config = new File(Environment.getExternalStorageDirectory(), "cswh/config");
		// config.list() is null while the folder does not exist yet, so the null test must come
		// first; the clearing test also relies on these cached files being present.
		idleUntil("home tab cached", () -> config.list() != null && config.list().length >= 2);
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
		// Lets the newly selected tab run its own loads before the caller looks at its views.
		TestSupport.settle();
		return main;
	}

	/** The 更多 tab, once it has shown the server's version and the cache size. */
	private static MainTab more() throws Exception {
		// The fourth tab; afterClearingTheCacheTheServerAnswersAgain clicks the same index to
		// reach ll_clear.
		MainTab main = tab(3);
		// Both labels start empty and are filled asynchronously; waiting for both keeps the first
		// assertion from racing the loads.
		idleUntil("version and cache size", () -> text(main, R.id.tv_serverver).length() > 0
				&& text(main, R.id.tv_cache).length() > 0);
		return main;
	}

	/**
	 * A dialog must be showing: with none, dialog() gives null and getWindow throws a
	 * NullPointerException.
	 */
	private static String dialogText() {
		return text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint);
	}

	/**
	 * Pressing OK on the update or merchant dialog is what queues the UpdateService request.
	 */
	private static void confirmDialog() {
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
	}

	/** The download the screen asked for last (the app also starts PollingService), or null. */
	private static Intent downloadRequest(Activity from) {
		// Each getNextStartedService call removes the intent from the queue, so other services
		// such as PollingService are skipped and dropped; the loop returns null once the queue
		// runs dry.
		for (Intent next; (next = shadowOf(from).getNextStartedService()) != null;) {
			if (UpdateService.class.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	/** Runs the download the screen asked for, as Android would start the service. */
	private static Notification download(Activity from, int id) throws Exception {
		Intent request = downloadRequest(from);
		// buildService().create() runs onCreate only, so onStartCommand is called by hand with the
		// same request and start id 1.
		UpdateService service = Robolectric.buildService(UpdateService.class, request).create().get();
		service.onStartCommand(request, 0, 1);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until a notification exists and the one under this id has non-empty EXTRA_TEXT;
		// the "" default keeps the check from failing while no text is set yet.
		idleUntil("download", () -> manager.getActiveNotifications().length > 0
				&& !shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TEXT, "").isEmpty());
		return shadowOf(manager).getNotification(id);
	}

	/**
	 * Checks the finished download: title is the app name, text the completion message, and the
	 * content intent is an ACTION_VIEW for an APK named after the app.
	 */
	private static void assertOffersToInstall(Notification done, String name, String served) throws Exception {
		assertEquals(name, done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下载完成,点击安装", done.extras.getString(Notification.EXTRA_TEXT));
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(name + ".apk", apk.getName());
		// Comparing every byte with what the fake store serves proves the whole file was written,
		// not just created.
		assertArrayEquals(Store.file(served), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		MainTab main = more();
		assertEquals("1.1", text(main, R.id.tv_serverver));
		tap(main, R.id.ll_version);
		idleUntil("update dialog", () -> dialog() != null);
		assertEquals("1.修复已知问题\n2.优化抢红包体验", dialogText());
		confirmDialog();
		// The app update is posted under notification id 1; the merchant app uses id 2.
		assertOffersToInstall(download(main, 1), "抢红包", "/Photo/app/redpaper.apk");
	}

	/** Only a larger version code is an update; without network the check says so. */
	@Test
	public void sameVersionOrNoNetworkOffersNothing() throws Exception {
		// Version code 1 is not larger than the installed one, so the label and the check both
		// report no update.
		store().byId("versions", 0).put("versioncode", 1);
		MainTab main = more();
		assertEquals("已是最新版本", text(main, R.id.tv_serverver));
		tap(main, R.id.ll_version);
		// The check answers with a toast after an asynchronous request, hence the wait rather than
		// a direct assertion.
		idleUntil("answer", () -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog());

		// Code 2 would be an update again, so the network state of 0 is what prevents it here.
		store().byId("versions", 0).put("versioncode", 2);
		CswhApplication.mNetWorkState = 0;
		tap(main, R.id.ll_version);
		idleUntil("answer", () -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog());
		// No UpdateService request was queued either.
		assertNull(downloadRequest(main));
	}

	@Test
	public void merchantAppDownloadsFromItsOwnHost() throws Exception {
		MainTab main = more();
		tap(main, R.id.ll_hezuo);
		// The merchant dialog shows at once on tap, without any wait.
		assertEquals("您确定要下载传世商家宝(抢红包商家版)吗?", dialogText());
		confirmDialog();
		assertOffersToInstall(download(main, 2), "传世商家宝", "/Photo/app/business.apk");
	}

	@Test
	public void clearingTheCacheEmptiesItsFoldersAndIndex() throws Exception {
		MainTab main = more();
		File root = new File(Environment.getExternalStorageDirectory(), "cswh");
		File config = new File(root, "config");
		// The preconditions make sure there is something to clear, so the zero checks below mean
		// something.
		assertTrue(config.list().length > 0);
		assertTrue(CswhSQLiteUtils.getDataCount("t_cache") > 0);
		assertNotEquals("0B", text(main, R.id.tv_cache));

		tap(main, R.id.ll_clear);
		// The toast shows synchronously on the tap.
		assertEquals("文件缓存清理成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, config.list().length);
		// The config and Cache folders both remain but are empty, and the t_cache index table
		// loses every row.
		assertEquals(0, new File(root, "Cache").list().length);
		assertEquals(0, CswhSQLiteUtils.getDataCount("t_cache"));
		// The size label is recomputed right away.
		assertEquals("0B", text(main, R.id.tv_cache));
	}

	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		MainTab main = more();
		tap(main, R.id.ll_about);
		About about = follow(main, About.class);
		assertEquals("版本号:V1.0", text(about, R.id.about_version_code));
	}

	@Test
	public void hotlineCallsTheNumber() throws Exception {
		MainTab main = more();
		tap(main, R.id.ll_add);
		// ACTION_CALL rather than ACTION_DIAL: the number is called, not just shown in the dialer.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:4000000000"), call.getData());
	}

	private static Intent shared(Activity from) {
		// Consumes the next started activity; the share is wrapped in a chooser whose EXTRA_INTENT
		// holds the ACTION_SEND.
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** The 更多 tab's share and the home tab's. */
	@Test
	public void shareHandsTitleTextAndLinkToTheChooser() throws Exception {
		MainTab main = more();
		tap(main, R.id.ll_share);
		Intent send = shared(main);
		assertEquals("您周边的商家正在发现金及免费体验券,即刻下载获取", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("您周边的商家正在发现金及免费体验券,即刻下载获取\nhttp://www.redpacket.example/Photo/download.html",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// A second MainTab launch gives a fresh home tab, whose share button ends its text with a
		// different download link from the 更多 tab's.
		MainTab home = TestSupport.launch();
		tap(home, R.id.ll_right_btn);
		assertTrue(shared(home).getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.shop.example/Photo/download.html"));
	}

	// ---- the message centre ----

	/** The rows the message list shows, as their texts; none while a load is refilling it. */
	private static List<String> rows(RefreshListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// The list adds header and footer views, so its adapter is a HeaderViewListAdapter; only
		// the wrapped adapter holds the message rows.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		try {
			// adapter is null before the first load sets one, which gives an empty result.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				rows.add(text(adapter.getView(i, null, list), R.id.tv_msg_content));
			}
		} catch (IndexOutOfBoundsException e) {
			// An out-of-bounds read means the backing list shrank during the loop, so the result
			// is emptied rather than left partial; callers poll again through idleUntil.
			rows.clear();
		}
		return rows;
	}

	private static View row(RefreshListView list, int position) {
		// Assumes the header wrapping is in place. A null convertView builds a new view from the
		// current data on every call, which is why the waits re-fetch the row each time.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return adapter.getView(position, null, list);
	}

	/** Logs the seeded user in on the 我的 tab. */
	private static MainTab login(String user) throws Exception {
		// Opens index 0 before logging in through TestSupport.
		MainTab main = tab(0);
		TestSupport.logInOnMyTab(main, user);
		return main;
	}

	/** Logs the seeded user in and opens 我的 → 消息. */
	private static SelfMessage messages(String user) throws Exception {
		MainTab main = login(user);
		tap(main, R.id.iv_message);
		return follow(main, SelfMessage.class);
	}

	private static RefreshListView list(SelfMessage screen) {
		// Message rows live in the view with id list_circle_common.
		return (RefreshListView) screen.findViewById(R.id.list_circle_common);
	}

	/** A finger drawn over the list from y0 to y1, slowly (no fling). */
	private static void drag(View view, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		// Twenty moves spread the distance. The loop runs 22 times: i 0 is DOWN, 1 to 20 are MOVE,
		// 21 is UP.
		int steps = 20;
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Math.min holds the UP event at y1. For 400 to 0, step 5 gives 400 + (-400) * 5 / 20
			// = 300.
			float y = y0 + (y1 - y0) * Math.min(i, steps) / steps;
			// Event times 100 ms apart, together with the 100 ms waits, make a slow drag that the
			// list does not treat as a fling.
			MotionEvent ev = MotionEvent.obtain(t, t + i * 100, action, 100, y, 0);
			view.dispatchTouchEvent(ev);
			// Returns the event to the pool once the view has dispatched it.
			ev.recycle();
			later(100);
		}
	}

	/** For ms, while the main thread waits, the list view counts the rows its adapter holds (none changed unnoticed). */
	private static void inStep(RefreshListView list, long ms) throws InterruptedException {
		// Polls every 10 ms for ms of wall-clock time. Both sides count headers and footers, so a
		// mismatch means the adapter's data changed without the list being notified.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			assertEquals(list.getAdapter().getCount(), list.getCount());
		}
	}

	@Test
	public void messageCentreListsPagesAndRefreshes() throws Exception {
		SelfMessage screen = messages("13800000001");
		RefreshListView list = list(screen);
		// The first page holds ten messages, newest first.
		idleUntil("first page", () -> rows(list).size() == 10);
		assertEquals("今日红包开抢商家已更新,快来抢红包!", rows(list).get(0));
		TestSupport.screenshot(screen, "messages");

		// Dragging up from 400 to 0 reaches the end of the list, which loads the next page.
		drag(list, 400, 0);
		later(1000);
		// Checks adapter and list stay consistent while the page is appended off the main thread.
		inStep(list, 1000);
		// Twelve in all: the second page adds the last two, the oldest message coming last.
		idleUntil("second page", () -> rows(list).size() == 12);
		assertEquals("欢迎使用抢红包,每天都有商家发红包,记得来抢!", rows(list).get(11));

		// An unread message with the current time is newest, so after a refresh it must head the
		// list.
		store().insert("messages", new JSONObject().put("username", "13800000001").put("info", "新消息")
				.put("createtime", System.currentTimeMillis()).put("status", 0));
		// The first drag scrolls back to the top; the second pulls the header down from there to
		// start a refresh.
		drag(list, 300, 800);
		drag(list, 10, 600);
		later(2000);
		inStep(list, 1000);
		// The refresh reloads only the first page, so the count drops back to ten with the new
		// message on top.
		idleUntil("refreshed", () -> rows(list).size() == 10 && rows(list).get(0).equals("新消息"));
	}

	/** Reading marks the message read on the server; then nothing is unread for PollingService. */
	@Test
	public void openingAMessageShowsItAndMarksItRead() throws Exception {
		SelfMessage screen = messages("13800000002");
		RefreshListView list = list(screen);
		idleUntil("messages", () -> rows(list).size() == 2);
		// The noread endpoint answers code 1 while the user has unread messages, and 0 once none
		// are left (see the end of the test).
		assertEquals(1, HttpResponseHelper.operateResponse(HttpHelper.get("message/noread/13800000002")).getInt("code"));
		assertEquals(R.drawable.ic_notread, shadowOf(row(list, 0).findViewById(R.id.iv_msg_read).getBackground()).getCreatedFromResId());

		// Opening the message shows its content in a dialog and asks the server to mark message 14
		// read.
		tap(row(list, 0), R.id.btn_read_msg);
		assertEquals("您在老街小吃抢到8元红包,已放入我的红包。", dialogText());
		Store store = store();
		idleUntil("read", () -> store.byId("messages", 14).optInt("status") == 1);
		// The row is rebuilt on each poll, so the icon reflects the adapter's current data.
		idleUntil("shown read", () -> shadowOf(row(list, 0).findViewById(R.id.iv_msg_read).getBackground())
				.getCreatedFromResId() == R.drawable.ic_readed);
		assertEquals(0, HttpResponseHelper.operateResponse(HttpHelper.get("message/noread/13800000002")).getInt("code"));
	}

	@Test
	public void deletingAMessageRemovesItOnTheServer() throws Exception {
		SelfMessage screen = messages("13800000002");
		RefreshListView list = list(screen);
		idleUntil("messages", () -> rows(list).size() == 2);
		// The second row holds message 13.
		tap(row(list, 1), R.id.btn_del_msg);
		idleUntil("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(store().byId("messages", 13));
		// Gives the list time to start its reload after the delete before waiting on the row
		// count.
		later(500);
		idleUntil("reloaded", () -> rows(list).size() == 1);
		assertEquals("您在老街小吃抢到8元红包,已放入我的红包。", rows(list).get(0));
	}

	/** Within 20 minutes a list reopens from the cache; after clearing it comes from the server. */
	@Test
	public void afterClearingTheCacheTheServerAnswersAgain() throws Exception {
		MainTab main = login("13800000002");
		tap(main, R.id.iv_message);
		SelfMessage first = follow(main, SelfMessage.class);
		idleUntil("messages", () -> rows(list(first)).size() == 2);
		// Inserted after the first load, so only a fresh server answer can include it.
		store().insert("messages", new JSONObject().put("username", "13800000002").put("info", "新消息")
				.put("createtime", System.currentTimeMillis()).put("status", 0));

		tap(main, R.id.iv_message);
		SelfMessage cached = follow(main, SelfMessage.class);
		// Reopening shows still two rows: the list came from the cache.
		idleUntil("cached", () -> rows(list(cached)).size() == 2);

		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		idleUntil("更多", () -> main.findViewById(R.id.ll_clear) != null && main.findViewById(R.id.ll_clear).isShown());
		// Clearing the cache from the 更多 tab removes the cached list, so the next opening asks the
		// server.
		tap(main, R.id.ll_clear);
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		TestSupport.settle();
		// The message button is tapped again on the tab at index 2 before opening the list.
		tap(main, R.id.iv_message);
		SelfMessage fresh = follow(main, SelfMessage.class);
		// Three rows, the inserted message first: this answer came from the server.
		idleUntil("fresh", () -> rows(list(fresh)).size() == 3);
		assertEquals("新消息", rows(list(fresh)).get(0));
	}

	/** A push of type 3 and the unread notification both open the message centre. */
	@Test
	public void pushAndUnreadNotificationOpenTheMessageCentre() throws Exception {
		login("13800000002");
		Context app = RuntimeEnvironment.getApplication();
		// A push broadcast to the app's package: action 10001 carries the payload bytes, with type
		// 3 meaning messages, plus the task and message ids.
		Intent push = new Intent("com.igexin.sdk.action.me.dradetec").setPackage("me.dradetec")
				.putExtra("action", 10001).putExtra("payload", "{\"type\":3}".getBytes())
				.putExtra("taskid", "t1").putExtra("messageid", "m1");
		app.sendBroadcast(push);
		// The receiver runs on the main looper, so it must be idled before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SelfMessage.class.getName(), open.getComponent().getClassName());
		// Builds SelfMessage from the exact intent the push started.
		SelfMessage screen = Robolectric.buildActivity(SelfMessage.class, open).setup().get();
		idleUntil("messages", () -> rows(list(screen)).size() == 2);

		PollingService polling = Robolectric.buildService(PollingService.class).create().get();
		// showNotification posts under the id it is given, and showMsgNotification uses
		// R.string.app_name as its id.
		polling.showNotification(1);
		polling.showNotification(2);
		polling.showMsgNotification();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(1));
		assertNotNull(shadowOf(manager).getNotification(2));
		Notification notice = shadowOf(manager).getNotification(R.string.app_name);
		Intent fromNotice = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(SelfMessage.class.getName(), fromNotice.getComponent().getClassName());
		// redirectFlag 0 is the value the message notification passes.
		assertEquals(0, fromNotice.getIntExtra("redirectFlag", -1));
	}

	/** The polling threads the app runs now (sleeping in one of PollingService's loops). */
	private static long pollers() {
		// Counts live threads with any stack frame in an inner or anonymous class of
		// PollingService; the "$" suffix keeps frames of PollingService itself from matching.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(PollingService.class.getName() + "$"))).count();
	}

	/** A second start of the running service starts no second pair of polling threads. */
	@Test
	public void pollingServiceStartsItsLoopsOnce() throws Exception {
		ServiceController<PollingService> polling = Robolectric.buildService(PollingService.class).create();
		polling.startCommand(0, 1);
		// The first start runs two polling threads.
		idleUntil("two loops", () -> pollers() == 2);
		// A second start of the same running service, with start id 2.
		polling.startCommand(0, 2);
		TestSupport.settle();
		// Still two, so the second start added no loops.
		assertEquals(2, pollers());
		// Destroys the service at the end of the test.
		polling.destroy();
	}
}
