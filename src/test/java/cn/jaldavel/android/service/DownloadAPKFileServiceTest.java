/*
 * Tests of the APK download service as the system screen starts it. newVersion puts a version row
 * in the server store that points at an uploaded file. requestFromSettings runs the update check
 * and accepts both dialogs to capture the service intent, which Robolectric then uses to build and
 * start the service. The outcome is read from the notification's custom view text and from the
 * files under the app path. Setup marks the version check as done, and teardown empties the
 * version table, which the tests share through server.store.
 */
package cn.jaldavel.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.me.SystemActivity;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PathUtil;
import cn.jaldavel.android.util.PublicVariables;

/** G4: downloading a new version, from the system screen's update check, with its notification. */
public class DownloadAPKFileServiceTest extends AppTestBase {

	@Before
	public void noPendingVersionCheck() {
		// A private static field, set through reflection before each test.
		ReflectionHelpers.setStaticField(GlobalUtil.class, "isVersionChecked", true);
		PublicVariables.ISSHOWVERSION = false;
	}

	@After
	public void noVersion() {
		server.store.table("version").clear();
	}

	/** Publishes version 2.7.0 whose package is that uploaded file (null: none). */
	private static void newVersion(String fileid) {
		// The row's keys as the server stores a version; the id is also the table key.
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("id", "v270");
		v.put("version", "2.7.0");
		v.put("force", false);
		v.put("des", "发现新版本2.7.0");
		v.put("fileid", fileid);
		server.store.table("version").put("v270", v);
	}

	/** Runs the update check from the system screen and accepts both prompts; returns the service start it asks for. */
	private static Intent requestFromSettings() {
		SystemActivity settings = start(SystemActivity.class);
		click(settings, R.id.rl_settings_version);
		// The first prompt accepts the new version.
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // mobile data
		waitUntil(() -> true);
		// The service start the check requested, taken from the application shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Runs the service that the update check starts. */
	private static void downloadFromSettings() {
		// Calls create, then one start with startId 1.
		Robolectric.buildService(DownloadAPKFileService.class, requestFromSettings()).create().startCommand(0, 1);
	}

	/** Waits for the download notification's text to start with the prefix; returns the notification. */
	private static Notification waitForNotice(String prefix) {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		waitUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// The custom RemoteViews is inflated to read its progress text; if several
				// notifications match, the last one is kept.
				TextView text = (TextView) n.contentView.apply(app, null).findViewById(R.id.tv_notification_progressbar_value);
				if (text.getText().toString().startsWith(prefix))
					found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void theNewPackageIsSavedAndOffersToOpen() throws Exception {
		Map<String, Object> admin = signUp(newPhone(), "陈发布", "secret1", "发布企业");
		// 200 KiB filled with k*31 cut to a byte, so the comparison checks content and order, not
		// just length.
		byte[] apk = new byte[200 * 1024];
		for (int k = 0; k < apk.length; k++)
			apk[k] = (byte) (k * 31);
		newVersion(upload(admin, "collab-2.7.0.apk", apk));
		downloadFromSettings();
		Notification done = waitForNotice("下载成功，点击打开。");
		// The package lands under the app path as @Team.apk.
		File saved = new File(PathUtil.getAppPath(), "@Team.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// Tapping the notice views the saved file as an Android package archive.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		assertEquals(saved.getAbsolutePath(), open.getData().getPath());

		// a second download keeps the first file
		downloadFromSettings();
		// The second file is named @Team(1).apk instead of overwriting the first.
		waitUntil(() -> new File(PathUtil.getAppPath(), "@Team(1).apk").length() == apk.length);
	}

	@Test
	public void aSecondRequestDuringTheDownloadLeavesItWhole() throws Exception {
		Map<String, Object> admin = signUp(newPhone(), "陈发布", "secret1", "发布企业");
		byte[] apk = new byte[200 * 1024];
		newVersion(upload(admin, "collab-2.7.0.apk", apk));
		Intent request = requestFromSettings();
		// the server answers nothing until both requests are in, so the first download still runs
		ReentrantLock busy = ReflectionHelpers.getField(server, "lock");
		// The lock is the server's private field, read by reflection.
		busy.lock();
		try {
			// Two starts, with startIds 1 and 2, reach one service while the held lock keeps the
			// server from answering.
			Robolectric.buildService(DownloadAPKFileService.class, request).create().startCommand(0, 1).startCommand(0, 2);
		} finally {
			busy.unlock();
		}
		waitForNotice("下载成功，点击打开。");
		// Lets background work end before the files are checked: there is one whole file and no
		// second one.
		finishBackgroundWork();
		assertEquals(apk.length, new File(PathUtil.getAppPath(), "@Team.apk").length());
		assertFalse(new File(PathUtil.getAppPath(), "@Team(1).apk").exists());
	}

	@Test
	public void aMissingPackageReportsTheFailure() {
		// With no fileid the download fails, and the notice says so.
		newVersion(null);
		downloadFromSettings();
		waitForNotice("下载失败。");
	}
}
