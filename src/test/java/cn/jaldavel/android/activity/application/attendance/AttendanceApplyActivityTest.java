/*
 * Checks the three-tab list of attendance applications: the user's own applications, those copied
 * to the user, and those awaiting the user's approval. Applications are filed through the server
 * with one approver and one copied user. Each tab's list is read through its adapter once it holds
 * data rows. The second test sets PullDataService's static unread counts before the screen starts,
 * to see which tab opens first and how the counts are shown and cleared.
 */
package cn.jaldavel.android.activity.application.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.service.PullDataService;

public class AttendanceApplyActivityTest extends AppTestBase {

	/**
	 * The counts are static, so without this reset a value set by one test would carry into the
	 * next.
	 */
	@After
	public void clearCounts() {
		PullDataService.APPLYNOTICE_COUNT = 0;
		PullDataService.CCAPPLYNOTICE_COUNT = 0;
		PullDataService.APPLYRESULTTIME_COUNT = 0;
	}

	/** A leave application of the applicant through the server; returns its id. */
	private static String apply(Map<String, Object> applicant, String description, Map<String, Object> approver,
			Map<String, Object> copy) throws Exception {
		String json = callAs(applicant, "attendance/apply/add.ashx", "applytype", "0", "leavetype", "1", "starttime",
				"2026/12/20 09:00:00", "endtime", "2026/12/20 18:00:00", "description", description, "approvaluserid",
				(String) approver.get("id"), "ccuserid", "," + copy.get("id"));
		int at = json.indexOf("\"pid\":\"") + 7;
		return json.substring(at, json.indexOf('"', at));
	}

	/**
	 * The tab strip's first child holds the tab views in order, so position 0 is the first tab.
	 */
	private static View tab(AttendanceApplyActivity list, int position) {
		ViewGroup strip = list.findViewById(R.id.pst_attendance);
		return ((ViewGroup) strip.getChildAt(0)).getChildAt(position);
	}

	private static ListView rowsOf(Activity list, int id) {
		ListView rows = list.findViewById(id);
		// Waits until the adapter exists and holds at least one row beyond headers and footers, so
		// it keeps waiting while a list is empty.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
		return rows;
	}

	private static String name(ListView rows, int row) {
		// row counts from the first data row, so the header count is added to get the adapter
		// position.
		View view = rows.getAdapter().getView(rows.getHeaderViewsCount() + row, null, rows);
		return ((TextView) view.findViewById(R.id.tv_apply_item_name)).getText().toString();
	}

	@Test
	public void theThreeTabsListMineCopiedAndToApprove() throws Exception {
		Map<String, Object> applicant = signUp(newPhone(), "张三", "secret1", "列表企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "李四", "secret1", "列表企业");
		Map<String, Object> other = signUp(newPhone(), "王五", "secret1", "列表企业");
		// me approves the first application and is copied on the second. The copied and approve
		// tabs therefore get one row each, while my own tab stays empty.
		String toApprove = apply(applicant, "病了请假", me, other);
		apply(applicant, "回老家", other, me);
		signIn(phone, "secret1");

		Activity applications = openTab(R.id.rb_main_applications, "applications");
		click(applications, R.id.ll_application_apply);
		AttendanceApplyActivity list = start(AttendanceApplyActivity.class, shadowOf(applications).getNextStartedActivity());
		assertEquals("我的申请", ((TextView) tab(list, 0)).getText().toString());
		waitUntil(() -> "暂无相关数据".equals(((TextView) list.findViewById(R.id.tv_attendance_myapply_nodata)).getText().toString()));

		tab(list, 1).performClick();
		ListView copied = rowsOf(list, R.id.rlv_attendance_ccapply_data);
		assertEquals(1, copied.getAdapter().getCount() - copied.getHeaderViewsCount() - copied.getFooterViewsCount());
		assertEquals("张三", name(copied, 0));

		tab(list, 2).performClick();
		ListView approve = rowsOf(list, R.id.rlv_attendance_myapprove_data);
		assertEquals("张三", name(approve, 0));
		// Clicking the first approve row opens the detail with the application's id as a UUID
		// extra.
		approve.performItemClick(null, approve.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ApplyDetailActivtiy.class.getName(), detail.getComponent().getClassName());
		assertEquals(UUID.fromString(toApprove), detail.getSerializableExtra("applyid"));
	}

	@Test
	public void opensOnTheTabWithUnreadCopiesAndClearsItsCount() throws Exception {
		Map<String, Object> applicant = signUp(newPhone(), "孙八", "secret1", "未读企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "周九", "secret1", "未读企业");
		// The applicant is the approver of the application and copies me, so only my copied tab
		// holds a row.
		apply(applicant, "出差前请假", applicant, me);
		signIn(phone, "secret1");
		// Counts set before the screen starts decide its first tab: a copy count of 1 opens it on
		// tab 1.
		PullDataService.CCAPPLYNOTICE_COUNT = 1;
		PullDataService.APPLYRESULTTIME_COUNT = 2;

		AttendanceApplyActivity list = start(AttendanceApplyActivity.class);
		ListView copied = rowsOf(list, R.id.rlv_attendance_ccapply_data);
		assertEquals(1, ((ViewPager) list.findViewById(R.id.vp_attendance)).getCurrentItem());
		assertEquals("孙八", name(copied, 0));
		// Opening the copied tab clears its count, and its label then shows no number. The result
		// count of 2 stays on the first tab's label.
		assertEquals(0, PullDataService.CCAPPLYNOTICE_COUNT);
		assertEquals("抄送给我的", ((TextView) tab(list, 1)).getText().toString());
		assertEquals("我的申请(2)", ((TextView) tab(list, 0)).getText().toString());
	}
}
