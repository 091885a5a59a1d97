/*
 * Robolectric tests of the to-do list screen, seeded through callAs calls to the server and then
 * driven through its views. The first test reaches the screen as a user does: it clicks a row of
 * the work feed and starts the activity from the intent that click recorded. It then steps through
 * the filter popup, checks the order of task names after each choice, and finally opens one row
 * into its chat thread. The second test checks the empty-list text for the user's own list, for
 * the completed filter, and for another user's list passed as the "user" extra.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.ToDo;
import cn.jaldavel.android.model.User;

public class TodoListActivityTest extends AppTestBase {

	/**
	 * Formats now plus fromNow milliseconds as "yyyy-MM-dd HH:mm:ss" in the default zone; at(DAY)
	 * is this time tomorrow.
	 */
	private static String at(long fromNow) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + fromNow));
	}

	/**
	 * HOUR is 3,600,000 ms and DAY is 86,400,000 ms; both are only used as offsets for at().
	 */
	private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	private static String id(String json) {
		// Takes the first "id" value in the JSON: +6 skips the six characters of the "id":"
		// marker, and +42 ends 36 characters later, the length of a UUID in text form.
		return json.substring(json.indexOf("\"id\":\"") + 6, json.indexOf("\"id\":\"") + 42);
	}

	/** Names of the to-dos the list shows, in order. */
	static List<String> names(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.rlv_todo_list_data);
		List<String> out = new ArrayList<String>();
		// The adapter is checked on every pass, so a list with no adapter yet gives an empty
		// result, which the waitUntil calls keep polling until the rows arrive.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ToDo) {
				out.add(((ToDo) list.getAdapter().getItem(i)).getTaskname());
			}
		}
		return out;
	}

	/** Clicks a view of the filter popup the screen shows. */
	private static void filter(Activity screen, int id) {
		// Uses the most recent popup the application shadow recorded, so rl_todo_list_pick must be
		// clicked first to open it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the caller goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void listsMyOpenDoneAndRepeatingWorkFromTheWorkFeed() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "待办企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "待办企业");
		String plan = id(callAs(me, "task/add.ashx", "title", "写方案", "receiveid", (String) me.get("id"),
				"start", at(DAY), "end", at(3 * DAY)));
		callAs(li, "task/add.ashx", "title", "审合同", "receiveid", (String) me.get("id"));
		callAs(li, "event/add.ashx", "name", "周会", "atuids", (String) me.get("id"), "start", at(2 * HOUR),
				"end", at(3 * HOUR));
		// Two tasks are created and set to status 2. The 5 ms sleep between them keeps their times
		// apart, so the completed filter lists the later one, 旧任务, first.
		String older = id(callAs(me, "task/add.ashx", "title", "更早的任务", "receiveid", (String) me.get("id")));
		callAs(me, "task/status.ashx", "taskid", older, "status", "2");
		Thread.sleep(5);
		String old = id(callAs(me, "task/add.ashx", "title", "旧任务", "receiveid", (String) me.get("id")));
		callAs(me, "task/status.ashx", "taskid", old, "status", "2");
		// A task with repeattype 1 that repeats until three days from now; it stays out of the
		// list until the repeat option is picked.
		callAs(me, "task/add.ashx", "title", "日报", "receiveid", (String) me.get("id"), "start", at(DAY),
				"end", at(DAY + HOUR), "repeattype", "1", "repeattime", at(3 * DAY).substring(0, 10));
		// Li assigns this task to Li, so it never shows in my list.
		callAs(li, "task/add.ashx", "title", "别人的事", "receiveid", (String) li.get("id"));
		signIn(phone, "secret1");

		Activity feed = openTab(R.id.rb_main_work, "work");
		ListView rows = (ListView) feed.findViewById(R.id.rlv_teamdiscuss_list_data);
		// Waits for more than four feed rows before clicking position 1, the entry that opens the
		// to-do list.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 4);
		rows.performItemClick(null, 1, 1);
		TodoListActivity todos = start(TodoListActivity.class, shadowOf(feed).getNextStartedActivity());
		waitUntil(() -> names(todos).size() == 3);
		// The default view shows my open tasks and the event, without completed tasks, repeating
		// tasks or Li's own work.
		assertEquals(Arrays.asList("审合同", "周会", "写方案"), names(todos));

		click(todos, R.id.rl_todo_list_pick);
		filter(todos, R.id.rb_todos_completed);
		filter(todos, R.id.tv_todos_condition_sure);
		waitUntil(() -> names(todos).size() == 2);
		assertEquals(Arrays.asList("旧任务", "更早的任务"), names(todos));

		click(todos, R.id.rl_todo_list_pick);
		filter(todos, R.id.rb_todos_underway);
		filter(todos, R.id.tv_todos_condition_sure);
		waitUntil(() -> names(todos).size() == 3);
		click(todos, R.id.rl_todo_list_pick);
		// Picking the repeat option changes the list without the confirm button and puts the
		// repeating task 日报 in front.
		filter(todos, R.id.rl_todos_repeat);
		waitUntil(() -> names(todos).size() == 4);
		assertEquals(Arrays.asList("日报", "审合同", "周会", "写方案"), names(todos));

		ListView list = (ListView) todos.findViewById(R.id.rlv_todo_list_data);
		// Header rows count in item positions, so the header count plus 3 is the fourth data row,
		// 写方案.
		int row = list.getHeaderViewsCount() + 3;
		list.performItemClick(null, row, row);
		Intent chat = shadowOf(todos).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the task id as teamdiscussid, together with datatype 1.
		assertEquals(plan, chat.getSerializableExtra("teamdiscussid").toString());
		assertEquals(1, chat.getIntExtra("datatype", -1));
		ChatActivity thread = start(ChatActivity.class, chat);
		waitUntil(() -> ChatActivityTest.rows(thread).size() == 1);
		assertEquals("写方案", ((TextView) thread.findViewById(R.id.tv_chat_title)).getText().toString());
		assertEquals("启动了任务（状态：进行中）", ChatActivityTest.rows(thread).get(0).getText());
	}

	@Test
	public void anEmptyListSaysWhoseWorkIsMissing() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "空闲企业");
		Map<String, Object> li = signUp(newPhone(), "李四", "secret1", "空闲企业");
		signIn(phone, "secret1");
		// Started with no extras, the screen shows the signed-in user's own list.
		TodoListActivity mine = start(TodoListActivity.class);
		TextView empty = (TextView) mine.findViewById(R.id.tv_todo_list_nodata);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("天哪，太不可思议了，你居然完成了所有工作！休息一下，或者为自己接下来的工作创建一个任务吧。", empty.getText().toString());
		click(mine, R.id.rl_todo_list_pick);
		filter(mine, R.id.rb_todos_completed);
		filter(mine, R.id.tv_todos_condition_sure);
		waitUntil(() -> "已经完成的工作记得要及时设置“已完成”哦!".equals(empty.getText().toString()));

		// Loads Li through the User model by id and passes it as the "user" extra. This switches
		// the screen to Li's list: a different empty text, a title with Li's name, and the
		// relations view hidden.
		User sub = new User(mine).findOne(java.util.UUID.fromString((String) li.get("id")));
		TodoListActivity theirs = start(TodoListActivity.class, new Intent().putExtra("user", sub));
		TextView none = (TextView) theirs.findViewById(R.id.tv_todo_list_nodata);
		waitUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("还没有给Ta安排工作哦，试着将任务、活动分配给Ta吧!", none.getText().toString());
		assertEquals("李四的待办事项", ((TextView) theirs.findViewById(R.id.tv_todos_title)).getText().toString());
		assertEquals(View.GONE, theirs.findViewById(R.id.tv_todo_list_relations).getVisibility());
	}
}
