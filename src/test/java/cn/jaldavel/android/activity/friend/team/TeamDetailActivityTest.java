/*
 * Follows a team through joining, inviting, hand-over, removal, leaving and deletion, switching
 * users on one device with signIn and opening the detail screen afresh for each. open always
 * refreshes from the server, and refresh first blanks the join-status text so the wait can tell
 * when the reload has written it again. After each action, done waits for the success toast and
 * the expected status text. The server's team row, read from server.store, is then checked for its
 * applies, joins, invites and uid. The answer helper checks the newest dialog's message before
 * pressing a button, so it must follow the click that opened that dialog.
 */
package cn.jaldavel.android.activity.friend.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.model.User;

public class TeamDetailActivityTest extends AppTestBase {

	/** Opens the team's detail and asks the server (the refresh button), as this device may hold another user's copy. */
	private static TeamDetailActivity open(String tid) {
		TeamDetailActivity screen = start(TeamDetailActivity.class, new Intent().putExtra("teamid", UUID.fromString(tid)));
		// The name text shows the screen's first load has finished before the refresh button is
		// clicked.
		waitUntil(() -> !text(screen, R.id.tv_team_detail_name).isEmpty());
		refresh(screen);
		return screen;
	}

	private static void refresh(TeamDetailActivity screen) {
		((TextView) screen.findViewById(R.id.tv_team_detail_joinstatus)).setText("");
		click(screen, R.id.ib_team_detail_refresh);
		waitUntil(() -> !text(screen, R.id.tv_team_detail_joinstatus).isEmpty());
	}

	/** Taps a button of the dialog on top, after checking its message. */
	private static void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the change to be done and the team to be reloaded. */
	private static void done(TeamDetailActivity screen, String status) {
		waitForToast("操作成功。");
		waitUntil(() -> text(screen, R.id.tv_team_detail_joinstatus).equals(status));
	}

	private static List<String> members(TeamDetailActivity screen) {
		return members((GridView) screen.findViewById(R.id.gv_team_detail_joiner));
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(Map<String, Object> team, String key) {
		return (List<String>) team.get(key);
	}

	@Test
	public void colleaguesApplyCancelAreApprovedOrRefusedAndLeave() throws Exception {
		String alice = newPhone(), bob = newPhone(), carol = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Apply Co");
		Map<String, Object> b = signUp(bob, "Bob", "secret1", "Team Apply Co");
		Map<String, Object> c = signUp(carol, "Carol", "secret1", "Team Apply Co");
		String tid = newTeam(a, "Rockets");
		Map<String, Object> t = server.store.table("team").get(tid);

		signIn(bob, "secret1");
		TeamDetailActivity screen = open(tid);
		// An outsider sees the apply status and no delete button.
		assertEquals("申请加入", text(screen, R.id.tv_team_detail_joinstatus));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_team_detail_delete).getVisibility());
		click(screen, R.id.rl_team_detail_joinstatus);
		// Applying asks whether the user belongs to the team in real work, and the positive answer
		// puts Bob in applies.
		answer("你是否在现实工作中属于该小组？", DialogInterface.BUTTON_POSITIVE);
		done(screen, "已申请，待审核");
		assertEquals(Arrays.asList(b.get("id")), list(t, "applies"));
		click(screen, R.id.rl_team_detail_joinstatus);
		// Tapping the row again while the application is pending offers to cancel it, which
		// empties applies.
		answer("是否取消申请？", DialogInterface.BUTTON_POSITIVE);
		done(screen, "申请加入");
		assertTrue(list(t, "applies").isEmpty());
		click(screen, R.id.rl_team_detail_joinstatus);
		answer("你是否在现实工作中属于该小组？", DialogInterface.BUTTON_POSITIVE);
		done(screen, "已申请，待审核");
		// Carol applies through the server directly with type 2, so the leader sees two
		// applicants.
		callAs(c, "team/update.ashx", "teamid", tid, "type", "2");

		signIn(alice, "secret1");
		TeamDetailActivity leader = open(tid);
		ListView applicants = (ListView) leader.findViewById(R.id.lv_team_detail_applyer);
		assertEquals(View.VISIBLE, leader.findViewById(R.id.ll_team_detail_applyer).getVisibility());
		assertEquals(2, applicants.getAdapter().getCount());
		assertEquals("Bob", ((User) applicants.getAdapter().getItem(0)).getName());
		// Agreeing on row 0 moves Bob from applies to joins and drops him from the applicant list.
		applicants.getAdapter().getView(0, null, applicants).findViewById(R.id.tv_team_apply_agree).performClick();
		waitUntil(() -> members(leader).contains("Bob"));
		assertEquals(Arrays.asList(b.get("id")), list(t, "joins"));
		assertEquals(1, applicants.getAdapter().getCount());
		assertEquals("Carol", ((User) applicants.getAdapter().getItem(0)).getName());
		applicants.getAdapter().getView(0, null, applicants).findViewById(R.id.tv_team_apply_refuse).performClick();
		// Refusing the last applicant hides the applicant section and leaves joins unchanged.
		waitUntil(() -> leader.findViewById(R.id.ll_team_detail_applyer).getVisibility() == View.GONE);
		assertTrue(list(t, "applies").isEmpty());
		assertEquals(Arrays.asList(b.get("id")), list(t, "joins"));
		// With a member present, both the +0 and +1 tiles follow the members.
		assertEquals(Arrays.asList("Alice", "Bob", "+0", "+1"), members(leader));

		signIn(bob, "secret1");
		TeamDetailActivity member = open(tid);
		assertEquals("正在参与", text(member, R.id.tv_team_detail_joinstatus));
		// For a member, the delete button reads as leaving the team.
		assertEquals("退出小组", text(member, R.id.btn_team_detail_delete));
		click(member, R.id.rl_team_detail_joinstatus);
		answer("确定要退出该小组吗？", DialogInterface.BUTTON_POSITIVE);
		// Leaving empties joins and sets the status back to apply.
		done(member, "申请加入");
		assertTrue(list(t, "joins").isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theLeaderInvitesHandsOverIsRemovedAndTheLastMemberDeletes() throws Exception {
		String alice = newPhone(), bob = newPhone(), carol = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Invite Co");
		Map<String, Object> b = signUp(bob, "Bob", "secret1", "Team Invite Co");
		Map<String, Object> c = signUp(carol, "Carol", "secret1", "Team Invite Co");
		String tid = newTeam(a, "Rockets");
		Map<String, Object> t = server.store.table("team").get(tid);

		signIn(alice, "secret1");
		TeamDetailActivity leader = open(tid);
		assertEquals(Arrays.asList("Alice", "+0"), members(leader));
		GridView grid = (GridView) leader.findViewById(R.id.gv_team_detail_joiner);
		grid.performItemClick(null, 1, 0);
		Intent pick = shadowOf(leader).getNextStartedActivity();
		assertEquals(FriendChooseActivity.class.getName(), pick.getComponent().getClassName());
		// The +0 tile opens the picker with operatetype 9, which invites the chosen users without
		// adding them to joins.
		assertEquals(9, pick.getIntExtra("operatetype", -1));
		shadowOf(leader).receiveResult(pick, Activity.RESULT_OK, chosen(b, c));
		waitForToast("操作成功。");
		assertEquals(Arrays.asList(b.get("id"), c.get("id")), list(t, "invites"));

		signIn(bob, "secret1");
		TeamDetailActivity invited = open(tid);
		// An invited user sees the invited status and both agree and disagree buttons; agreeing
		// moves Bob into joins.
		assertEquals("邀请中", text(invited, R.id.tv_team_detail_joinstatus));
		assertEquals(View.VISIBLE, invited.findViewById(R.id.btn_team_detail_agree).getVisibility());
		click(invited, R.id.btn_team_detail_agree);
		done(invited, "正在参与");
		assertEquals(Arrays.asList(b.get("id")), list(t, "joins"));

		signIn(carol, "secret1");
		TeamDetailActivity refusing = open(tid);
		click(refusing, R.id.btn_team_detail_disagree);
		done(refusing, "申请加入");
		// Disagreeing removes Carol from invites without touching joins.
		assertTrue(list(t, "invites").isEmpty());
		assertEquals(Arrays.asList(b.get("id")), list(t, "joins"));

		// Alice hands the team to Bob
		signIn(alice, "secret1");
		leader = open(tid);
		grid = (GridView) leader.findViewById(R.id.gv_team_detail_joiner);
		grid.performItemClick(null, 0, 0);
		pick = shadowOf(leader).getNextStartedActivity();
		// The leader's own tile opens the picker with operatetype 10, which makes the chosen user
		// leader and puts the old leader in joins.
		assertEquals(10, pick.getIntExtra("operatetype", -1));
		shadowOf(leader).receiveResult(pick, Activity.RESULT_OK, chosen(b));
		waitUntil(() -> b.get("id").equals(t.get("uid")));
		assertEquals(Arrays.asList(a.get("id")), list(t, "joins"));
		TeamDetailActivity formerLeader = leader;
		// The old leader's screen disables the name row once the hand-over lands; formerLeader is
		// needed because leader is reassigned and cannot be captured by the lambda.
		waitUntil(() -> !formerLeader.findViewById(R.id.rl_team_detail_name).isEnabled());

		// Bob removes Alice, then deletes the team he is alone in
		signIn(bob, "secret1");
		TeamDetailActivity bobs = open(tid);
		// The new leader's tile comes first, followed by the members.
		assertEquals(Arrays.asList("Bob", "Alice", "+0", "+1"), members(bobs));
		GridView bobsGrid = (GridView) bobs.findViewById(R.id.gv_team_detail_joiner);
		// Position 3 is the +1 tile, which turns on delete mode; view 1 is Alice's tile, and its
		// cross asks for confirmation.
		bobsGrid.performItemClick(null, 3, 0);
		bobsGrid.getAdapter().getView(1, null, bobsGrid).findViewById(R.id.iv_task_info_joiner_delete).performClick();
		answer("您确定要删除该小组成员？", DialogInterface.BUTTON_POSITIVE);
		// Two tiles remain once Alice is gone, and joins is empty.
		waitUntil(() -> members(bobs).size() == 2);
		assertEquals(Collections.emptyList(), list(t, "joins"));
		// Alone in the team, Bob sees the button read as delete.
		assertEquals("删除", text(bobs, R.id.btn_team_detail_delete));
		click(bobs, R.id.btn_team_detail_delete);
		answer("确定删除该小组？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除成功");
		assertNull(server.store.table("team").get(tid));
		assertTrue(bobs.isFinishing());
	}

	@Test
	public void aLeaderWhoLeavesHandsTheTeamToTheFirstMember() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Leave Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Team Leave Co");
		String tid = newTeam(a, "Rockets");
		// These two update calls, with types 6 and 3 and Bob's id after a leading comma, make Bob
		// a member on the server before the screen opens.
		callAs(a, "team/update.ashx", "teamid", tid, "type", "6", "value", "," + b.get("id"));
		callAs(b, "team/update.ashx", "teamid", tid, "type", "3");
		Map<String, Object> t = server.store.table("team").get(tid);

		signIn(alice, "secret1");
		TeamDetailActivity leader = open(tid);
		assertEquals("退出小组", text(leader, R.id.btn_team_detail_delete));
		// Leaving as leader shows no dialog here, and the server hands the team to Bob as the
		// first member.
		click(leader, R.id.btn_team_detail_delete);
		done(leader, "申请加入");
		assertEquals(b.get("id"), t.get("uid"));
		assertTrue(list(t, "joins").isEmpty());
		assertEquals(View.GONE, leader.findViewById(R.id.btn_team_detail_delete).getVisibility());
		// Alice is now outside the team, so the grid shows only Bob's tile and no +0 or +1 tile.
		assertEquals(Arrays.asList("Bob"), members(leader));
	}
}
