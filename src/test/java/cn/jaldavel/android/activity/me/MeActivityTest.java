/*
 * Exercises the Me tab and the profile screen, each test starting from a freshly signed-up and
 * signed-in phone user. It checks that each settings row starts its own screen, and that the
 * avatar goes from a gallery pick through a crop to an upload. It also checks that clearing the
 * cache asks first, then empties the image folder and resets the size label. Signing out must ask
 * first, then clear the local token, broadcast the finish action and end the session on the
 * server.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.PathUtil;

/** The Me tab: its rows, the avatar (F1), clearing the cache and signing out. */
public class MeActivityTest extends AppTestBase {

	/**
	 * Takes the next queued start intent off the activity's shadow, so each call must follow
	 * exactly one click that started something. If nothing was started, the chained getComponent
	 * throws.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		String phone = newPhone();
		signUp(phone, "王五", "secret1", "我的企业");
		signIn(phone, "secret1");
		Activity me = openTab(R.id.rb_main_me, "me");
		assertEquals("王五", ((TextView) me.findViewById(R.id.tv_settings_name)).getText().toString());
		// Each click is read back at once with next, so the shadow's queue of started intents
		// stays aligned with the rows tapped.
		click(me, R.id.ll_settings_userinfo);
		assertEquals(UserActivity.class.getName(), next(me));
		click(me, R.id.rl_settings_space_downloaded_detail);
		assertEquals(FileListActivity.class.getName(), next(me));
		click(me, R.id.rl_settings_msgpush);
		assertEquals(MsgPushActivtiy.class.getName(), next(me));
		click(me, R.id.rl_settings_system);
		assertEquals(SystemActivity.class.getName(), next(me));
	}

	@Test
	public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "王五", "secret1", "我的企业");
		signIn(phone, "secret1");
		UserActivity screen = start(UserActivity.class);

		// a cancelled crop sends nothing
		pickFromGallery(screen);
		// The crop request is answered RESULT_CANCELED with no data, and logofileid is still the
		// empty string, so nothing was uploaded.
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", user.get("logofileid"));

		pickFromGallery(screen);
		crop = shadowOf(screen).getNextStartedActivityForResult();
		// After a pick, the screen asks for a crop by action string rather than by class.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// A 200 by 200 bitmap filled with one color is handed back in the "data" extra, where the
		// crop result is read from.
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForToast("操作成功");
		byte[] stored = (byte[]) server.store.table("file").get(user.get("logofileid")).get("bytes");
		// A PNG file's signature has the letters "PNG" at bytes 1 to 3 after one leading byte, so
		// this shows the server holds a PNG-encoded upload.
		assertEquals("PNG", new String(stored, 1, 3, "US-ASCII"));
		assertTrue(((String) user.get("logo")).endsWith("/thumbnail.aspx?t=ulogo&id=" + user.get("id")));
		// the new picture is also kept in the image folder for the next start
		assertTrue(new File(PathUtil.getSDImagePath(), User.getInstance().getId().toString()).length() > 0);
	}

	/** Opens the avatar pop-up, picks the gallery and returns a chosen image. */
	private static void pickFromGallery(UserActivity screen) {
		// Tapping the logo row opens a PopupWindow, which the application shadow reports as its
		// latest one.
		click(screen, R.id.ll_me_user_logo);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.tv_logoselect_file).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The returned content Uri is what the screen passes on to the crop request read next by
		// the caller.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	@Test
	public void clearingTheCacheEmptiesTheImageFolder() throws Exception {
		String phone = newPhone();
		signUp(phone, "王五", "secret1", "我的企业");
		signIn(phone, "secret1");
		// The two files written hold 2048 + 1024 = 3072 bytes, and 3072 / 1024 = 3 gives the
		// "(已使用3.00KB)" label.
		File images = new File(PathUtil.getSDImagePath());
		Files.write(new File(images, "a.png").toPath(), new byte[2048]);
		Files.write(new File(images, "b.png").toPath(), new byte[1024]);
		Activity me = openTab(R.id.rb_main_me, "me");
		TextView used = (TextView) me.findViewById(R.id.tv_settings_space_memcached_value);
		assertEquals("(已使用3.00KB)", used.getText().toString());

		click(me, R.id.rl_settings_space_memcached_clear);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要清空缓存吗？", shadowOf(confirm).getMessage().toString());
		// Only the positive button clears; afterwards both the label and the folder must be empty.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals("(已使用0B)", used.getText().toString());
		assertEquals(0, images.list().length);
	}

	@Test
	public void signingOutEndsTheSessionAndOpensTheSignIn() throws Exception {
		String phone = newPhone();
		signUp(phone, "王五", "secret1", "我的企业");
		signIn(phone, "secret1");
		// The token is kept before signing out so the server's token table can be checked for its
		// removal at the end.
		String token = CommonSource.getAccessToken();
		Activity me = openTab(R.id.rb_main_me, "me");

		click(me, R.id.tv_settings_signout);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出当前账号吗？", shadowOf(confirm).getMessage().toString());
		// The negative button cancels: nothing is started and the session goes on.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> true);
		assertNull(shadowOf(me).getNextStartedActivity());

		click(me, R.id.tv_settings_signout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals(LoginActivity.class.getName(), next(me));
		assertTrue(me.isFinishing());
		assertEquals("", CommonSource.getAccessToken());
		// Broadcasts are ORed together, so any one broadcast carrying the finish action is enough.
		boolean told = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			told |= MainActivity.Action_FinishReceiver.equals(sent.getAction());
		assertTrue(told);
		// The server-side removal is waited for, because it can finish after the local state is
		// already cleared.
		waitUntil(() -> !server.store.table("token").containsKey(token));
	}
}
