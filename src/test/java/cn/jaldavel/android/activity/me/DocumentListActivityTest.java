/*
 * Builds shared documents on the fake server with share(), which uploads the bytes and posts a
 * public share whose size label is the byte count followed by B. The tests then sign in and open
 * the documents screen from the applications tab; openMyDocuments reaches its first embedded page
 * through the host's LocalActivityManager. Checks cover grouping of same-named files, the versions
 * and rename actions, the filter popup for my uploads and keywords, and that opening and
 * cancelling the filter leaves paging where it was.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.RenameFileActivity;
import cn.jaldavel.android.activity.application.SamenameFileActivity;
import cn.jaldavel.android.model.Document;

public class DocumentListActivityTest extends AppTestBase {

	private static void share(Map<String, Object> user, String text, String file, byte[] bytes) throws Exception {
		String id = upload(user, file, bytes);
		callAs(user, "share/add.ashx", "text", text, "ispublic", "1", "fileid", id, "filename", file, "filesize",
				bytes.length + "B");
	}

	/** Opens 文档 from the applications tab; returns its first page, my documents. */
	private static DocumentListActivity openMyDocuments() {
		Activity applications = openTab(R.id.rb_main_applications, "applications");
		click(applications, R.id.ll_application_document);
		DocumentActivity documents = start(DocumentActivity.class, shadowOf(applications).getNextStartedActivity());
		// DocumentActivity hosts its pages as child activities; the one registered under id "0" is
		// my documents.
		return (DocumentListActivity) documents.getLocalActivityManager().getActivity("0");
	}

	@Test
	public void myDocumentsGroupSameNamesAndFilterToMyUploads() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "文档企业");
		Map<String, Object> colleague = signUp(newPhone(), "李四", "secret1", "文档企业");
		share(me, "方案第一版", "方案.docx", "v1".getBytes("UTF-8"));
		share(me, "预算表", "预算.xlsx", "budget".getBytes("UTF-8"));
		// The pause of just over a second gives the colleague's 方案.docx a later time than mine,
		// making it the newest of the two versions.
		Thread.sleep(1100);
		share(colleague, "方案第二版", "方案.docx", "version2".getBytes("UTF-8"));
		signIn(phone, "secret1");

		DocumentListActivity list = openMyDocuments();
		ListView data = list.findViewById(R.id.rlv_document_list_data);
		// Two rows, not three: both 方案.docx uploads share one row showing the newest, the
		// colleague's 8-byte version, with a link to the 1 earlier one.
		List<View> shown = rowViews(data, 2);
		assertEquals("方案.docx", text(shown.get(0), R.id.tv_item_document_list_name));
		assertEquals("下载(8B)", text(shown.get(0), R.id.tv_item_document_list_download));
		assertEquals("查看更早的 1 个同名文档", text(shown.get(0), R.id.tv_item_document_list_more));
		// Rename is hidden on the grouped row, whose shown version is the colleague's, and visible
		// on my own 预算.xlsx.
		assertEquals(View.GONE, shown.get(0).findViewById(R.id.tv_item_document_list_rename).getVisibility());
		assertEquals("预算.xlsx", text(shown.get(1), R.id.tv_item_document_list_name));
		assertEquals(View.VISIBLE, shown.get(1).findViewById(R.id.tv_item_document_list_rename).getVisibility());

		shown.get(0).findViewById(R.id.tv_item_document_list_more).performClick();
		Intent versions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SamenameFileActivity.class.getName(), versions.getComponent().getClassName());
		// Both actions pass the name without its extension: 方案 and 预算.
		assertEquals("方案", ((Document) versions.getSerializableExtra("document")).getName());
		shown.get(1).findViewById(R.id.tv_item_document_list_rename).performClick();
		Intent rename = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RenameFileActivity.class.getName(), rename.getComponent().getClassName());
		assertEquals("预算", rename.getStringExtra("filename"));

		click(list, R.id.rl_document_list_condition);
		View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filters.findViewById(R.id.rl_documents_myupload).performClick();
		filters.findViewById(R.id.tv_documents_condition_sure).performClick();
		// Row order is not asserted, so the labels are joined and searched; my two uploads, 2 and
		// 6 bytes, must each appear with the same-name link hidden.
		waitUntil(() -> {
			String labels = "";
			for (View row : rowViews(data, 2)) {
				labels += text(row, R.id.tv_item_document_list_download) + row.findViewById(R.id.tv_item_document_list_more).getVisibility();
			}
			return labels.contains("下载(2B)" + View.GONE) && labels.contains("下载(6B)" + View.GONE);
		});

		// The content view found earlier is reused, so this relies on the same popup being shown
		// again.
		click(list, R.id.rl_document_list_condition);
		((TextView) filters.findViewById(R.id.et_documents_keywords)).setText("预算");
		filters.findViewById(R.id.tv_documents_condition_sure).performClick();
		// The keyword 预算 narrows the list to a single row.
		assertEquals("预算.xlsx", text(rowViews(data, 1).get(0), R.id.tv_item_document_list_name));
	}

	@Test
	public void openingAndCancellingTheFilterKeepsThePageForTheNextLoadMore() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "分页企业");
		// 21 shares are one more than the first page of 20, so exactly one load-more shows them
		// all.
		for (int i = 0; i < 21; i++) {
			share(me, "第" + i + "份", "文档" + i + ".txt", ("v" + i).getBytes("UTF-8"));
		}
		signIn(phone, "secret1");
		DocumentListActivity list = openMyDocuments();
		ListView data = list.findViewById(R.id.rlv_document_list_data);
		rowViews(data, 20);
		loadMore(data);
		rowViews(data, 21);

		click(list, R.id.rl_document_list_condition);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_documents_condition_cancel).performClick();
		// After the filter is cancelled, load-more must continue from the page already reached and
		// report no more data, leaving 21 rows rather than refetching or repeating rows.
		loadMore(data);
		waitForToast(list.getString(R.string.nomoredata));
		rowViews(data, 21);
	}
}
