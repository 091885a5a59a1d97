/*
 * Tests the screen shown after signing in to an account that has no enterprise. It covers creating
 * an enterprise, applying to the one already registered for the mail domain, and finding one by
 * keyword and applying to it. Users are made through the server's routes, either by phone or by
 * email with activation. Results are checked on screen and in the user maps and enterprise table
 * kept in server.store. The last test checks that leaving keyword mode drops a pick made earlier.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class JoinEnterpriseActivityTest extends AppTestBase {

	/** Signs up by email and activates the account through the server's routes. */
	private static Map<String, Object> emailUser(String email, String name) throws Exception {
		// Signing up by email stores an activation row. Its id is the code the activate route
		// takes, and its userid finds the new user in the store.
		call("v2/signupbyemail", "email", email, "emailtype", "0");
		Map<String, Object> link = server.store.table("activation").values().stream()
				.filter(a -> email.equals(a.get("email"))).findFirst().get();
		call("appapi/activate.ashx", "code", (String) link.get("id"), "name", name, "password", "secret1");
		return server.store.user((String) link.get("userid"));
	}

	@Test
	public void signInWithoutAnEnterpriseCreatesOneAndOpensTheMainScreen() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "郑一", "secret1", null);
		// Sign-in sends a user who has no enterprise to this screen.
		Intent next = signInFor(phone, "secret1");
		assertEquals(JoinEnterpriseActivity.class.getName(), next.getComponent().getClassName());
		JoinEnterpriseActivity screen = start(JoinEnterpriseActivity.class, next);
		click(screen, R.id.btn_join_enterprise_save);
		waitForToast("企业名称不能为空。");
		type(screen, R.id.et_join_enterprise_create, "郑氏电子公司");
		click(screen, R.id.btn_join_enterprise_save);
		// Creating starts the main screen and sets result code 100, and the user's eid then points
		// at the new enterprise.
		assertEquals(MainActivity.class.getName(), waitForStart(screen).getComponent().getClassName());
		assertEquals(100, shadowOf(screen).getResultCode());
		assertEquals("郑氏电子公司", server.store.table("enterprise").get(user.get("eid")).get("name"));
	}

	@Test
	public void appliesToTheEnterpriseOfTheMailDomainThenCancels() throws Exception {
		Map<String, Object> founder = emailUser("chen@acme.example", "陈一");
		// The founder signs in and creates the enterprise through the server before a second user
		// of the same domain exists.
		call("v2/signin", "username", "chen@acme.example", "password", "secret1");
		callAs(founder, "user/joinenterprise.ashx", "enterprisename", "艾克米集团");
		Map<String, Object> user = emailUser("lin@acme.example", "林二");
		JoinEnterpriseActivity screen = start(JoinEnterpriseActivity.class, signInFor("lin@acme.example", "secret1"));
		// The screen finds the enterprise through the shared mail domain and offers to apply to
		// it.
		assertEquals("艾克米集团", ((TextView) screen.findViewById(R.id.tv_join_enterprise_name)).getText().toString());
		assertEquals("使用acme.example邮箱的企业已经注册，您可以申请加入。",
				((TextView) screen.findViewById(R.id.tv_join_enterprise_exist)).getText().toString());
		click(screen, R.id.btn_join_enterprise_save);
		waitUntil(() -> screen.findViewById(R.id.ll_join_enterprise_applying).getVisibility() == View.VISIBLE);
		assertEquals("艾克米集团", ((TextView) screen.findViewById(R.id.tv_join_enterprise_applyname)).getText().toString());
		// Applying sets the user's eid to the founder's enterprise and es to 1.
		assertEquals(founder.get("eid"), user.get("eid"));
		assertEquals(1, user.get("es"));
		// Cancelling through the link shows the not-applied panel and empties eid.
		clickLink(screen, R.id.tv_join_enterprise_cancel, "取消申请");
		waitUntil(() -> screen.findViewById(R.id.ll_join_enterprise_notapply).getVisibility() == View.VISIBLE);
		assertEquals("", user.get("eid"));
	}

	@Test
	public void searchesAndAppliesToAnotherEnterprise() throws Exception {
		signUp(newPhone(), "冯一", "secret1", "冯氏机械公司");
		signUp(newPhone(), "冯三", "secret1", "冯氏电子公司");
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "冯二", "secret1", null);
		JoinEnterpriseActivity screen = start(JoinEnterpriseActivity.class, signInFor(phone, "secret1"));
		// In keyword mode, saving before anything is picked is refused.
		click(screen, R.id.rb_join_enterprise_keyword);
		click(screen, R.id.btn_join_enterprise_save);
		waitForToast("还未选择要加入的企业。");
		android.widget.RadioGroup found = (android.widget.RadioGroup) screen.findViewById(R.id.rg_join_enterprise_keyword);
		type(screen, R.id.et_join_enterprise_keyword, "冯氏电子");
		click(screen, R.id.iv_join_enterprise_keyword);
		waitUntil(() -> found.getChildCount() == 1);
		type(screen, R.id.et_join_enterprise_keyword, "机械");
		click(screen, R.id.iv_join_enterprise_keyword);
		// The result group holds exactly one entry after each search, so the second search, by a
		// partial name, replaces the first result.
		waitUntil(() -> found.getChildCount() == 1);
		assertEquals("冯氏机械公司", ((TextView) found.getChildAt(0)).getText().toString());
		// Clicking the result picks it, and saving then applies to that enterprise.
		found.getChildAt(0).performClick();
		click(screen, R.id.btn_join_enterprise_save);
		waitUntil(() -> screen.findViewById(R.id.ll_join_enterprise_applying).getVisibility() == View.VISIBLE);
		assertEquals(1, user.get("es"));
		assertEquals("冯氏机械公司", server.store.table("enterprise").get(user.get("eid")).get("name"));
		// Signing in again reopens the screen on the applying panel for the same enterprise.
		JoinEnterpriseActivity again = start(JoinEnterpriseActivity.class, signInFor(phone, "secret1"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_join_enterprise_applying).getVisibility());
		assertEquals("冯氏机械公司", ((TextView) again.findViewById(R.id.tv_join_enterprise_applyname)).getText().toString());
	}

	@Test
	public void switchingToCreateAndBackToKeywordDropsTheEarlierPick() throws Exception {
		signUp(newPhone(), "褚一", "secret1", "褚氏纺织公司");
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "褚二", "secret1", null);
		JoinEnterpriseActivity screen = start(JoinEnterpriseActivity.class, signInFor(phone, "secret1"));
		click(screen, R.id.rb_join_enterprise_keyword);
		android.widget.RadioGroup found = (android.widget.RadioGroup) screen.findViewById(R.id.rg_join_enterprise_keyword);
		type(screen, R.id.et_join_enterprise_keyword, "褚氏纺织");
		click(screen, R.id.iv_join_enterprise_keyword);
		waitUntil(() -> found.getChildCount() == 1);
		found.getChildAt(0).performClick();
		// Switching to create mode and back clears the keyword field and the earlier pick, so
		// saving is refused and eid stays empty.
		click(screen, R.id.rb_join_enterprise_create);
		click(screen, R.id.rb_join_enterprise_keyword);
		assertEquals("", text(screen, R.id.et_join_enterprise_keyword));
		click(screen, R.id.btn_join_enterprise_save);
		waitForToast("还未选择要加入的企业。");
		assertEquals("", user.get("eid"));
	}
}
