/*
 * Robolectric tests that drive the app from its launcher activity against the backend, which is
 * reset to its seeded data before each test. Each test gets MainTab through TestSupport.launch. It
 * then polls the main looper with idleUntil until content loaded in the background shows up,
 * because that work posts its results back to the main thread. The tests check the home tab's
 * business rows and ad pages, that each other tab opens its own titled page, and that logging in
 * on the 我的 tab first refuses a wrong password and then shows the user.
 */
package me.dradetec;

import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import me.dradetec.www.activity.MainTab;
import me.dradetec.www.view.AdvViewPager;

/** The start: the launcher opens on the four tabs, fed by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void backend() throws Exception {
		// Resetting here means every test sees the same seeded rows and account, e.g. eight
		// businesses, whatever earlier tests changed.
		TestSupport.freshBackend();
	}

	/** Also the README's start of the app: it saves target/app-start.png. */
	@Test
	public void launcherOpensOnTheHomeTab() throws Exception {
		MainTab main = TestSupport.launch();
		ListView list = (ListView) main.findViewById(R.id.list_circle_common);
		// Waits for exactly 8 rows rather than any rows, so the first-row assertion below never
		// runs against a half-filled list.
		idleUntil("businesses", () -> names(list).size() == 8);
		AdvViewPager ads = (AdvViewPager) main.findViewById(R.id.vpAdv_index);
		idleUntil("ads", () -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3);
		idleUntil("day count", () -> text(main, R.id.tv_daynum).length() > 0);
		assertEquals("南湖鱼馆", names(list).get(0));
		TestSupport.screenshot(main, "app-start");
	}

	/** The business names of a list's rows, top down. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// The adapter is null until the data arrives; the loop then returns an empty list, and
		// idleUntil simply keeps polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, so rows
			// that are off screen are read too.
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_businessname);
			// Rows without a name view are skipped instead of failing the cast chain.
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	@Test
	public void eachTabOpens() throws Exception {
		MainTab main = TestSupport.launch();
		ViewGroup tabs = (ViewGroup) main.findViewById(android.R.id.tabs);
		ViewGroup pages = (ViewGroup) main.findViewById(R.id.realtabcontent);
		// Index 0 stays null because the loop never clicks the home tab and starts at 1.
		String[] titles = { null, "商家列表", "我的", "更多" };
		for (int i = 1; i < 4; i++) {
			tabs.getChildAt(i).performClick();
			final int tab = i;
			// Waits until the container holds i+1 pages, one for each tab opened so far, so child
			// i is the page just opened.
			idleUntil("tab " + i, () -> pages.getChildCount() == tab + 1);
			View page = pages.getChildAt(i);
			assertEquals(titles[i], text(page, R.id.title_content));
			// The home page stays in the container, so it must be hidden rather than removed.
			assertTrue(page.isShown() && !pages.getChildAt(0).isShown());
		}
	}

	@Test
	public void loggingInOnTheMyTabShowsTheUser() throws Exception {
		MainTab main = TestSupport.launch();
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		// Lets the tab switch finish so the login fields exist before typing.
		TestSupport.settle();
		type(main, R.id.et_loginname, "13800000001");
		type(main, R.id.et_password, "654321");
		tap(main, R.id.iv_login_ok);
		// Refusal is judged by the latest toast's text, and the login form must still be visible.
		idleUntil("refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.findViewById(R.id.ll_login).isShown());

		// Only the password is retyped; the phone number from the first attempt stays in its
		// field.
		type(main, R.id.et_password, "123456");
		tap(main, R.id.iv_login_ok);
		idleUntil("login", () -> main.findViewById(R.id.ll_self).isShown());
		assertEquals("小明", text(main, R.id.tv_nickname));
	}
}
