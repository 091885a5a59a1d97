/*
 * Robolectric test for inviting a typed phone number. It first checks the local input rules, then
 * sends three numbers and compares each result dialog and the server's invite table.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class PhoneInviteInputActivityTest extends AppTestBase {

	private static String invite(PhoneInviteInputActivity screen, String phones) {
		// Clearing the shadow's dialog record keeps the wait from stopping on the previous
		// invite's dialog. The method returns the message of the first non-progress alert shown
		// after the click.
		ShadowAlertDialog.reset();
		type(screen, R.id.et_invite_phoneinput, phones);
		click(screen, R.id.tv_invite_phoneinput_invite);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void invitesATypedNumberAndChecksItFirst() throws Exception {
		String alice = newPhone(), bob = newPhone();
		signUp(alice, "Alice", "secret1", "Phone Invite Co");
		signUp(bob, "Bob", "secret1", "Phone Invite Co");
		signIn(alice, "secret1");
		PhoneInviteInputActivity screen = start(PhoneInviteInputActivity.class);

		// A lone space counts as empty, so the input is trimmed before the check. The ten digits
		// that follow then fail the format check.
		type(screen, R.id.et_invite_phoneinput, " ");
		click(screen, R.id.tv_invite_phoneinput_invite);
		waitForToast("手机号不能为空。");
		type(screen, R.id.et_invite_phoneinput, "1381234567");
		click(screen, R.id.tv_invite_phoneinput_invite);
		waitForToast("手机号格式不正确。");

		assertEquals("13812345678:邀请成功", invite(screen, "13812345678"));
		// A successful invite clears the input field.
		assertEquals("", ((EditText) screen.findViewById(R.id.et_invite_phoneinput)).getText().toString());
		assertEquals("13812345679:邀请成功", invite(screen, "+8613812345679"));
		// A colleague's number still gets a result line but stores no invite row, so the table
		// ends with exactly two rows.
		assertEquals(bob + ":已是同事", invite(screen, bob));
		int invites = 0;
		for (Map<String, Object> i : server.store.table("invite").values()) {
			assertTrue(i.get("phonenum").equals("13812345678") || i.get("phonenum").equals("13812345679"));
			invites++;
		}
		assertEquals(2, invites);
	}
}
