/*
 * Drives the apply discussion screen end to end against the in-process server kept in
 * server.store. Each test files an application through the server's add route, signs in, and
 * reaches the discussion through the detail screen's popup menu. It then checks both the rendered
 * list and the applydiscuss table. Send failures are produced by removing the application's row
 * from the apply table and putting it back later. The cases are the empty-content check, a failed
 * reply that is resent, deletion from the long-click menu, a reply to a colleague the device never
 * fetched, and a resend that fails again.
 */
package cn.jaldavel.android.activity.application.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class ApplyDiscussesActivityTest extends AppTestBase {

	/**
	 * Reads the content text of every data row, skipping header and footer positions, and builds
	 * each row fresh with getView and a null convert view. With one header, two replies and one
	 * footer the adapter count is 4, so positions 1 and 2 are read.
	 */
	private static List<String> contents(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.tv_apply_discuss_list_me_content)).getText().toString());
		}
		return out;
	}

	/**
	 * Collects the content of every stored discussion whose applyid matches, in the order the
	 * table iterates them.
	 */
	private static List<String> stored(String applyid) {
		List<String> out = new ArrayList<>();
		for (Map<String, Object> d : server.store.table("applydiscuss").values()) {
			if (applyid.equals(d.get("applyid"))) {
				out.add((String) d.get("content"));
			}
		}
		return out;
	}

	private static String fileApply(Map<String, Object> applicant, Map<String, Object> approver, String leavetype,
			String description) throws Exception {
		String json = callAs(applicant, "attendance/apply/add.ashx", "applytype", "0", "leavetype", leavetype, "starttime",
				"2026/12/20 09:00:00", "endtime", "2026/12/20 18:00:00", "description", description,
				"approvaluserid", (String) approver.get("id"));
		// The id is cut out of the raw JSON answer. Adding 7 skips the seven characters of
		// "pid":", so at lands on the value's first character, and the value ends at the next
		// quote. For {"pid":"ab"} the match is at 1, at is 8 and the result is ab.
		int at = json.indexOf("\"pid\":\"") + 7;
		return json.substring(at, json.indexOf('"', at));
	}

	/** Opens the apply's detail and, from its menu, the discussion. */
	private static ApplyDiscussesActivity openDiscussion(String applyid) {
		Intent open = new Intent();
		// The detail screen receives the id as a UUID extra, not as a string.
		open.putExtra("applyid", UUID.fromString(applyid));
		ApplyDetailActivtiy detail = start(ApplyDetailActivtiy.class, open);
		// A non-empty status label shows the detail has loaded, and the more button is pressed
		// only after that.
		waitUntil(() -> ((TextView) detail.findViewById(R.id.tv_apply_info_status)).getText().length() > 0);
		click(detail, R.id.iv_apply_info_more);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_apply_detail_menu_detail).performClick();
		// The discussion starts with the intent the detail screen itself launched, so its extras
		// come from the detail rather than from this code.
		return start(ApplyDiscussesActivity.class, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void discussesFromTheDetailMenuResendsAFailedReplyAndDeletesOne() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "讨论企业");
		Map<String, Object> boss = signUp(newPhone(), "李四", "secret1", "讨论企业");
		String id = fileApply(me, boss, "5", "感冒发烧");
		signIn(phone, "secret1");

		ApplyDiscussesActivity chat = openDiscussion(id);
		assertEquals("请假（病假）", ((TextView) chat.findViewById(R.id.tv_apply_chat_title)).getText().toString());
		// The no-data label appears once the empty discussion has been fetched.
		waitUntil(() -> "暂无相关数据".equals(((TextView) chat.findViewById(R.id.tv_apply_chat_list_nodata)).getText().toString()));

		// An empty text field is refused with a toast and stores no row, as the later count of one
		// shows.
		click(chat, R.id.btn_apply_chat_send);
		assertEquals("内容不能为空。", ShadowToast.getTextOfLatestToast());

		ListView list = chat.findViewById(R.id.rlv_apply_chat_list);
		type(chat, R.id.et_apply_chat_text, "请补充病假条");
		click(chat, R.id.btn_apply_chat_send);
		// The re-enabled send button marks the end of the request. Waiting on the table alone
		// could let the next step begin while the first send is still running.
		waitUntil(() -> stored(id).size() == 1 && chat.findViewById(R.id.btn_apply_chat_send).isEnabled());

		// With the application gone from the server the reply fails and is kept for resending.
		Map<String, Object> apply = server.store.table("apply").remove(id);
		type(chat, R.id.et_apply_chat_text, "好的，明天补上");
		click(chat, R.id.btn_apply_chat_send);
		waitForToast("申请单不存在，请刷新列表");
		// The failed reply is the last data row, just before any footers.
		View failed = list.getAdapter().getView(list.getAdapter().getCount() - list.getFooterViewsCount() - 1, null, list);
		View resend = failed.findViewById(R.id.iv_apply_discuss_list_me_status);
		assertEquals(View.VISIBLE, resend.getVisibility());
		// Putting the application back lets the resend succeed.
		server.store.table("apply").put(id, apply);
		resend.performClick();
		// Both the second stored row and the hidden loading indicator are awaited before the list
		// is read.
		waitUntil(() -> stored(id).size() == 2 && chat.findViewById(R.id.iv_apply_chat_loading).getVisibility() == View.GONE);
		waitUntil(() -> contents(list).equals(List.of("请补充病假条", "好的，明天补上")));

		// Long-clicking the first data row opens the reply menu in a popup. The menu has three
		// entries, and the one at position 2 asks for confirmation before deleting.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_reply_menu);
		assertEquals(3, menu.getAdapter().getCount());
		menu.performItemClick(null, 2, 0);
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the reply that was not deleted remains, both on the server and on screen.
		waitUntil(() -> stored(id).equals(List.of("好的，明天补上")));
		waitUntil(() -> contents(list).equals(List.of("好的，明天补上")));
	}

	@Test
	public void theApproverRepliesToAColleagueWhoJoinedAfterSignIn() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "赵六", "secret1", "新人企业");
		signIn(phone, "secret1");
		// The newcomer joins after the colleague list was fetched, so the device has no record of her.
		Map<String, Object> newcomer = signUp(newPhone(), "钱七", "secret1", "新人企业");
		String id = fileApply(newcomer, me, "1", "办入职手续");
		// The newcomer's message is stored directly through the server route, so the approver's
		// device meets a discussion from a user it has no record of.
		callAs(newcomer, "attendance/apply/adddiscuss.ashx", "applyid", id, "content", "请尽快审批");

		ApplyDiscussesActivity chat = openDiscussion(id);
		ListView list = chat.findViewById(R.id.rlv_apply_chat_list);
		// The newcomer's single row must be on screen before it can be long-clicked.
		rowViews(list, 1);

		// Menu position 0 starts a reply to that row. The sent text gets a prefix, so only its
		// ending is checked below.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.<ListView>findViewById(R.id.lv_reply_menu).performItemClick(null, 0, 0);
		type(chat, R.id.et_apply_chat_text, "好的，已批");
		click(chat, R.id.btn_apply_chat_send);
		waitUntil(() -> stored(id).size() == 2 && chat.findViewById(R.id.btn_apply_chat_send).isEnabled());
		// Row 1 is the approver's reply, after the newcomer's message at row 0.
		assertTrue(contents(list).get(1).endsWith("的话：好的，已批"));
	}

	/**
	 * A first reply fails and stays in the list, and a second one is delivered. The application is
	 * then removed again and the first reply is resent, which fails once more.
	 */
	@Test
	public void aResendThatFailsAgainLeavesTheReplySentMeanwhileDelivered() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "孙八", "secret1", "重发企业");
		Map<String, Object> boss = signUp(newPhone(), "周九", "secret1", "重发企业");
		String id = fileApply(me, boss, "6", "回老家");
		signIn(phone, "secret1");

		ApplyDiscussesActivity chat = openDiscussion(id);
		ListView list = chat.findViewById(R.id.rlv_apply_chat_list);
		waitUntil(() -> "暂无相关数据".equals(((TextView) chat.findViewById(R.id.tv_apply_chat_list_nodata)).getText().toString()));

		// Only the first reply meets the missing application.
		Map<String, Object> apply = server.store.table("apply").remove(id);
		type(chat, R.id.et_apply_chat_text, "年假还剩五天");
		click(chat, R.id.btn_apply_chat_send);
		waitForToast("申请单不存在，请刷新列表");
		server.store.table("apply").put(id, apply);
		type(chat, R.id.et_apply_chat_text, "请批准");
		click(chat, R.id.btn_apply_chat_send);
		// Only the second reply is stored, so the first one is still the failed row.
		waitUntil(() -> stored(id).equals(List.of("请批准")) && chat.findViewById(R.id.btn_apply_chat_send).isEnabled());

		// Removing the application again makes the resend of row 0 fail.
		server.store.table("apply").remove(id);
		rowViews(list, 2).get(0).findViewById(R.id.iv_apply_discuss_list_me_status).performClick();
		waitUntil(() -> chat.findViewById(R.id.iv_apply_chat_loading).getVisibility() == View.GONE);
		List<View> rows = rowViews(list, 2);
		// After the failed resend the order is unchanged. The first row still offers resend, and
		// the delivered row shows no status icon.
		assertEquals(List.of("年假还剩五天", "请批准"), contents(list));
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.iv_apply_discuss_list_me_status).getVisibility());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.iv_apply_discuss_list_me_status).getVisibility());
	}
}
