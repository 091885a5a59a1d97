/*
 * Tests open a picture attached to a reply in a share's conversation, view it full size and save
 * it, and check the failure toast when the server has no file for the reply. Each test has one
 * colleague post a share through the server API and add a reply carrying a file id. It then signs
 * the other user in, opens the conversation through ChatActivityTest.openFromFeed, and taps the
 * reply's row to start the image viewer.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.util.PathUtil;
import stubserver.Store;

public class ShowImageActivityTest extends AppTestBase {

	/** A reply by that user carrying a stored picture (or, with bytes null, one the server no longer has). */
	private static void replyWithPicture(Map<String, Object> user, String share, String name, byte[] bytes) throws Exception {
		// The same fresh id is both the file record's key and the reply's fileid. When bytes is
		// null, no record is stored, so the reply points at a file the server does not have.
		String id = Store.newId();
		if (bytes != null) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("id", id);
			f.put("name", name);
			f.put("type", "image/png");
			f.put("bytes", bytes);
			f.put("uid", user.get("id"));
			f.put("temp", true);
			server.store.table("file").put(id, f);
		}
		// The file metadata and reply time are posted with the reply, so the conversation can show
		// the row without fetching the file.
		callAs(user, "reply.ashx", "parentid", share, "text", "分享了一个文件", "fileid", id, "filename", name,
				"filesize", "1 KB", "lastreplytime", "2020/01/01 00:00:00");
	}

	/** Taps the reply whose file has that name and opens what the tap starts. */
	private static ShowImageActivity tapPicture(ChatActivity chat, String fn) {
		ListView list = (ListView) chat.findViewById(R.id.rlv_chat_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows are matched by the reply's fn, which is the name without its extension; callers
			// pass "海报" for "海报.png". The tapped row is the last match.
			if (item instanceof Reply && fn.equals(((Reply) item).getFn())) {
				list.performItemClick(null, i, i);
			}
		}
		// Whatever the tap started must be the image viewer, and it is then started from that
		// intent.
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
		return start(ShowImageActivity.class, show);
	}

	@Test
	public void opensAPictureFromAReplyFullSizeAndSavesIt() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "看图企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "看图企业");
		String json = callAs(li, "share/add.ashx", "text", "活动海报定稿", "ispublic", "0");
		// The offset 6 skips the six characters of "id":" and the end offset 42 takes the next 36
		// characters, the length of a UUID string.
		String share = json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
		replyWithPicture(li, share, "海报.png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		signIn(phone, "secret1");
		ChatActivity chat = ChatActivityTest.openFromFeed(share);
		// The test waits until the conversation shows two rows before tapping, since the list
		// loads asynchronously.
		waitUntil(() -> ChatActivityTest.rows(chat).size() == 2);

		ShowImageActivity image = tapPicture(chat, "海报");
		ImageView view = (ImageView) image.findViewById(R.id.div_image);
		// The picture is downloaded and decoded asynchronously, so the test polls until the view
		// holds a bitmap drawable.
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());

		click(image, R.id.iv_image_save);
		waitForToast("图片保存到：" + PathUtil.getSDUserFilePath() + "海报.png");
		// The saved file must be exactly the seven bytes stored on the server.
		assertEquals(7, new File(PathUtil.getSDUserFilePath() + "海报.png").length());
		// Saving the same picture again does not overwrite the first copy. It is written as
		// "海报(1).png", with the counter before the extension.
		click(image, R.id.iv_image_save);
		waitForToast("图片保存到：" + PathUtil.getSDUserFilePath() + "海报(1).png");
	}

	@Test
	public void aPictureTheServerNoLongerHasFailsToDownload() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "看图企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "看图企业");
		String json = callAs(li, "share/add.ashx", "text", "旧照片", "ispublic", "0");
		String share = json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
		// Passing null bytes leaves no file record, so opening the picture must end in the
		// download-failure toast.
		replyWithPicture(li, share, "合影.jpg", null);
		signIn(phone, "secret1");
		ChatActivity chat = ChatActivityTest.openFromFeed(share);
		waitUntil(() -> ChatActivityTest.rows(chat).size() == 2);
		tapPicture(chat, "合影");
		waitForToast("下载图片失败");
	}
}
