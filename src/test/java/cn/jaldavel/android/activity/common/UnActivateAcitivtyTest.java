/*
 * Tests the screen shown when an account made by email signs in before it is activated. Signing up
 * through the test server stores a row in its "activation" table, and signing in then yields an
 * intent to UnActivateAcitivty that carries an error code and the user name. The screen's text and
 * its resend link are checked against that row.
 */
package cn.jaldavel.android.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class UnActivateAcitivtyTest extends AppTestBase {

	/**
	 * Returns the first activation row whose "email" matches; get() throws NoSuchElementException
	 * when no row was stored, which fails the test.
	 */
	private static Map<String, Object> link(String email) {
		return server.store.table("activation").values().stream().filter(a -> email.equals(a.get("email"))).findFirst().get();
	}

	private static String text(UnActivateAcitivty screen) {
		return ((TextView) screen.findViewById(R.id.tv_unactivate_data)).getText().toString();
	}

	@Test
	public void signInBeforeActivatingOffersToResendTheMail() throws Exception {
		call("v2/signupbyemail", "email", "he@corp.example", "emailtype", "0");
		// Keeps the first link's id so the resend can be shown to replace it.
		String firstCode = (String) link("he@corp.example").get("id");
		Intent next = signInFor("he@corp.example", "anything");
		assertEquals(UnActivateAcitivty.class.getName(), next.getComponent().getClassName());
		// The code is 20003 for a link that is still valid, against 20004 for the expired link in
		// the next test.
		assertEquals(20003, next.getIntExtra("errorcode", 0));
		assertEquals("he@corp.example", next.getStringExtra("username"));
		UnActivateAcitivty screen = start(UnActivateAcitivty.class, next);
		assertTrue(text(screen).startsWith("    您的账号尚未激活，激活链接已发送到您的邮箱"));
		clickLink(screen, R.id.tv_unactivate_data, "重新发送激活邮件");
		waitForToast("重发成功。");
		assertTrue(text(screen).startsWith("    激活链接已发送到您的邮箱"));
		// The resend stored a new link, so the row found for the address now has a different id.
		assertNotEquals(firstCode, link("he@corp.example").get("id"));
	}

	@Test
	public void anExpiredLinkSaysSo() throws Exception {
		call("v2/signupbyemail", "email", "xu@corp.example", "emailtype", "1");
		// Backdates the link by 25 hours (25 × 3,600,000 = 90,000,000 ms), so it is older than a
		// day when the user signs in.
		link("xu@corp.example").put("time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		Intent next = signInFor("xu@corp.example", "anything");
		assertEquals(20004, next.getIntExtra("errorcode", 0));
		UnActivateAcitivty screen = start(UnActivateAcitivty.class, next);
		assertEquals("    您的帐号尚未激活，激活链接已过期，请您重新发送激活邮件。", text(screen));
	}
}
