/*
 * Tests TeamDiscussOtherActivity, the list of shares that mention the user (listtype 0) or reply
 * to them (listtype 1). Colleagues post shares and replies through the test server before the user
 * signs in; the test then opens those lists from the work feed or directly, reads the TeamDiscuss
 * items by pid, and checks their order, the intent that opens a discussion, the empty-state text
 * and its link, and when "isrefresh" reloads instead of showing the earlier list.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.InviteActivity;
import cn.jaldavel.android.model.TeamDiscuss;

public class TeamDiscussOtherActivityTest extends AppTestBase {

	/**
	 * Takes the 36 characters after the first "id":" in a JSON answer, a UUID's length; the offset
	 * of 6 skips the key and its opening quote.
	 */
	private static String id(String json) {
		return json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
	}

	/** The items the list shows, in order. */
	private static List<String> items(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.rlv_teamdiscuss_other_data);
		List<String> out = new ArrayList<String>();
		// The adapter is null until the list loads, and rows that are not TeamDiscuss are skipped,
		// so the result holds only items, identified by pid.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TeamDiscuss) {
				out.add(((TeamDiscuss) item).getPid().toString());
			}
		}
		return out;
	}

	private static TeamDiscussOtherActivity openFeedRow(Activity feed, int row) {
		ListView list = (ListView) feed.findViewById(R.id.rlv_teamdiscuss_list_data);
		// Waits until the feed has more than four rows, then clicks a fixed position and starts
		// the activity that click asked for.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		list.performItemClick(null, row, row);
		return start(TeamDiscussOtherActivity.class, shadowOf(feed).getNextStartedActivity());
	}

	@Test
	public void listsWhatMentionsMeAndWhatRepliesToMeFromTheWorkFeed() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "提醒企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "提醒企业");
		Map<String, Object> wang = signUp(newPhone(), "王五", "secret1", "提醒企业");
		String mine = id(callAs(me, "share/add.ashx", "text", "新版本上线了", "ispublic", "0"));
		callAs(li, "reply.ashx", "parentid", mine, "text", "恭喜", "lastreplytime", "2020/01/01 00:00:00");
		String asked = id(callAs(li, "share/add.ashx", "text", "请看需求 @[张三:" + phone + "]", "ispublic", "0"));
		// Short sleeps keep creation times apart, so the newest-first order checked below does not
		// depend on timing.
		Thread.sleep(5);
		String report = id(callAs(wang, "share/add.ashx", "text", "周报", "ispublic", "0"));
		String read = id(callAs(me, "reply.ashx", "parentid", report, "text", "已阅", "lastreplytime", "2020/01/01 00:00:00"));
		Thread.sleep(5);
		callAs(wang, "reply.ashx", "parentid", read, "text", "谢谢 @[张三:" + phone + "] 明天交", "lastreplytime",
				"2020/01/01 00:00:00");
		signIn(phone, "secret1");
		Activity feed = openTab(R.id.rb_main_work, "work");

		TeamDiscussOtherActivity atMe = openFeedRow(feed, 2);
		assertEquals("@我的", ((TextView) atMe.findViewById(R.id.tv_teamdiscuss_other_title)).getText().toString());
		waitUntil(() -> items(atMe).size() == 2);
		// Items are identified by pid, so the mention inside wang's reply shows as the share
		// report, newer than asked and so ahead of it.
		assertEquals(report, items(atMe).get(0));
		assertEquals(asked, items(atMe).get(1));
		ListView list = (ListView) atMe.findViewById(R.id.rlv_teamdiscuss_other_data);
		// Position 2 opens asked, the second item, which means one row comes before the items; the
		// intent carries datatype 0.
		list.performItemClick(null, 2, 2);
		Intent chat = shadowOf(atMe).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(asked, chat.getSerializableExtra("teamdiscussid").toString());
		assertEquals(0, chat.getIntExtra("datatype", -1));

		TeamDiscussOtherActivity repliesToMe = openFeedRow(feed, 3);
		assertEquals("回复我的", ((TextView) repliesToMe.findViewById(R.id.tv_teamdiscuss_other_title)).getText().toString());
		waitUntil(() -> items(repliesToMe).size() == 2);
		// Replies to me cover report, where wang answered my reply, and mine, which li answered.
		assertEquals(report, items(repliesToMe).get(0));
		assertEquals(mine, items(repliesToMe).get(1));
		// After both lists are shown, every "at" row for me must be marked read.
		for (Map<String, Object> a : server.store.table("at").values()) {
			if (me.get("id").equals(a.get("uid"))) {
				assertEquals(true, a.get("read"));
			}
		}
	}

	@Test
	public void emptyListsExplainAndRepliesInviteColleagues() throws Exception {
		String phone = newPhone();
		signUp(phone, "赵六", "secret1", "新企业");
		signIn(phone, "secret1");
		// A new user with no colleagues gets no items, so the empty-state text is shown.
		TeamDiscussOtherActivity atMe = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 0).putExtra("isrefresh", 0));
		TextView empty = (TextView) atMe.findViewById(R.id.tv_teamdiscuss_other_nodata);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertTrue(empty.getText().toString().startsWith("“@张三”可以确保你的分享能够被“张三”看到"));

		TeamDiscussOtherActivity replies = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 1).putExtra("isrefresh", 0));
		TextView none = (TextView) replies.findViewById(R.id.tv_teamdiscuss_other_nodata);
		waitUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("还没有收到其他人的回复，是不是同事们都还没有加入进来？赶紧去邀请他们吧！", none.getText().toString());
		Spanned text = (Spanned) none.getText();
		// The reply list's empty text holds a clickable span whose click starts InviteActivity.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(none);
		assertEquals(InviteActivity.class.getName(), shadowOf(replies).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCachedListStaysUntilThePollReportsNewMentions() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "缓存企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "缓存企业");
		String first = id(callAs(li, "share/add.ashx", "text", "第一条 @[张三:" + phone + "]", "ispublic", "0"));
		signIn(phone, "secret1");
		TeamDiscussOtherActivity once = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 0).putExtra("isrefresh", 1));
		waitUntil(() -> items(once).size() == 1);

		Thread.sleep(5);
		String second = id(callAs(li, "share/add.ashx", "text", "第二条 @[张三:" + phone + "]", "ispublic", "0"));
		TeamDiscussOtherActivity cached = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 0).putExtra("isrefresh", 0));
		waitUntil(() -> items(cached).size() == 1);
		assertEquals(first, items(cached).get(0));
		TeamDiscussOtherActivity fresh = start(TeamDiscussOtherActivity.class,
				new Intent().putExtra("listtype", 0).putExtra("isrefresh", 1));
		waitUntil(() -> items(fresh).size() == 2);
		assertEquals(second, items(fresh).get(0));
	}
}
