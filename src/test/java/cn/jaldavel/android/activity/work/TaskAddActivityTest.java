/*
 * Tests drive the task-creation screen and then read the server's "task", "remind" and "file"
 * tables. They cover validation, a weekly repeating task with a responsible person, a participant
 * and a reminder, uploading and removing an attachment, privacy, team tasks, repeat spacing, and
 * the default start late in the evening. The form is filled with the base-class helpers type,
 * click, pickDate, choose and popup. Expected times come from at() in the base class's year Y, and
 * tasks() orders each user's tasks by start so occurrences can be checked by index.
 */
package cn.jaldavel.android.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;

public class TaskAddActivityTest extends TaskEventTestBase {

	private static long at(int month, int day, int hour, int minute) {
		// The month is 1-based here, while GregorianCalendar takes it 0-based, hence the minus
		// one. Seconds and milliseconds are zero, in the default time zone, so at(3, 9, 9, 0) is 9
		// March of year Y at 09:00. Days past the month's end roll over because the calendar is
		// lenient.
		return new GregorianCalendar(Y, month - 1, day, hour, minute).getTimeInMillis();
	}

	/** The server's tasks created by that user, earliest start first. */
	private static List<Map<String, Object>> tasks(Map<String, Object> creator) {
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> t : server.store.table("task").values()) {
			if (creator.get("id").equals(t.get("uid"))) {
				all.add(t);
			}
		}
		// The cast requires start to be stored as a Long; sorting by it puts repeated occurrences
		// in date order.
		all.sort(Comparator.comparing(t -> (Long) t.get("start")));
		return all;
	}

	private static TaskAddActivity fromMainMenu() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_main_add);
		((ListView) main.findViewById(R.id.lv_popwindow_add)).performItemClick(null, 0, 0);
		// Row 0 of the main add popup list starts the task screen, which is then started from the
		// intent the main screen recorded.
		return start(TaskAddActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void publishesAWeeklyTaskWithResponsibleParticipantAndReminder() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "任务一部");
		Map<String, Object> lead = signUp(newPhone(), "赵六", "secret1", "任务一部");
		Map<String, Object> member = signUp(newPhone(), "孙七", "secret1", "任务一部");
		signIn(phone, "secret1");
		TaskAddActivity add = fromMainMenu();
		assertEquals("发任务", text(add, R.id.tv_add_task_title));

		// An empty name is refused before anything is sent, so no task may exist yet.
		click(add, R.id.tv_add_task_release);
		toast("任务名称不能为空。");
		assertTrue(tasks(me).isEmpty());

		type(add, R.id.et_add_task_taskname, "周报汇总");
		type(add, R.id.et_add_task_des, "每周一交");
		click(add, R.id.ll_add_task_start);
		// pickDate takes year, month, day, hour and minute in the same order as at(), with a
		// 1-based month.
		pickDate(Y, 3, 2, 9, 0);
		click(add, R.id.ll_add_task_end);
		pickDate(Y, 3, 2, 17, 30);
		click(add, R.id.tv_add_task_addadmin);
		choose(add, "赵六");
		click(add, R.id.tv_add_task_addjoiner);
		choose(add, "孙七");
		click(add, R.id.ll_add_task_notify);
		pickDate(Y, 3, 2, 8, 45);
		click(add, R.id.rl_add_task_isrepeat);
		click(add, R.id.ll_add_task_repeattype);
		popup(R.id.tv_repeattype_week);
		click(add, R.id.ll_add_task_repeattime);
		// With a start on 2 March, a weekly repeat and a deadline of 23 March, occurrences fall on
		// 2, 9, 16 and 23 March. The deadline day is included, which gives the four tasks asserted
		// below.
		pickDate(Y, 3, 23, 0, 0);
		assertTrue(text(add, R.id.tv_add_task_admin).startsWith("赵六["));
		assertEquals("已选择1位参与者（点击查看）", text(add, R.id.tv_add_task_joiner));
		assertEquals("每周", text(add, R.id.tv_add_task_repeattype));
		click(add, R.id.tv_add_task_release);
		toast("发布成功");
		assertTrue(add.isFinishing());

		List<Map<String, Object>> tasks = tasks(me);
		assertEquals(4, tasks.size());
		for (int week = 0; week < 4; week++) {
			Map<String, Object> t = tasks.get(week);
			assertEquals("周报汇总", t.get("title"));
			assertEquals("每周一交", t.get("text"));
			assertEquals(me.get("id"), t.get("uid"));
			assertEquals(lead.get("id"), t.get("tuid"));
			// Participants are stored as a comma-prefixed id list, so one participant gives
			// ",<id>".
			assertEquals("," + member.get("id"), t.get("atuids"));
			assertEquals(2, t.get("repeattype"));
			// Every occurrence, including the first, carries the first occurrence's id as
			// repeatid.
			assertEquals(tasks.get(0).get("id"), t.get("repeatid"));
			assertEquals(at(3, 2 + 7 * week, 9, 0), t.get("start"));
			assertEquals(at(3, 2 + 7 * week, 17, 30), t.get("end"));
		}
		// Each occurrence gets its own reminder, 15 minutes before its 09:00 start. Sorting
		// reminders by time pairs them index by index with the tasks sorted by start.
		List<Map<String, Object>> reminders = new ArrayList<>(server.store.table("remind").values());
		reminders.sort(Comparator.comparing(r -> (Long) r.get("time")));
		assertEquals(4, reminders.size());
		for (int week = 0; week < 4; week++) {
			assertEquals(me.get("id"), reminders.get(week).get("uid"));
			assertEquals(tasks.get(week).get("id"), reminders.get(week).get("infoid"));
			assertEquals(at(3, 2 + 7 * week, 8, 45), reminders.get(week).get("time"));
		}
	}

	@Test
	public void uploadsAPictureRemovesItAndPublishesWithAnother() throws Exception {
		Map<String, Object> me = signUp0(newPhone());
		// The screen is started without an intent, which is enough for a plain task.
		TaskAddActivity add = start(TaskAddActivity.class);
		type(add, R.id.et_add_task_taskname, "整理图纸");

		click(add, R.id.ll_add_task_attachment);
		attachPicture(add, "draft.png");
		waitUntil(() -> "draft.png".equals(text(add, R.id.tv_add_task_attachment_name)));
		assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_task_attachment_info).getVisibility());
		Map<String, Object> draft = fileOf(me);
		// The upload happens as soon as the picture is picked. The record holds the bytes and
		// stays temp until a task is published with it.
		assertTrue(((byte[]) draft.get("bytes")).length > 0);
		assertEquals(true, draft.get("temp"));

		// Deleting the attachment removes the record on the server and shows the attach row again.
		click(add, R.id.ib_add_task_delete_attachment);
		toast("删除成功");
		assertEquals(null, fileOf(me));
		assertEquals(View.VISIBLE, add.findViewById(R.id.ll_add_task_attachment).getVisibility());

		click(add, R.id.ll_add_task_attachment);
		attachPicture(add, "final.png");
		waitUntil(() -> "final.png".equals(text(add, R.id.tv_add_task_attachment_name)));
		click(add, R.id.tv_add_task_release);
		toast("发布成功");
		Map<String, Object> file = fileOf(me);
		Map<String, Object> task = tasks(me).get(0);
		assertEquals(file.get("id"), task.get("fid"));
		// The task stores the base name and extension separately, and publishing clears the file's
		// temp flag.
		assertEquals("final", task.get("fn"));
		assertEquals("png", task.get("ft"));
		assertEquals(false, file.get("temp"));
	}

	@Test
	public void privateTasksStayHiddenFromColleaguesNotInvolved() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "王五", "secret1", "任务三部");
		Map<String, Object> other = signUp(newPhone(), "孙七", "secret1", "任务三部");
		signIn(phone, "secret1");
		TaskAddActivity open = start(TaskAddActivity.class);
		type(open, R.id.et_add_task_taskname, "公开任务");
		click(open, R.id.tv_add_task_release);
		toast("发布成功");

		TaskAddActivity closed = start(TaskAddActivity.class);
		type(closed, R.id.et_add_task_taskname, "私密任务");
		// Tapping the privacy setting shows the public and private choices.
		click(closed, R.id.ll_add_task_public_setting);
		assertEquals(View.VISIBLE, closed.findViewById(R.id.ll_add_task_ispublic).getVisibility());
		click(closed, R.id.rb_add_task_private);
		assertEquals("隐私设置-仅发起者、参与者可见", text(closed, R.id.tv_add_task_public_setting));
		click(closed, R.id.tv_add_task_release);
		toast("发布成功");

		for (Map<String, Object> t : tasks(me)) {
			// Only the public task's info call succeeds for a colleague who is not involved. The
			// assertion maps a successful call to "公开任务" and a refused one to "私密任务".
			String seen = callAs(other, "task/info.ashx", "taskid", (String) t.get("id"));
			assertEquals(t.get("title"), seen.contains("\"issuccess\":true") ? "公开任务" : "私密任务");
		}
		String feed = callAs(other, "user/shares.ashx", "thispage", "1", "pagesize", "20");
		assertTrue(feed.contains("公开任务"));
		assertFalse(feed.contains("私密任务"));
	}

	@Test
	public void publishesATeamTaskFromTheTeamSpaceSeenOnlyByItsMembers() throws Exception {
		// Appending the phone gives each run its own enterprise, so the three users here are its
		// only members.
		String phone = newPhone(), enterprise = "任务小组" + phone;
		Map<String, Object> me = signUp(phone, "王五", "secret1", enterprise);
		Map<String, Object> member = signUp(newPhone(), "孙七", "secret1", enterprise);
		Map<String, Object> outsider = signUp(newPhone(), "周八", "secret1", enterprise);
		signIn(phone, "secret1");
		String made = callAs(me, "team/add.ashx", "name", "研发小组");
		// The new team id is the value after "data":" (eight characters) up to the last quote in
		// the response.
		String teamid = made.substring(made.indexOf("\"data\":\"") + 8, made.lastIndexOf('"'));
		((List<Object>) server.store.table("team").get(teamid).get("joins")).add(member.get("id"));

		TeamGroupDataActivity space = start(TeamGroupDataActivity.class, new Intent()
				.putExtra("teamgroupid", UUID.fromString(teamid)).putExtra("teamgrouptype", 1)
				.putExtra("teamgroupname", "研发小组"));
		// The menu icon is clicked on every poll until the latest popup window is showing, because
		// a single click may come before the screen is ready.
		waitUntil(() -> {
			click(space, R.id.iv_teamgroup_data_condition);
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return menu != null && menu.isShowing();
		});
		popup(R.id.ll_project_menu_add_task);
		TaskAddActivity add = start(TaskAddActivity.class, shadowOf(space).getNextStartedActivity());
		type(add, R.id.et_add_task_taskname, "小组任务");
		click(add, R.id.tv_add_task_release);
		toast("发布成功");

		Map<String, Object> task = tasks(me).get(0);
		assertEquals(teamid, task.get("gid"));
		// A task created from the team space records the team id and a group type of 1, matching
		// the teamgrouptype extra.
		assertEquals(1, task.get("gt"));
		assertEquals(true, task.get("ispublic"));
		// A team member sees the task with the team's name, while a colleague outside the team is
		// refused.
		assertTrue(callAs(member, "task/info.ashx", "taskid", (String) task.get("id")).contains("\"gn\":\"研发小组\""));
		assertTrue(callAs(outsider, "task/info.ashx", "taskid", (String) task.get("id")).contains("\"issuccess\":false"));

		TaskInfoActivity info = start(TaskInfoActivity.class,
				new Intent().putExtra("pid", UUID.fromString((String) task.get("id"))));
		waitUntil(() -> text(info, R.id.tv_task_info_name).length() > 0);
		// The info screen labels the task as coming from the team, and tapping that label opens
		// the team space again with the same id and type.
		assertEquals("来自小组", text(info, R.id.tv_task_info_from_des));
		assertEquals("研发小组", text(info, R.id.tv_task_info_from));
		click(info, R.id.ll_task_info_from);
		Intent back = shadowOf(info).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(teamid, back.getSerializableExtra("teamgroupid").toString());
		assertEquals(1, back.getIntExtra("teamgrouptype", 0));
	}

	@Test
	public void checksNameDatesDescriptionReminderAndRepeatBeforeSending() {
		Map<String, Object> me = signUp0(newPhone());
		TaskAddActivity add = start(TaskAddActivity.class);
		// The name is the ten-character run repeated five times plus one more character: 51
		// characters, one over the 50 limit.
		type(add, R.id.et_add_task_taskname, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		click(add, R.id.tv_add_task_release);
		toast("任务名称不能超过50字。");

		type(add, R.id.et_add_task_taskname, "检查");
		click(add, R.id.ll_add_task_start);
		pickDate(Y, 5, 10, 9, 0);
		click(add, R.id.ll_add_task_end);
		// The end is set a day before the start, which the release check refuses.
		pickDate(Y, 5, 9, 9, 0);
		click(add, R.id.tv_add_task_release);
		toast("结束时间不能小于开始时间。");

		click(add, R.id.ll_add_task_end);
		pickDate(Y, 5, 10, 18, 0);
		// A string of 301 NUL characters is turned into 301 copies of '字', one over the
		// description limit.
		type(add, R.id.et_add_task_des, new String(new char[301]).replace('\0', '字'));
		assertEquals("301/300", text(add, R.id.tv_add_task_descount));
		click(add, R.id.tv_add_task_release);
		toast("任务描述不能超过300个汉字。");

		type(add, R.id.et_add_task_des, "说明");
		click(add, R.id.ll_add_task_notify);
		// A reminder four years before Y lies in the past and is refused.
		pickDate(Y - 4, 5, 10, 8, 0);
		click(add, R.id.tv_add_task_release);
		toast("提醒时间不能小于当前时间。");

		// Deleting the reminder resets it to "不提醒", so the past time no longer blocks release.
		click(add, R.id.iv_add_task_delete_notify);
		assertEquals("不提醒", text(add, R.id.tv_add_task_notify));
		click(add, R.id.rl_add_task_isrepeat);
		click(add, R.id.ll_add_task_repeattype);
		popup(R.id.tv_repeattype_day);
		click(add, R.id.tv_add_task_release);
		// A repeating task without a deadline is refused, the release button stays enabled after
		// the refusal, and none of the refused attempts stored a task.
		toast("请选择周期截止日期。");
		assertTrue(add.findViewById(R.id.tv_add_task_release).isEnabled());
		assertTrue(tasks(me).isEmpty());

		click(add, R.id.ib_add_task_back);
		// Going back with unsaved input asks for confirmation, and only confirming finishes the
		// screen.
		assertEquals("数据未保存，确定要退出编辑吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		assertTrue(add.isFinishing());
	}

	@Test
	public void repeatChoicesSpaceTheOccurrencesUpToTheDeadline() {
		Map<String, Object> me = signUp0(newPhone());
		// Each row holds the popup choice, the spacing in days and the expected number of tasks.
		int[][] choices = { { R.id.tv_repeattype_day, 1, 3 }, { R.id.tv_repeattype_twoweeks, 14, 3 },
				{ R.id.tv_repeattype_no, 0, 1 } };
		for (int[] choice : choices) {
			// The previous iteration's tasks are removed first, so the count and start times below
			// only see this choice's tasks.
			server.store.table("task").values().removeIf(t -> me.get("id").equals(t.get("uid")));
			TaskAddActivity add = start(TaskAddActivity.class);
			type(add, R.id.et_add_task_taskname, "巡检");
			click(add, R.id.ll_add_task_start);
			pickDate(Y, 7, 1, 9, 0);
			click(add, R.id.ll_add_task_end);
			pickDate(Y, 7, 1, 10, 0);
			click(add, R.id.rl_add_task_isrepeat);
			click(add, R.id.ll_add_task_repeattype);
			// Daily repeat with a 29 July deadline is set first, so each choice replaces an
			// existing repeat setting.
			popup(R.id.tv_repeattype_day);
			click(add, R.id.ll_add_task_repeattime);
			pickDate(Y, 7, 29, 0, 0);
			click(add, R.id.ll_add_task_repeattype);
			popup(choice[0]);
			if (choice[1] == 0) {
				assertEquals("一律不", text(add, R.id.tv_add_task_repeattype));
				// Choosing no repeat resets the type label to "一律不" and the deadline label to
				// "设置截止时间", and the earlier deadline no longer applies.
				assertEquals("设置截止时间", text(add, R.id.tv_add_task_repeattime));
			} else {
				click(add, R.id.ll_add_task_repeattime);
				// The deadline is two spacings after 1 July: daily gives 3 July and tasks on 1, 2
				// and 3 July; every two weeks gives 29 July and tasks on 1, 15 and 29 July.
				pickDate(Y, 7, 1 + 2 * choice[1], 0, 0);
			}
			click(add, R.id.tv_add_task_release);
			toast("发布成功");
			List<Map<String, Object>> tasks = tasks(me);
			assertEquals(choice[2], tasks.size());
			for (int i = 0; i < tasks.size(); i++) {
				assertEquals(at(7, 1 + i * choice[1], 9, 0), tasks.get(i).get("start"));
			}
		}
	}

	/** Signs a lone user up and in; returns the user's record. */
	private static Map<String, Object> signUp0(String phone) {
		Map<String, Object> me;
		try {
			// The enterprise name includes the phone, so the user has no colleagues. The checked
			// exception is wrapped so tests without a throws clause can call this.
			me = signUp(phone, "王五", "secret1", "任务四部" + phone);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		signIn(phone, "secret1");
		return me;
	}

	/** The file record the user uploaded, or null. */
	private static Map<String, Object> fileOf(Map<String, Object> user) {
		// The first record in the table's iteration order that belongs to the user is returned, so
		// callers rely on the user having at most one file.
		for (Map<String, Object> f : server.store.table("file").values()) {
			if (user.get("id").equals(f.get("uid"))) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void atHalfPastElevenTheStartDefaultsToMidnightOfTheNextDay() throws Exception {
		signUp0(newPhone());
		// A one-element array holds the screen because the lambda cannot assign a local variable.
		TaskAddActivity[] add = new TaskAddActivity[1];
		// The screen is started while the local clock reads 23:30. The returned date text is used
		// as the prefix: the start must default to 0:00 and the end to 18:00 of that date.
		String tomorrow = atLocalTime(23, 30, () -> add[0] = start(TaskAddActivity.class));
		assertEquals(tomorrow + " 0:00", text(add[0], R.id.tv_add_task_start));
		assertEquals(tomorrow + " 18:00", text(add[0], R.id.tv_add_task_end));
	}
}
