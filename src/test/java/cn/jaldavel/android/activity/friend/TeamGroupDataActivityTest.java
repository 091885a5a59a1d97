/*
 * Tests TeamGroupDataActivity, which lists a project's or team's discussions, tasks, events and
 * documents under tabs and offers a menu popup. The data is created as a user through the test
 * server's add endpoints, and then the screen is opened with the group's id, type (0 for a project
 * and 1 for a team here) and name. rows reduces the adapter items to texts, menu opens the popup
 * and returns one entry, and nodata reads the empty-state text. The tests check which rows each
 * tab shows, the task and document filters, and which menu entries a member or non-member sees and
 * where they lead.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.project.ProjectDetailActivity;
import cn.jaldavel.android.activity.friend.team.TeamDetailActivity;
import cn.jaldavel.android.activity.work.ChatActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;

public class TeamGroupDataActivityTest extends AppTestBase {

	/**
	 * The id is parsed with UUID.fromString, so a malformed id throws before the screen starts.
	 */
	private static TeamGroupDataActivity open(String id, int type, String name) {
		return start(TeamGroupDataActivity.class, new Intent().putExtra("teamgroupid", UUID.fromString(id))
				.putExtra("teamgrouptype", type).putExtra("teamgroupname", name));
	}

	/** What the list shows, one text per row: share text, task or event title, document name. */
	private static List<String> rows(TeamGroupDataActivity screen) {
		// The adapter can still be null before the first load; the loop condition then returns an
		// empty list.
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.rlv_teamgroup_data)).getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			if (o instanceof TeamDiscuss) {
				TeamDiscuss d = (TeamDiscuss) o;
				// A discussion with empty content yields its title instead, so every discussion
				// row gives a text to match.
				out.add(d.getContent().isEmpty() ? d.getTitle() : d.getContent());
			} else if (o instanceof Task) {
				out.add(((Task) o).getTitle());
			} else if (o instanceof Event) {
				out.add(((Event) o).getTitle());
			} else if (o instanceof Document) {
				out.add(((Document) o).getName());
			}
		}
		return out;
	}

	/**
	 * Each call taps the condition icon again and takes the latest popup from the shadow
	 * application, so the returned view belongs to a new popup.
	 */
	private static View menu(TeamGroupDataActivity screen, int item) {
		click(screen, R.id.iv_teamgroup_data_condition);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(item);
	}

	/**
	 * Returns "" while the empty-state text is hidden, so a non-empty result means the list
	 * reported no data.
	 */
	private static String nodata(TeamGroupDataActivity screen) {
		TextView text = (TextView) screen.findViewById(R.id.tv_teamgroup_data_nodata);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void showsAProjectsSharesTasksEventsAndDocumentsAndItsMenu() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Space Co");
		String pid = newProject(a, "Apollo");
		SimpleDateFormat days = new SimpleDateFormat("yyyy/MM/dd");
		// Today and tomorrow as yyyy/MM/dd, where 86,400,000 ms is 24 hours, so the task and event
		// span the current day.
		String day = days.format(System.currentTimeMillis()), tomorrow = days.format(System.currentTimeMillis() + 86400000L);
		// A share with fileid and filename also adds the document plan.doc, which the document tab
		// shows as "plan".
		callAs(a, "share/add.ashx", "text", "计划书", "groupid", pid, "grouptype", "0", "fileid",
				UUID.randomUUID().toString(), "filename", "plan.doc", "filesize", "1KB");
		callAs(a, "share/add.ashx", "text", "进展顺利", "groupid", pid, "grouptype", "0");
		callAs(a, "task/add.ashx", "title", "写报告", "start", day + " 09:00", "end", tomorrow + " 18:00", "groupid", pid,
				"grouptype", "0");
		callAs(a, "event/add.ashx", "name", "评审会", "start", day + " 09:00", "end", tomorrow + " 18:00", "atuids",
				"," + a.get("id"), "groupid", pid, "grouptype", "0");
		// This share belongs to another project and must stay out of Apollo's list.
		callAs(a, "share/add.ashx", "text", "别的项目", "groupid", newProject(a, "Other"), "grouptype", "0");
		signIn(alice, "secret1");

		TeamGroupDataActivity screen = open(pid, 0, "Apollo");
		// the discussions: shares, tasks and events of the project
		waitUntil(() -> rows(screen).size() == 4);
		assertTrue(rows(screen).containsAll(Arrays.asList("计划书", "进展顺利", "写报告", "评审会")));
		((ListView) screen.findViewById(R.id.rlv_teamgroup_data)).performItemClick(null, 1, 0);
		assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		click(screen, R.id.rl_teamgroup_task);
		waitUntil(() -> rows(screen).contains("写报告"));
		click(screen, R.id.rl_teamgroup_event);
		waitUntil(() -> rows(screen).contains("评审会"));
		click(screen, R.id.rl_teamgroup_document);
		waitUntil(() -> rows(screen).contains("plan"));
		// Only the file shows in the document tab; the shares without files, the task and the
		// event do not.
		assertEquals(1, rows(screen).size());

		// the task filter: finished tasks, none yet
		click(screen, R.id.rl_teamgroup_task);
		waitUntil(() -> rows(screen).contains("写报告"));
		menu(screen, R.id.ll_project_menu_condition).performClick();
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		filter.getContentView().findViewById(R.id.rb_tasks_completed).performClick();
		filter.getContentView().findViewById(R.id.tv_tasks_condition_sure).performClick();
		// Waits for the empty-state text, then expects no rows, because the only task is
		// unfinished.
		waitUntil(() -> !nodata(screen).isEmpty());
		assertEquals(0, rows(screen).size());

		menu(screen, R.id.ll_project_menu_add_task).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskAddActivity.class.getName(), intent.getComponent().getClassName());
		// The task form gets the project whose id was opened.
		assertEquals(UUID.fromString(pid), ((Project) intent.getSerializableExtra("project")).getId());
		menu(screen, R.id.ll_project_menu_detail).performClick();
		intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(UUID.fromString(pid), intent.getSerializableExtra("projectid"));
	}

	@Test
	public void aTeamOffersAddingOnlyToItsMembersAndListsItsDocumentsBothWays() throws Exception {
		String alice = newPhone(), bob = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Team Space Co");
		signUp(bob, "Bob", "secret1", "Team Space Co");
		// Alice creates the team, and Bob, who only joined the enterprise, is not a member.
		String tid = newTeam(a, "Rockets");
		callAs(a, "share/add.ashx", "text", "发射成功", "groupid", tid, "grouptype", "1");
		// Both shares attach a file with the same name, spec.doc.
		for (String text : new String[] { "规格一稿", "规格二稿" }) {
			callAs(a, "share/add.ashx", "text", text, "groupid", tid, "grouptype", "1", "fileid",
					UUID.randomUUID().toString(), "filename", "spec.doc", "filesize", "2KB");
		}

		signIn(bob, "secret1");
		TeamGroupDataActivity outsider = open(tid, 1, "Rockets");
		waitUntil(() -> rows(outsider).contains("发射成功"));
		// For Bob the add-share entry is hidden while the detail entry stays visible.
		assertEquals(View.GONE, menu(outsider, R.id.ll_project_menu_add_share).getVisibility());
		assertEquals(View.VISIBLE, menu(outsider, R.id.ll_project_menu_detail).getVisibility());
		menu(outsider, R.id.ll_project_menu_detail).performClick();
		Intent next = shadowOf(outsider).getNextStartedActivity();
		assertEquals(TeamDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UUID.fromString(tid), next.getSerializableExtra("teamid"));

		// Signing in as Alice switches the user for the new screen instance opened next.
		signIn(alice, "secret1");
		TeamGroupDataActivity member = open(tid, 1, "Rockets");
		waitUntil(() -> rows(member).contains("发射成功"));
		View addShare = menu(member, R.id.ll_project_menu_add_share);
		assertEquals(View.VISIBLE, addShare.getVisibility());
		addShare.performClick();
		next = shadowOf(member).getNextStartedActivity();
		assertEquals(ShareAddActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UUID.fromString(tid), ((Team) next.getSerializableExtra("team")).getId());

		// documents: one row per file name, then (filter) one row per attachment
		click(member, R.id.rl_teamgroup_document);
		waitUntil(() -> rows(member).contains("spec"));
		// The two spec.doc attachments show as one row by default.
		assertEquals(1, rows(member).size());
		menu(member, R.id.ll_project_menu_condition).performClick();
		PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		filter.getContentView().findViewById(R.id.rl_documents_aggreg).performClick();
		filter.getContentView().findViewById(R.id.tv_documents_condition_sure).performClick();
		waitUntil(() -> rows(member).size() == 2);
		assertEquals(Arrays.asList("spec", "spec"), rows(member));
	}
}
