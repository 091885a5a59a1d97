package cn.jaldavel.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;
import stubserver.ApiServer;

/**
 * Runs the app under Robolectric against the replacement server, started once per test class on
 * a free loopback port; collab.server points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;
	private static int phones = 0;

	@BeforeClass
	public static void startServer() {
		server = ApiServer.start(0);
		System.setProperty("collab.server", server.base());
	}

	/**
	 * Lets the app's background work (queued requests, image loads, downloads) finish here and
	 * delivers its callbacks, so that none runs into the next test's set-up.
	 */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (appThreadBusy() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private static boolean appThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("cn.jaldavel.android.")) {
					return true;
				}
			}
		}
		return false;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("collab.server");
	}

	/** Runs the main looper until the condition holds (requests finish on other threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the check with the default time zone chosen so that the local time is now hour:minute,
	 * and returns tomorrow's date there as "yyyy-MM-dd".
	 */
	protected static String atLocalTime(int hour, int minute, Runnable check) {
		long now = System.currentTimeMillis();
		int offset = Math.floorMod(hour * 60 + minute - (int) (now / 60000 % 1440), 1440);
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
		try {
			String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(now + 86400000L);
			check.run();
			return tomorrow;
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** Waits for the toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The users the picker hands back, as FriendChooseActivity returns its choice. */
	@SafeVarargs
	protected static Intent chosen(Map<String, Object>... users) {
		ArrayList<User> friends = new ArrayList<User>();
		for (Map<String, Object> u : users) {
			friends.add(new User(UUID.fromString((String) u.get("id"))));
		}
		return new Intent().putExtra("friends", friends);
	}

	/** A members grid's cells: names, and "+" with the operate type for the add/delete cells. */
	protected static List<String> members(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			User u = (User) grid.getAdapter().getItem(i);
			out.add(u.getId() == null ? "+" + u.getOperatetype() : u.getName());
		}
		return out;
	}

	/** Waits for that many rows and returns each row's view. */
	protected static List<View> rowViews(ListView list, int count) {
		waitUntil(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count);
		List<View> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + count; i++) {
			out.add(list.getAdapter().getView(i, null, list));
		}
		return out;
	}

	/** What pulling the list up past its end does. */
	protected static void loadMore(ListView list) {
		ReflectionHelpers.callInstanceMethod(RefreshListView.class, list, "onRefresh",
				ClassParameter.from(int.class, RefreshListView.ACTION_LOADMORE));
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent waitForStart(Activity activity) {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the server directly, as test set-up; returns the response body. */
	protected static String call(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}

	/** Calls a signed route of the server as this user (one of the user's access tokens). */
	protected static String callAs(Map<String, Object> user, String path, String... params) throws Exception {
		String token = null;
		for (Map.Entry<String, Map<String, Object>> t : server.store.table("token").entrySet()) {
			if ("access".equals(t.getValue().get("kind")) && user.get("id").equals(t.getValue().get("userid"))) {
				token = t.getKey();
			}
		}
		String[] all = java.util.Arrays.copyOf(params, params.length + 2);
		all[params.length] = "oauth_token";
		all[params.length + 1] = token;
		return call(path, all);
	}

	/** Creates a public project of this user through the server, running from today for a week; returns its id. */
	protected static String newProject(Map<String, Object> user, String name) throws Exception {
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd");
		long now = System.currentTimeMillis();
		return field(callAs(user, "project/add.ashx", "name", name, "description", "", "ispublic", "0",
				"starttime", day.format(now) + " 00:00:00", "endtime", day.format(now + 6 * 86400000L) + " 23:59:59"), "data");
	}

	/** Creates a team led by this user through the server; returns its id. */
	protected static String newTeam(Map<String, Object> user, String name) throws Exception {
		return field(callAs(user, "team/add.ashx", "name", name, "description", ""), "data");
	}

	private static String field(String json, String key) {
		int i = json.indexOf("\"" + key + "\":\"") + key.length() + 4;
		return json.substring(i, json.indexOf('"', i));
	}

	/** A fresh phone number for a new account. */
	protected static String newPhone() {
		return String.format("139%08d", ++phones);
	}

	/**
	 * Signs a user up by phone through the server's own routes and, when enterprise is given,
	 * creates that enterprise (or joins it as a member when it already exists). Returns the
	 * user's record.
	 */
	protected static Map<String, Object> signUp(String phone, String name, String password,
			String enterprise) throws Exception {
		call("phonecode.ashx", "phonenum", phone, "type", "0");
		String code = (String) server.store.table("smscode").get(phone).get("code");
		String signature = field(call("validatephonecode.ashx", "phonenum", phone, "phonecode",
				GlobalUtil.getMD5(code)), "data");
		String tokens = field(call("v2/signup", "phonenum", phone, "name", name, "password",
				GlobalUtil.getMD5(password), "signature", signature), "data");
		String token = tokens.substring("oauth_token=".length(), tokens.indexOf('&'));
		Map<String, Object> user = null;
		for (Map<String, Object> u : server.store.table("user").values()) {
			if (phone.equals(u.get("phonenum"))) {
				user = u;
			}
		}
		if (enterprise != null) {
			String eid = "";
			for (Map<String, Object> e : server.store.table("enterprise").values()) {
				if (enterprise.equals(e.get("name"))) {
					eid = (String) e.get("id");
				}
			}
			if (eid.isEmpty()) {
				call("user/joinenterprise.ashx", "oauth_token", token, "enterprisename", enterprise);
			} else {
				user.put("eid", eid);
				user.put("es", 0);
			}
		}
		return user;
	}

	/**
	 * Starts MainActivity, clicks one of its tab buttons and returns the activity embedded for that
	 * tab (id as MainActivity names it: "work", "friends", "applications", "me").
	 */
	protected static Activity openTab(int button, String id) {
		MainActivity main = start(MainActivity.class);
		click(main, button);
		return main.getLocalActivityManager().getActivity(id);
	}

	/** Signs in through the launcher and returns it once it has opened MainActivity. */
	protected static LoginActivity signIn(String username, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_username, username);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login);
		waitUntil(() -> {
			Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
		});
		shadowOf(login).getNextStartedActivity();
		return login;
	}

	/** Signs in through the launcher and returns the intent it starts next (any screen). */
	protected static Intent signInFor(String username, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_username, username);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login);
		return waitForStart(login);
	}

	/** Clicks the link (a ClickableSpan) with that text in the activity's TextView. */
	protected static void clickLink(Activity activity, int id, String text) {
		android.widget.TextView view = (android.widget.TextView) activity.findViewById(id);
		android.text.Spanned shown = (android.text.Spanned) view.getText();
		for (android.text.style.ClickableSpan span : shown.getSpans(0, shown.length(), android.text.style.ClickableSpan.class)) {
			if (text.equals(shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString())) {
				span.onClick(view);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no link " + text + " in " + shown);
	}

	/** Waits for an AlertDialog (not a progress dialog) to show and returns it. */
	protected static android.app.AlertDialog waitForDialog() {
		waitUntil(() -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing();
		});
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Uploads a file as this user through the server's upload.ashx (multipart part "files"); returns its id. */
	protected static String upload(Map<String, Object> user, String name, byte[] bytes) throws Exception {
		String token = null;
		for (Map.Entry<String, Map<String, Object>> t : server.store.table("token").entrySet()) {
			if ("access".equals(t.getValue().get("kind")) && user.get("id").equals(t.getValue().get("userid"))) {
				token = t.getKey();
			}
		}
		String id = java.util.UUID.randomUUID().toString(), boundary = "----" + id;
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/upload.ashx?oauth_token=" + token
				+ "&fileid=" + id).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			in.transferTo(new ByteArrayOutputStream());
		}
		return id;
	}
}
