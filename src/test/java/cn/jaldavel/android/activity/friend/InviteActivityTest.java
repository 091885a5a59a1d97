/*
 * Tests the invite screen reached from the colleagues tab. Its WeChat and QQ rows appear only once
 * the matching packages are registered with Robolectric's package manager, and the WeChat hint
 * ends with the enterprise's code read from the server store. The test also checks which screen
 * the phone book, typed-number and email rows each start.
 */
package cn.jaldavel.android.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.PhoneBookListActivity;
import cn.jaldavel.android.activity.application.PhoneInviteInputActivity;

public class InviteActivityTest extends AppTestBase {

	/**
	 * Registers a bare PackageInfo with the shadow package manager so the app's lookups of
	 * installed packages find it.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Clicks the row and returns the class name of the next started activity, or null if none was
	 * started; getNextStartedActivity removes the intent it returns, so each call sees only its
	 * own click.
	 */
	private static String next(Activity activity, int row) {
		click(activity, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void opensFromTheColleaguesTabAndLeadsToEachWayOfInviting() throws Exception {
		String alice = newPhone();
		Map<String, Object> a = signUp(alice, "Alice", "secret1", "Invite Co");
		signUp(newPhone(), "Bob", "secret1", "Invite Co");
		signIn(alice, "secret1");
		// The enterprise code comes from the store row that the signed-up user's "eid" points to.
		Object code = server.store.table("enterprise").get(a.get("eid")).get("code");

		Activity friends = openTab(R.id.rb_main_friends, "friends");
		ListView list = (ListView) friends.findViewById(R.id.lv_friend_data);
		// Waits for more than four rows so the list is loaded before the row at position 1 is
		// clicked.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(friends).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), intent.getComponent().getClassName());

		// neither WeChat nor QQ installed: no share rows
		InviteActivity invite = start(InviteActivity.class, intent);
		assertEquals(View.GONE, invite.findViewById(R.id.rl_invite_weixin).getVisibility());
		assertEquals(View.GONE, invite.findViewById(R.id.rl_invite_qq).getVisibility());

		install("com.tencent.mm");
		install("com.tencent.mobileqq");
		// A new instance is started after the packages are registered, so its rows reflect the
		// packages now present.
		invite = start(InviteActivity.class, intent);
		assertEquals(View.VISIBLE, invite.findViewById(R.id.rl_invite_weixin).getVisibility());
		assertEquals(View.VISIBLE, invite.findViewById(R.id.rl_invite_qq).getVisibility());
		String hint = ((TextView) invite.findViewById(R.id.tv_invite_weixin_hint)).getText().toString();
		// The hint is the share hint string with the code appended directly.
		assertEquals(invite.getString(R.string.phoneinvite_share_hint) + code, hint);
		// the shares go to the SDK stand-ins and open no screen of the app
		assertNull(next(invite, R.id.rl_invite_weixin));
		assertNull(next(invite, R.id.rl_invite_qq));

		assertEquals(PhoneBookListActivity.class.getName(), next(invite, R.id.rl_invite_phonebook));
		assertEquals(PhoneInviteInputActivity.class.getName(), next(invite, R.id.rl_invite_phoneinput));
		assertEquals(InviteEmailActivity.class.getName(), next(invite, R.id.rl_invite_email));
	}
}
