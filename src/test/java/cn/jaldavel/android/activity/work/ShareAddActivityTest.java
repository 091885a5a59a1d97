/*
 * Robolectric tests drive the share-composing screen through its widgets, then read the records
 * the test server keeps in its "share" and "file" tables. Each test signs up users in one
 * enterprise with the base-class helpers and signs one in. It then opens the screen from the main
 * add menu, from a send intent, or directly. It waits for a toast before reading the store,
 * because publishing finishes asynchronously. pickColleagues takes the next activity the screen
 * started for result, so it must be called right after the screen opens the picker and before
 * anything else starts an activity.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.CommonSource;

public class ShareAddActivityTest extends AppTestBase {

	/** Picks the rows of those names in the colleague picker the screen opened, and hands the result back. */
	static void pickColleagues(Activity caller, String... names) {
		// Robolectric hands back the pending request here. The same intent is passed to
		// receiveResult below, so the caller sees a result for the request it actually made.
		ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
		FriendChooseActivity chooser = start(FriendChooseActivity.class, pick.intent);
		ListView list = (ListView) chooser.findViewById(R.id.lv_friend_choose_list);
		// Each name is compared against every row by exact name. A name with no row is skipped
		// without failing, and if two rows share a name, both are clicked.
		for (String name : names) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (name.equals(((User) list.getAdapter().getItem(i)).getName())) {
					list.performItemClick(null, i, i);
				}
			}
		}
		// Confirming sets the chooser's result code and intent. receiveResult then delivers them
		// to the caller's onActivityResult as if the chooser had finished.
		click(chooser, R.id.tv_friend_choose_ok);
		shadowOf(caller).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	static List<Map<String, Object>> sharesOf(Map<String, Object> user) {
		// The result keeps the table's iteration order, so tests read get(0) only after the user
		// has published a single share.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> share : server.store.table("share").values()) {
			if (user.get("id").equals(share.get("uid"))) {
				list.add(share);
			}
		}
		return list;
	}

	private static String text(Activity a) {
		// Reads the current content of the share text box as a plain string.
		return ((EditText) a.findViewById(R.id.et_add_share_content)).getText().toString();
	}

	/**
	 * Covers the full publish path: typed text plus an emoji, two mentions, an uploaded attachment
	 * and a privacy choice. It then checks that a mentioned colleague sees the share.
	 */
	@Test
	public void postsAShareWithEmojiMentionsFileAndPrivacyFromTheAddMenu() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "分享企业");
		String liPhone = newPhone();
		Map<String, Object> li = signUp(liPhone, "李四", "secret1", "分享企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "分享企业");
		signIn(phone, "secret1");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_main_add);
		((ListView) main.findViewById(R.id.lv_popwindow_add)).performItemClick(null, 2, 2);
		// Row 2 of the main add popup list starts the share screen. The screen is started from the
		// intent the main screen recorded, so any extras it carries are kept.
		ShareAddActivity add = start(ShareAddActivity.class, shadowOf(main).getNextStartedActivity());

		type(add, R.id.et_add_share_content, "周报已交");
		click(add, R.id.ll_add_share_face);
		GridView faces = (GridView) add.findViewById(R.id.gv_add_share_face);
		// The adapter's view for cell 0 is built outside the grid and clicked directly. This only
		// works because the click listener is attached in getView. The assertion below expects
		// that emoji as the tag "[微笑]" at the front of the text.
		faces.getAdapter().getView(0, null, faces).performClick();
		click(add, R.id.ll_add_share_at);
		pickColleagues(add, "李四", "王五");
		// The file is written to external storage so that it appears in the file list the
		// attachment dialog offers.
		File file = new File(Environment.getExternalStorageDirectory(), "周报.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("本周完成三件事".getBytes("UTF-8"));
		}
		click(add, R.id.ll_add_share_attachment);
		click(add, R.id.rl_add_share_files);
		// The file list lives in the latest dialog. findList walks the dialog's decor view to
		// reach it.
		ListView files = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Adapter items are compared to the File with equals, so a row only matches if its
			// item is a File with the same path.
			if (file.equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		// The upload runs asynchronously. The attachment row becomes visible only once it has
		// finished, and privacy and release must not be touched before then.
		waitUntil(() -> add.findViewById(R.id.rl_add_share_attachment).getVisibility() == View.VISIBLE);
		click(add, R.id.rl_publict_setting);
		click(add, R.id.rb_add_share_private);
		click(add, R.id.tv_add_share_release);
		waitForToast("发布成功");

		Map<String, Object> share = sharesOf(me).get(0);
		String atLi = "@[李四:" + li.get("phonenum") + "] ", atWang = "@[王五:" + wang.get("phonenum") + "] ";
		// Each mention is stored as "@[name:phone] " with a trailing space, but the stored text
		// ends without one, so a space is appended before comparing. Either mention order is
		// accepted.
		String text = (String) share.get("text") + " ";
		assertTrue(text.equals("[微笑]周报已交" + atLi + atWang) || text.equals("[微笑]周报已交" + atWang + atLi));
		// atuids must list the ids in the same order as the mentions in the text, each preceded by
		// a comma. For example, Li before Wang gives ",<Li's id>,<Wang's id>".
		assertEquals(text.indexOf(atLi) < text.indexOf(atWang) ? "," + li.get("id") + "," + wang.get("id")
				: "," + wang.get("id") + "," + li.get("id"), share.get("atuids"));
		assertEquals(true, share.get("ispublic"));
		// The share record keeps the base name in fn and the extension in ft, while the file
		// record keeps the full name "周报.txt".
		assertEquals("周报", share.get("fn"));
		assertEquals("txt", share.get("ft"));
		assertEquals("周报.txt", server.store.table("file").get(share.get("fid")).get("name"));
		assertTrue(add.isFinishing());

		// Signing in as a mentioned colleague, the list opened with listtype 0 and isrefresh 1
		// must include the new share. The item checked is the one at adapter position 1.
		signIn(liPhone, "secret1");
		TeamDiscussOtherActivity mentionsOfLi = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 0).putExtra("isrefresh", 1));
		ListView mentions = (ListView) mentionsOfLi.findViewById(R.id.rlv_teamdiscuss_other_data);
		waitUntil(() -> mentions.getAdapter() != null && mentions.getAdapter().getCount() > 0);
		assertEquals(share.get("id"), ((TeamDiscuss) mentions.getAdapter().getItem(1)).getPid().toString());
	}

	@Test
	public void sharesTextFromAnotherAppAfterSigningIn() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "分享企业");
		// Clearing both the token and the secret leaves no signed-in user, which makes the screen
		// send the user to sign in first.
		CommonSource.clearAccessToken();
		CommonSource.clearAccessSecret();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "一篇好文章 http://example.com/a");
		// The manifest must register the share screen for plain-text ACTION_SEND, and it must be
		// the first match the package manager returns.
		List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		assertEquals(ShareAddActivity.class.getName(), targets.get(0).activityInfo.name);

		ShareAddActivity first = start(ShareAddActivity.class, send.setClassName(RuntimeEnvironment.getApplication(),
				targets.get(0).activityInfo.name));
		// Without a signed-in user, the screen finishes itself at once and starts the login
		// screen.
		assertTrue(first.isFinishing());
		Intent toLogin = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = start(LoginActivity.class, toLogin);
		type(login, R.id.et_login_username, phone);
		type(login, R.id.et_login_password, "secret1");
		click(login, R.id.btn_login);
		// After a successful login, the activity it starts is a new share screen. That screen must
		// already hold the text shared before sign-in.
		ShareAddActivity add = start(ShareAddActivity.class, waitForStart(login));
		assertEquals("一篇好文章 http://example.com/a", text(add));
		click(add, R.id.tv_add_share_release);
		waitForToast("发布成功");
		assertEquals("一篇好文章 http://example.com/a", sharesOf(me).get(0).get("text"));
	}

	/**
	 * Checks the empty and length limits, then checks that an unpublished draft, including the
	 * privacy choice, survives destroying the screen and is cleared after publishing.
	 */
	@Test
	public void refusesEmptyAndOverlongTextAndKeepsTheDraftUntilPublished() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "分享企业");
		signIn(phone, "secret1");
		// ActivityController is used instead of start so the test can take the screen through
		// pause, stop and destroy, then build a fresh instance.
		ActivityController<ShareAddActivity> first = Robolectric.buildActivity(ShareAddActivity.class, new Intent()).setup();
		ShareAddActivity add = first.get();
		click(add, R.id.tv_add_share_release);
		waitForToast("分享内容不能为空。");
		StringBuilder longText = new StringBuilder();
		// 301 characters is one over the limit. The counter shows "301/300" and release is refused
		// with the over-length toast.
		for (int i = 0; i < 301; i++) {
			longText.append('字');
		}
		type(add, R.id.et_add_share_content, longText.toString());
		assertEquals("301/300", ((TextView) add.findViewById(R.id.tv_add_share_textcount)).getText().toString());
		click(add, R.id.tv_add_share_release);
		waitForToast("分享内容不能超过300字。");
		// Neither refused attempt may have reached the server.
		assertEquals(0, sharesOf(me).size());

		type(add, R.id.et_add_share_content, "明天再发");
		click(add, R.id.rl_publict_setting);
		click(add, R.id.rb_add_share_private);
		first.pause().stop().destroy();
		// A new instance built with an empty intent must restore both the draft text and the
		// privacy label from the destroyed one.
		ActivityController<ShareAddActivity> second = Robolectric.buildActivity(ShareAddActivity.class, new Intent()).setup();
		ShareAddActivity again = second.get();
		assertEquals("明天再发", text(again));
		assertEquals("隐私设置-私密", ((TextView) again.findViewById(R.id.tv_add_share_setting)).getText().toString());
		click(again, R.id.tv_add_share_release);
		waitForToast("发布成功");
		assertEquals(true, sharesOf(me).get(0).get("ispublic"));
		second.pause().stop().destroy();
		ActivityController<ShareAddActivity> done = Robolectric.buildActivity(ShareAddActivity.class, new Intent()).setup();
		// Once the draft has been published, the next new screen starts with an empty text box.
		assertEquals("", text(done.get()));
	}

	@Test
	public void aSharedFileIsUploadedAndAnUnknownSourceIsNamed() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "分享企业");
		signIn(phone, "secret1");
		// Five arbitrary bytes are enough here. Only the upload and the displayed name are
		// checked, not the content.
		File photo = new File(Environment.getExternalStorageDirectory(), "合影.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		// The send intent carries only a file uri in EXTRA_STREAM and no MIME type.
		ShareAddActivity add = start(ShareAddActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		waitUntil(() -> add.findViewById(R.id.rl_add_share_attachment).getVisibility() == View.VISIBLE);
		// A file shared without text gets the placeholder text "分享了一个文件".
		assertEquals("分享了一个文件", text(add));
		assertEquals("合影.png", ((TextView) add.findViewById(R.id.tv_add_share_attachment_name)).getText().toString());
		// Some file record of this user must be flagged temp, meaning it was uploaded but not yet
		// attached to a published share.
		boolean uploaded = false;
		for (Map<String, Object> f : server.store.table("file").values()) {
			uploaded |= me.get("id").equals(f.get("uid")) && Boolean.TRUE.equals(f.get("temp"));
		}
		assertTrue(uploaded);

		// A stream uri with an http scheme is refused with the unknown-image-source toast.
		start(ShareAddActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("http://example.com/a.png")));
		waitForToast("未知的共享图片来源。");
		// A file inside the app's own data directory is refused with the unknown-file-source
		// toast, even though it exists.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.txt");
		try (FileOutputStream out = new FileOutputStream(own)) {
			out.write(1);
		}
		start(ShareAddActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		waitForToast("未知的共享文件来源。");
		// A send intent with only a subject, carrying neither text nor stream, is refused as an
		// unknown type.
		start(ShareAddActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "标题"));
		waitForToast("未知的共享文件类型。");
	}

	@Test
	public void aSharedFileWithAPlusInItsNameKeepsItsName() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "分享企业");
		signIn(phone, "secret1");
		File plan = new File(Environment.getExternalStorageDirectory(), "方案A+B.png");
		try (FileOutputStream out = new FileOutputStream(plan)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		// The other app builds the file uri from the raw path.
		ShareAddActivity add = start(ShareAddActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + plan.getPath())));
		// Uri.parse leaves the plus sign as it is. Form-style URL decoding would turn it into a
		// space, and the name check below would then fail.
		waitUntil(() -> add.findViewById(R.id.rl_add_share_attachment).getVisibility() == View.VISIBLE);
		assertEquals("方案A+B.png", ((TextView) add.findViewById(R.id.tv_add_share_attachment_name)).getText().toString());
	}

	static ListView findList(View v) {
		// Depth-first search: it returns v itself if it is a ListView, otherwise the first
		// ListView found in child order. It returns null when there is none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
