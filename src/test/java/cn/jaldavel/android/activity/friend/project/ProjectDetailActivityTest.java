/*
 * Exercises the project detail screen for several viewers on one device. An admin edits the name,
 * status, dates and reminder. A user opens a colleague's project. Members and an outsider join,
 * leave, take over and follow. Each step acts on the screen, then waits until the server's project
 * row, read from server.store, and the screen text agree. Users are switched with signIn and a
 * fresh open. The dialog helpers act on whichever dialog is newest, so each must follow the click
 * that opens its dialog.
 */
package cn.jaldavel.android.activity.friend.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupUpdateTextActivity;
import cn.jaldavel.android.model.User;

public class ProjectDetailActivityTest extends AppTestBase {

	/**
	 * Waiting for the name text to match means the project has loaded before any row is tapped.
	 */
	private static ProjectDetailActivity open(String pid, String name) {
		ProjectDetailActivity screen = start(ProjectDetailActivity.class,
				new Intent().putExtra("projectid", UUID.fromString(pid)));
		waitUntil(() -> text(screen, R.id.tv_project_detail_name).equals(name));
		return screen;
	}

	/** Taps the positive button of the dialog on top. */
	private static void confirm(String message) {
		// Checking the message makes sure the intended dialog is the newest one before its
		// positive button is pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the day (days from today) in the date dialog on top and confirms it. */
	private static void pickDay(int days) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String day(int days) {
		// The L suffix makes the product a long: 25 days is 2,160,000,000 ms, which would overflow
		// an int.
		return new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis() + days * 86400000L);
	}

	private static List<String> members(ProjectDetailActivity screen) {
		return members((GridView) screen.findViewById(R.id.gv_project_detail_joiner));
	}

	@Test
	public void theAdminRenamesCompletesReopensAndDatesTheProject() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project Detail Co");
		String pid = newProject(a, "Apollo");
		Map<String, Object> p = server.store.table("project").get(pid);
		signIn(alice, "secret1");
		ProjectDetailActivity screen = open(pid, "Apollo");

		click(screen, R.id.rl_project_detail_name);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(TeamGroupUpdateTextActivity.class.getName(), edit.getComponent().getClassName());
		// Type 0 with the current name tells the shared text editor that it is editing a project
		// name.
		assertEquals(0, edit.getIntExtra("type", -1));
		assertEquals("Apollo", edit.getStringExtra("text"));
		TeamGroupUpdateTextActivity editor = start(TeamGroupUpdateTextActivity.class, edit);
		type(editor, R.id.et_teamdiscuss_update_content, "");
		click(editor, R.id.tv_teamdiscuss_update_sure);
		waitForToast("项目名称不能为空。");
		type(editor, R.id.et_teamdiscuss_update_content, "阿波罗登月");
		click(editor, R.id.tv_teamdiscuss_update_sure);
		waitForToast("修改成功。");
		assertEquals("阿波罗登月", p.get("name"));
		assertEquals(1, shadowOf(editor).getResultCode());
		// The editor's result code 1 and its intent are handed to the detail screen by hand, so
		// the screen can show the new name.
		shadowOf(screen).receiveResult(edit, 1, shadowOf(editor).getResultIntent());
		waitUntil(() -> text(screen, R.id.tv_project_detail_name).equals("阿波罗登月"));

		click(screen, R.id.rl_project_detail_status);
		// Status goes from 0 to 1 on completing and back to 0 on reopening, each after the dialog
		// is confirmed.
		confirm("确定要完成该项目?");
		waitForToast("操作成功。");
		assertEquals(1, p.get("status"));
		waitUntil(() -> text(screen, R.id.tv_project_detail_status).equals("已完成"));
		click(screen, R.id.rl_project_detail_status);
		confirm("确定要重新开启该项目?");
		waitUntil(() -> text(screen, R.id.tv_project_detail_status).equals("进行中"));
		assertEquals(0, p.get("status"));

		click(screen, R.id.rl_project_detail_end);
		// Yesterday is before the project start, so the new end is refused.
		pickDay(-1);
		waitForToast("结束时间不能小于开始时间");
		click(screen, R.id.rl_project_detail_end);
		pickDay(20);
		// Also waiting for the dialog to close keeps the next pickDay from picking up this same
		// dialog.
		waitUntil(() -> (day(20) + " 23:59:59").equals(p.get("end")) && !ShadowDialog.getLatestDialog().isShowing());
		click(screen, R.id.rl_project_detail_start);
		// Day 25 is after the new end on day 20, so it is refused; day 1 then fits between today
		// and the end.
		pickDay(25);
		waitForToast("开始时间不能大于结束时间");
		click(screen, R.id.rl_project_detail_start);
		pickDay(1);
		waitUntil(() -> (day(1) + " 00:00:00").equals(p.get("start")) && !ShadowDialog.getLatestDialog().isShowing());

		click(screen, R.id.ll_project_detail_remind);
		// A reminder two days back is refused; three days ahead is stored under the admin's id in
		// the row's reminds map.
		pickDay(-2);
		waitForToast("提醒时间不能小于当前时间。");
		click(screen, R.id.ll_project_detail_remind);
		pickDay(3);
		Map<?, ?> reminds = (Map<?, ?>) p.get("reminds");
		waitUntil(() -> reminds.containsKey(a.get("id")));
		assertTrue(reminds.get(a.get("id")).toString().startsWith(day(3)));
		waitUntil(() -> text(screen, R.id.tv_project_detail_remind).startsWith(day(3)));
		// The delete icon clears the reminder, which leaves the map empty and the row showing its
		// not-set text.
		click(screen, R.id.iv_project_detail_remind_delete);
		waitUntil(() -> reminds.isEmpty());
		waitUntil(() -> text(screen, R.id.tv_project_detail_remind).equals("未设置"));
	}

	@Test
	public void showsAProjectOfAColleagueNotYetOnThePhone() throws Exception {
		String alice = newPhone();
		signUp(alice, "Alice", "secret1", "Project Newcomer Co");
		signIn(alice, "secret1");
		Map<String, Object> d = signUp(newPhone(), "Dave", "secret1", "Project Newcomer Co");
		// Dave signs up after Alice has signed in, and the grid still resolves him as the single
		// member of the loaded project.
		ProjectDetailActivity screen = open(newProject(d, "Gemini"), "Gemini");
		GridView grid = (GridView) screen.findViewById(R.id.gv_project_detail_joiner);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(d.get("id"), ((User) grid.getAdapter().getItem(0)).getId().toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void membersJoinLeaveTheAdminHandsOverOthersFollowAndTheNewAdminDeletes() throws Exception {
		String alice = newPhone(), bob = newPhone(), carol = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project Members Co");
		Map<String, Object> b = signUp(bob, "Bob", "secret1", "Project Members Co");
		Map<String, Object> c = signUp(carol, "Carol", "secret1", "Project Members Co");
		String pid = newProject(a, "Apollo");
		Map<String, Object> p = server.store.table("project").get(pid);
		signIn(alice, "secret1");
		ProjectDetailActivity screen = open(pid, "Apollo");
		GridView grid = (GridView) screen.findViewById(R.id.gv_project_detail_joiner);
		// Tiles after the members are labelled +0 and, once other members exist, +1.
		assertEquals(Arrays.asList("Alice", "+0"), members(screen));

		// Position 1 is the +0 tile, which opens the friend picker with operatetype 4 to add
		// members.
		grid.performItemClick(null, 1, 0);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(FriendChooseActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(4, pick.getIntExtra("operatetype", -1));
		// The picker result for Bob and Carol adds both to joineds in that order.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, chosen(b, c));
		waitUntil(() -> members(screen).size() == 5);
		assertEquals(Arrays.asList("Alice", "Bob", "Carol", "+0", "+1"), members(screen));
		assertEquals(Arrays.asList(b.get("id"), c.get("id")), p.get("joineds"));

		// delete mode, then Carol's cross
		grid.performItemClick(null, 4, 0);
		// Tapping the +1 tile at position 4 switches to delete mode; the view at position 2 is
		// Carol's, and its cross removes her.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_task_info_joiner_delete).performClick();
		waitUntil(() -> members(screen).size() == 4);
		assertEquals(Arrays.asList("Alice", "Bob", "+0", "+1"), members(screen));
		assertEquals(Arrays.asList(b.get("id")), p.get("joineds"));

		// Position 0 is the admin's own tile, which opens the picker with operatetype 1 to hand
		// the project to the chosen user.
		grid.performItemClick(null, 0, 0);
		pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(1, pick.getIntExtra("operatetype", -1));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, chosen(b));
		waitUntil(() -> b.get("id").equals(p.get("uid")));
		// The former admin becomes an ordinary member in joineds.
		assertEquals(Arrays.asList(a.get("id")), p.get("joineds"));
		// Alice is now a member: no follow button, no delete
		waitUntil(() -> screen.findViewById(R.id.btn_project_detail_delete).getVisibility() == View.GONE);
		// The name row is disabled for anyone who is not the admin.
		assertFalse(screen.findViewById(R.id.rl_project_detail_name).isEnabled());

		signIn(carol, "secret1");
		ProjectDetailActivity outsider = open(pid, "Apollo");
		// For a user outside the project, the delete button becomes a follow toggle that adds the
		// user to attentions and removes them again.
		Button follow = (Button) outsider.findViewById(R.id.btn_project_detail_delete);
		assertEquals("关注项目", follow.getText().toString());
		click(outsider, R.id.btn_project_detail_delete);
		waitUntil(() -> "取消关注".equals(follow.getText().toString()));
		assertEquals(Arrays.asList(c.get("id")), p.get("attentions"));
		click(outsider, R.id.btn_project_detail_delete);
		waitUntil(() -> "关注项目".equals(follow.getText().toString()));
		assertTrue(((List<String>) p.get("attentions")).isEmpty());
		// the follow row does the same
		click(outsider, R.id.ll_project_detail_joinstatus);
		waitUntil(() -> "取消关注".equals(follow.getText().toString()));
		assertEquals(Arrays.asList(c.get("id")), p.get("attentions"));
		assertEquals("正在关注", text(outsider, R.id.tv_project_detail_joinstatus));

		signIn(bob, "secret1");
		ProjectDetailActivity admin = open(pid, "Apollo");
		// this device's copy was loaded for Carol; the refresh button asks the server
		click(admin, R.id.ib_project_detail_refresh);
		// After the refresh, the button reads as delete only for the new admin.
		waitUntil(() -> text(admin, R.id.btn_project_detail_delete).equals("删除"));
		click(admin, R.id.btn_project_detail_delete);
		confirm("确定要删除吗？");
		waitForToast("删除成功");
		// Deleting removes the row from the server and closes the screen.
		assertNull(server.store.table("project").get(pid));
		assertTrue(admin.isFinishing());
	}
}
