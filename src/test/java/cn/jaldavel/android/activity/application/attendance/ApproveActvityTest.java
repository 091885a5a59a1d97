/*
 * Exercises the approval screen reached from an application's detail. A colleague files an
 * application through the server naming the signed-in user as approver. The detail screen is
 * opened until its button shows the approve label, and tapping that button yields the approve
 * screen. One test refuses with an opinion and feeds the approve screen's result back into the
 * detail. The other checks the 300-character limit and passes the application on to a next
 * approver chosen through a simulated chooser result. Both end by reading the stored application,
 * and the refusal also looks for a matching worknotice row.
 */
package cn.jaldavel.android.activity.application.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.model.User;

public class ApproveActvityTest extends AppTestBase {

	/**
	 * Files an application with fixed type values and times and returns its pid. The pid is cut
	 * from the JSON as elsewhere: 7 skips "pid":" and the value runs to the next quote.
	 */
	private static String apply(Map<String, Object> applicant, Map<String, Object> approver) throws Exception {
		String json = callAs(applicant, "attendance/apply/add.ashx", "applytype", "1", "leavetype", "0", "starttime",
				"2026/12/19 09:00:00", "endtime", "2026/12/19 18:00:00", "description", "周六加班",
				"approvaluserid", (String) approver.get("id"));
		int at = json.indexOf("\"pid\":\"") + 7;
		return json.substring(at, json.indexOf('"', at));
	}

	/** Opens the application as its approver and taps 审批; returns the detail and the approve screen. */
	private static Object[] approveScreen(String applyid) {
		Intent intent = new Intent();
		intent.putExtra("applyid", UUID.fromString(applyid));
		ApplyDetailActivtiy detail = start(ApplyDetailActivtiy.class, intent);
		// The detail's delete button is the view whose label is awaited and then clicked.
		TextView button = detail.findViewById(R.id.btn_apply_info_delete);
		waitUntil(() -> button.getText().toString().equals("审批"));
		click(detail, R.id.btn_apply_info_delete);
		// The approve screen is started for a result, so its request intent is kept; receiveResult
		// needs it later to route the answer back to the detail.
		Intent next = shadowOf(detail).getNextStartedActivityForResult().intent;
		// Index 0 is the detail, 1 the request intent and 2 the approve screen, and callers cast
		// each one by position.
		return new Object[] { detail, next, start(ApproveActvity.class, next) };
	}

	@Test
	public void theApproverRefusesWithAnOpinion() throws Exception {
		Map<String, Object> applicant = signUp(newPhone(), "张三", "secret1", "审批人企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "李四", "secret1", "审批人企业");
		String id = apply(applicant, me);
		signIn(phone, "secret1");
		Object[] screens = approveScreen(id);
		ApplyDetailActivtiy detail = (ApplyDetailActivtiy) screens[0];
		ApproveActvity approve = (ApproveActvity) screens[2];
		// The opinion field starts pre-filled.
		assertEquals("同意", ((EditText) approve.findViewById(R.id.et_apply_approve_result)).getText().toString());

		// Clearing the opinion and confirming shows the empty-opinion toast.
		type(approve, R.id.et_apply_approve_result, "");
		click(approve, R.id.tv_apply_approve_sure);
		assertEquals("审批内容不能为空。", ShadowToast.getTextOfLatestToast());

		click(approve, R.id.rb_apply_approve_disagree);
		type(approve, R.id.et_apply_approve_result, "本周人手不够，下周再加");
		click(approve, R.id.tv_apply_approve_sure);
		waitForToast("操作成功");
		// On success the approve screen sets result code 1. Passing that code and its intent to
		// the detail updates the detail's result and status labels.
		assertEquals(1, shadowOf(approve).getResultCode());
		shadowOf(detail).receiveResult((Intent) screens[1], shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
		assertEquals("不同意", ((TextView) detail.findViewById(R.id.tv_apply_info_result)).getText().toString());
		assertEquals("已审批", ((TextView) detail.findViewById(R.id.tv_apply_info_status)).getText().toString());

		Map<String, Object> stored = server.store.table("apply").get(id);
		// The refusal is stored as status 2 with result 0.
		assertEquals(2, stored.get("status"));
		assertEquals(0, stored.get("result"));
		// told becomes true if any notice for the applicant carries the refusal text, and |= keeps
		// it true for the rest of the loop.
		boolean told = false;
		for (Map<String, Object> notice : server.store.table("worknotice").values()) {
			told |= applicant.get("id").equals(notice.get("userid")) && "不同意你的加班申请".equals(notice.get("des"));
		}
		assertEquals(true, told);
	}

	@Test
	public void anAgreementWithANextApproverKeepsItInApprovalAndLongOpinionsAreRefused() throws Exception {
		Map<String, Object> applicant = signUp(newPhone(), "赵六", "secret1", "转审企业");
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "钱七", "secret1", "转审企业");
		Map<String, Object> next = signUp(newPhone(), "孙八", "secret1", "转审企业");
		String id = apply(applicant, me);
		signIn(phone, "secret1");
		ApproveActvity approve = (ApproveActvity) approveScreen(id)[2];

		StringBuilder longText = new StringBuilder();
		// 301 characters is one more than the limit the toast names.
		for (int i = 0; i < 301; i++) {
			longText.append('好');
		}
		type(approve, R.id.et_apply_approve_result, longText.toString());
		click(approve, R.id.tv_apply_approve_sure);
		assertEquals("审批内容不能大于300字。", ShadowToast.getTextOfLatestToast());

		type(approve, R.id.et_apply_approve_result, "同意，请孙总复核");
		click(approve, R.id.tv_apply_approve_addapprover);
		// The add-approver tap starts a chooser for a result with operatetype 16.
		Intent chooser = shadowOf(approve).getNextStartedActivityForResult().intent;
		assertEquals(16, chooser.getIntExtra("operatetype", -1));
		// The chooser's answer is simulated: a User with the next approver's id, name and phone is
		// returned inside an ArrayList under the friends extra.
		User user = new User();
		user.setId(UUID.fromString((String) next.get("id")));
		user.setName("孙八");
		user.setPhonenum((String) next.get("phonenum"));
		Intent chosen = new Intent();
		chosen.putExtra("friends", new ArrayList<>(List.of(user)));
		shadowOf(approve).receiveResult(chooser, Activity.RESULT_OK, chosen);
		// The chosen approver is shown as the name followed by the phone number in brackets.
		assertEquals("孙八[" + next.get("phonenum") + "]", ((TextView) approve.findViewById(R.id.tv_apply_approve_nextapprover)).getText().toString());
		click(approve, R.id.tv_apply_approve_sure);
		waitForToast("操作成功");

		Map<String, Object> stored = server.store.table("apply").get(id);
		// Agreeing with a next approver leaves status 1 and result -1 and moves approvaluserid to
		// the next approver. That approver is also added after the current one in approvaluserids.
		assertEquals(1, stored.get("status"));
		assertEquals(-1, stored.get("result"));
		assertEquals(next.get("id"), stored.get("approvaluserid"));
		assertEquals(List.of(me.get("id"), next.get("id")), stored.get("approvaluserids"));
	}
}
