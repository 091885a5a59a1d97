/*
 * Runs the app's shared error and version paths by changing rows in the in-process server rather
 * than anything in the app. The changes are clearing the token table, resetting the password
 * through the server's routes, adding a maintenance setting, and adding a version record. Each
 * case checks the toast, dialog, started screen or started service that follows. The version check
 * is marked as done before every test, and the version and setting tables are emptied after every
 * test, because rows left there would reach later tests.
 */
package cn.jaldavel.android.activity.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.me.SystemActivity;
import cn.jaldavel.android.activity.me.SystemUpdatingActivity;
import cn.jaldavel.android.service.DownloadAPKFileService;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PublicVariables;

/**
 * The errorcode branches every screen takes (BaseActivity.checkErrorCode: 400 and 40000 sign in
 * again, 30000 maintenance, 10000 new version) and the version check (GlobalUtil).
 */
public class BaseActivityTest extends AppTestBase {

	@Before
	public void noPendingVersionCheck() {
		// isVersionChecked is a static field set by reflection, so screens started here skip the
		// startup version check unless a test resets it.
		ReflectionHelpers.setStaticField(GlobalUtil.class, "isVersionChecked", true);
		PublicVariables.ISSHOWVERSION = false;
	}

	@After
	public void serverBackToNormal() {
		server.store.table("version").clear();
		server.store.table("setting").clear();
	}

	/**
	 * Stores a single version record under the id v270, with force kept exactly as passed.
	 */
	private static void newVersion(boolean force) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("id", "v270");
		v.put("version", "2.7.0");
		v.put("force", force);
		v.put("des", "发现新版本2.7.0，请更新。");
		server.store.table("version").put("v270", v);
	}

	/** Opens the main screen; its work feed is the first request. */
	private static MainActivity openMain() {
		return start(MainActivity.class);
	}

	@Test
	public void anEndedSessionSignsInAgain() throws Exception {
		String phone = newPhone();
		signUp(phone, "蒋一", "secret1", "蒋氏食品公司");
		signIn(phone, "secret1");
		// Emptying the token table makes the server reject the session on the next request.
		server.store.table("token").clear();
		MainActivity main = openMain();
		waitForToast("登录认证失效，请重新登录。");
		assertEquals(LoginActivity.class.getName(), waitForStart(main).getComponent().getClassName());
	}

	@Test
	public void aPasswordResetElsewhereSignsInAgainWithTheServersText() throws Exception {
		String phone = newPhone();
		signUp(phone, "蒋二", "secret1", "蒋氏饮料公司");
		signIn(phone, "secret1");
		// The reset goes through the same routes the app uses: request an SMS code of type 1,
		// validate its MD5, then reset with the signature that comes back.
		call("phonecode.ashx", "phonenum", phone, "type", "1");
		String code = (String) server.store.table("smscode").get(phone).get("code");
		String answer = call("validatephonecode.ashx", "phonenum", phone, "phonecode", GlobalUtil.getMD5(code));
		// The signature is cut from the validate answer: 8 skips the eight characters of "data":"
		// and the value runs to the last quote.
		call("resetpassword.ashx", "phonenum", phone, "password", GlobalUtil.getMD5("newpass1"),
				"signature", answer.substring(answer.indexOf("\"data\":\"") + 8, answer.lastIndexOf('"')));
		// The main screen's first request meets the reset, and the server's own text is shown.
		MainActivity main = openMain();
		waitForToast("密码已重置，请重新登录。");
		assertEquals(LoginActivity.class.getName(), waitForStart(main).getComponent().getClassName());
	}

	@Test
	public void maintenanceOpensTheSystemUpdatingScreen() throws Exception {
		String phone = newPhone();
		signUp(phone, "沈一", "secret1", "沈氏建材公司");
		Map<String, Object> notice = new LinkedHashMap<>();
		notice.put("id", "maintenance");
		notice.put("data", "系统升级中，预计1小时后恢复。");
		server.store.table("setting").put("maintenance", notice);
		// With the maintenance setting present, signing in leads to the updating screen instead of
		// the main one.
		Intent next = signInFor(phone, "secret1");
		assertEquals(SystemUpdatingActivity.class.getName(), next.getComponent().getClassName());
		SystemUpdatingActivity screen = start(SystemUpdatingActivity.class, next);
		assertEquals("系统升级中，预计1小时后恢复。",
				((TextView) screen.findViewById(R.id.tv_system_updating_data)).getText().toString());
	}

	@Test
	public void aForcedVersionStopsEveryCallUntilDownloaded() throws Exception {
		String phone = newPhone();
		signUp(phone, "沈二", "secret1", "沈氏钢材公司");
		newVersion(true);
		// isVersionChecked is still true here, so the prompt comes from the answer to the sign-in
		// request.
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_username, phone);
		type(login, R.id.et_login_password, "secret1");
		click(login, R.id.btn_login);
		AlertDialog prompt = waitForDialog();
		assertEquals("发现新版本2.7.0，请更新。", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second dialog asks to confirm downloading over mobile data. The main looper is idled
		// before the started service is looked up.
		AlertDialog mobile = waitForDialog();
		assertEquals("非Wifi网络下载会耗费手机流量，确定要下载吗？", shadowOf(mobile).getMessage());
		mobile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadAPKFileService.class.getName(), download.getComponent().getClassName());
		// The download service gets ft set to apk.
		assertEquals("apk", download.getStringExtra("ft"));
	}

	@Test
	public void theVersionCheckOffersANewerVersionOrSaysItIsCurrent() {
		SystemActivity settings = start(SystemActivity.class);
		// With no version record, the check from settings reports that the version is current.
		click(settings, R.id.rl_settings_version);
		waitForToast("当前已是最新版本");
		// A maintenance setting turns the same check into the updating screen, with the setting's
		// text passed as errordata.
		server.store.table("setting").put("maintenance", new LinkedHashMap<>(Map.of("id", "maintenance", "data", "系统维护中。")));
		click(settings, R.id.rl_settings_version);
		Intent updating = waitForStart(settings);
		assertEquals(SystemUpdatingActivity.class.getName(), updating.getComponent().getClassName());
		assertEquals("系统维护中。", updating.getStringExtra("errordata"));
		server.store.table("setting").clear();
		newVersion(false);
		// Resetting the flag makes the next LoginActivity run the check again, which now finds the
		// non-forced record.
		ReflectionHelpers.setStaticField(GlobalUtil.class, "isVersionChecked", false);
		start(LoginActivity.class);
		AlertDialog prompt = waitForDialog();
		assertEquals("发现新版本2.7.0，请更新。", shadowOf(prompt).getMessage());
		assertEquals("立即下载", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadAPKFileService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
