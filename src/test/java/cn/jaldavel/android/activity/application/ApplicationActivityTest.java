/*
 * Tests for the Applications tab embedded in MainActivity. Each test signs up a fresh user in a
 * shared enterprise through the stub server, signs in and opens the tab. One test clicks each
 * entry row and checks which activity it starts. The other sets the unread counters on
 * PullDataService by hand, sends the tab's two update broadcasts and checks the badge texts and
 * visibility.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.attendance.AttendanceApplyActivity;
import cn.jaldavel.android.activity.friend.project.ProjectListActivity;
import cn.jaldavel.android.activity.friend.team.TeamListActivity;
import cn.jaldavel.android.activity.me.DocumentActivity;
import cn.jaldavel.android.service.PullDataService;

/** The Applications tab: its entries and their unread counts. */
public class ApplicationActivityTest extends AppTestBase {

	@Test
	public void eachEntryOpensItsApplication() throws Exception {
		String phone = newPhone();
		signUp(phone, "应用一", "secret1", "应用测试公司");
		signIn(phone, "secret1");
		Activity apps = openTab(R.id.rb_main_applications, "applications");
		// rows and screens are parallel arrays: the i-th row must start the i-th activity, so
		// reordering one without the other breaks the test.
		int[] rows = { R.id.ll_application_attendance, R.id.ll_application_apply, R.id.ll_application_notice,
				R.id.ll_application_document, R.id.ll_application_project, R.id.ll_application_team };
		Class<?>[] screens = { AttendanceActivity.class, AttendanceApplyActivity.class, NoticeActivity.class,
				DocumentActivity.class, ProjectListActivity.class, TeamListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(apps, rows[i]);
			// getNextStartedActivity removes the intent it returns, so each loop step sees only
			// the start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void noticeAndApplyCountsFollowTheirBroadcasts() throws Exception {
		String phone = newPhone();
		signUp(phone, "应用二", "secret1", "应用测试公司");
		signIn(phone, "secret1");
		Activity apps = openTab(R.id.rb_main_applications, "applications");
		TextView notices = (TextView) apps.findViewById(R.id.tv_application_notice_count);
		TextView applies = (TextView) apps.findViewById(R.id.tv_application_apply_count);
		assertEquals(View.GONE, notices.getVisibility());
		// These counters are static fields shared with other tests, which is why the finally block
		// puts them back to zero. The expected notice badge of 3 is works plus system, 2 + 1, with
		// the team count left at zero.
		PullDataService.WORKS_COUNT = 2;
		PullDataService.SYSS_COUNT = 1;
		PullDataService.APPLYNOTICE_COUNT = 4;
		try {
			apps.sendBroadcast(new Intent(ApplicationActivity.Action_UpdateNoticeUnReadReceiver));
			waitUntil(() -> notices.getVisibility() == View.VISIBLE);
			assertEquals("3", notices.getText().toString());
			// The notice broadcast alone leaves the apply badge hidden, so the two receivers are
			// shown to update separately; the apply count of 4 appears only after its own
			// broadcast.
			assertEquals(View.GONE, applies.getVisibility());
			apps.sendBroadcast(new Intent(ApplicationActivity.Action_UpdateApplyUnReadReceiver));
			waitUntil(() -> applies.getVisibility() == View.VISIBLE);
			assertEquals("4", applies.getText().toString());
		} finally {
			PullDataService.WORKS_COUNT = 0;
			PullDataService.SYSS_COUNT = 0;
			PullDataService.APPLYNOTICE_COUNT = 0;
		}
	}
}
