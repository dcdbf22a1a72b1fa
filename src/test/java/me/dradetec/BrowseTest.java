/*
 * Robolectric tests for the app's browsing screens, run against the backend that
 * TestSupport.freshBackend prepares before each test. Each test launches a screen, uses idleUntil
 * to wait for the asynchronous load, and then checks three things: row text read back through
 * adapters, the intents the screen started, and rows in store(). Several tests change store()
 * after a first load, so that only a real reload, paging step or pull-to-refresh can show the
 * change. The cache tests at the end call CacheOrHttp directly and make cached copies older by
 * rewriting the t_cache table.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.RouteOverlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.dradetec.www.activity.BusinessCategory;
import me.dradetec.www.activity.CommentList;
import me.dradetec.www.activity.DayRobList;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.Login;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.Map;
import me.dradetec.www.activity.RobFinish;
import me.dradetec.www.activity.MyCollect;
import me.dradetec.www.activity.ProvinceCitySelect;
import me.dradetec.www.activity.SearchBusiness;
import me.dradetec.www.activity.TradeList;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.RefreshListView;
import me.dradetec.www.view.WheelView;

/** Browsing: the home tab, location, the business list, search, a business's page, its route, comments, favourites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

	@Before
	public void backend() throws Exception {
		// Runs before every test, so each test starts from the backend state freshBackend sets up;
		// assertions such as business 1's likenum of 321 depend on those seeded values.
		TestSupport.freshBackend();
	}

	// ---- helpers ----

	private static MainTab launch() throws Exception {
		// Waits until the home list shows at least one business row. Callers can then read or tap
		// rows straight away; names returns an empty list while a load is still replacing rows, so
		// the condition simply retries.
		MainTab main = TestSupport.launch();
		ListView list = (ListView) main.findViewById(R.id.list_circle_common);
		idleUntil("home list", () -> names(list).size() > 0);
		return main;
	}

	/** Launches and logs in on the 我的 tab, then goes back to the home tab. */
	private static MainTab loggedIn(String phone) throws Exception {
		MainTab main = launch();
		TestSupport.logInOnMyTab(main, phone);
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
		TestSupport.settle();
		return main;
	}

	/** The business names of a list's rows, top down (none while a load is changing them). */
	private static List<String> names(ListView list) {
		// Only rows whose view has a business-name field are counted; rows without one are skipped
		// by rows.
		return rows(list, R.id.tv_businessname);
	}

	/**
	 * Builds a new view for every adapter position with getView(i, null, list) rather than reading
	 * on-screen children, so rows scrolled out of sight are included. A null adapter gives an
	 * empty list.
	 */
	private static List<String> rows(ListView list, int id) {
		List<String> names = new ArrayList<>();
		try {
			// The adapter is read again on every pass because a load may swap or shrink it while
			// the loop runs.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
				if (name != null) {
					names.add(name.getText().toString());
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// If the data shrinks mid-loop, an empty list is returned rather than a partial one,
			// so idleUntil conditions fail this poll and retry.
			return new ArrayList<>();
		}
		return names;
	}

	/** Taps the row showing the named business. */
	private static void openRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.tv_businessname);
			if (title != null && title.getText().toString().equals(name)) {
				// Passes the position as the row id as well; throws AssertionError below when no
				// row carries the name.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Intent started(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// the next intent in start order. Tests must therefore tap in the same order they assert.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + ", got " + next,
				next != null && next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	/** A finger drag; a refresh list gets it on its own touch handler, as when no row takes the touch. */
	private static void drag(View view, float fromY, float toY) {
		// Sends 11 events 30 ms apart: DOWN at step 0, MOVE at steps 1 to 9 and UP at step 10. Y
		// moves linearly and is capped at step 9, so UP lands where the last MOVE did. For
		// example, from 10 to 600 step 3 is at 10 + 590 * 3 / 9 ≈ 206.7. X stays at 100.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t + i * 30, action, 100, fromY + (toY - fromY) * Math.min(i, 9) / 9, 0);
			if (view instanceof RefreshListView) {
				// Going straight to onTouchEvent skips dispatch, so no child row can intercept the
				// drag and the list's own pull handling sees every event.
				view.onTouchEvent(ev);
			} else {
				view.dispatchTouchEvent(ev);
			}
			// Each obtained event is returned to the pool once it has been delivered.
			ev.recycle();
		}
	}

	/** Scrolls a refresh list to its end and lets it settle there, which asks for the next page. */
	private static void scrollToEnd(RefreshListView list) {
		// Selecting the last row does not on its own report a scroll state. The idle state is fed
		// to the list's listener by hand, and that is what asks for the next page.
		list.setSelection(list.getCount() - 1);
		later(100);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		later(1000);
	}

	/** Drags the list down until it is at its top, and on past it. */
	private static void pullDown(RefreshListView list) {
		// Drags at most five times and stops as soon as the header shows the refreshing label, so
		// an already refreshing list gets no further drags.
		for (int i = 0; i < 5 && !text(list, R.id.tv_listview_header_state).equals("正在刷新中..."); i++) {
			drag(list, 10, 600);
		}
		later(1000);
	}

	private static JSONObject business(String title, int likenum) throws Exception {
		// Round-trips business 2 through a string to get a separate copy, so the puts below do not
		// change the stored row. The copy gets the given title and likenum, and createtime is set
		// to now, which makes it the newest entry.
		JSONObject b = new JSONObject(store().byId("businesses", 2).toString());
		return b.put("title", title).put("likenum", likenum).put("createtime", System.currentTimeMillis());
	}

	private static Goods goods(MainTab main, String name) throws Exception {
		// Always opens from the home list, then follows the started Goods screen and waits until
		// it shows the same name.
		openRow((ListView) main.findViewById(R.id.list_circle_common), name);
		Goods goods = follow(main, Goods.class);
		idleUntil("business page", () -> text(goods, R.id.tv_businessname).equals(name));
		return goods;
	}

	// ---- jobs ----

	@Test
	public void homeTabSwitchesListsAndOpensItsScreens() throws Exception {
		// Goods 1 and 2 get today's time and goods 3 gets a time two days later (86400000 ms per
		// day), so the day count below must read 2.
		long now = System.currentTimeMillis();
		store().byId("goods", 1).put("robTime", now);
		store().byId("goods", 2).put("robTime", now);
		store().byId("goods", 3).put("robTime", now + 2 * 86400000L);
		MainTab main = launch();
		ListView list = (ListView) main.findViewById(R.id.list_circle_common);
		idleUntil("day count", () -> text(main, R.id.tv_daynum).equals("2"));
		// The default home order is checked on both the name and the address field of the first
		// row.
		assertEquals("南湖鱼馆", names(list).get(0));
		assertEquals("湖滨路", rows(list, R.id.tv_businessdir).get(0));
		// The two order buttons must each reorder the list: one puts 西湖茶楼 first, the other puts
		// 南湖鱼馆 first.
		tap(main, R.id.ll_zuixin);
		idleUntil("newest first", () -> names(list).indexOf("西湖茶楼") == 0);
		tap(main, R.id.ll_zuikuo);
		idleUntil("hottest first", () -> names(list).indexOf("南湖鱼馆") == 0);

		// Clicking the first ad page must open business 1.
		AdvViewPager ads = (AdvViewPager) main.findViewById(R.id.vpAdv_index);
		assertTrue(ads.getChildAt(0).performClick());
		assertEquals(1, started(main, Goods.class).getExtras().getInt("business_id"));

		// Each shortcut tap is followed by exactly one started() check, which keeps the intent
		// queue in step.
		tap(main, R.id.iv_appliance);
		Intent category = started(main, BusinessCategory.class);
		assertEquals(5, category.getExtras().getInt("categoryId"));
		assertEquals("家电", category.getExtras().getString("categoryName"));
		tap(main, R.id.ll_day_rob);
		started(main, DayRobList.class);
		tap(main, R.id.ll_trade);
		started(main, TradeList.class);
		tap(main, R.id.ll_search);
		started(main, SearchBusiness.class);

		tap(main, R.id.ll_right_btn);
		// Sharing is wrapped in a chooser; the actual ACTION_SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.shop.example/Photo/download.html"));
	}

	@Test
	public void homeListPagesAndPullRefreshesPastTheCache() throws Exception {
		// Three copies are added with likenum 10, 9 and 8. Together with the 8 seeded businesses
		// that makes 11, so the first page holds 10 rows and the second page adds exactly one, the
		// lowest-liked 新店2.
		for (int i = 0; i < 3; i++) {
			store().insert("businesses", business("新店" + i, 10 - i));
		}
		MainTab main = launch();
		RefreshListView list = (RefreshListView) main.findViewById(R.id.list_circle_common);
		assertEquals(10, names(list).size());
		scrollToEnd(list);
		idleUntil("second page", () -> names(list).size() == 11);
		assertEquals("新店2", names(list).get(10));

		// Gives business 3 the top likenum. Only a pull refresh that bypasses the cached first
		// page can move it to the top, and the refresh also cuts the list back to one page of 10.
		store().byId("businesses", 3).put("likenum", 99999);
		pullDown(list);
		idleUntil("refreshed", () -> names(list).indexOf("嘉禾地产") == 0);
		assertEquals(10, names(list).size());
	}

	@Test
	public void homeAdsFollowARefreshWithNoneOrAnUnreadableOne() throws Exception {
		MainTab main = launch();
		RefreshListView list = (RefreshListView) main.findViewById(R.id.list_circle_common);
		AdvViewPager ads = (AdvViewPager) main.findViewById(R.id.vpAdv_index);
		// Deletes the ads the home pager shows; after a refresh both the adapter and the pager's
		// child views must be empty, so no old pages linger.
		for (int id : new int[] { 1, 2, 5 }) {
			store().delete("ads", id);
		}
		pullDown(list);
		idleUntil("no ads, no stale pages", () -> ads.getAdapter().getCount() == 0 && ads.getChildCount() == 0);

		// Adds an index ad whose image cannot be loaded. The refresh must still finish, with the
		// header back at its idle label, and the pager must be hidden.
		store().insert("ads", new JSONObject().put("place", "index").put("photourl", "").put("title", "横幅"));
		pullDown(list);
		idleUntil("refreshed without the pager", () -> ads.getVisibility() == View.GONE
				&& text(list, R.id.tv_listview_header_state).equals("下拉刷新"));
	}

	@Test
	public void pickingAPlaceShowsAndQueriesIt() throws Exception {
		MainTab main = launch();
		tap(main, R.id.ll_left_btn);
		Intent asked = started(main, ProvinceCitySelect.class);
		// The picker is built as its own activity; its result is passed to MainTab by
		// receiveResult below, because the two controllers are not linked.
		ProvinceCitySelect picker = Robolectric.buildActivity(ProvinceCitySelect.class, asked).setup().get();
		((WheelView) picker.findViewById(R.id.id_city)).setCurrentItem(1);
		((WheelView) picker.findViewById(R.id.id_district)).setCurrentItem(2);
		tap(picker, R.id.btn_confirm);
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		ListView list = (ListView) main.findViewById(R.id.list_circle_common);
		AdvViewPager ads = (AdvViewPager) main.findViewById(R.id.vpAdv_index);
		// After the new place arrives, exactly one ad and one business (西湖茶楼) match it, and the
		// location label shows the district.
		idleUntil("the place's ads", () -> ads.getAdapter().getCount() == 1);
		assertEquals(List.of("西湖茶楼"), names(list));
		assertEquals("西湖区", text(main, R.id.tv_location));
	}

	@Test
	public void businessListTabFiltersSortsPagesAndOpensABusiness() throws Exception {
		for (int i = 0; i < 3; i++) {
			store().insert("businesses", business("新店" + i, 10 - i));
		}
		MainTab main = launch();
		ViewGroup page = businessTab(main);
		RefreshListView list = (RefreshListView) page.findViewById(R.id.list_circle_common);
		// The business tab orders by distance: 老街小吃 is nearest, and 西湖茶楼 comes in as the 11th row
		// on the second page.
		idleUntil("nearest first", () -> names(list).size() == 10);
		assertEquals("老街小吃", names(list).get(0));
		scrollToEnd(list);
		idleUntil("second page", () -> names(list).size() == 11);
		assertEquals("西湖茶楼", names(list).get(10));
		// Moves business 8 to the same coordinates the route test uses as the user's position.
		// After the refresh 西湖茶楼 is first, so business 8 is that shop.
		store().byId("businesses", 8).put("lat", 30.752226).put("log", 120.65841);
		pullDown(list);
		idleUntil("refreshed", () -> names(list).size() == 10 && names(list).get(0).equals("西湖茶楼"));

		// The food filter gives 6 rows, the 3 seeded food shops plus the 3 inserted copies of food
		// business 2. Sorting them by likes must then yield exactly the listed order.
		pick(page, R.id.ll_b_category, "美食");
		idleUntil("food", () -> names(list).size() == 6 && names(list).get(0).equals("西湖茶楼"));
		pick(page, R.id.ll_b_sort, "按人气排序");
		idleUntil("food by likes", () -> names(list).equals(List.of("南湖鱼馆", "西湖茶楼", "老街小吃", "新店0", "新店1", "新店2")));
		assertEquals("美食", text(page, R.id.tv_b_category));
		pick(page, R.id.ll_b_category, "全部");
		// Going back to all categories keeps the likes order; 百联电器 is third and opens as business
		// 6.
		idleUntil("all by likes", () -> names(list).size() == 10 && names(list).get(2).equals("百联电器"));

		openRow(list, "百联电器");
		assertEquals(6, started(main, Goods.class).getExtras().getInt("business_id"));
	}

	/** Opens the business list tab; its page. */
	private static ViewGroup businessTab(MainTab main) throws Exception {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		TestSupport.settle();
		// Assumes the tab content container holds one page per tab in tab order, so child 1 is the
		// business list page.
		return (ViewGroup) ((ViewGroup) main.findViewById(R.id.realtabcontent)).getChildAt(1);
	}

	@Test
	public void businessListWithoutALocationSaysSo() throws Exception {
		MainTab main = launch();
		// Overwrites the saved LATITUDE before the tab first loads; the tab must then show the
		// location-failure dialog instead of a list.
		main.getSharedPreferences("LOCATION", 0).edit().putString("LATITUDE", "").commit();
		businessTab(main);
		idleUntil("no location", () -> dialog() != null
				&& "获取定位信息失败".equals(text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint)));
	}

	@Test
	public void businessListKeepsEachCategorysPagesApart() throws Exception {
		// 8 copies of food business 2 plus the 3 seeded food shops make 11 food rows: a first page
		// of 10 and a second page of 1.
		for (int i = 0; i < 8; i++) {
			store().insert("businesses", business("新店" + i, 1));
		}
		store().insert("categories", new JSONObject().put("name", "宠物")).put("id", 11);
		store().insert("businesses", business("宠物店", 1).put("category", 11));
		ViewGroup page = businessTab(launch());
		RefreshListView list = (RefreshListView) page.findViewById(R.id.list_circle_common);
		idleUntil("first page", () -> names(list).size() == 10);
		pick(page, R.id.ll_b_category, "美食");
		// Waits for the dialog shown during the food load to close before paging.
		idleUntil("food", () -> dialog() == null);
		scrollToEnd(list);
		idleUntil("second food page", () -> names(list).size() == 11);
		pick(page, R.id.ll_b_category, "宠物");
		// After switching to the pet category only the pet shop may show; food pages loaded before
		// must not be appended to it.
		idleUntil("pets", () -> names(list).equals(List.of("宠物店")));
	}

	@Test
	public void businessListRefreshEndsWhenTheUserLeavesMeanwhile() throws Exception {
		// Built directly rather than through launch, so the business tab's first page shows just
		// the 8 seeded rows.
		ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
		RefreshListView list = (RefreshListView) businessTab(controller.get()).findViewById(R.id.list_circle_common);
		idleUntil("first page", () -> names(list).size() == 8);
		for (int i = 0; i < 5 && !text(list, R.id.tv_listview_header_state).equals("正在刷新中..."); i++) {
			drag(list, 10, 600);
		}
		// Destroys the activity while the refresh is in flight; the header must still return to
		// its idle label afterwards.
		controller.pause().stop().destroy();
		later(1000);
		idleUntil("refresh ended", () -> text(list, R.id.tv_listview_header_state).equals("下拉刷新"));
	}

	/** Opens the pop-up under the given button and taps the named entry. */
	private static void pick(View page, int button, String entry) {
		tap(page, button);
		// The pop-up is found as the application's latest popup window, so it must be the one the
		// tap just opened.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup rows = (ViewGroup) pop.getContentView().findViewById(R.id.ll_pop);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Only LinearLayout children are entries, and the label is their first child; other
			// children of ll_pop are skipped.
			if (row instanceof LinearLayout && ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString().equals(entry)) {
				row.performClick();
				// Running the main looper lets the work posted by the click, such as the new
				// query, start before the caller waits.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	@Test
	public void categoryShortcutListsItsBusinesses() throws Exception {
		MainTab main = launch();
		tap(main, R.id.iv_food);
		BusinessCategory category = follow(main, BusinessCategory.class);
		assertEquals("美食", text(category, R.id.title_content));
		ListView list = (ListView) category.findViewById(R.id.list_circle_common);
		// The food shortcut lists the same 3 seeded food shops in this order.
		idleUntil("food", () -> names(list).equals(List.of("老街小吃", "南湖鱼馆", "西湖茶楼")));
		openRow(list, "南湖鱼馆");
		assertEquals(2, started(category, Goods.class).getExtras().getInt("business_id"));
	}

	@Test
	public void searchFindsByNameOrShowsTheEmptyState() throws Exception {
		MainTab main = launch();
		tap(main, R.id.ll_search);
		SearchBusiness search = follow(main, SearchBusiness.class);
		tap(search, R.id.btn_search);
		// Searching with an empty field shows a hint dialog. It is dismissed so that the later
		// dialog() checks do not find it.
		assertEquals("请输入商家名", text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint));
		dialog().dismiss();

		ListView list = (ListView) search.findViewById(R.id.list_circle_common);
		type(search, R.id.et_search, "湖");
		tap(search, R.id.btn_search);
		idleUntil("found", () -> names(list).equals(List.of("南湖鱼馆", "西湖茶楼")));
		View root = search.findViewById(R.id.ll_activity_search);
		// With results the root background is fully transparent (alpha 0); with no results it goes
		// opaque (255) and a toast appears.
		assertEquals(0, root.getBackground().getAlpha());

		type(search, R.id.et_search, "火锅");
		tap(search, R.id.btn_search);
		idleUntil("none found", () -> names(list).isEmpty() && "无内容".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(255, root.getBackground().getAlpha());

		type(search, R.id.et_search, "南湖");
		tap(search, R.id.btn_search);
		idleUntil("found", () -> names(list).size() == 1);
		openRow(list, "南湖鱼馆");
		assertEquals(2, started(search, Goods.class).getExtras().getInt("business_id"));
	}

	@Test
	public void businessPageShowsItselfAndFavourites() throws Exception {
		MainTab main = launch();
		Goods goods = goods(main, "老街小吃");
		assertEquals("浙江省嘉兴市南湖区月河街12号", text(goods, R.id.tv_business_address));
		assertEquals("057300000001", text(goods, R.id.tv_business_phone));
		assertEquals("09:00-21:00", text(goods, R.id.tv_business_worktime));
		assertTrue(shadowOf((WebView) goods.findViewById(R.id.wb_content)).getLastLoadDataWithBaseURL().data
				.contains("<p>嘉兴老街的传统小吃。</p>"));
		assertEquals(2, ((AdvViewPager) goods.findViewById(R.id.vpAdv_goods)).getAdapter().getCount());
		// Checks the stored likenum of business 1 after the page has opened.
		assertEquals(321, store().byId("businesses", 1).getInt("likenum"));
		assertEquals("收藏本店", text(goods, R.id.btn_collect));
		tap(goods, R.id.btn_collect);
		// Favouriting while logged out leads to Login instead.
		started(goods, Login.class);

		tap(goods, R.id.ll_goods_phone);
		Intent call = shadowOf(goods).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Calling uses ACTION_CALL with a tel: URI built from the shown phone number.
		assertEquals("tel:057300000001", call.getDataString());
		tap(goods, R.id.btn_comment);
		assertEquals(1, started(goods, CommentList.class).getExtras().getInt("business_id"));
		tap(goods, R.id.btn_goods_share);
		Intent send = shadowOf(goods).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("老街小吃商家要发红~包~啦~赶快来抢啊!", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared link ends with this business's id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("a=get_business&id=1"));
		TestSupport.screenshot(goods, "browse-goods");

		MainTab user = loggedIn("13800000001");
		Goods mine = goods(user, "老街小吃");
		tap(mine, R.id.btn_collect);
		idleUntil("favourite", () -> text(mine, R.id.btn_collect).equals("取消收藏"));
		// Each tap toggles a favourites row for user 1 in the store, first adding one and then
		// removing it.
		assertEquals(1, store().where("favorites", "uid", 1).size());
		tap(mine, R.id.btn_collect);
		idleUntil("no favourite", () -> text(mine, R.id.btn_collect).equals("收藏本店"));
		assertEquals(0, store().where("favorites", "uid", 1).size());
		// inside the campaign window the red-packet icon opens the rob result
		tap(mine, R.id.iv_good_qian);
		// Expects RobFinish with FinishType 1.
		assertEquals(1, started(mine, RobFinish.class).getExtras().getInt("FinishType"));
	}

	@Test
	public void routeGoesFromTheUserToTheBusinessByBusOrCar() throws Exception {
		// Opens the map from the business's address row; the bus route is the default.
		Goods goods = goods(launch(), "南湖鱼馆");
		tap(goods, R.id.ll_goods_address);
		Map map = follow(goods, Map.class);
		assertEquals("导航", text(map, R.id.title_content));
		MapView view = (MapView) map.findViewById(R.id.mapview);
		// The overlays are private fields, read through the field helper; the map must hold
		// exactly one overlay at a time.
		RouteOverlay bus = (RouteOverlay) field(map, "busRouteOverlay");
		assertEquals(List.of(bus), field(view, "overlays"));
		// The route ends at the business, latitude 30.747000 in E6 form, and starts at the user's
		// saved position, which is 30.752226 truncated to E6.
		assertEquals(30747000, ((GeoPoint) field(bus, "end")).getLatitudeE6());
		assertEquals((int) (30.752226 * 1E6), ((GeoPoint) field(bus, "start")).getLatitudeE6());

		tap(map, R.id.ll_map_car);
		RouteOverlay car = (RouteOverlay) field(map, "driveRouteOverlay");
		assertEquals(List.of(car), field(view, "overlays"));
		assertEquals(120765000, ((GeoPoint) field(car, "end")).getLongitudeE6());
		assertTrue((Integer) field(car, "distance") > 9000);

		// Tapping the active mode again must not add a second overlay.
		tap(map, R.id.ll_map_bus);
		tap(map, R.id.ll_map_bus);
		assertEquals(List.of(field(map, "busRouteOverlay")), field(view, "overlays"));
		tap(map, R.id.ll_map_car);
		tap(map, R.id.ll_map_car);
		assertEquals(List.of(field(map, "driveRouteOverlay")), field(view, "overlays"));
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so fields inherited from a
		// superclass are not found and NoSuchFieldException is thrown.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void commentsPageAndTheUserWritesOne() throws Exception {
		Goods goods = goods(loggedIn("13800000001"), "老街小吃");
		tap(goods, R.id.btn_comment);
		CommentList comments = follow(goods, CommentList.class);
		RefreshListView list = (RefreshListView) comments.findViewById(R.id.list_circle_common);
		// Comments are read from the user-info field of each row; 10 arrive on the first page and
		// paging adds an 11th.
		idleUntil("first page", () -> comments(list).size() == 10);
		assertEquals("第一次来，很满意", comments(list).get(0));
		scrollToEnd(list);
		idleUntil("second page", () -> comments(list).size() == 11);
		assertEquals("味道正宗，下次还来", comments(list).get(10));

		// A 3-star comment must appear at the top of the list, and be stored with the logged-in
		// user's uid 1, star level and nickname.
		write(comments, 3, "糖藕不错");
		idleUntil("posted", () -> "评论发表成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("糖藕不错", comments(list).get(0));
		JSONObject saved = store().first("comments", "info", "糖藕不错");
		assertEquals(1, saved.getInt("uid"));
		assertEquals(3, saved.getInt("startlevel"));
		assertEquals("小明", saved.getString("nickname"));
	}

	@Test
	public void commentsNeedALoginAndAnEnabledUser() throws Exception {
		Goods goods = goods(launch(), "老街小吃");
		tap(goods, R.id.btn_comment);
		CommentList comments = follow(goods, CommentList.class);
		// Logged out, writing leads to a dialog whose OK button opens Login.
		write(comments, 4, "好");
		assertEquals("您还没有登录,是否前去登录?", text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint));
		tap(dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
		started(comments, Login.class);

		// User 13800000003 is logged in but gets the disabled-user dialog. After settling, no
		// comment with that text may be in the store.
		Goods banned = goods(loggedIn("13800000003"), "老街小吃");
		tap(banned, R.id.btn_comment);
		CommentList refused = follow(banned, CommentList.class);
		write(refused, 4, "好");
		assertTrue(text(dialog().getWindow().getDecorView(), R.id.tv_dialog_hint).startsWith("您的用户状态为禁用状态"));
		TestSupport.settle();
		assertNull(store().first("comments", "info", "好"));
	}

	private static void write(CommentList screen, int stars, String words) throws Exception {
		// Waits for the first load, seen as a non-null adapter, before opening the write dialog,
		// which is then taken as the latest AlertDialog.
		idleUntil("comments", () -> ((ListView) screen.findViewById(R.id.list_circle_common)).getAdapter() != null);
		tap(screen, R.id.title_right_btn);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		View form = box.getWindow().getDecorView();
		((RatingBar) form.findViewById(R.id.ratingbar)).setRating(stars);
		((TextView) form.findViewById(R.id.et_comment)).setText(words);
		tap(form, R.id.confirm_alert_comment);
	}

	private static List<String> comments(ListView list) {
		return rows(list, R.id.tv_user_info);
	}

	@Test
	public void favouriteMadeOnABusinessPageShowsInTheGrid() throws Exception {
		MainTab main = loggedIn("13800000001");
		// A fresh MyCollect is built for each check because each instance loads its grid once,
		// during setup.
		MyCollect empty = Robolectric.buildActivity(MyCollect.class).setup().get();
		assertEquals(0, grid(empty).getCount());
		// An empty grid makes the background opaque; a non-empty one makes it transparent.
		assertEquals(255, empty.findViewById(R.id.ll_activity_mycollect).getBackground().getAlpha());

		Goods goods = goods(main, "南湖鱼馆");
		tap(goods, R.id.btn_collect);
		idleUntil("favourite", () -> text(goods, R.id.btn_collect).equals("取消收藏"));
		MyCollect collect = Robolectric.buildActivity(MyCollect.class).setup().get();
		assertEquals(1, grid(collect).getCount());
		assertEquals("南湖鱼馆", cell(grid(collect), 0));
		assertEquals(0, collect.findViewById(R.id.ll_activity_mycollect).getBackground().getAlpha());
	}

	@Test
	public void favouritesGridPagesAndACellOpensItsBusiness() throws Exception {
		// Adds 11 favourites for user 2, dated 5000 + i minutes ago, so 分店10 is the oldest. The
		// counts below imply that user 2 already has two newer favourites, 百联电器 first and 老街小吃
		// next, for 13 in all: 12 on the first page and 1 more.
		for (int i = 0; i < 11; i++) {
			JSONObject b = store().insert("businesses", business("分店" + i, 1));
			store().insert("favorites", new JSONObject().put("uid", 2).put("business_id", b.getInt("id"))
					.put("createtime", System.currentTimeMillis() - 60000 * (5000 + i)));
		}
		loggedIn("13800000002");
		MyCollect collect = Robolectric.buildActivity(MyCollect.class).setup().get();
		GridView grid = grid(collect);
		assertEquals(12, grid.getCount());
		assertEquals("百联电器", cell(grid, 0));
		PullToRefreshGridView pull = (PullToRefreshGridView) collect.findViewById(R.id.pull_refresh_grid);
		// With the last cell selected, an upward drag on the wrapper loads the next page. With
		// cell 0 selected, a downward drag refreshes back to the first 12.
		grid.setSelection(11);
		later(100);
		drag(pull, 400, 50);
		later(1500);
		idleUntil("next page", () -> grid.getCount() == 13);
		assertEquals("分店10", cell(grid, 12));
		grid.setSelection(0);
		later(100);
		drag(pull, 50, 400);
		later(1500);
		idleUntil("first page again", () -> grid.getCount() == 12);

		// The first cell is 百联电器, business 6.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent asked = started(collect, Goods.class);
		assertEquals(6, asked.getExtras().getInt("business_id"));
		Goods goods = Robolectric.buildActivity(Goods.class, asked).setup().get();
		idleUntil("favourite shown", () -> text(goods, R.id.btn_collect).equals("取消收藏"));
		tap(goods, R.id.btn_collect);
		idleUntil("no favourite", () -> text(goods, R.id.btn_collect).equals("收藏本店"));
		// Even a cancelled result makes the grid reload; the removed favourite is gone, leaving 12
		// cells with 老街小吃 first.
		shadowOf(collect).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertEquals(12, grid.getCount());
		assertEquals("老街小吃", cell(grid, 0));
	}

	private static GridView grid(MyCollect screen) {
		// The pull-to-refresh wrapper holds the actual GridView.
		return ((PullToRefreshGridView) screen.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static String cell(GridView grid, int i) {
		return text(grid.getAdapter().getView(i, null, grid), R.id.tv_gv_item);
	}

	// ---- the cache rules ----

	@Test
	public void cacheIsFreshForTwentyMinutesThenRefetchedOrFallenBackOn() throws Exception {
		// Mode 0 returns a copy that is still fresh without asking the server, so the title change
		// is hidden until the copy is made 21 minutes old.
		String url = "business/byId/1/-1", key = "business/byId";
		assertEquals("老街小吃", title(CacheOrHttp.getData(url, key, 0)));
		store().byId("businesses", 1).put("title", "老街小吃二店");
		assertEquals("fresh copy", "老街小吃", title(CacheOrHttp.getData(url, key, 0)));
		age(url, 21);
		assertEquals("expired, refetched", "老街小吃二店", title(CacheOrHttp.getData(url, key, 0)));

		// With business 1 deleted, the server refuses it. An expired copy is still returned in
		// mode 0, while mode 1 returns null.
		store().delete("businesses", 1);
		assertEquals("fresh copy", "老街小吃二店", title(CacheOrHttp.getData(url, key, 0)));
		age(url, 21);
		assertEquals("expired, the server refuses: stale copy", "老街小吃二店", title(CacheOrHttp.getData(url, key, 0)));
		assertNull("refresh does not fall back", CacheOrHttp.getData(url, key, 1));

		String route = "business/route110/10";
		// A POST query for category 1, first page of 10. Mode 0 keeps the cached 2 results; mode 1
		// fetches 3 and stores them, and the next mode 0 call sees those 3.
		JSONObject body = new JSONObject().put("sort", 1).put("category", 1).put("index", 0).put("maxColumn", 10);
		assertEquals(2, CacheOrHttp.getPostData("business/route", route, "business/route11", body, 0).getJSONArray("params").length());
		store().insert("businesses", business("新店", 1).put("category", 1));
		assertEquals(2, CacheOrHttp.getPostData("business/route", route, "business/route11", body, 0).getJSONArray("params").length());
		assertEquals(3, CacheOrHttp.getPostData("business/route", route, "business/route11", body, 1).getJSONArray("params").length());
		assertEquals("refresh replaced the copy", 3,
				CacheOrHttp.getPostData("business/route", route, "business/route11", body, 0).getJSONArray("params").length());
	}

	private static String title(JSONObject json) throws Exception {
		return json.getJSONObject("params").getString("title");
	}

	/** Makes the cached copy of url the given number of minutes old. */
	private static void age(String url, int minutes) {
		// Writes the date column in local time and in the same format the cache keeps, set to now
		// minus the given minutes, for the row with this url.
		ContentValues values = new ContentValues();
		values.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new java.util.Date(System.currentTimeMillis() - minutes * 60000L)));
		SQLiteDatabase db = CswhApplication.mSQLiteHelper.getWritableDatabase();
		db.update("t_cache", values, "url = ?", new String[] { url });
		db.close();
	}

	@Test
	public void searchTextWithASlashIsSentWhole() throws Exception {
		store().insert("businesses", business("A/B 咖啡", 1));
		SearchBusiness search = Robolectric.buildActivity(SearchBusiness.class).setup().get();
		type(search, R.id.et_search, "A/B 咖啡");
		tap(search, R.id.btn_search);
		idleUntil("found", () -> names((ListView) search.findViewById(R.id.list_circle_common)).equals(List.of("A/B 咖啡")));
	}

	@Test
	public void addressTappedBeforeTheDetailsLoadStillOpensTheMap() throws Exception {
		// The whole test runs while holding store()'s monitor, so any code that also locks the
		// store waits until the tap and the check are done.
		synchronized (store()) {
			Goods goods = Robolectric.buildActivity(Goods.class,
					new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("business_id", 1)).setup().get();
			tap(goods, R.id.ll_goods_address);
			started(goods, Map.class);
		}
	}

	@Test
	public void businessPageCarouselStopsWhenThePageCloses() throws Exception {
		// Snapshots the existing threads so only threads started by the page are considered.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<Goods> page = Robolectric.buildActivity(Goods.class,
				new Intent(RuntimeEnvironment.getApplication(), Goods.class).putExtra("business_id", 1)).setup();
		List<Thread> carousel = new ArrayList<>();
		idleUntil("carousel", () -> {
			Thread.getAllStackTraces().forEach((t, frames) -> {
				for (StackTraceElement f : frames) {
					// A carousel thread is a new thread running the run method of an inner class
					// of Goods.
					if (!before.contains(t) && f.getClassName().startsWith(Goods.class.getName() + "$") && f.getMethodName().equals("run")) {
						carousel.add(t);
					}
				}
			});
			return !carousel.isEmpty();
		});
		page.pause().stop().destroy();
		// Destroying the page must end that thread.
		idleUntil("carousel stopped", () -> !carousel.get(0).isAlive());
	}
}
