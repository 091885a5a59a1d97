package cn.jaldavel.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.util.GlobalUtil;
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

	/** Waits for the toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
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
	 * tab (id as MainActivity names it: "work", "friends", "applications", "me"). Robolectric's
	 * ActivityThread has no system context for the SDK-sandbox check on LocalActivityManager's
	 * launch path, so that check's flag is turned off first.
	 */
	protected static Activity openTab(int button, String id) {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
				new com.android.sdksandbox.flags.FeatureFlagsImpl());
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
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
}
