/*
 * Robolectric tests for the attendance application form. The approver and copy recipients are
 * supplied as results to the FriendChooseActivity the form starts, type and leave kind are picked
 * in popups, and the date dialog sets times. One test submits two forms and checks the stored
 * applications and the order of 我的申请. Another trips each validation message in turn with nothing
 * stored, and the last fixes the clock at 23:30 to check the default times.
 */
package cn.jaldavel.android.activity.application.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.model.User;

public class ApplyAddActivityTest extends AppTestBase {

	private static User colleague(Map<String, Object> record) {
		// Copies id, name and phone number from a sign-up record into the User the chooser would
		// return.
		User user = new User();
		user.setId(UUID.fromString((String) record.get("id")));
		user.setName((String) record.get("name"));
		user.setPhonenum((String) record.get("phonenum"));
		return user;
	}

	/** Answers the FriendChooseActivity the form started last with these colleagues. */
	private static Intent choose(ApplyAddActivity add, int operatetype, Map<String, Object> colleague) {
		// Takes the most recent activity started for result, so it must follow the click that
		// opens the chooser.
		Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(FriendChooseActivity.class.getName(), chooser.getComponent().getClassName());
		assertEquals(operatetype, chooser.getIntExtra("operatetype", -1));
		Intent result = new Intent();
		// Wrapped in an ArrayList so the value has a Serializable type for putExtra; the list
		// always holds one colleague.
		result.putExtra("friends", new ArrayList<>(List.of(colleague(colleague))));
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, result);
		return chooser;
	}

	/** Clicks a view of the popup the form showed last (type or leave kind). */
	private static void clickInPopup(int id) {
		// Reads the latest popup window recorded for the application, so the click that opens the
		// popup must come first.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	private static ApplyAddActivity openForm(AttendanceApplyActivity list) {
		// The list's add icon starts the form, and the started intent is replayed to build the
		// form activity.
		click(list, R.id.iv_attendance_add);
		return start(ApplyAddActivity.class, shadowOf(list).getNextStartedActivity());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void submitsTwoApplicationsThatTopMyList() throws Exception {
		String phone = newPhone();
		signUp(phone, "张三", "secret1", "审批企业");
		Map<String, Object> boss = signUp(newPhone(), "李四", "secret1", "审批企业");
		Map<String, Object> copy = signUp(newPhone(), "王五", "secret1", "审批企业");
		signIn(phone, "secret1");
		Activity applications = openTab(R.id.rb_main_applications, "applications");
		click(applications, R.id.ll_application_apply);
		AttendanceApplyActivity list = start(AttendanceApplyActivity.class, shadowOf(applications).getNextStartedActivity());
		// Waits until the empty list has loaded, so the two rows checked at the end come from the
		// submissions.
		waitUntil(() -> "暂无相关数据".equals(((TextView) list.findViewById(R.id.tv_attendance_myapply_nodata)).getText().toString()));

		ApplyAddActivity add = openForm(list);
		type(add, R.id.et_add_apply_des, "家里有事请假一天");
		click(add, R.id.tv_add_apply_release);
		// A description alone is not enough; without an approver, the release is refused.
		assertEquals("审批人不能为空。", toast());
		click(add, R.id.tv_add_apply_approver);
		// The form passes operate type 13 when choosing the approver and 14 when choosing copy
		// recipients.
		choose(add, 13, boss);
		assertEquals("李四[" + boss.get("phonenum") + "]", ((TextView) add.findViewById(R.id.tv_add_apply_approver)).getText().toString());
		click(add, R.id.tv_add_apply_addccuser);
		choose(add, 14, copy);
		// Copy recipients are shown as a count, not as names.
		assertEquals("已选择1位抄送者（点击查看）", ((TextView) add.findViewById(R.id.tv_add_apply_ccuser)).getText().toString());
		click(add, R.id.tv_add_apply_type);
		clickInPopup(R.id.rb_apply_type_leave);
		clickInPopup(R.id.tv_apply_type_sure);
		click(add, R.id.tv_add_apply_leavetype);
		clickInPopup(R.id.rb_apply_leavetype_bingjia);
		clickInPopup(R.id.tv_apply_leavetype_sure);
		click(add, R.id.tv_add_apply_release);
		waitForToast("发布成功");
		assertTrue(add.isFinishing());

		ApplyAddActivity second = openForm(list);
		click(second, R.id.tv_add_apply_approver);
		choose(second, 13, boss);
		click(second, R.id.tv_add_apply_type);
		clickInPopup(R.id.rb_apply_type_overtime);
		// Choosing overtime hides the leave kind, and the form is released without one.
		assertEquals(View.GONE, second.findViewById(R.id.tv_add_apply_leavetype).getVisibility());
		type(second, R.id.et_add_apply_des, "周六上线加班");
		click(second, R.id.tv_add_apply_release);
		waitUntil(second::isFinishing);

		// The test expects the table to list applications in submission order. Index 0 is the sick
		// leave, stored as type 0 with leave kind 5 from the 病假 choice; index 1 is the overtime.
		List<Map<String, Object>> stored = new ArrayList<>(server.store.table("apply").values());
		assertEquals(2, stored.size());
		assertEquals(0, stored.get(0).get("type"));
		assertEquals(5, stored.get(0).get("leavetype"));
		assertEquals(boss.get("id"), stored.get(0).get("approvaluserid"));
		assertEquals(List.of(copy.get("id")), stored.get(0).get("ccuserids"));
		assertEquals(1, stored.get(1).get("type"));
		assertEquals("周六上线加班", stored.get(1).get("description"));

		// The broadcast put both at the top of 我的申请, newest first.
		ListView rows = list.findViewById(R.id.rlv_attendance_myapply_data);
		// Rows start after the header views, with the newer overtime application on top.
		int first = rows.getHeaderViewsCount();
		View top = rows.getAdapter().getView(first, null, rows);
		assertEquals("加班", ((TextView) top.findViewById(R.id.tv_apply_item_name)).getText().toString());
		View next = rows.getAdapter().getView(first + 1, null, rows);
		assertEquals("请假（病假）", ((TextView) next.findViewById(R.id.tv_apply_item_name)).getText().toString());
		assertEquals("待审批", ((TextView) next.findViewById(R.id.tv_apply_item_status)).getText().toString());
	}

	@Test
	public void theFormsChecksStopTheRequestInTheModelsOrder() throws Exception {
		String phone = newPhone();
		signUp(phone, "赵六", "secret1", "规则企业");
		Map<String, Object> boss = signUp(newPhone(), "钱七", "secret1", "规则企业");
		signIn(phone, "secret1");
		ApplyAddActivity add = start(ApplyAddActivity.class);
		click(add, R.id.tv_add_apply_approver);
		// Setting the approver first passes the approver check, so each later release stops at the
		// next rule.
		choose(add, 13, boss);

		click(add, R.id.tv_add_apply_release);
		assertEquals("申请描述不能为空。", toast());

		StringBuilder longText = new StringBuilder();
		// 301 characters is one past the limit. The counter shows the length over 300 as soon as
		// the text is typed, before any release.
		for (int i = 0; i < 301; i++) {
			longText.append('字');
		}
		type(add, R.id.et_add_apply_des, longText.toString());
		assertEquals("301/300", ((TextView) add.findViewById(R.id.tv_add_apply_descount)).getText().toString());
		click(add, R.id.tv_add_apply_release);
		assertEquals("申请描述不能超过300字。", toast());

		type(add, R.id.et_add_apply_des, "调休半天");
		click(add, R.id.ll_add_apply_endtime);
		// DatePicker months start at 0, so (2020, 0, 1) is 1 January 2020, which is earlier than
		// the default start.
		AlertDialog picker = waitForDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2020, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ((TextView) add.findViewById(R.id.tv_add_apply_endtime)).getText().toString().startsWith("2020-01-01 "));
		click(add, R.id.tv_add_apply_release);
		assertEquals("开始时间不能大于结束时间。", toast());

		// A 2099 end date passes the time check, leaving the type check as the next to fail.
		click(add, R.id.ll_add_apply_endtime);
		picker = waitForDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2099, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ((TextView) add.findViewById(R.id.tv_add_apply_endtime)).getText().toString().startsWith("2099-01-01 "));
		click(add, R.id.tv_add_apply_release);
		assertEquals("申请单类型未选择。", toast());

		click(add, R.id.tv_add_apply_type);
		// Choosing leave without picking a leave kind triggers the leave-kind message.
		clickInPopup(R.id.rb_apply_type_leave);
		click(add, R.id.tv_add_apply_release);
		assertEquals("请假类型未选择。", toast());

		// No check sent a request, and none left the release button disabled.
		assertTrue(server.store.table("apply").isEmpty());
		assertTrue(add.findViewById(R.id.tv_add_apply_release).isEnabled());
	}

	@Test
	public void atHalfPastElevenTheStartDefaultsToMidnightOfTheNextDay() throws Exception {
		String phone = newPhone();
		signUp(phone, "孙八", "secret1", "夜班企业");
		signIn(phone, "secret1");
		// A one-slot array lets the lambda hand back the started activity, since a lambda can only
		// capture effectively final locals.
		ApplyAddActivity[] add = new ApplyAddActivity[1];
		// The returned string is the date the test expects for the next day. At 23:30 the start
		// defaults to midnight of that day and the end to 18:00 the same day.
		String tomorrow = atLocalTime(23, 30, () -> add[0] = start(ApplyAddActivity.class));
		assertEquals(tomorrow + " 0:00", text(add[0], R.id.tv_add_apply_starttime));
		assertEquals(tomorrow + " 18:00", text(add[0], R.id.tv_add_apply_endtime));
	}
}
