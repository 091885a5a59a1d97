/*
 * Tests the enterprise document library reached through the document screen's title menu. Library
 * entries are seeded by uploading bytes through the stub server and then writing a matching row
 * straight into its document table. The test checks four things: two files with the same name
 * collapse into one row with a link to the earlier one, the user's star shows, a download stores
 * the newest version's bytes under the user's file path, and the star filter narrows the list.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.me.DocumentActivity;
import cn.jaldavel.android.util.PathUtil;

public class EnterpriseDocumentListActivityTest extends AppTestBase {

	/** A library file: uploaded, then entered in the enterprise library (the app has no call that adds one). */
	private static String libraryFile(Map<String, Object> uploader, String name, String type, byte[] bytes,
			String time, boolean starredByUploader) throws Exception {
		// The upload id becomes the document id, which is also the name of the folder the download
		// is saved in.
		String id = upload(uploader, name + "." + type, bytes);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", id);
		d.put("eid", uploader.get("eid"));
		d.put("uid", uploader.get("id"));
		d.put("name", name);
		d.put("type", type);
		// Size is stored as text with a B suffix; a 6-byte file gives "6B".
		d.put("size", bytes.length + "B");
		d.put("time", time);
		d.put("parentid", "");
		// stars holds the ids of users who starred the file; an ArrayList is used rather than the
		// immutable List.of result so the list can be changed later.
		d.put("stars", starredByUploader ? new ArrayList<>(List.of(uploader.get("id"))) : new ArrayList<>());
		server.store.table("document").put(id, d);
		return id;
	}

	@Test
	public void theLibraryFromTheDocumentMenuGroupsVersionsFiltersStarsAndDownloads() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "资料企业");
		byte[] handbook = "员工手册第二版".getBytes("UTF-8");
		// The two 员工手册.pdf entries differ only in content and time; the one with the later time is
		// expected to head the row and be the one downloaded.
		libraryFile(me, "员工手册", "pdf", "第一版".getBytes("UTF-8"), "2026/11/01 10:00:00", false);
		String latest = libraryFile(me, "员工手册", "pdf", handbook, "2026/12/01 10:00:00", false);
		libraryFile(me, "报销制度", "docx", "报销".getBytes("UTF-8"), "2026/10/01 10:00:00", true);
		signIn(phone, "secret1");

		DocumentActivity documents = start(DocumentActivity.class);
		click(documents, R.id.tv_document_title);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_documentlist_type_documents).performClick();
		assertEquals("资料库", ((TextView) documents.findViewById(R.id.tv_document_title)).getText().toString());
		// The library runs embedded in DocumentActivity under the local activity id "1".
		EnterpriseDocumentListActivity library = (EnterpriseDocumentListActivity) documents.getLocalActivityManager().getActivity("1");
		// Inside the document screen the library's own title bar is hidden.
		assertEquals(View.GONE, library.findViewById(R.id.ll_enterprise_document_list_title).getVisibility());
		ListView data = library.findViewById(R.id.rlv_enterprise_document_list_data);
		// Three seeded files give two rows because same-named versions are grouped.
		List<View> shown = rowViews(data, 2);
		assertEquals("员工手册.pdf", text(shown.get(0), R.id.tv_item_enterprise_document_list_name));
		assertEquals("查看更早的 1 个同名文档", text(shown.get(0), R.id.tv_item_enterprise_document_list_more));
		assertEquals("报销制度.docx", text(shown.get(1), R.id.tv_item_enterprise_document_list_name));
		assertEquals(View.VISIBLE, shown.get(1).findViewById(R.id.iv_item_enterprise_document_list_star).getVisibility());

		shown.get(0).findViewById(R.id.tv_item_enterprise_document_list_download).performClick();
		// A download first asks for confirmation, and the positive button starts it.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File downloaded = new File(PathUtil.getSDUserFilePath() + latest + "/员工手册.pdf");
		// The file is saved under the user file path in a folder named by the document id, as name
		// plus type, and its bytes must equal the newest version's.
		waitUntil(downloaded::exists);
		assertArrayEquals(handbook, Files.readAllBytes(downloaded.toPath()));
		// Once the download finishes, the first row's button reads 打开; the row view is built again
		// to read the new text.
		waitUntil(() -> "打开".equals(text(data.getAdapter().getView(data.getHeaderViewsCount(), null, data),
				R.id.tv_item_enterprise_document_list_download)));

		click(library, R.id.rl_enterprisedocument_list_condition);
		View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Choosing the star filter and confirming should leave only the file starred by its
		// uploader.
		filters.findViewById(R.id.ll_enterprisedocuments_star).performClick();
		filters.findViewById(R.id.tv_enterprisedocuments_condition_sure).performClick();
		assertEquals("报销制度.docx", text(rowViews(data, 1).get(0), R.id.tv_item_enterprise_document_list_name));
	}
}
