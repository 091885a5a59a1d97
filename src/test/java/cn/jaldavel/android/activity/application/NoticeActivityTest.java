/*
 * Tests the notice centre reached from the Applications tab, with its work, team and system lists.
 * Data is seeded through the stub server: a colleague in the same enterprise sends two leave
 * applications naming the user as approver and invites the user to a new team, and two system
 * notices are written straight into the store. Unread counters on PullDataService are set by hand.
 * The test then checks that opening each list clears its badge and lowers the tab's total.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.service.PullDataService;

public class NoticeActivityTest extends AppTestBase {

	/**
	 * The counters are static, so they are zeroed after each test to keep one test's values out of
	 * the next.
	 */
	@After
	public void clearCounts() {
		PullDataService.WORKS_COUNT = 0;
		PullDataService.TEAMS_COUNT = 0;
		PullDataService.SYSS_COUNT = 0;
	}

	/** The texts of one view in each row of the list. */
	private static List<String> column(ListView list, int id) {
		// Waits only for the adapter to exist, then reads positions from the header count up to
		// the count minus footers; with one header and two rows, positions 1 and 2 are read.
		waitUntil(() -> list.getAdapter() != null);
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	/**
	 * System notices are written straight into the store, since only their fields matter to the
	 * list.
	 */
	private static void systemNotice(String eid, String name, String time) {
		Map<String, Object> n = new LinkedHashMap<>();
		String id = UUID.randomUUID().toString();
		n.put("id", id);
		n.put("eid", eid);
		n.put("name", name);
		n.put("des", name + "，请留意。");
		n.put("path", "");
		n.put("time", time);
		server.store.table("systemnotice").put(id, n);
	}

	@Test
	public void readsWorkTeamAndSystemNoticesAndOpeningClearsTheBadges() throws Exception {
		Map<String, Object> colleague = signUp(newPhone(), "张三", "secret1", "通知企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "李四", "secret1", "通知企业");
		// Each leave application names the user as approver, so the work list is expected to hold
		// two items, both from 张三.
		for (String what : new String[] { "病假", "年假" }) {
			callAs(colleague, "attendance/apply/add.ashx", "applytype", "0", "leavetype", "6", "starttime",
					"2026/12/20 09:00:00", "endtime", "2026/12/20 18:00:00", "description", what,
					"approvaluserid", (String) me.get("id"));
		}
		String team = newTeam(colleague, "研发组");
		// ids is a comma-separated list that starts with a comma.
		callAs(colleague, "team/invitebyid.ashx", "teamid", team, "ids", "," + me.get("id"));
		// One notice has an empty eid and the other the user's enterprise, and both are expected
		// in the system list.
		systemNotice("", "系统升级", "2026/12/01 10:00:00");
		systemNotice((String) me.get("eid"), "年会通知", "2026/12/02 10:00:00");
		signIn(phone, "secret1");
		// Counters are set after sign-in and before the tab opens, so the tab badge reads their
		// sum: 2 + 1 + 2 = 5.
		PullDataService.WORKS_COUNT = 2;
		PullDataService.TEAMS_COUNT = 1;
		PullDataService.SYSS_COUNT = 2;

		Activity applications = openTab(R.id.rb_main_applications, "applications");
		assertEquals("5", text(applications, R.id.tv_application_notice_count));
		click(applications, R.id.ll_application_notice);
		NoticeActivity notices = start(NoticeActivity.class, shadowOf(applications).getNextStartedActivity());
		assertEquals("2", text(notices, R.id.tv_notice_works_count));

		// Opening the work list zeroes WORKS_COUNT and hides its badge, and the tab total drops to
		// 3, the team and system counts that remain.
		click(notices, R.id.rl_notice_works);
		assertEquals(View.GONE, notices.findViewById(R.id.tv_notice_works_count).getVisibility());
		assertEquals(0, PullDataService.WORKS_COUNT);
		assertEquals("3", text(applications, R.id.tv_application_notice_count));
		WorkNoticeActivity works = start(WorkNoticeActivity.class, shadowOf(notices).getNextStartedActivity());
		assertEquals("工作消息", text(works, R.id.tv_worknotice_title));
		ListView workList = works.findViewById(R.id.rlv_worknotice);
		assertEquals(List.of("提交了请假申请，请你审批", "提交了请假申请，请你审批"), column(workList, R.id.tv_worknotice_item_des));
		assertEquals(List.of("张三", "张三"), column(workList, R.id.tv_worknotice_item_name));

		click(notices, R.id.rl_notice_teams);
		Intent teamsIntent = shadowOf(notices).getNextStartedActivity();
		// The team list reuses WorkNoticeActivity with type 1.
		assertEquals(1, teamsIntent.getIntExtra("type", -1));
		WorkNoticeActivity teams = start(WorkNoticeActivity.class, teamsIntent);
		ListView teamList = teams.findViewById(R.id.rlv_worknotice);
		assertEquals(List.of("邀请你加入小组研发组"), column(teamList, R.id.tv_worknotice_item_des));
		// Clicking the invitation opens the team's group screen with the team id as a UUID and
		// group type 1.
		teamList.getAdapter().getView(teamList.getHeaderViewsCount(), null, teamList)
				.findViewById(R.id.ll_worknotice_item).performClick();
		Intent group = shadowOf(teams).getNextStartedActivity();
		assertEquals(TeamGroupDataActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(UUID.fromString(team), group.getSerializableExtra("teamgroupid"));
		assertEquals(1, group.getIntExtra("teamgrouptype", -1));

		click(notices, R.id.rl_notice_system);
		assertEquals(View.GONE, notices.findViewById(R.id.tv_notice_system_count).getVisibility());
		SystemNoticeActivity system = start(SystemNoticeActivity.class, shadowOf(notices).getNextStartedActivity());
		// The notice with the later time comes first.
		assertEquals(List.of("年会通知", "系统升级"), column(system.findViewById(R.id.rlv_systemnotice), R.id.tv_systemnotice_item_title));
		// All three lists have now been opened, so the total is zero and the tab badge is hidden.
		assertEquals(View.GONE, applications.findViewById(R.id.tv_application_notice_count).getVisibility());
	}
}
