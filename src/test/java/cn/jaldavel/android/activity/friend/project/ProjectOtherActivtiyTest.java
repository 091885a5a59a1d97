/*
 * Covers ProjectOtherActivtiy, which listtype 1 opens on followed projects and listtype 2 on all
 * projects. One test checks which projects each list shows and opens one of them. The other test
 * starts from an empty followed list, follows its link to all projects and pages through them.
 */
package cn.jaldavel.android.activity.friend.project;

import static cn.jaldavel.android.activity.friend.project.ProjectListActivityTest.projectNames;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;

public class ProjectOtherActivtiyTest extends AppTestBase {

	private static ProjectOtherActivtiy open(int listtype) {
		return start(ProjectOtherActivtiy.class, new Intent().putExtra("listtype", listtype));
	}

	@Test
	public void listsFollowedAndAllProjectsAndOpensOne() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Project Other Co");
		Map<String, Object> b = signUp(newPhone(), "Bob", "secret1", "Project Other Co");
		newProject(a, "Apollo");
		String mars = newProject(b, "Mars");
		newProject(b, "Venus");
		// Setting ispublic to 1 directly in the store makes Secret private, so it stays out of the
		// all-projects list.
		server.store.table("project").get(newProject(b, "Secret")).put("ispublic", 1);
		// Alice follows Mars through the update call with type 9, which makes it her only followed
		// project.
		callAs(a, "project/update.ashx", "projectid", mars, "type", "9");
		signIn(alice, "secret1");

		ProjectOtherActivtiy followed = open(1);
		ListView list = (ListView) followed.findViewById(R.id.rlv_project_other);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("Mars"), projectNames(list));
		// Position 1 is the first project row, which is Mars here.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(followed).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UUID.fromString(mars), next.getSerializableExtra("teamgroupid"));
		assertEquals(0, next.getIntExtra("teamgrouptype", -1));

		ProjectOtherActivtiy all = open(2);
		ListView allList = (ListView) all.findViewById(R.id.rlv_project_other);
		waitUntil(() -> allList.getAdapter() != null);
		// the private project of Bob's stays hidden
		assertEquals(Arrays.asList("Apollo", "Mars", "Venus"), projectNames(allList));
	}

	@Test
	public void anEmptyFollowedListLeadsToAllProjectsWhichPage() throws Exception {
		String carol = newPhone();
		signUp(carol, "Carol", "secret1", "Project Paging Co");
		Map<String, Object> d = signUp(newPhone(), "Dave", "secret1", "Project Paging Co");
		for (int i = 1; i <= 22; i++) {
			// The 22 zero-padded names sort as P01 to P22 and fill one page of 20 plus two more.
			newProject(d, String.format("P%02d", i));
		}
		signIn(carol, "secret1");

		ProjectOtherActivtiy screen = open(1);
		TextView nodata = (TextView) screen.findViewById(R.id.tv_project_other_nodata);
		waitUntil(() -> nodata.getText().toString().startsWith("关注项目后可以随时了解项目情况！所有项目"));
		Spanned text = (Spanned) nodata.getText();
		// Clicking the first clickable span in the empty text switches the screen to all projects.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(nodata);

		ListView list = (ListView) screen.findViewById(R.id.rlv_project_other);
		waitUntil(() -> list.getAdapter() != null && projectNames(list).size() == 20);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("P01", projectNames(list).get(0));
		// The second page brings the last two projects.
		loadMore(list);
		waitUntil(() -> projectNames(list).size() == 22);
		assertEquals("P22", projectNames(list).get(21));
		// A third page has nothing, so a toast appears and the count stays at 22.
		loadMore(list);
		waitForToast("没有更多数据了");
		assertEquals(22, projectNames(list).size());
	}
}
