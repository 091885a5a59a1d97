/*
 * Robolectric tests for the application detail screen. Applications are created and approved
 * through server calls, then opened by id as the applicant. The tests check which fields the
 * applicant may edit and which buttons show in each state. They compare each edit, finish, cancel
 * or delete with the stored record, which they hold as a map from the server's apply table.
 */
package cn.jaldavel.android.activity.application.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.work.TeamDiscussUpdateTextActivity;

public class ApplyDetailActivtiyTest extends AppTestBase {

	private static String apply(Map<String, Object> applicant, Map<String, Object> approver) throws Exception {
		// Creates a one-day leave application from 09:00 to 18:00 with leave type 1 and returns
		// its id. The id follows the "pid":" marker, which is 7 characters long.
		String json = callAs(applicant, "attendance/apply/add.ashx", "applytype", "0", "leavetype", "1", "starttime",
				"2026/12/20 09:00:00", "endtime", "2026/12/20 18:00:00", "description", "家里有事",
				"approvaluserid", (String) approver.get("id"));
		int at = json.indexOf("\"pid\":\"") + 7;
		return json.substring(at, json.indexOf('"', at));
	}

	private static ApplyDetailActivtiy open(String applyid) {
		Intent intent = new Intent();
		intent.putExtra("applyid", UUID.fromString(applyid));
		ApplyDetailActivtiy detail = start(ApplyDetailActivtiy.class, intent);
		// The status text stays empty until the details load, so a non-empty status means the
		// screen is ready.
		waitUntil(() -> text(detail, R.id.tv_apply_info_status).length() > 0);
		return detail;
	}

	private static void confirm() {
		// Accepts the latest dialog with its positive button; used after the delete, finish and
		// cancel buttons.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void pickEndDay(ApplyDetailActivtiy detail, int day) {
		// DatePicker months start at 0, so month 11 is December. The main looper is idled
		// afterwards so the dialog's posted work runs before the test reads the result.
		click(detail, R.id.rl_apply_info_endtime);
		AlertDialog picker = waitForDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theApplicantEditsThenDeletesAPendingApplication() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "详情企业");
		Map<String, Object> boss = signUp(newPhone(), "李四", "secret1", "详情企业");
		String id = apply(me, boss);
		// The test reads this map again after each edit and expects the screen's changes in it
		// without fetching the record again.
		Map<String, Object> stored = server.store.table("apply").get(id);
		signIn(phone, "secret1");
		ApplyDetailActivtiy detail = open(id);
		assertEquals("请假申请", text(detail, R.id.tv_apply_info_type));
		assertEquals("事假", text(detail, R.id.tv_apply_info_leavetype));
		assertEquals("待审批", text(detail, R.id.tv_apply_info_status));
		assertEquals("删除", text(detail, R.id.btn_apply_info_delete));

		click(detail, R.id.rl_apply_info_type);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.rb_apply_type_travel).performClick();
		popup.findViewById(R.id.tv_apply_type_sure).performClick();
		waitUntil(() -> text(detail, R.id.tv_apply_info_type).equals("公出申请"));
		// Travel is stored as type 2, and the leave-type row is hidden.
		assertEquals(2, stored.get("type"));
		assertEquals(View.GONE, detail.findViewById(R.id.ll_apply_info_leavetype).getVisibility());

		// 19 December is before the 20 December start, so the change is refused with a toast and
		// the stored end time stays.
		pickEndDay(detail, 19);
		assertEquals("结束时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals("2026/12/20 18:00:00", stored.get("endtime"));
		pickEndDay(detail, 22);
		// Only the day changes; the 18:00 time is kept.
		waitUntil(() -> text(detail, R.id.tv_apply_info_endtime).equals("2026-12-22 18:00"));
		assertEquals("2026/12/22 18:00:00", stored.get("endtime"));

		click(detail, R.id.ll_apply_info_des);
		Intent editor = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(TeamDiscussUpdateTextActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("家里有事", editor.getStringExtra("text"));
		Intent edited = new Intent();
		edited.putExtra("text", "改为去上海出差两天");
		// Result code 1 with the new text under "text" is what the screen takes as an edited
		// description.
		shadowOf(detail).receiveResult(editor, 1, edited);
		waitUntil(() -> text(detail, R.id.tv_apply_info_des).equals("改为去上海出差两天"));
		assertEquals("改为去上海出差两天", stored.get("description"));

		click(detail, R.id.btn_apply_info_delete);
		confirm();
		waitForToast("删除成功");
		assertTrue(detail.isFinishing());
		assertFalse(server.store.table("apply").containsKey(id));
	}

	@Test
	public void afterApprovalTheApplicantFinishesOrCancelsAndOnlyARefusalReopensEditing() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "赵六", "secret1", "状态企业");
		Map<String, Object> boss = signUp(newPhone(), "钱七", "secret1", "状态企业");
		// Three applications: two are approved with result 1 and one is refused with result 0, so
		// each can go down a different path.
		String finished = apply(me, boss), cancelled = apply(me, boss), refused = apply(me, boss);
		callAs(boss, "attendance/apply/approve.ashx", "applyid", finished, "content", "同意", "result", "1");
		callAs(boss, "attendance/apply/approve.ashx", "applyid", cancelled, "content", "同意", "result", "1");
		callAs(boss, "attendance/apply/approve.ashx", "applyid", refused, "content", "人手不够", "result", "0");
		signIn(phone, "secret1");

		ApplyDetailActivtiy detail = open(finished);
		assertEquals("已审批", text(detail, R.id.tv_apply_info_status));
		assertEquals("同意", text(detail, R.id.tv_apply_info_result));
		// Once approved, the delete button is hidden and the type row is locked.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_apply_info_delete).getVisibility());
		assertFalse(detail.findViewById(R.id.rl_apply_info_type).isEnabled());
		click(detail, R.id.btn_apply_info_finish);
		confirm();
		waitUntil(() -> text(detail, R.id.tv_apply_info_status).equals("已办结"));
		// Finishing stores status 4 and removes both the finish and cancel buttons.
		assertEquals(4, server.store.table("apply").get(finished).get("status"));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_apply_info_finish).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_apply_info_cancel).getVisibility());

		ApplyDetailActivtiy second = open(cancelled);
		click(second, R.id.btn_apply_info_cancel);
		confirm();
		waitUntil(() -> text(second, R.id.tv_apply_info_status).equals("已取消"));
		// Cancelling stores status 3.
		assertEquals(3, server.store.table("apply").get(cancelled).get("status"));

		ApplyDetailActivtiy third = open(refused);
		assertEquals("不同意", text(third, R.id.tv_apply_info_result));
		// A refusal re-enables editing of the type and the description.
		assertTrue(third.findViewById(R.id.rl_apply_info_type).isEnabled());
		assertTrue(third.findViewById(R.id.ll_apply_info_des).isEnabled());
	}

	@Test
	public void confirmingTheLeaveTypeShownForAnApplyWithoutOneSavesPersonalLeave() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "孙八", "secret1", "假别企业");
		Map<String, Object> boss = signUp(newPhone(), "周九", "secret1", "假别企业");
		// The same request as apply but without leavetype, so the stored application has none and
		// the screen shows 无.
		String json = callAs(me, "attendance/apply/add.ashx", "applytype", "0", "starttime", "2026/12/20 09:00:00",
				"endtime", "2026/12/20 18:00:00", "description", "家里有事", "approvaluserid", (String) boss.get("id"));
		int at = json.indexOf("\"pid\":\"") + 7;
		String id = json.substring(at, json.indexOf('"', at));
		signIn(phone, "secret1");
		ApplyDetailActivtiy detail = open(id);
		assertEquals("无", text(detail, R.id.tv_apply_info_leavetype));

		click(detail, R.id.ll_apply_info_leavetype);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup opens with personal leave preselected, so confirming alone saves leave type 1.
		assertTrue(((android.widget.RadioButton) popup.findViewById(R.id.rb_apply_leavetype_shijia)).isChecked());
		popup.findViewById(R.id.tv_apply_leavetype_sure).performClick();
		// Waits until the latest dialog has closed before reading the label.
		waitUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("事假", text(detail, R.id.tv_apply_info_leavetype));
		assertEquals(1, server.store.table("apply").get(id).get("leavetype"));
	}
}
