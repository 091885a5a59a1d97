/*
 * Robolectric tests of the picture preview screen, reached from two places: the chat "more" menu
 * and the share composer. pickPicture writes a small PNG, points the Gallery content provider at
 * it, answers the screen's GET_CONTENT request with a content URI, and returns the preview request
 * that follows. Each test then starts UploadImageActivity from that request, works its controls,
 * and hands its result back to the calling screen through receiveResult, as the system would.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class UploadImageActivityTest extends AppTestBase {

	/** A picture in the phone's storage, chosen in the gallery that the screen opened; returns the next request. */
	private static ShadowActivity.IntentForResult pickPicture(Activity screen, String name) throws Exception {
		// A 40×30 ARGB picture saved as PNG at quality 100 under external storage with the given
		// name; that name later shows up as the reply's file name and type.
		File photo = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The provider reads this static path, so it has to be set before the provider is
		// registered under the "media" authority.
		TaskEventTestBase.Gallery.path = photo.getAbsolutePath();
		Robolectric.setupContentProvider(TaskEventTestBase.Gallery.class, "media");
		// The screen must already have started the gallery request; asserting its action catches a
		// wrong intent early.
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// After the gallery result the screen asks for the preview, and that request is returned
		// for the test to start.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void turnsAPictureAndSendsTheOriginalIntoAReplyThread() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "图片企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "图片企业");
		String json = callAs(li, "share/add.ashx", "text", "发下现场照片", "ispublic", "0");
		// The first "id" in the JSON: +6 skips the marker and +42 takes the 36 characters of a
		// UUID.
		String share = json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
		signIn(phone, "secret1");
		ChatActivity chat = ChatActivityTest.openFromFeed(share);
		click(chat, R.id.btn_chat_more);
		click(chat, R.id.rl_chat_more_picture);
		ShadowActivity.IntentForResult preview = pickPicture(chat, "现场.png");

		UploadImageActivity image = start(UploadImageActivity.class, preview.intent);
		assertEquals(View.VISIBLE, image.findViewById(R.id.rl_upload_image_left).getVisibility());
		// One left turn, which shows up as degree -90 in the result.
		click(image, R.id.rl_upload_image_left);
		// Toggling the source option marks the result as the original picture, and the label then
		// starts with 原图(.
		click(image, R.id.rl_upload_image_source);
		assertTrue(((TextView) image.findViewById(R.id.tv_upload_image_source)).getText().toString().startsWith("原图("));
		click(image, R.id.tv_upload_image_save);
		// The screen finishes with result code 1, not Activity.RESULT_OK.
		assertEquals(1, shadowOf(image).getResultCode());
		assertEquals(-90, shadowOf(image).getResultIntent().getIntExtra("degree", 0));
		assertEquals(true, shadowOf(image).getResultIntent().getBooleanExtra("issource", false));
		// Passes the preview result back to the chat, which then sends the file as a reply.
		shadowOf(chat).receiveResult(preview.intent, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());

		waitUntil(() -> {
			for (Map<String, Object> r : server.store.table("reply").values()) {
				// The stored reply splits the picked file name into fn 现场 and ft png, and is
				// attributed to me.
				if ("现场".equals(r.get("fn")) && "png".equals(r.get("ft")) && me.get("id").equals(r.get("uid"))) {
					return true;
				}
			}
			return false;
		});
		// Two rows: the share itself and the file reply.
		waitUntil(() -> ChatActivityTest.rows(chat).size() == 2);
		assertEquals("分享了一个文件", ChatActivityTest.rows(chat).get(1).getText());
	}

	@Test
	public void aGalleryPictureForAShareCannotBeTurnedAndBackSendsNothing() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "图片企业");
		signIn(phone, "secret1");
		ShareAddActivity add = start(ShareAddActivity.class);
		click(add, R.id.ll_add_share_attachment);
		click(add, R.id.rl_add_share_picture);
		ShadowActivity.IntentForResult preview = pickPicture(add, "风景.png");
		UploadImageActivity image = start(UploadImageActivity.class, preview.intent);
		// For a share, both turn controls are hidden.
		assertEquals(View.INVISIBLE, image.findViewById(R.id.rl_upload_image_left).getVisibility());
		assertEquals(View.INVISIBLE, image.findViewById(R.id.rl_upload_image_right).getVisibility());
		click(image, R.id.iv_upload_image_back);
		// Going back leaves no picture: the attachment area stays gone and the text is untouched.
		shadowOf(add).receiveResult(preview.intent, shadowOf(image).getResultCode(), shadowOf(image).getResultIntent());
		assertEquals(View.GONE, add.findViewById(R.id.rl_add_share_attachment).getVisibility());
		assertEquals("", ((TextView) add.findViewById(R.id.et_add_share_content)).getText().toString());
	}
}
