/*
 * Drives the reply thread screen end to end under Robolectric against the test server's in-memory
 * store. openFromFeed reaches a thread through the work feed tab, while rows and replyMenu read
 * and operate the thread's list, and the private helpers look up records in the server's tables or
 * post through callAs. Each test signs colleagues up in one enterprise, seeds a share and replies
 * as another user, then signs in as the first phone so the screen acts as that user. Assertions
 * check both the visible rows and the server records, using waitUntil to wait out asynchronous
 * loads and sends.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.TeamDiscuss;

public class ChatActivityTest extends AppTestBase {

	/** Opens the work feed tab and taps the row of that item; returns the reply thread it opens. */
	static ChatActivity openFromFeed(String itemId) {
		Activity feed = openTab(R.id.rb_main_work, "work");
		ListView list = (ListView) feed.findViewById(R.id.rlv_teamdiscuss_list_data);
		// The feed fills asynchronously, so the row index is looked up only after the share has
		// been listed; rowOf returning -1 means not yet listed.
		waitUntil(() -> rowOf(list, itemId) >= 0);
		int row = rowOf(list, itemId);
		list.performItemClick(null, row, row);
		// Robolectric records the started intent instead of launching it, so the chat screen is
		// built here from the intent the feed's click produced.
		ChatActivity chat = start(ChatActivity.class, shadowOf(feed).getNextStartedActivity());
		// At least the share's own text row must load before callers inspect the thread.
		waitUntil(() -> rows(chat).size() > 0);
		return chat;
	}

	private static int rowOf(ListView list, String itemId) {
		// Matches the share id against the string form of each TeamDiscuss pid, skipping rows
		// whose pid is null; a null adapter counts as an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TeamDiscuss && ((TeamDiscuss) item).getPid() != null
					&& itemId.equals(((TeamDiscuss) item).getPid().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** The replies the thread shows, in order (a share's own text comes first). */
	static List<Reply> rows(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.rlv_chat_list);
		List<Reply> out = new ArrayList<Reply>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Only Reply items are collected, so an index into the returned list is not
			// necessarily an adapter position; replyMenu and the resend step work with adapter
			// positions instead.
			if (list.getAdapter().getItem(i) instanceof Reply) {
				out.add((Reply) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** Long-presses the reply of that text and picks the menu entry; returns the menu's entries. */
	static List<String> replyMenu(ChatActivity chat, String text, int entry) {
		ListView list = (ListView) chat.findViewById(R.id.rlv_chat_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Reply && text.equals(((Reply) item).getText())) {
				// Calls the long-click listener directly with a null view; if no reply has that
				// text, nothing is pressed and the popup read below is whatever popup was shown
				// last.
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				break;
			}
		}
		// The reply menu is a PopupWindow, so it is taken from the application shadow's most
		// recent popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(R.id.lv_reply_menu);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			entries.add((String) menu.getAdapter().getItem(i));
		}
		// A negative entry only reads the menu, which the delete test uses to compare the entry
		// count of a colleague's reply with that of its own reply.
		if (entry >= 0) {
			menu.performItemClick(null, entry, entry);
		}
		return entries;
	}

	private static Map<String, Object> reply(String text) {
		// Returns the first server reply with exactly that text, or null; tests rely on null to
		// prove a deletion or that an unsent reply never arrived.
		for (Map<String, Object> r : server.store.table("reply").values()) {
			if (text.equals(r.get("text"))) {
				return r;
			}
		}
		return null;
	}

	private static String shareId(Map<String, Object> author, String text) throws Exception {
		String json = callAs(author, "share/add.ashx", "text", text, "ispublic", "0");
		// Takes the 36 characters after the first "id":" in the response, the length of a UUID
		// string, which is later parsed with UUID.fromString.
		return json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void repliesToAShareAndToAReplyWithAMentionFromTheWorkFeed() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "讨论企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "讨论企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "讨论企业");
		// The share text embeds an @[name:phone] mention of the signed-in user, and row 0 must
		// show it verbatim.
		String share = shareId(li, "下周一开会 @[张三:" + phone + "]");
		callAs(li, "reply.ashx", "parentid", share, "text", "地点在三楼", "lastreplytime", "2020/01/01 00:00:00");
		signIn(phone, "secret1");

		ChatActivity chat = openFromFeed(share);
		waitUntil(() -> rows(chat).size() == 2);
		assertEquals("下周一开会 @[张三:" + phone + "]", rows(chat).get(0).getText());
		assertEquals("地点在三楼", rows(chat).get(1).getText());

		StringBuilder tooLong = new StringBuilder();
		// 301 characters is one over the 300-character limit named in the toast, so the send is
		// rejected and the row count stays at 2.
		for (int i = 0; i < 301; i++) {
			tooLong.append('字');
		}
		type(chat, R.id.et_chat_text, tooLong.toString());
		click(chat, R.id.btn_chat_send);
		waitForToast("回复内容不能超过300字");
		assertEquals(2, rows(chat).size());

		type(chat, R.id.et_chat_text, "收到 ");
		click(chat, R.id.btn_chat_more);
		click(chat, R.id.rl_chat_more_at);
		// Picking a colleague from the more panel's mention entry appends an @[name:phone] token
		// with a trailing space, which is why the expected text ends in a space.
		ShareAddActivityTest.pickColleagues(chat, "王五");
		click(chat, R.id.btn_chat_send);
		// Also waiting for the send button to be enabled again ensures this send has finished
		// before the next text is typed.
		waitUntil(() -> reply("收到 @[王五:" + wang.get("phonenum") + "] ") != null && chat.findViewById(R.id.btn_chat_send).isEnabled());
		Map<String, Object> first = reply("收到 @[王五:" + wang.get("phonenum") + "] ");
		assertEquals(share, first.get("parentid"));
		// A reply to the share is addressed (tuid) to the share's author, and atuids lists each
		// mentioned id with a leading comma.
		assertEquals(li.get("id"), first.get("tuid"));
		assertEquals("," + wang.get("id"), first.get("atuids"));

		// Entry 0 of a reply's menu targets that reply, which the input's hint shows with the
		// reply author's name.
		replyMenu(chat, "地点在三楼", 0);
		assertEquals("回复 李四", chat.<android.widget.EditText>findViewById(R.id.et_chat_text).getHint().toString());
		type(chat, R.id.et_chat_text, "几点？");
		click(chat, R.id.btn_chat_send);
		// Index 3 follows the share text, the seeded reply and the first sent reply; status 0 is
		// the value a row holds once sent, as the resend test also shows.
		waitUntil(() -> reply("几点？") != null && rows(chat).size() == 4 && rows(chat).get(3).getStatus() == 0);
		// The reply to a reply is stored with the earlier reply's id as its parentid, not the
		// share's.
		assertEquals(reply("地点在三楼").get("id"), reply("几点？").get("parentid"));
		assertEquals(3, reply("几点？").get("ptype"));
		assertEquals("几点？", rows(chat).get(3).getText());
		assertEquals(0, rows(chat).get(3).getStatus());
		assertEquals(me.get("id"), reply("几点？").get("uid"));
	}

	@Test
	public void deletesMyReplyAndThenMyShare() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "删除企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "删除企业");
		String share = shareId(me, "周五聚餐");
		callAs(me, "reply.ashx", "parentid", share, "text", "地点待定", "lastreplytime", "2020/01/01 00:00:00");
		callAs(li, "reply.ashx", "parentid", share, "text", "我参加", "lastreplytime", "2020/01/01 00:00:00");
		signIn(phone, "secret1");

		ChatActivity chat = openFromFeed(share);
		waitUntil(() -> rows(chat).size() == 3);
		// A colleague's reply offers 2 menu entries and one's own reply 3; entry 2 on one's own
		// reply is the delete, which asks for confirmation.
		assertEquals(2, replyMenu(chat, "我参加", -1).size());
		assertEquals(3, replyMenu(chat, "地点待定", 2).size());
		confirm();
		waitUntil(() -> rows(chat).size() == 2);
		assertNull(reply("地点待定"));
		assertTrue(reply("我参加") != null);

		// The settings icon shows because the signed-in user wrote this share; deleting it from
		// the icon's popup also removes the remaining reply, as the last asserts check.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_chat_setting).getVisibility());
		click(chat, R.id.iv_chat_setting);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.ll_chat_menu_delete).performClick();
		confirm();
		waitUntil(chat::isFinishing);
		assertFalse(server.store.table("share").containsKey(share));
		assertNull(reply("我参加"));
	}
	@Test
	public void aReplyThatCannotBeSentIsMarkedAndResent() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "重发企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "重发企业");
		String share = shareId(li, "今天的日报");
		signIn(phone, "secret1");
		ChatActivity chat = openFromFeed(share);

		// Points the app at a closed local port so the send fails; the finally block restores the
		// test server address even when the wait times out, so the later resend and other tests
		// reach it.
		System.setProperty("collab.server", "http://127.0.0.1:1");
		try {
			type(chat, R.id.et_chat_text, "稍后补上");
			click(chat, R.id.btn_chat_send);
			// Status 2 marks the row as unsent.
			waitUntil(() -> rows(chat).size() == 2 && rows(chat).get(1).getStatus() == 2);
		} finally {
			System.setProperty("collab.server", server.base());
		}
		assertNull(reply("稍后补上"));
		// The failed reply exists only locally: the local lookup by theme id with true finds one
		// entry before the resend and none after it.
		assertEquals(1, new Reply(chat).find(rows(chat).get(1).getThemeid(), true).size());

		ListView list = (ListView) chat.findViewById(R.id.rlv_chat_list);
		// The adapter position skips the header views plus the share's own row to reach the failed
		// reply, whose status icon triggers the resend.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		row.findViewById(R.id.iv_reply_list_me_status).performClick();
		waitUntil(() -> reply("稍后补上") != null && rows(chat).get(1).getStatus() == 0);
		assertEquals(0, new Reply(chat).find(rows(chat).get(1).getThemeid(), true).size());
	}

	@Test
	public void copiesAReplyMentionsAProjectsMembersAndSendsAFile() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "附件企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "附件企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "附件企业");
		String share = shareId(li, "需求文档在哪");
		callAs(li, "project/add.ashx", "name", "官网改版", "ispublic", "0", "starttime", "2030-01-01",
				"endtime", "2030-06-30");
		// Project membership is set directly in the store; the mention step below expects tokens
		// for the project's creator and its other joined member.
		for (Map<String, Object> p : server.store.table("project").values()) {
			if ("官网改版".equals(p.get("name"))) {
				List<String> joined = new ArrayList<String>();
				joined.add((String) me.get("id"));
				joined.add((String) wang.get("id"));
				p.put("joineds", joined);
			}
		}
		signIn(phone, "secret1");
		ChatActivity chat = openFromFeed(share);

		// Entry 1 of the menu copies the reply's text to the clipboard.
		replyMenu(chat, "需求文档在哪", 1);
		waitForToast("内容已复制。");
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("需求文档在哪", clipboard.getText().toString());

		click(chat, R.id.btn_chat_more);
		click(chat, R.id.rl_chat_more_atproject);
		// A search with empty keywords only shows a toast.
		click(chat, R.id.ib_chat_atproject_search);
		waitForToast("关键词为空");
		type(chat, R.id.et_chat_atproject_keywords, "官网");
		click(chat, R.id.ib_chat_atproject_search);
		ListView projects = (ListView) chat.findViewById(R.id.lv_chat_atproject);
		waitUntil(() -> projects.getAdapter() != null && projects.getAdapter().getCount() == 1);
		projects.performItemClick(null, 0, 0);
		waitUntil(() -> chat.<android.widget.EditText>findViewById(R.id.et_chat_text).getText().length() > 0);
		String typed = chat.<android.widget.EditText>findViewById(R.id.et_chat_text).getText().toString();
		assertTrue(typed, typed.contains("@[李四:" + li.get("phonenum") + "] ") && typed.contains("@[王五:" + wang.get("phonenum") + "] "));
		type(chat, R.id.et_chat_text, "");

		// The file is written to external storage so that it appears in the file picker dialog,
		// where the loop clicks the row whose item equals it.
		File file = new File(Environment.getExternalStorageDirectory(), "需求.doc");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("需求说明".getBytes("UTF-8"));
		}
		click(chat, R.id.btn_chat_more);
		click(chat, R.id.rl_chat_more_files);
		ListView files = ShareAddActivityTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		waitUntil(() -> reply("分享了一个文件") != null);
		Map<String, Object> sent = reply("分享了一个文件");
		// A file reply carries fixed text, and the server stores the file's base name and
		// extension separately in fn and ft.
		assertEquals("需求", sent.get("fn"));
		assertEquals("doc", sent.get("ft"));
		assertEquals(me.get("id"), server.store.table("file").get(sent.get("fid")).get("uid"));
		// The uploaded file record is owned by the sender and is no longer marked temp once the
		// reply is sent.
		assertEquals(false, server.store.table("file").get(sent.get("fid")).get("temp"));
		waitUntil(() -> rows(chat).size() == 2 && "需求".equals(rows(chat).get(1).getFn()));
	}
	@Test
	public void aShareDeletedMeanwhileSaysSo() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "消失企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "消失企业");
		String share = shareId(li, "马上删掉");
		// The share is deleted before the screen opens, so the chat is started directly with the
		// extras the feed would supply rather than through the feed, where the row is gone.
		callAs(li, "share/delete.ashx", "themeid", share, "userid", (String) li.get("id"));
		signIn(phone, "secret1");
		start(ChatActivity.class, new Intent().putExtra("teamdiscussid", java.util.UUID.fromString(share))
				.putExtra("datatype", 0).putExtra("isrefresh", 1));
		waitForToast("分享不存在或已被删除。");
	}
}
