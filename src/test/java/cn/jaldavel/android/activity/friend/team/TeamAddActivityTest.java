/*
 * Drives team creation from the team list. Each save of a bad form waits for its toast. A valid
 * save opens TeamGroupDataActivity for the new team, and the list then shows both teams with their
 * member counts.
 */
package cn.jaldavel.android.activity.friend.team;

import static cn.jaldavel.android.activity.friend.team.TeamListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;

public class TeamAddActivityTest extends AppTestBase {

	private static void save(TeamAddActivity screen, String toast) {
		click(screen, R.id.tv_team_add_ok);
		waitForToast(toast);
	}

	@Test
	public void createsATeamAfterTheFormsChecksAndListsIt() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Add Co");
		// The existing team lets the test tell the reload after saving apart from the first load.
		newTeam(a, "Boats");
		signIn(alice, "secret1");
		TeamListActivity list = start(TeamListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.rlv_team_list);
		waitUntil(() -> rows(rows).size() == 1);

		click(list, R.id.iv_team_list_add);
		TeamAddActivity screen = start(TeamAddActivity.class, shadowOf(list).getNextStartedActivity());
		save(screen, "小组名称不能为空");
		// Eleven characters, one over the 10-character name limit; the description below is 21
		// characters against a limit of 20.
		type(screen, R.id.et_team_add_teamname, "一二三四五六七八九十一");
		save(screen, "小组名称不能超过10个字");
		type(screen, R.id.et_team_add_teamname, "火箭小组");
		type(screen, R.id.et_team_add_teamdes, "一二三四五六七八九十一二三四五六七八九十一");
		save(screen, "小组描述不能超过20个字");
		// Only Boats is stored, so the refused saves never reached the server.
		assertEquals(1, server.store.table("team").size());

		type(screen, R.id.et_team_add_teamdes, "造火箭");
		save(screen, "操作成功");
		Intent next = waitForStart(screen);
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		// A teamgrouptype of 1 marks a team.
		assertEquals(1, next.getIntExtra("teamgrouptype", -1));
		assertEquals("火箭小组", next.getStringExtra("teamgroupname"));
		Map<String, Object> t = server.store.table("team").get(next.getSerializableExtra("teamgroupid").toString());
		assertEquals("火箭小组", t.get("name"));
		assertEquals("造火箭", t.get("des"));
		// The creator is stored as the team's owner uid.
		assertEquals(a.get("id"), t.get("uid"));
		assertTrue(screen.isFinishing());

		waitUntil(() -> rows(rows).size() == 2);
		// Each row reads as the team name plus its member count, and a new team counts its
		// creator.
		assertTrue(rows(rows).containsAll(Arrays.asList("Boats 1个成员", "火箭小组 1个成员")));
		assertEquals(UUID.fromString((String) t.get("id")), next.getSerializableExtra("teamgroupid"));
	}
}
