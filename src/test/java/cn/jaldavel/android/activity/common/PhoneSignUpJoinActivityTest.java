/*
 * Robolectric tests of the step where a new phone user either names a new enterprise or applies to
 * join an existing one. Creating checks the name locally and goes straight on. Applying finds
 * enterprises on the test server, either by keyword search or by code. The choice reaches
 * PhoneSignUpJoinConfirmActivity as teamname, teamid and flags, and enterprise looks up a store
 * row by name.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class PhoneSignUpJoinActivityTest extends AppTestBase {

	private static Map<String, Object> enterprise(String name) {
		// Throws NoSuchElementException if no enterprise has that name, since findFirst is then
		// empty.
		return server.store.table("enterprise").values().stream().filter(e -> name.equals(e.get("name"))).findFirst().get();
	}

	@Test
	public void createGoesOnToConfirmTheNewName() {
		PhoneSignUpJoinActivity screen = start(PhoneSignUpJoinActivity.class);
		type(screen, R.id.et_phonesignup_join_name, "新建");
		click(screen, R.id.btn_phonesignup_join_next);
		// "新建" has two Chinese characters, below the minimum of four in the message; "新建企业" has
		// four and passes.
		waitForToast("企业名称长度限制为中文4~25个或英文8~50个。");
		type(screen, R.id.et_phonesignup_join_name, "新建企业");
		click(screen, R.id.btn_phonesignup_join_next);
		// Creating needs no server call, so the next screen is read at once rather than awaited.
		// Its intent carries the name, no teamid and iscancel true.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhoneSignUpJoinConfirmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("新建企业", next.getStringExtra("teamname"));
		assertNull(next.getSerializableExtra("teamid"));
		assertEquals(true, next.getBooleanExtra("iscancel", false));
	}

	@Test
	public void appliesToAnEnterpriseFoundByNameOrByCode() throws Exception {
		signUp(newPhone(), "钱一", "secret1", "华北物流公司");
		signUp(newPhone(), "钱二", "secret1", "华南物流公司");
		String phone = newPhone();
		signUp(phone, "钱三", "secret1", null);
		// Only this user's session is set up; the other two sign-ups exist to create the
		// enterprises to search for.
		signInFor(phone, "secret1");
		PhoneSignUpJoinActivity screen = start(PhoneSignUpJoinActivity.class);
		click(screen, R.id.rb_phonesignup_join_apply);
		// Choosing apply hides the name field used for creating.
		assertEquals(View.GONE, screen.findViewById(R.id.et_phonesignup_join_name).getVisibility());
		click(screen, R.id.btn_phonesignup_join_next);
		waitForToast("还未选择企业。");
		type(screen, R.id.et_phonesignup_join_keyword, "航空");
		click(screen, R.id.iv_phonesignup_join_keyword);
		waitForToast("暂无相关企业。");
		type(screen, R.id.et_phonesignup_join_keyword, "物流");
		click(screen, R.id.iv_phonesignup_join_keyword);
		RadioGroup found = (RadioGroup) screen.findViewById(R.id.rg_phonesignup_join_keyword);
		// The keyword matches both logistics enterprises, one radio button each, and the assertion
		// below expects the second button to be 华南物流公司.
		waitUntil(() -> found.getChildCount() == 2);
		found.getChildAt(1).performClick();
		click(screen, R.id.btn_phonesignup_join_next);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("华南物流公司", next.getStringExtra("teamname"));
		assertEquals(enterprise("华南物流公司").get("id"), next.getSerializableExtra("teamid").toString());
		// A chosen search result is sent as an application, not an invite.
		assertFalse(next.getBooleanExtra("isinvite", true));

		screen = start(PhoneSignUpJoinActivity.class);
		click(screen, R.id.rb_phonesignup_join_apply);
		// This link switches the keyword field to take an enterprise code.
		click(screen, R.id.tv_phonesignup_join_name_code);
		type(screen, R.id.et_phonesignup_join_keyword, "abc");
		click(screen, R.id.btn_phonesignup_join_next);
		// "abc" fails the code format check, while "99999" is well-formed but matches no
		// enterprise. The real code from the store opens the next screen only after the server
		// answers, hence waitForStart.
		waitForToast("企业代码不合法");
		type(screen, R.id.et_phonesignup_join_keyword, "99999");
		click(screen, R.id.btn_phonesignup_join_next);
		waitForToast("未查询到企业。");
		type(screen, R.id.et_phonesignup_join_keyword, String.valueOf(enterprise("华北物流公司").get("code")));
		click(screen, R.id.btn_phonesignup_join_next);
		next = waitForStart(screen);
		assertEquals("华北物流公司", next.getStringExtra("teamname"));
		assertEquals(enterprise("华北物流公司").get("id"), next.getSerializableExtra("teamid").toString());
	}

	@Test
	public void switchingToCreateAndBackToApplyDropsThePickedEnterprise() throws Exception {
		signUp(newPhone(), "孙一", "secret1", "华东贸易公司");
		String phone = newPhone();
		signUp(phone, "孙二", "secret1", null);
		signInFor(phone, "secret1");
		PhoneSignUpJoinActivity screen = start(PhoneSignUpJoinActivity.class);
		click(screen, R.id.rb_phonesignup_join_apply);
		type(screen, R.id.et_phonesignup_join_keyword, "华东贸易");
		click(screen, R.id.iv_phonesignup_join_keyword);
		RadioGroup found = (RadioGroup) screen.findViewById(R.id.rg_phonesignup_join_keyword);
		waitUntil(() -> found.getChildCount() == 1);
		found.getChildAt(0).performClick();
		// Switching to create and back to apply must clear the earlier pick, so next again reports
		// that none is chosen.
		click(screen, R.id.rb_phonesignup_join_create);
		click(screen, R.id.rb_phonesignup_join_apply);
		click(screen, R.id.btn_phonesignup_join_next);
		waitForToast("还未选择企业。");
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
