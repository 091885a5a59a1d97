/*
 * Checks the project list screen, which is reached from the applications tab. It shows only the
 * signed-in user's in-progress projects and opens a project or one of two menu rows. A popup
 * filters the list to finished projects, and a prompt appears when there are no projects.
 * projectNames and popupView are package helpers that the add and other-projects tests also use,
 * so their row filtering applies there too.
 */
package cn.jaldavel.android.activity.friend.project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.model.Project;

public class ProjectListActivityTest extends AppTestBase {

	/** Names of the project rows (the two menu rows and the list's header and footer left out). */
	static List<String> projectNames(ListView list) {
		ListAdapter rows = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Project p = (Project) rows.getItem(i);
			// Rows whose item is null or has no id are skipped, so only real projects are kept, in
			// adapter order.
			if (p != null && p.getId() != null) {
				out.add(p.getName());
			}
		}
		return out;
	}

	static View popupView(int id) {
		// The popup is taken from the application shadow rather than the activity, and its content
		// view is searched by id.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void listsMyProjectsFromTheApplicationsTabAndOpensThem() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project List Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Project List Co");
		String apollo = newProject(a, "Apollo");
		newProject(a, "Zeus");
		String gemini = newProject(a, "Gemini");
		// Gemini is updated with type 2, which the completed filter later shows as finished, so it
		// is left out of the default list.
		callAs(a, "project/update.ashx", "projectid", gemini, "type", "2");
		// Bob's project belongs to another user and must not appear.
		newProject(b, "Bob's own");
		signIn(alice, "secret1");

		Activity apps = openTab(R.id.rb_main_applications, "applications");
		click(apps, R.id.ll_application_project);
		Intent next = shadowOf(apps).getNextStartedActivity();
		assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
		ProjectListActivity screen = start(ProjectListActivity.class, next);
		ListView list = (ListView) screen.findViewById(R.id.rlv_project_list);
		// Only Apollo and Zeus stay in progress, so the wait ends at two names.
		waitUntil(() -> list.getAdapter() != null && projectNames(list).size() == 2);
		// in progress, the earliest end first
		assertEquals("Apollo", projectNames(list).get(0));
		assertEquals("Zeus", projectNames(list).get(1));

		// Adapter position 3 is the first project, while positions 1 and 2 are the menu rows that
		// open ProjectOtherActivtiy with listtype 1 and 2.
		list.performItemClick(null, 3, 0);
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UUID.fromString(apollo), next.getSerializableExtra("teamgroupid"));
		// A teamgrouptype of 0 marks a project.
		assertEquals(0, next.getIntExtra("teamgrouptype", -1));
		assertEquals("Apollo", next.getStringExtra("teamgroupname"));
		list.performItemClick(null, 1, 0);
		next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectOtherActivtiy.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("listtype", -1));
		list.performItemClick(null, 2, 0);
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("listtype", -1));

		// the filter: finished projects
		click(screen, R.id.iv_project_list_condition);
		// The popup views are clicked directly: first the completed radio, then the confirm text.
		popupView(R.id.rb_projects_completed).performClick();
		popupView(R.id.tv_projects_condition_sure).performClick();
		waitUntil(() -> projectNames(list).size() == 1);
		assertEquals("Gemini", projectNames(list).get(0));
	}

	@Test
	public void withoutProjectsTheListOffersToBrowseOrCreate() throws Exception {
		String carol = newPhone();
		signUp(carol, "Carol", "secret1", "Project Empty Co");
		signIn(carol, "secret1");
		ProjectListActivity screen = start(ProjectListActivity.class);
		TextView nodata = (TextView) screen.findViewById(R.id.tv_project_list_nodata);
		// The prompt text is set once the empty result arrives, so waiting on it keeps the
		// visibility check from running too soon.
		waitUntil(() -> nodata.getText().toString().equals("还没有参与任何项目吗？去看看所有项目吧，或者自己创建一个新项目"));
		assertEquals(View.VISIBLE, nodata.getVisibility());
		click(screen, R.id.iv_project_list_add);
		assertEquals(ProjectAddActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
