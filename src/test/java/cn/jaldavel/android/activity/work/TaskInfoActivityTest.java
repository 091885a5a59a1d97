/*
 * Drives TaskInfoActivity against the test server, whose store the tests read directly. Each test
 * builds a team, creates a task through task/add.ashx, opens the detail screen by the task's id,
 * acts through the shared helpers, and then checks both the screen's text and the rows in
 * server.store. A repeating task is stored as one "task" row per occurrence, so occurrences()
 * sorts those rows by start to let a test address the first, third and so on. All dates fall in
 * year Y, so they stay in the future, and at() turns the same fields into the millisecond value
 * the store keeps.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

public class TaskInfoActivityTest extends TaskEventTestBase {

	/**
	 * Sign-up results of the four team members; tests read their "id" and "phonenum" entries, and
	 * callAs uses them to act as that member.
	 */
	private Map<String, Object> me, zhao, sun, zhou;

	/** Four colleagues of a new enterprise; the first one signs in. */
	private void team() throws Exception {
		// The enterprise name is built from the first member's phone, so these four share an
		// enterprise of their own; a later test rebuilds the same name from me's "phonenum" to add
		// a fifth colleague.
		String phone = newPhone(), enterprise = "任务详情" + phone;
		me = signUp(phone, "王五", "secret1", enterprise);
		zhao = signUp(newPhone(), "赵六", "secret1", enterprise);
		sun = signUp(newPhone(), "孙七", "secret1", enterprise);
		zhou = signUp(newPhone(), "周八", "secret1", enterprise);
		// Only me signs in, so every screen acts as me; the others act only through callAs.
		signIn(phone, "secret1");
	}

	/** The occurrences of the task of that title, earliest first. */
	private static List<Map<String, Object>> occurrences(String title) {
		List<Map<String, Object>> all = new ArrayList<>();
		// Matching by title gathers every occurrence of a repeating task, because each occurrence
		// is its own row carrying the same title.
		for (Map<String, Object> t : server.store.table("task").values()) {
			if (title.equals(t.get("title"))) {
				all.add(t);
			}
		}
		// Sorting by the start millis puts the earliest occurrence at index 0; the cast relies on
		// "start" being stored as a Long, the same type at() produces.
		all.sort(Comparator.comparing(t -> (Long) t.get("start")));
		return all;
	}

	private static TaskInfoActivity open(String id) {
		TaskInfoActivity info = start(TaskInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString(id)));
		// The screen fills its fields only after loading the task, so waiting for a non-empty name
		// keeps later clicks from acting on an empty screen.
		waitUntil(() -> text(info, R.id.tv_task_info_name).length() > 0);
		return info;
	}

	private static long at(int month, int day, int hour, int minute) {
		// GregorianCalendar months are zero-based, so at(5, 10, 8, 30) builds Y, month index 4,
		// the 10th, 08:30 local time; pickDate uses the same 1-12 months.
		return new GregorianCalendar(Y, month - 1, day, hour, minute).getTimeInMillis();
	}

	/** The server's reminder of that task, or null. */
	private static Map<String, Object> remindOf(Map<String, Object> task) {
		for (Map<String, Object> r : server.store.table("remind").values()) {
			// A reminder points at its task through "infoid"; null here means the task has no
			// reminder row at all.
			if (task.get("id").equals(r.get("infoid"))) {
				return r;
			}
		}
		return null;
	}

	private static String name(GridView grid, int position) {
		return ((User) grid.getAdapter().getItem(position)).getName();
	}

	@Test
	public void opensFromTheDiscussionIconAndRenamesOneOccurrenceButDescribesAll() throws Exception {
		team();
		// repeattype 1 from the 1st to the 3rd of April makes three daily occurrences, and the
		// screen labels the task as repeating daily.
		callAs(me, "task/add.ashx", "title", "晨会纪要", "description", "旧描述", "start", Y + "-04-01 09:00:00",
				"end", Y + "-04-01 10:00:00", "repeattype", "1", "repeattime", Y + "-04-03 00:00:00");
		// Going feed row, then discussion, then its settings icon must land on TaskInfoActivity.
		Intent detail = infoFromChat(feedRow("晨会纪要"));
		assertEquals(TaskInfoActivity.class.getName(), detail.getComponent().getClassName());
		TaskInfoActivity info = start(TaskInfoActivity.class, detail);
		waitUntil(() -> text(info, R.id.tv_task_info_name).equals("晨会纪要"));
		assertEquals("每天重复", text(info, R.id.tv_task_info_repeat));

		click(info, R.id.rl_task_info_name);
		editText(info, "晨会纪要（一）");
		// Editing a repeating task asks through a pop-up how far the change reaches; "only this"
		// renames one row and leaves the other two under the old title.
		popup(R.id.rb_repeat_modify_onlythis);
		popup(R.id.tv_repeat_modify_ok);
		toast("操作成功。");
		assertEquals("晨会纪要（一）", text(info, R.id.tv_task_info_name));
		assertEquals(1, occurrences("晨会纪要（一）").size());
		assertEquals(2, occurrences("晨会纪要").size());

		click(info, R.id.ll_task_info_des);
		editText(info, "新描述");
		// With "this and later" every row must carry the new description, so rows under both the
		// new and the old title are gathered before checking.
		popup(R.id.rb_repeat_modify_laterall);
		popup(R.id.tv_repeat_modify_ok);
		toast("操作成功。");
		assertEquals("新描述", text(info, R.id.tv_task_info_des));
		List<Map<String, Object>> all = occurrences("晨会纪要（一）");
		all.addAll(occurrences("晨会纪要"));
		for (Map<String, Object> t : all) {
			assertEquals("新描述", t.get("text"));
		}
	}

	@Test
	public void changesStatusReminderAndDates() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "采购清单", "start", Y + "-05-10 09:00:00", "end", Y + "-05-12 18:00:00");
		Map<String, Object> task = occurrences("采购清单").get(0);
		TaskInfoActivity info = open((String) task.get("id"));

		click(info, R.id.rl_task_info_status);
		// Toggling status needs a confirmation; the first toggle sets status 2 with progress 100,
		// the second brings status back to 0.
		assertEquals("您确定要将任务状态改为“已完成”？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		toast("操作成功。");
		assertEquals("已完成", text(info, R.id.tv_task_info_status));
		// The task map was read before the edit and is not read again, so these checks rely on the
		// server updating the stored map in place.
		assertEquals(2, task.get("status"));
		assertEquals(100, task.get("progress"));
		click(info, R.id.rl_task_info_status);
		confirm();
		toast("操作成功。");
		assertEquals("进行中", text(info, R.id.tv_task_info_status));
		assertEquals(0, task.get("status"));

		click(info, R.id.ll_task_info_remind);
		// The reminder at 08:30 on May 10 comes before the task's 09:00 start and is still
		// accepted.
		pickDate(Y, 5, 10, 8, 30);
		toast("操作成功。");
		assertEquals(Y + "/05/10 08:30", text(info, R.id.tv_task_info_remind));
		assertEquals(at(5, 10, 8, 30), remindOf(task).get("time"));
		// Deleting the reminder removes its row entirely, which remindOf reports as null.
		click(info, R.id.iv_task_info_remind_delete);
		toast("操作成功。");
		assertEquals("未设置", text(info, R.id.tv_task_info_remind));
		assertNull(remindOf(task));

		click(info, R.id.rl_task_info_start);
		// The new start, May 9 14:00, precedes the old end, and the new end, May 13, follows the
		// new start, so neither hits the order checks tested further down.
		pickDate(Y, 5, 9, 14, 0);
		toast("操作成功。");
		click(info, R.id.rl_task_info_end);
		pickDate(Y, 5, 13, 12, 0);
		toast("操作成功。");
		assertEquals(Y + "/05/09 14:00", text(info, R.id.tv_task_info_start));
		assertEquals(Y + "/05/13 12:00", text(info, R.id.tv_task_info_end));
		assertEquals(at(5, 9, 14, 0), task.get("start"));
		assertEquals(at(5, 13, 12, 0), task.get("end"));
	}

	@Test
	public void addsAndRemovesMembersAndHandsTheTaskOver() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "合同审核", "start", Y + "-06-01 09:00:00", "end", Y + "-06-02 18:00:00");
		Map<String, Object> task = occurrences("合同审核").get(0);
		TaskInfoActivity info = open((String) task.get("id"));
		GridView grid = info.findViewById(R.id.gv_task_info_joiner);
		// Position 0 holds the owner, and clicking position 1 opens the colleague chooser; the
		// cell count includes cells that are not members.
		assertEquals("王五", name(grid, 0));
		assertEquals(2, grid.getAdapter().getCount());

		grid.performItemClick(null, 1, 0);
		choose(info, "赵六", "孙七");
		toast("操作成功。");
		String members = (String) task.get("atuids");
		// "atuids" is a comma-led list such as ",a,b"; splitting it gives an empty first piece, so
		// length minus one is the member count, 2 here.
		assertEquals(2, members.split(",").length - 1);
		assertTrue(members.contains("," + zhao.get("id")) && members.contains("," + sun.get("id")));
		assertEquals(5, grid.getAdapter().getCount());
		// The test does not rely on the order of the two picked colleagues, so it finds which of
		// positions 1 and 2 holds zhao.
		int zhaoAt = "赵六".equals(name(grid, 1)) ? 1 : 2;
		assertEquals("赵六", name(grid, zhaoAt));

		// The delete icon is reached by asking the adapter for that cell's view and clicking
		// inside it; afterwards only sun remains, as ",id".
		grid.getAdapter().getView(zhaoAt, null, grid).findViewById(R.id.iv_task_info_joiner_delete).performClick();
		idle();
		toast("操作成功。");
		assertEquals("," + sun.get("id"), task.get("atuids"));
		assertEquals("孙七", name(grid, 1));
		assertEquals(4, grid.getAdapter().getCount());

		// Clicking the owner cell and choosing zhou hands the task over: "tuid" becomes zhou's id
		// and zhou takes position 0.
		grid.performItemClick(null, 0, 0);
		choose(info, "周八");
		toast("操作成功。");
		assertEquals(zhou.get("id"), task.get("tuid"));
		assertEquals("周八", name(grid, 0));
		// Checks the handover from zhou's side, through the server's task/info.ashx answer.
		assertTrue(callAs(zhou, "task/info.ashx", "taskid", (String) task.get("id")).contains("\"tun\":\"周八\""));
	}

	@Test
	public void showsATaskFromAColleagueNotYetOnThePhone() throws Exception {
		team();
		// A fifth member joins the same enterprise by rebuilding its name, then creates a task
		// naming me in "atuids".
		Map<String, Object> li = signUp(newPhone(), "李九", "secret1", "任务详情" + me.get("phonenum"));
		callAs(li, "task/add.ashx", "title", "新人任务", "start", Y + "-06-05 09:00:00", "end", Y + "-06-06 18:00:00",
				"atuids", "," + me.get("id"));
		TaskInfoActivity info = open((String) occurrences("新人任务").get(0).get("id"));
		GridView grid = info.findViewById(R.id.gv_task_info_joiner);
		assertEquals(2, grid.getAdapter().getCount());
		// The owner is checked by id against the sign-up result; me follows as the only member.
		assertEquals(li.get("id"), ((User) grid.getAdapter().getItem(0)).getId().toString());
		assertEquals("王五", name(grid, 1));
	}

	@Test
	public void refusesDatesOutOfOrderPastRemindersAndBadTexts() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "年度预算", "start", Y + "-07-01 09:00:00", "end", Y + "-07-05 18:00:00");
		Map<String, Object> task = occurrences("年度预算").get(0);
		TaskInfoActivity info = open((String) task.get("id"));

		click(info, R.id.rl_task_info_start);
		// Each date is refused with its own toast: a start after the end, an end before the start,
		// and a reminder four years back; the store keeps the old start, end and no reminder.
		pickDate(Y, 7, 6, 9, 0);
		toast("开始时间不能大于结束时间");
		click(info, R.id.rl_task_info_end);
		pickDate(Y, 6, 30, 9, 0);
		toast("结束时间不能小于开始时间");
		click(info, R.id.ll_task_info_remind);
		pickDate(Y - 4, 7, 1, 8, 0);
		toast("提醒时间不能小于当前时间。");
		assertEquals(at(7, 1, 9, 0), task.get("start"));
		assertEquals(at(7, 5, 18, 0), task.get("end"));
		assertNull(remindOf(task));

		click(info, R.id.rl_task_info_name);
		// editText only passes a result back when the editor finishes; a refused text keeps it
		// open, so the title in the store stays unchanged.
		TeamDiscussUpdateTextActivity editor = editText(info, "");
		toast("任务名称不能为空。");
		assertFalse(editor.isFinishing());
		click(info, R.id.ll_task_info_des);
		// 301 copies of one character, one more than the description limit in the toast.
		editor = editText(info, new String(new char[301]).replace('\0', '字'));
		toast("任务描述长度不能大于300。");
		assertFalse(editor.isFinishing());
		assertEquals("年度预算", task.get("title"));
	}

	@Test
	public void addsAPictureAndDeletesIt() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "现场照片", "start", Y + "-08-01 09:00:00", "end", Y + "-08-01 18:00:00");
		Map<String, Object> task = occurrences("现场照片").get(0);
		TaskInfoActivity info = open((String) task.get("id"));

		// The empty-attachment row opens the attachment menu that attachPicture expects to be
		// showing.
		click(info, R.id.rl_task_info_attachment_no);
		attachPicture(info, "site.png");
		toast("操作成功。");
		assertEquals("site.png", text(info, R.id.tv_task_info_attachment_image_name));
		// The server keeps the attached name split at its dot, "site" and "png", and links the
		// file row through "fid".
		assertEquals("site", task.get("fn"));
		assertEquals("png", task.get("ft"));
		Map<String, Object> file = server.store.table("file").get(task.get("fid"));
		// Once attached, the file row is no longer marked temporary.
		assertEquals(false, file.get("temp"));
		assertEquals("site.png", file.get("name"));

		// The delete icon is used after a long press on the attachment row; confirming clears
		// "fid", removes the file row and shows the empty-attachment row again.
		info.findViewById(R.id.rl_task_info_attachment).performLongClick();
		click(info, R.id.iv_task_info_attachment_delete);
		confirm();
		toast("操作成功。");
		assertNull(task.get("fid"));
		assertNull(server.store.table("file").get(file.get("id")));
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_task_info_attachment_no).getVisibility());
	}

	@Test
	public void deletesASingleTaskAndClosesItsDiscussion() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "临时任务", "start", Y + "-09-01 09:00:00", "end", Y + "-09-01 18:00:00");
		Intent chat = feedRow("临时任务");
		ChatActivity discussion = start(ChatActivity.class, chat);
		waitUntil(() -> text(discussion, R.id.tv_chat_title).length() > 0);
		click(discussion, R.id.iv_chat_setting);
		// The steps of infoFromChat are written out here because the test needs the discussion
		// activity itself, to check that it finishes too.
		TaskInfoActivity info = start(TaskInfoActivity.class, shadowOf(discussion).getNextStartedActivity());
		waitUntil(() -> text(info, R.id.tv_task_info_name).length() > 0);

		click(info, R.id.btn_task_info_delete);
		assertEquals("确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		toast("删除成功");
		assertTrue(occurrences("临时任务").isEmpty());
		assertTrue(info.isFinishing());
		// Deleting a non-repeating task finishes both the detail screen and the discussion that
		// opened it.
		assertTrue(discussion.isFinishing());
	}

	@Test
	public void deletesThisOneThisAndLaterOrAllOccurrences() throws Exception {
		team();
		// Daily from the 1st to the 5th gives the five rows checked below; the weekly task is used
		// only for the "all" case.
		callAs(me, "task/add.ashx", "title", "日报", "start", Y + "-10-01 09:00:00", "end", Y + "-10-01 10:00:00",
				"repeattype", "1", "repeattime", Y + "-10-05 00:00:00");
		callAs(me, "task/add.ashx", "title", "周报", "start", Y + "-10-01 09:00:00", "end", Y + "-10-01 10:00:00",
				"repeattype", "2", "repeattime", Y + "-10-15 00:00:00");
		List<Map<String, Object>> daily = occurrences("日报");
		assertEquals(5, daily.size());

		// The third occurrence is opened through the to-do list's intent; deleting "this and
		// later" from index 2 leaves indexes 0 and 1.
		TaskInfoActivity third = start(TaskInfoActivity.class, infoFromChat(chatOf((String) daily.get(2).get("id"), 1)));
		waitUntil(() -> text(third, R.id.tv_task_info_name).length() > 0);
		click(third, R.id.btn_task_info_delete);
		popup(R.id.rb_repeat_delete_laterall);
		popup(R.id.tv_repeat_delete_ok);
		toast("删除成功");
		assertEquals(daily.subList(0, 2), occurrences("日报"));

		TaskInfoActivity first = open((String) daily.get(0).get("id"));
		click(first, R.id.btn_task_info_delete);
		// OK is pressed without picking an option, and only the opened occurrence is deleted,
		// leaving the one at index 1.
		popup(R.id.tv_repeat_delete_ok);
		toast("删除成功");
		assertEquals(daily.subList(1, 2), occurrences("日报"));

		// Deleting "all" from the second weekly occurrence also removes the earlier one.
		TaskInfoActivity weekly = open((String) occurrences("周报").get(1).get("id"));
		click(weekly, R.id.btn_task_info_delete);
		popup(R.id.rb_repeat_delete_all);
		popup(R.id.tv_repeat_delete_ok);
		toast("删除成功");
		assertTrue(occurrences("周报").isEmpty());
	}

	@Test
	public void turningTheScreenShowsTheTaskAgain() throws Exception {
		team();
		callAs(me, "task/add.ashx", "title", "年报", "start", Y + "-03-01 09:00:00", "end", Y + "-03-02 18:00:00");
		// Built with a controller rather than start() so the test can recreate the activity, as a
		// rotation does, and check the name is shown again.
		ActivityController<TaskInfoActivity> screen = Robolectric.buildActivity(TaskInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString((String) occurrences("年报").get(0).get("id")))).setup();
		waitUntil(() -> text(screen.get(), R.id.tv_task_info_name).length() > 0);
		screen.recreate();
		idle();
		assertEquals("年报", text(screen.get(), R.id.tv_task_info_name));
	}
}
