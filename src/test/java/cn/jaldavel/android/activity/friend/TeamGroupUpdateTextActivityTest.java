/*
 * Tests the text editor used to change a project's or team's name, description and announcement.
 * The "type" extra chooses the text and its limit, as the toasts show: 0 project name, 1 project
 * description, 2 team name, 3 team description, 4 team announcement. refused opens the editor
 * directly and checks that a value is turned down; edit goes through the team detail screen,
 * saves, and passes the editor's result back, so the server row and the detail view can both be
 * checked.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.team.TeamDetailActivity;

public class TeamGroupUpdateTextActivityTest extends AppTestBase {

	/**
	 * Ten Chinese characters, used to build values whose lengths sit on or just past each limit.
	 */
	private static final String TEN = "一二三四五六七八九十";

	/**
	 * Opens the editor with an empty starting text for the given group and type.
	 */
	private static void refused(String id, int type, String value, String toast) {
		TeamGroupUpdateTextActivity editor = start(TeamGroupUpdateTextActivity.class, new Intent()
				.putExtra("type", type).putExtra("text", "").putExtra("teamgroupid", UUID.fromString(id)));
		type(editor, R.id.et_teamdiscuss_update_content, value);
		click(editor, R.id.tv_teamdiscuss_update_sure);
		waitForToast(toast);
		// The editor is still open, so the refused value was not saved.
		assertFalse(editor.isFinishing());
	}

	/** Taps the row of the team's detail, saves the text in the editor it opens and hands the result back. */
	private static void edit(TeamDetailActivity detail, int row, int type, String value) {
		click(detail, row);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// The tapped row opened the editor with the expected type.
		assertEquals(type, intent.getIntExtra("type", -1));
		TeamGroupUpdateTextActivity editor = start(TeamGroupUpdateTextActivity.class, intent);
		type(editor, R.id.et_teamdiscuss_update_content, value);
		click(editor, R.id.tv_teamdiscuss_update_sure);
		// Saving finishes the editor with result code 1; the detail only changes once
		// receiveResult hands it that result, as returning to it would.
		waitUntil(editor::isFinishing);
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(detail).receiveResult(intent, 1, shadowOf(editor).getResultIntent());
	}

	@Test
	public void eachKindOfTextHasItsLimits() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Update Text Co");
		String pid = newProject(a, "Apollo"), tid = newTeam(a, "Rockets");
		signIn(alice, "secret1");

		// Each over-long value is one character past its limit: 16 for 15, 41 for 40, 11 for 10,
		// 21 for 20 and 51 for 50, with a Latin letter counted as one character.
		refused(pid, 0, "", "项目名称不能为空。");
		refused(pid, 0, TEN + "一二三四五六", "项目名称长度不能大于15个字。");
		refused(pid, 1, TEN + TEN + TEN + TEN + "一", "项目描述长度不能大于40个字。");
		refused(tid, 2, "", "小组名称不能为空。");
		refused(tid, 2, TEN + "a", "小组名称长度不能大于10个字。");
		refused(tid, 3, TEN + TEN + "a", "小组描述长度不能大于20个字。");
		refused(tid, 4, TEN + TEN + TEN + TEN + TEN + "a", "小组公告长度不能大于50个字。");
		// Nothing reached the server: the names are unchanged and the description and announcement
		// are still empty.
		assertEquals("Apollo", server.store.table("project").get(pid).get("name"));
		assertEquals("", server.store.table("project").get(pid).get("des"));
		assertEquals("Rockets", server.store.table("team").get(tid).get("name"));
		assertEquals("", server.store.table("team").get(tid).get("announcement"));
	}

	@Test
	public void theLeaderRenamesDescribesAndAnnouncesFromTheTeamsDetail() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Text Co");
		String tid = newTeam(a, "Rockets");
		Map<String, Object> t = server.store.table("team").get(tid);
		signIn(alice, "secret1");
		TeamDetailActivity detail = start(TeamDetailActivity.class, new Intent().putExtra("teamid", UUID.fromString(tid)));
		waitUntil(() -> text(detail, R.id.tv_team_detail_name).equals("Rockets"));

		// Ten characters, exactly the team name limit, are accepted.
		edit(detail, R.id.rl_team_detail_name, 2, TEN);
		assertEquals(TEN, t.get("name"));
		waitUntil(() -> text(detail, R.id.tv_team_detail_name).equals(TEN));
		edit(detail, R.id.ll_team_detail_des, 3, "造火箭的小组");
		assertEquals("造火箭的小组", t.get("des"));
		waitUntil(() -> text(detail, R.id.tv_team_detail_des).equals("造火箭的小组"));
		edit(detail, R.id.ll_team_detail_announcement, 4, "周五发射");
		assertEquals("周五发射", t.get("announcement"));
		waitUntil(() -> text(detail, R.id.tv_team_detail_announcement).equals("周五发射"));
	}
}
