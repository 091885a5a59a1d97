/*
 * Robolectric test for the search screen opened from the main add menu. A colleague posts three
 * shares, one with a file, and assigns the user a task; then the user searches. Keyword length
 * checks come first, followed by a real search whose share, task, event and document tabs are
 * compared with what was posted.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.work.ChatActivity;

public class SearchResultActivityTest extends AppTestBase {

	/** Waits for a result list of that many rows and returns the texts of one view in each row. */
	private static List<String> rows(SearchResultActivity search, int count, int id) {
		ListView list = search.findViewById(R.id.rlv_search_list_data);
		// The adapter count includes header and footer views, so they are subtracted before
		// comparing with count. The loop below starts just after the headers.
		waitUntil(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count);
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + count; i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	private static String id(String json) {
		// Returns the text between the first "id":" and the next quote; the offset 6 skips that
		// marker.
		int at = json.indexOf("\"id\":\"") + 6;
		return json.substring(at, json.indexOf('"', at));
	}

	@Test
	public void searchesSharesTasksAndDocumentsFromTheAddMenuAfterTheKeywordChecks() throws Exception {
		Map<String, Object> colleague = signUp(newPhone(), "张三", "secret1", "搜索企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "李四", "secret1", "搜索企业");
		String file = upload(colleague, "季度报告.docx", "report".getBytes("UTF-8"));
		callAs(colleague, "share/add.ashx", "text", "季度报告初稿，请看附件", "ispublic", "1", "fileid", file,
				"filename", "季度报告.docx", "filesize", "6B");
		callAs(colleague, "share/add.ashx", "text", "季度报告已经定稿", "ispublic", "1");
		callAs(colleague, "share/add.ashx", "text", "周五聚餐", "ispublic", "1");
		String task = id(callAs(colleague, "task/add.ashx", "title", "整理季度报告", "receiveid", (String) me.get("id")));
		signIn(phone, "secret1");

		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_main_add);
		ListView menu = main.findViewById(R.id.lv_popwindow_add);
		// Item position 3 in the add popup's list opens search, and the intent it starts is used
		// to launch the screen.
		menu.performItemClick(null, 3, 0);
		SearchResultActivity search = start(SearchResultActivity.class, shadowOf(main).getNextStartedActivity());

		// One character is too short and the 26-character keyword below is too long; each is
		// answered with a toast.
		type(search, R.id.et_search_list_keyword, "季");
		click(search, R.id.tv_search_list_search_release);
		assertEquals("请至少输入2个字。", ShadowToast.getTextOfLatestToast());
		type(search, R.id.et_search_list_keyword, "一二三四五六七八九十一二三四五六七八九十一二三四五六");
		click(search, R.id.tv_search_list_search_release);
		assertEquals("关键词长度不能超过25", ShadowToast.getTextOfLatestToast());

		type(search, R.id.et_search_list_keyword, "季度报告");
		click(search, R.id.tv_search_list_search_release);
		// Only the two shares containing the keyword match, and the dinner share is left out.
		// Their order isn't asserted, so the texts are joined and checked with contains.
		String shares = String.join("\n", rows(search, 2, R.id.tv_teamdiscuss_item_replycontent));
		assertTrue(shares, shares.contains("季度报告已经定稿") && shares.contains("季度报告初稿"));
		assertEquals("2", text(search, R.id.tv_search_list_share_count));
		assertEquals("1", text(search, R.id.tv_search_list_task_count));
		// No events match, so the event count is hidden rather than shown as zero.
		assertEquals(View.GONE, search.findViewById(R.id.tv_search_list_event_count).getVisibility());
		assertEquals("1", text(search, R.id.tv_search_list_document_count));

		click(search, R.id.rl_search_list_task);
		// Waits for the task tab to show its single row before tapping it.
		rows(search, 1, R.id.tv_teamdiscuss_item_replycontent);
		ListView list = search.findViewById(R.id.rlv_search_list_data);
		// The first data row sits after the headers. Tapping the task opens its chat with datatype
		// 1 and the task id as teamdiscussid.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(UUID.fromString(task), chat.getSerializableExtra("teamdiscussid"));
		assertEquals(1, chat.getIntExtra("datatype", -1));

		click(search, R.id.rl_search_list_document);
		assertEquals(List.of("季度报告.docx"), rows(search, 1, R.id.tv_item_document_list_name));
		// The download label repeats the size given as filesize when the file was shared.
		assertEquals(List.of("下载(6B)"), rows(search, 1, R.id.tv_item_document_list_download));
	}
}
