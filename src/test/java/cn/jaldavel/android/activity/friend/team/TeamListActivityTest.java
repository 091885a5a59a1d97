/*
 * Drives the team list end to end against the test server. Three accounts in one company create
 * teams and call team/update.ashx so that Alice ends up with her own teams, Bob's Boats in her
 * list, and pending or invited labels on Carol's teams. Alice then opens the list from the
 * applications tab. rows() reads what each adapter row displays, and the test checks her teams,
 * the detail intent for a tapped team, the other-teams screen with its labels and the first-letter
 * filter popup. Rows arrive after each screen starts, so the lists are polled with waitUntil.
 */
package cn.jaldavel.android.activity.friend.team;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.model.Team;

public class TeamListActivityTest extends AppTestBase {

	/** Team rows as shown: name, member count and the apply label when it shows. */
	static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// The adapter null check sits in the loop condition, so a list with no adapter yet yields
		// an empty result instead of throwing; the waitUntil polls depend on that while the list
		// loads.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Team t = (Team) adapter.getItem(i);
			// Entries that are null or carry no id are skipped, so indexes in the returned list
			// differ from adapter positions, which the item clicks below use.
			if (t != null && t.getId() != null) {
				View row = adapter.getView(i, null, list);
				TextView apply = (TextView) row.findViewById(R.id.tv_team_list_right_apply);
				// The apply label is appended only when visible, e.g. "Cars 1个成员 等待审核" versus
				// plain "Eagles 1个成员".
				out.add(t.getName() + " " + ((TextView) row.findViewById(R.id.tv_team_list_member_count)).getText()
						+ (apply.getVisibility() == View.VISIBLE ? " " + apply.getText() : ""));
			}
		}
		return out;
	}

	private static String id(Map<String, Object> user) {
		return (String) user.get("id");
	}

	@Test
	public void listsMyTeamsAndTheOthersFromTheApplicationsTab() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team List Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Team List Co");
		Map<String, Object> c = signUp(newPhone(), "Carol", "secret1", "Team List Co");
		String rockets = newTeam(a, "Rockets");
		newTeam(a, "宇航");
		String boats = newTeam(b, "Boats");
		// Bob sends Alice's id with a leading comma as the type 6 value on Boats, and Alice then
		// calls type 3 on it; the expected rows show this puts Boats in her list with 2 members.
		callAs(b, "team/update.ashx", "teamid", boats, "type", "6", "value", "," + id(a));
		callAs(a, "team/update.ashx", "teamid", boats, "type", "3");
		// Alice's type 2 call on Cars and Carol's type 6 call on Dogs naming Alice produce the
		// 等待审核 and 邀请中 labels expected on the other-teams screen; Eagles gets no call and no
		// label.
		callAs(a, "team/update.ashx", "teamid", newTeam(c, "Cars"), "type", "2");
		callAs(c, "team/update.ashx", "teamid", newTeam(c, "Dogs"), "type", "6", "value", "," + id(a));
		newTeam(c, "Eagles");
		signIn(alice, "secret1");

		Activity apps = openTab(R.id.rb_main_applications, "applications");
		click(apps, R.id.ll_application_team);
		Intent next = shadowOf(apps).getNextStartedActivity();
		assertEquals(TeamListActivity.class.getName(), next.getComponent().getClassName());
		TeamListActivity screen = start(TeamListActivity.class, next);
		ListView list = (ListView) screen.findViewById(R.id.rlv_team_list);
		waitUntil(() -> rows(list).size() == 3);
		assertEquals(Arrays.asList("Boats 2个成员", "Rockets 1个成员", "宇航 1个成员"), rows(list));

		// Position 3 maps to Rockets although it is second in rows(), because the adapter holds
		// entries that rows() skips; position 1 is one of them and opens the other-teams screen.
		list.performItemClick(null, 3, 0);
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UUID.fromString(rockets), next.getSerializableExtra("teamgroupid"));
		assertEquals(1, next.getIntExtra("teamgrouptype", -1));
		assertEquals("Rockets", next.getStringExtra("teamgroupname"));

		list.performItemClick(null, 1, 0);
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TeamListOtherActivity.class.getName(), next.getComponent().getClassName());
		TeamListOtherActivity others = start(TeamListOtherActivity.class, next);
		ListView otherList = (ListView) others.findViewById(R.id.rlv_team_other_data);
		waitUntil(() -> rows(otherList).size() == 3);
		assertEquals(Arrays.asList("Cars 1个成员 等待审核", "Dogs 1个成员 邀请中", "Eagles 1个成员"), rows(otherList));
		otherList.performItemClick(null, 3, 0);
		next = shadowOf(others).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Eagles", next.getStringExtra("teamgroupname"));
		// Eagles, a team Alice is not in, opens the detail screen with the same type 1 as her own
		// Rockets.
		assertEquals(1, next.getIntExtra("teamgrouptype", -1));

		// by first letter: 宇航 under Y (its pinyin), no team of mine starts with Z
		click(screen, R.id.iv_team_list_condition);
		// The filter is a PopupWindow, so it is found through the application shadow rather than
		// among the activity's views.
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView letters = (GridView) filter.getContentView().findViewById(R.id.gv_team_list_letter);
		// Per the comment above, grid position 25 is Y and 26 is Z, so one grid entry comes before
		// A.
		letters.performItemClick(null, 25, 0);
		filter.getContentView().findViewById(R.id.tv_teams_condition_sure).performClick();
		// 宇航 matches Y through its pinyin initial though its name has no Latin letter, while Boats
		// and Rockets drop out.
		waitUntil(() -> rows(list).equals(Arrays.asList("宇航 1个成员")));
		// The popup and grid views found on the first pass are reused, so this relies on the
		// screen showing the same popup again.
		click(screen, R.id.iv_team_list_condition);
		letters.performItemClick(null, 26, 0);
		filter.getContentView().findViewById(R.id.tv_teams_condition_sure).performClick();
		TextView nodata = (TextView) screen.findViewById(R.id.tv_team_list_nodata);
		// With no match the empty-list label appears and rows() returns nothing.
		waitUntil(() -> nodata.getVisibility() == View.VISIBLE);
		assertEquals(0, rows(list).size());
	}
}
