/*
 * Base for the Robolectric tests. A fresh IfcServer runs inside the test process for every test,
 * and Utils.HTTP_ADDRESS is pointed at it so that app code and post() both reach it. Helpers drive
 * screens as a user does: launching, typing, clicking and following started activities. waitFor
 * lets background request threads finish and their results reach the main looper. The login and
 * main controllers are kept in fields so tests can move their lifecycles later.
 */
package com.bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ifc.IfcServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server in-process and drives the app's activities as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected IfcServer server;
	protected ActivityController<LoginActivity> login;
	protected ActivityController<MainActivity> main;

	@Before
	public void startServer() throws Exception {
		// mNeedExit is a static on LoginActivity, so it is put back to -1 before every test
		// instead of keeping a value an earlier test left.
		LoginActivity.mNeedExit = -1;
		// Code that works only with mounted external storage, such as the update download, would
		// otherwise do nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startServer(1, null);
	}

	protected void startServer(int versionCode, File apk) throws Exception {
		// A running server is stopped before it is replaced, so only one is up at a time.
		if (server != null)
			server.stop();
		server = new IfcServer(0, versionCode, apk);
		// Must follow the new server, since requests build their URL from this static when they
		// are made.
		Utils.HTTP_ADDRESS = server.address();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the main looper run until the app's threads have brought the condition about. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs whatever the app's threads have posted to the main looper so far. The
			// condition is checked only after that, so waitFor(() -> true) simply drains the
			// looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails after 10 seconds; the 20 ms sleep gives worker threads time between checks.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** Starts the app as the launcher does. */
	protected LoginActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bravatro");
		// Fails if the launcher entry no longer resolves to LoginActivity.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity. The controller is kept so logIn and
		// tests can pause, stop or restart it.
		login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		return login.get();
	}

	/** The activity that {@code from} started last, created and shown. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	protected static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.requestFocus();
		// The shadow's focus is set as well, so code asking the activity for its focused view sees
		// this field.
		shadowOf(activity).setCurrentFocus(edit);
		edit.setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when no click listener is set, so clicking a view that does
		// nothing fails the test.
		assertTrue(view.performClick());
	}

	protected static String smsCode(String sms) {
		// Takes the first run of six digits, so an SMS containing "12345678" gives "123456".
		Matcher m = Pattern.compile("\\d{6}").matcher(sms);
		assertTrue(sms, m.find());
		return m.group();
	}

	protected static JSONObject post(String handler, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// kv alternates names and values; an odd count throws on the last name.
		for (int i = 0; i < kv.length; i += 2)
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return new JSONObject(Utils.doPost(params, Utils.HTTP_ADDRESS + "/ifc/" + handler + ".ashx"));
	}

	/** An account on the server, made as the register screen makes one. */
	protected void register(String mobile, String password) throws Exception {
		// The password is sent as its MD5, as the app sends it.
		post("SendSMS", "mobile", mobile);
		assertEquals(1, post("UserReg", "uname", mobile, "pwd", Utils.md5(password),
				"smscode", smsCode(server.lastSms(mobile))).getInt("status"));
	}

	/** Logs in on the login screen; the main screen that opens. */
	protected ActivityController<MainActivity> logIn(String mobile, String password) throws Exception {
		LoginActivity activity = launch();
		type(activity, R.id.user_name, mobile);
		type(activity, R.id.password, password);
		click(activity, R.id.login_btn);
		// peek leaves the intent in place so that next can still take it below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Pausing and stopping the login screen mirrors what happens when the main screen covers
		// it.
		login.pause().stop();
		return next(activity, MainActivity.class);
	}

	/** Registers, logs in and opens the "my" tab. */
	protected MainActivity openCentre(String mobile) throws Exception {
		register(mobile, "secret");
		main = logIn(mobile, "secret");
		click(main.get(), R.id.id_tab_bottom_my);
		// The "my" tab's views appear only after the click has been handled, so the test waits for
		// the name view.
		waitFor(() -> main.get().findViewById(R.id.name) != null);
		return main.get();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
