/*
 * Robolectric tests of the confirm step that ends phone sign-up. This step either creates the
 * named enterprise, or sends an application to join one and can cancel it. The user maps returned
 * by signUp are read after each action, and the assertions expect them to show the server's
 * changes to eid and es.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class PhoneSignUpJoinConfirmActivityTest extends AppTestBase {

	@Test
	public void createsTheEnterpriseAndOpensTheMainScreen() throws Exception {
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "周一", "secret1", null);
		signInFor(phone, "secret1");
		PhoneSignUpJoinConfirmActivity screen = start(PhoneSignUpJoinConfirmActivity.class, new Intent()
				.putExtra("teamname", "周氏贸易公司").putExtra("iscancel", true).putExtra("isapplying", false));
		assertEquals("创建以下企业", ((TextView) screen.findViewById(R.id.tv_phonesignup_confirm_des)).getText().toString());
		click(screen, R.id.btn_phonesignup_confirm_sure);
		Intent next = waitForStart(screen);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> created = server.store.table("enterprise").get(user.get("eid"));
		assertEquals("周氏贸易公司", created.get("name"));
		// After creating, the user's eid must point at the new enterprise row and es must be 0.
		assertEquals(0, user.get("es"));
	}

	@Test
	public void appliesToJoinThenCancelsTheApplication() throws Exception {
		signUp(newPhone(), "吴一", "secret1", "吴氏纺织公司");
		// Takes the first enterprise in the store, which the test expects to be the one just
		// signed up.
		Map<String, Object> enterprise = server.store.table("enterprise").values().iterator().next();
		String phone = newPhone();
		Map<String, Object> user = signUp(phone, "吴二", "secret1", null);
		signInFor(phone, "secret1");
		Intent chosen = new Intent().putExtra("teamname", "吴氏纺织公司")
				.putExtra("teamid", UUID.fromString((String) enterprise.get("id"))).putExtra("iscancel", true);
		PhoneSignUpJoinConfirmActivity screen = start(PhoneSignUpJoinConfirmActivity.class, chosen);
		click(screen, R.id.btn_phonesignup_confirm_sure);
		AlertDialog dialog = waitForDialog();
		assertEquals("您已成功申请加入企业吴氏纺织公司，请等待企业成员审核通过。", shadowOf(dialog).getMessage());
		assertEquals(enterprise.get("id"), user.get("eid"));
		// Applying must set eid to the chosen enterprise and es to 1, and show a dialog asking the
		// user to wait for approval.
		assertEquals(1, user.get("es"));

		PhoneSignUpJoinConfirmActivity pending = start(PhoneSignUpJoinConfirmActivity.class,
				new Intent(chosen).putExtra("isapplying", true));
		assertEquals("取消申请", ((Button) pending.findViewById(R.id.btn_phonesignup_confirm_sure)).getText().toString());
		click(pending, R.id.btn_phonesignup_confirm_sure);
		assertEquals(PhoneSignUpJoinActivity.class.getName(), waitForStart(pending).getComponent().getClassName());
		assertEquals("", user.get("eid"));
	}
}
