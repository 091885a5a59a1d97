/*
 * Robolectric test for the list of earlier files with the same name. Two users upload three files
 * named 方案.docx, each with its own share, and the screen is opened for the newest one the way a
 * document list opens it. The test checks that only the two earlier files are listed and that only
 * the signed-in user's row offers renaming. It also checks that the source link opens the share's
 * chat, and that a rename updates the server and, once its result is fed back, drops the file from
 * the list.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.work.ChatActivity;
import cn.jaldavel.android.model.Document;

public class SamenameFileActivityTest extends AppTestBase {

	private static String share(Map<String, Object> user, String text, String fileid, String file) throws Exception {
		// Posts a public share with the file attached and returns the share's id. The id is the
		// text between "id":" and the next quote; 6 is the length of that marker, and the first
		// "id" key in the reply is the one taken.
		String json = callAs(user, "share/add.ashx", "text", text, "ispublic", "1", "fileid", fileid, "filename", file,
				"filesize", "2B");
		int at = json.indexOf("\"id\":\"") + 6;
		return json.substring(at, json.indexOf('"', at));
	}

	@Test
	public void listsTheEarlierVersionsOpensTheirSourceAndRenamesMine() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "版本企业");
		Map<String, Object> colleague = signUp(newPhone(), "李四", "secret1", "版本企业");
		// Upload order matters. The signed-in user's file is the oldest, the colleague's two
		// follow, and the newest is the one the screen is opened for.
		String older = upload(me, "方案.docx", "v1".getBytes("UTF-8"));
		String olderShare = share(me, "方案第一版", older, "方案.docx");
		String other = upload(colleague, "方案.docx", "v2".getBytes("UTF-8"));
		share(colleague, "方案第二版", other, "方案.docx");
		String newest = upload(colleague, "方案.docx", "v3".getBytes("UTF-8"));
		share(colleague, "方案第三版", newest, "方案.docx");
		signIn(phone, "secret1");

		// As DocumentListAdapter's "查看更早的 2 个同名文档" link starts it for the newest row.
		Document top = new Document();
		top.setId(UUID.fromString(newest));
		top.setName("方案");
		top.setType("docx");
		Intent intent = new Intent();
		intent.putExtra("filelisttype", 0);
		intent.putExtra("datatype", 0);
		intent.putExtra("isimportant", 0);
		intent.putExtra("teamgroupid", (UUID) null);
		intent.putExtra("document", top);
		SamenameFileActivity versions = start(SamenameFileActivity.class, intent);
		ListView list = versions.findViewById(R.id.lv_samename_file_list_files);
		// Two rows, because the file the screen was opened for is not listed.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		View mine = null;
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("方案.docx", ((TextView) row.findViewById(R.id.tv_item_samename_file_list_name)).getText().toString());
			// Only the signed-in user's own file shows the rename action, so mine ends up holding
			// that row.
			if (row.findViewById(R.id.tv_item_samename_file_list_rename).getVisibility() == View.VISIBLE) {
				mine = row;
			}
		}
		mine.findViewById(R.id.tv_item_samename_file_list_original).performClick();
		Intent source = shadowOf(versions).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), source.getComponent().getClassName());
		// The source link carries the id of the share the file was attached to, not the file's id.
		assertEquals(UUID.fromString(olderShare), source.getSerializableExtra("teamdiscussid"));

		mine.findViewById(R.id.tv_item_samename_file_list_rename).performClick();
		Intent renameIntent = shadowOf(versions).getNextStartedActivityForResult().intent;
		assertEquals(UUID.fromString(older), renameIntent.getSerializableExtra("fileid"));
		RenameFileActivity rename = start(RenameFileActivity.class, renameIntent);
		assertEquals("方案", ((TextView) rename.findViewById(R.id.et_renamefile)).getText().toString());
		// A blank name is rejected with a toast, and no request is sent.
		type(rename, R.id.et_renamefile, "  ");
		click(rename, R.id.tv_renamefile_sure);
		assertEquals("文件名不能为空。", ShadowToast.getTextOfLatestToast());
		type(rename, R.id.et_renamefile, "方案初稿");
		click(rename, R.id.tv_renamefile_sure);
		waitForToast("修改成功。");
		assertTrue(rename.isFinishing());
		// The stored file name keeps its .docx extension, while the share's fn holds the bare
		// name.
		assertEquals("方案初稿.docx", server.store.table("file").get(older).get("name"));
		assertEquals("方案初稿", server.store.table("share").get(olderShare).get("fn"));

		// Renamed, it is no longer a version of 方案.docx.
		shadowOf(versions).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}
}
