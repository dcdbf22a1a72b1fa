/*
 * Robolectric tests that drive the account screens end to end against the test backend. Helpers
 * open screens, type, tap and wait. The assertions then check what the user sees, such as dialog
 * hints, toasts and finishing activities. They also check what was stored: the USERINFO
 * preferences, the t_user table read through CswhSQLiteUtils, and the backend's rows read through
 * Server. Native graphics mode lets the avatar test encode, decode and sample real bitmaps.
 */
package me.dradetec;

import static me.dradetec.TestSupport.follow;
import static me.dradetec.TestSupport.idleUntil;
import static me.dradetec.TestSupport.tap;
import static me.dradetec.TestSupport.text;
import static me.dradetec.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Server;
import me.dradetec.www.activity.FeedBack;
import me.dradetec.www.activity.Login;
import me.dradetec.www.activity.MainTab;
import me.dradetec.www.activity.ModifyNickName;
import me.dradetec.www.activity.ModifySelf;
import me.dradetec.www.activity.Register;
import me.dradetec.www.db.CswhSQLiteUtils;

/** The account: log in, register, reset the password, edit the profile, feedback, log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	@Before
	public void backend() throws Exception {
		// Runs before every test. The tests below rely on the server users starting with their
		// initial passwords, nicknames and avatars.
		TestSupport.freshBackend();
	}

	private static SharedPreferences userInfo() {
		// The preference file where the logged-in user shows up. The keys read here are USERID,
		// NICKNAME, USERNAME, STATUS, PASSWORD and AVATAR, with -1 for USERID meaning nobody.
		return RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0);
	}

	private static JSONObject serverUser(int id) throws Exception {
		// The backend's stored row for a user id, used to check what reached the server.
		return Server.ensureStarted().store.byId("users", id);
	}

	/** The hint of the dialog showing now. */
	private static String dialogText() {
		Dialog dialog = TestSupport.dialog();
		assertNotNull("no dialog", dialog);
		// Works for any dialog built from a layout with tv_dialog_hint, which is the id that
		// Dialog.show fills.
		return text(dialog.getWindow().getDecorView(), R.id.tv_dialog_hint);
	}

	private static void confirmDialog() {
		tap(TestSupport.dialog().getWindow().getDecorView(), R.id.btn_dialog_ok);
	}

	/** Taps and waits for the screen's answer: a toast, or a new dialog. */
	private static void tapAndWait(Activity activity, int id) throws Exception {
		// The counts are taken before the tap, so the wait ends on a newer toast or on a dialog
		// other than the previous latest one, whichever the screen answers with.
		int toasts = ShadowToast.shownToastCount();
		Dialog before = ShadowDialog.getLatestDialog();
		tap(activity, id);
		idleUntil("answer to tap",
				() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != before);
	}

	private static MainTab tab(ActivityController<MainTab> controller, int index) throws Exception {
		// Clicks the indexed tab widget; in these tests 2 is the 我的 tab and 3 the 更多 tab.
		MainTab main = controller.get();
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
		TestSupport.settle();
		return main;
	}

	private static Login loginScreen(String phone, String password) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.et_loginname, phone);
		type(login, R.id.et_password, password);
		// The screen answers after a request, so the helper waits for its toast or dialog before
		// returning.
		tapAndWait(login, R.id.iv_login_ok);
		return login;
	}

	// 1. Login, opened from FeedBack when nobody is logged in
	@Test
	public void feedbackOffersLoginAndLoginStoresTheUser() throws Exception {
		// With nobody logged in, submitting feedback asks to log in, and confirming opens Login
		// from the feedback screen.
		MainTab main = tab(Robolectric.buildActivity(MainTab.class).setup(), 3);
		tap(main, R.id.ll_feedback);
		FeedBack feedback = follow(main, FeedBack.class);
		type(feedback, R.id.et_feedback, "很好用");
		tap(feedback, R.id.btn_feedback_submit);
		assertEquals("您还没有登录,是否前去登录?", dialogText());
		confirmDialog();

		Login login = follow(feedback, Login.class);
		type(login, R.id.et_loginname, "13800000002");
		type(login, R.id.et_password, "123456");
		tapAndWait(login, R.id.iv_login_ok);
		// A successful login finishes the screen and stores the user twice: in preferences and as
		// the only t_user row.
		assertTrue(login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, userInfo().getInt("USERID", -1));
		assertEquals("小红", userInfo().getString("NICKNAME", ""));
		assertEquals(1, CswhSQLiteUtils.getDataCount("t_user"));
		assertEquals("13800000002", CswhSQLiteUtils.getUserInfoData().get("username"));
	}

	@Test
	public void loginChecksInputAndShowsTheServersRefusal() throws Exception {
		// Each row holds a phone, a password and the expected hint. The rows cover an empty phone,
		// a malformed number, an empty password, and passwords of 5 and 21 characters.
		String[][] refused = { { "", "123456", "手机号码不能为空,请输入手机号码" },
				{ "12800000001", "123456", "您输入的手机号码格式不正确，请重新输入" },
				{ "13800000001", "", "密码不能为空,请输入账号密码" },
				{ "13800000001", "12345", "密码长度太小" },
				{ "13800000001", "123456789012345678901", "密码长度太长" } };
		for (String[] input : refused) {
			Login login = loginScreen(input[0], input[1]);
			assertEquals(input[2], dialogText());
			assertFalse(login.isFinishing());
		}
		// A wrong password and an unknown number are answered with a toast, and neither stores a
		// user anywhere.
		Login login = loginScreen("13800000001", "654321");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		loginScreen("13900000000", "123456");
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, userInfo().getInt("USERID", -1));
		assertEquals(0, CswhSQLiteUtils.getDataCount("t_user"));
	}

	/**
	 * type 0 opens registration through tv_register, and any other value opens the password reset
	 * through tv_forget. Both lead to Register, told apart by its title.
	 */
	private static Register register(int type, String phone, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		tap(login, type == 0 ? R.id.tv_register : R.id.tv_forget);
		Register register = follow(login, Register.class);
		assertEquals(type == 0 ? "注册" : "找回密码", text(register, R.id.title_content));
		type(register, R.id.et_write_phone, phone);
		type(register, R.id.et_write_password, password);
		tap(register, R.id.btn_submit);
		return register;
	}

	// 2. Register
	@Test
	public void registeredPhoneCanLogIn() throws Exception {
		// A new number registers, finishes the screen, and then logs in with status 1.
		Register register = register(0, "13900000009", "abcdef");
		assertTrue(register.isFinishing());
		assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
		TestSupport.login("13900000009", "abcdef");
		assertEquals("13900000009", userInfo().getString("USERNAME", ""));
		assertEquals(1, userInfo().getInt("STATUS", 0));

		// Registering an existing number is refused, and user 1's stored password is unchanged.
		register = register(0, "13800000001", "abcdef");
		assertEquals("该手机号码已注册", dialogText());
		assertFalse(register.isFinishing());
		assertEquals("123456", serverUser(1).getString("password"));
	}

	// 3. Reset the password
	@Test
	public void resetPasswordReplacesTheOldOne() throws Exception {
		Register reset = register(1, "13800000001", "newpass1");
		assertTrue(reset.isFinishing());
		assertEquals("密码修改成功,请登录", ShadowToast.getTextOfLatestToast());
		// After the reset, the old password fails and only the new one finishes the login screen.
		assertFalse(loginScreen("13800000001", "123456").isFinishing());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(loginScreen("13800000001", "newpass1").isFinishing());

		// Resetting an unregistered number is refused and the screen stays open.
		reset = register(1, "13900000001", "newpass1");
		assertEquals("该手机号码未注册", dialogText());
		assertFalse(reset.isFinishing());
	}

	/** ModifySelf as the 我的 tab opens it for the logged-in user. */
	private static ModifySelf modifySelf(ActivityController<MainTab> controller) throws Exception {
		MainTab main = tab(controller, 2);
		tap(main, R.id.ll_selfinfo);
		return follow(main, ModifySelf.class);
	}

	/** Picks 拍照 in the source list and returns the camera request. */
	private static IntentForResult takePhoto(ModifySelf self) {
		// Opens the source list. Item 0 is the camera choice, which must start an image-capture
		// request.
		tap(self, R.id.ll_modify_head);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(self).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		return camera;
	}

	// 4. Profile: a new avatar from the camera is uploaded, stored and served
	@Test
	public void avatarFromTheCameraIsUploadedAndShown() throws Exception {
		TestSupport.login("13800000001", "123456");
		ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
		ModifySelf self = modifySelf(controller);
		IntentForResult camera = takePhoto(self);
		// the camera writes its photo where the code asked for it
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		// The test acts as the camera: it writes an 800 by 800 green JPEG to the request's output
		// path, then returns RESULT_OK.
		Bitmap green = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.rgb(0, 160, 0));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			green.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(self).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The upload is answered with a dialog rather than a toast, so the wait checks that
		// dialog's hint.
		idleUntil("upload", () -> TestSupport.dialog() != null
				&& "头像上传成功".equals(text(TestSupport.dialog().getWindow().getDecorView(), R.id.tv_dialog_hint)));
		String avatar = userInfo().getString("AVATAR", "");
		// The new avatar URL names user 1, and the same URL must appear in preferences, on the
		// server and in t_user.
		assertTrue(avatar, avatar.startsWith("http://www.host.example/app/image/upload/1_"));
		assertEquals(avatar, serverUser(1).getString("avatar"));
		assertEquals(avatar, CswhSQLiteUtils.getUserInfoData().get("avatar"));
		Bitmap served;
		try (InputStream in = new URL(avatar).openStream()) {
			served = BitmapFactory.decodeStream(in);
		}
		// The served image is 200 px wide and the screen shows a 100 px bitmap, so both are
		// resized from the 800 px photo.
		assertEquals(200, served.getWidth());
		assertEquals(100, ((BitmapDrawable) ((ImageView) self.findViewById(R.id.iv_modify_head))
				.getDrawable()).getBitmap().getWidth());
		TestSupport.screenshot(self, "account-modify-self");

		// back on the 我的 tab the new avatar shows
		self.finish();
		// Pausing and resuming MainTab must show the new avatar. A sampled green channel above 140
		// means the green photo, drawn with green 160, is on screen.
		controller.pause().resume();
		ImageView head = (ImageView) controller.get().findViewById(R.id.riv_self_head);
		idleUntil("avatar", () -> head.getDrawable() instanceof BitmapDrawable
				&& Color.green(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(5, 5)) > 140);
	}

	@Test
	public void cancelledCameraKeepsTheAvatar() throws Exception {
		TestSupport.login("13800000001", "123456");
		ModifySelf self = modifySelf(Robolectric.buildActivity(MainTab.class).setup());
		IntentForResult camera = takePhoto(self);
		// A cancelled capture must neither show a dialog nor change the server's avatar.
		shadowOf(self).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		TestSupport.settle();
		assertNull(TestSupport.dialog());
		assertEquals("http://www.host.example/app/image/avatar1.png", serverUser(1).getString("avatar"));
	}

	@Test
	public void galleryPickWithoutAFilePathKeepsTheAvatar() throws Exception {
		TestSupport.login("13800000001", "123456");
		ModifySelf self = modifySelf(Robolectric.buildActivity(MainTab.class).setup());
		Uri noPath = Uri.parse("content://gallery.example/images/7");
		// This cursor reports a first row whose columns all read null, so the picked content URI
		// resolves to no file path.
		shadowOf(self.getContentResolver()).setCursor(noPath, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return null;
			}
		});
		// a picture without a file path, and one whose provider gives no cursor
		for (Uri picked : new Uri[] { noPath, Uri.parse("content://no.such.provider/7") }) {
			tap(self, R.id.ll_modify_head);
			// Item 1 is the album choice, and each pick comes back as the result data.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			IntentForResult album = shadowOf(self).getNextStartedActivityForResult();
			shadowOf(self).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		TestSupport.settle();
		// Neither pick may upload anything or show a dialog.
		assertNull(TestSupport.dialog());
		assertEquals("http://www.host.example/app/image/avatar1.png", serverUser(1).getString("avatar"));
	}

	/** Opens ModifyNickName from a ModifySelf row, types, submits, and hands the result back. */
	private static ModifyNickName modify(ModifySelf self, int row, String value) throws Exception {
		tap(self, row);
		// peek leaves the request queued for follow() to open, while its intent is kept to route
		// the result back.
		IntentForResult request = shadowOf(self).peekNextStartedActivityForResult();
		ModifyNickName modify = follow(self, ModifyNickName.class);
		type(modify, R.id.et_modify_nickname, value);
		tapAndWait(modify, R.id.btn_modify);
		// Only a finished screen hands its result code and intent back to ModifySelf, the way the
		// system delivers an activity result.
		if (modify.isFinishing()) {
			shadowOf(self).receiveResult(request.intent, shadowOf(modify).getResultCode(),
					shadowOf(modify).getResultIntent());
		}
		return modify;
	}

	// 4. Profile: nickname and password through ModifyNickName, shown on return
	@Test
	public void nicknameAndPasswordChangesShowOnReturn() throws Exception {
		TestSupport.login("13800000001", "123456");
		ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
		ModifySelf self = modifySelf(controller);
		// Starts from user 1's nickname on the server.
		assertEquals("小明", text(self, R.id.tv_modify_nickname));
		modify(self, R.id.ll_modify_nickname, "大明");
		assertEquals("大明", text(self, R.id.tv_modify_nickname));
		assertEquals("大明", serverUser(1).getString("nickname"));

		// The password row holds the real password but masks it. The edit screen masks its field
		// the same way when it is opened for the password.
		assertEquals("123456", text(self, R.id.tv_modify_password));
		assertTrue(((TextView) self.findViewById(R.id.tv_modify_password))
				.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(((TextView) modify(self, R.id.ll_modify_password, "654321").findViewById(R.id.et_modify_nickname))
				.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("654321", text(self, R.id.tv_modify_password));
		assertEquals("654321", userInfo().getString("PASSWORD", ""));

		self.finish();
		controller.pause().resume();
		// Back on MainTab the new nickname shows, and only the new password logs in.
		assertEquals("大明", text(controller.get(), R.id.tv_nickname));
		assertFalse(loginScreen("13800000001", "123456").isFinishing());
		assertTrue(loginScreen("13800000001", "654321").isFinishing());
	}

	@Test
	public void modifyRefusesEmptyUnchangedAndShortValues() throws Exception {
		TestSupport.login("13800000001", "123456");
		ModifySelf self = modifySelf(Robolectric.buildActivity(MainTab.class).setup());
		// An empty value and an unchanged nickname are refused with dialogs, and a 5-character
		// password is too short. The server keeps the old values.
		String[][] refused = { { "", "不能为空" }, { "小明", "您没有进行更改信息" } };
		for (String[] input : refused) {
			assertFalse(modify(self, R.id.ll_modify_nickname, input[0]).isFinishing());
			assertEquals(input[1], dialogText());
		}
		assertFalse(modify(self, R.id.ll_modify_password, "12345").isFinishing());
		assertEquals("密码长度太小", dialogText());
		assertEquals("小明", serverUser(1).getString("nickname"));
		assertEquals("123456", serverUser(1).getString("password"));
	}

	private static FeedBack feedback(String info) throws Exception {
		MainTab main = tab(Robolectric.buildActivity(MainTab.class).setup(), 3);
		tap(main, R.id.ll_feedback);
		FeedBack feedback = follow(main, FeedBack.class);
		type(feedback, R.id.et_feedback, info);
		return feedback;
	}

	private static List<JSONObject> feedbackRows() throws Exception {
		return Server.ensureStarted().store.table("feedback");
	}

	// 5. Feedback
	@Test
	public void feedbackIsSent() throws Exception {
		TestSupport.login("13800000001", "123456");
		FeedBack feedback = feedback("希望增加更多商家");
		// 492 left after 8 characters typed, so the counter counts down from 500.
		assertEquals("492", text(feedback, R.id.left_word_num));
		tapAndWait(feedback, R.id.btn_feedback_submit);
		assertTrue(feedback.isFinishing());
		assertEquals("提交成功,感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(1, feedbackRows().size());
		// The stored row carries the logged-in user's id and the typed text.
		assertEquals(1, feedbackRows().get(0).getInt("uid"));
		assertEquals("希望增加更多商家", feedbackRows().get(0).getString("info"));
	}

	@Test
	public void feedbackRefusesEmptyTextDisabledUsersAndReportsAFailedRequest() throws Exception {
		// Whitespace alone counts as empty.
		FeedBack feedback = feedback("   ");
		tap(feedback, R.id.btn_feedback_submit);
		assertEquals("反馈意见不能为空,请输入反馈意见", dialogText());

		// This account logs in with a disabled status and is refused with a dialog.
		TestSupport.login("13800000003", "123456");
		feedback = feedback("意见");
		tap(feedback, R.id.btn_feedback_submit);
		assertEquals("您的用户状态为禁用状态,不能提交反馈意见", dialogText());
		assertFalse(feedback.isFinishing());

		// Status is forced to 1 so the status check passes and a request is made.
		userInfo().edit().putInt("STATUS", 1).commit();
		// the server cannot be reached
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		try {
			tapAndWait(feedback, R.id.btn_feedback_submit);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals("提交反馈信息失败", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertTrue(feedbackRows().isEmpty());
	}

	// 6. Log out: the 更多 tab's exit clears the user, then the app exits (System.exit(0), caught here)
	@Test
	@SuppressWarnings("removal")
	public void logoutClearsTheUserSoTheNextStartShowsTheLoginForm() throws Exception {
		TestSupport.login("13800000001", "123456");
		MainTab main = tab(Robolectric.buildActivity(MainTab.class).setup(), 3);
		tap(main, R.id.ll_exit);
		assertEquals("确定要离开本软件吗?", dialogText());
		// Holds the exit status seen by the manager; -1 means exit was never called.
		int[] exit = { -1 };
		SecurityManager before = System.getSecurityManager();
		// The manager allows everything except exit, which is recorded and turned into a
		// SecurityException so the test keeps running. The previous manager is restored in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			confirmDialog();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		// The app exits with status 0 after removing the user from preferences and t_user, and a
		// fresh MainTab then shows the login row instead of the profile.
		assertEquals(0, exit[0]);
		assertEquals(-1, userInfo().getInt("USERID", 0));
		assertEquals(0, CswhSQLiteUtils.getDataCount("t_user"));

		MainTab next = tab(Robolectric.buildActivity(MainTab.class).setup(), 2);
		assertTrue(next.findViewById(R.id.ll_login).isShown());
		assertFalse(next.findViewById(R.id.ll_self).isShown());
	}

	// 7. CheckUserHelper: a user left in t_user comes back into USERINFO
	@Test
	public void userInTUserIsBroughtBackIntoPreferences() throws Exception {
		TestSupport.login("13800000002", "123456");
		// Only the preferences are cleared. The t_user row stays, and opening the 我的 tab must copy
		// it back, password included.
		userInfo().edit().clear().commit();
		MainTab main = tab(Robolectric.buildActivity(MainTab.class).setup(), 2);
		assertTrue(main.findViewById(R.id.ll_self).isShown());
		assertEquals("小红", text(main, R.id.tv_nickname));
		assertEquals(2, userInfo().getInt("USERID", -1));
		assertEquals("123456", userInfo().getString("PASSWORD", ""));
	}
}
