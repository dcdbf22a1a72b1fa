/*
 * Shared helpers for the Robolectric tests: they start and reset the backend Server, launch
 * activities, type and tap, and run the main looper so that work posted from background threads
 * takes effect. A typical test calls freshBackend in @Before, then launch or login, then type and
 * tap, then idleUntil to wait for the result. The waits mix real sleeps with looper idles, because
 * network calls run on real threads while their callbacks only run when the looper is idled.
 */
package me.dradetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Server;
import backend.Store;
import me.dradetec.www.activity.Login;
import me.dradetec.www.activity.MainTab;

/** What the area tests share: the backend stand-in, waiting for the app, typing and tapping. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the backend stand-in once and puts its data back as seeded. */
	public static void freshBackend() throws Exception {
		Server server = Server.ensureStarted();
		// ensureStarted can return null here, and the reset is then skipped without an error.
		if (server != null) {
			// Holds the store's monitor during the reset, so other code that synchronizes on the
			// same store never sees it half reset.
			synchronized (server.store) {
				server.store.reset();
			}
		}
	}

	/** The backend stand-in's data. */
	public static Store store() {
		try {
			// Does not reset anything, and wraps a start failure in an unchecked exception so
			// callers need not declare IOException.
			return Server.ensureStarted().store;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Each round runs every due main-looper task and then checks the condition, with 20 ms
		// sleeps in between, for at most 15 s (about 750 rounds).
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// Checks once more after the deadline, so a condition that became true during the last
		// sleep still passes; otherwise the message names what was awaited.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Lets pending work finish for a moment (for things that must not happen). */
	public static void settle() throws InterruptedException {
		// Twenty-five rounds of 20 ms give about half a second of real time, with no condition to
		// stop early.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the main looper as if ms passed (timers and delayed posts). */
	public static void later(long ms) {
		// Advances the looper's clock instead of sleeping, so posts due within ms run at once; it
		// does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Sets the text directly without key events, and does not idle, so any work posted by text
	 * watchers runs at the next idle.
	 */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		// Searches from the decor view, so views anywhere in the window are found.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of a view, null when the view is not there. */
	public static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	public static void tap(Activity activity, int id) {
		tap(activity.getWindow().getDecorView(), id);
	}

	public static void tap(View root, int id) {
		// Fails when the view has no click listener, because performClick then returns false; the
		// single idle afterwards runs what the click posted right away.
		assertTrue("tap " + id, root.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null both when no dialog was ever shown and when the latest one has been
		// dismissed.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Starts the activity that the given one asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Robolectric removes the intent from the queue as it returns it, so each started activity
		// can be followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + " to start, got " + next,
				next != null && expected.getName().equals(next.getComponent().getClassName()));
		// Reuses the captured intent, so its extras reach the new activity; setup runs it through
		// create, start and resume.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Starts the app as the launcher does: the manifest's launcher activity. */
	public static MainTab launch() {
		// Resolves the manifest's launch intent, but the activity built is always MainTab, so the
		// manifest must name MainTab as the launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("me.dradetec");
		return Robolectric.buildActivity(MainTab.class, launcher).setup().get();
	}

	/** Logs the seeded user in through the Login screen, as the app does. */
	public static void login(String phone, String password) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_loginname, phone);
		type(login, R.id.et_password, password);
		tap(login, R.id.iv_login_ok);
		// Success is judged only by the Login activity finishing.
		idleUntil("login", login::isFinishing);
	}

	/** Logs the seeded user in on the 我的 tab, as a user does, and stays there. */
	public static void logInOnMyTab(MainTab main, String phone) throws Exception {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		settle();
		type(main, R.id.et_loginname, phone);
		type(main, R.id.et_password, "123456");
		tap(main, R.id.iv_login_ok);
		// Also waits for the USERINFO preferences to hold the phone as USERNAME, so later steps
		// see the stored login, not just the visible profile view.
		idleUntil("login", () -> main.findViewById(R.id.ll_self).isShown() && phone.equals(
				main.getSharedPreferences("USERINFO", 0).getString("USERNAME", null)));
	}

	/** Draws the activity's window into a PNG under target/ (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact 480x800 specs give a fixed-size layout before drawing into a bitmap of the same
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
