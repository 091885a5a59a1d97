/*
 * Checks the push settings screen, whose switches each flip a ViewFlipper between two children.
 * Each switch stores its value through SettingUtils under PullDataService's keys and broadcasts
 * ACTION_PULL. Up and down arrows change the Wi-Fi and non-Wi-Fi intervals only within bounds. A
 * screen reopened without an intent must show what was stored, and its two rows open the kind and
 * quiet-time screens.
 */
package cn.jaldavel.android.activity.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.SettingUtils;

/** F7: the push switches and intervals, stored for PullDataService and announced to it. */
public class MsgPushActivtiyTest extends AppTestBase {

	/**
	 * getDisplayedChild gives the index of the visible child, so 0 and 1 tell which of a switch's
	 * two images is showing.
	 */
	private static int shown(Activity screen, int flipper) {
		return ((ViewFlipper) screen.findViewById(flipper)).getDisplayedChild();
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Returns null when nothing was broadcast; the callers here dereference it directly.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void switchesAndIntervalsAreStoredAndAnnounced() throws Exception {
		String phone = newPhone();
		signUp(phone, "吴十", "secret1", "我的企业");
		signIn(phone, "secret1");
		Activity me = openTab(R.id.rb_main_me, "me");
		click(me, R.id.rl_settings_msgpush);
		MsgPushActivtiy screen = start(MsgPushActivtiy.class, shadowOf(me).getNextStartedActivity());
		TextView wifi = (TextView) screen.findViewById(R.id.tv_settings_wifi_interval);
		assertEquals("5", wifi.getText().toString());
		assertEquals("15", ((TextView) screen.findViewById(R.id.tv_settings_nowifi_interval)).getText().toString());
		// Before any tap, the intervals read 5 and 15 and the Wi-Fi flipper shows child 1.
		assertEquals(1, shown(screen, R.id.vf_settings_wifi));

		// This tap leaves child 0 showing and PUSH_WIFI_KEY reading true, with a broadcast whose
		// EXTRA_ISDELAY is false.
		click(screen, R.id.iv_settings_wifi_close);
		assertEquals(0, shown(screen, R.id.vf_settings_wifi));
		assertTrue(SettingUtils.get(screen, PullDataService.PUSH_WIFI_KEY, false));
		assertEquals(PullDataService.ACTION_PULL, lastBroadcast().getAction());
		assertFalse(lastBroadcast().getBooleanExtra(PullDataService.EXTRA_ISDELAY, true));

		// Two taps raise 5 to 7, and the interval change is broadcast with EXTRA_ISDELAY true.
		click(screen, R.id.iv_settings_wifi_up);
		click(screen, R.id.iv_settings_wifi_up);
		assertEquals("7", wifi.getText().toString());
		assertEquals(7, SettingUtils.get(screen, PullDataService.PUSH_WIFI_INTERVAL_KEY, 0));
		assertTrue(lastBroadcast().getBooleanExtra(PullDataService.EXTRA_ISDELAY, false));
		// Eight taps down from 7 would reach -1, but the value stops at 1, which shows the lower
		// bound.
		for (int k = 0; k < 8; k++)
			click(screen, R.id.iv_settings_wifi_down);
		assertEquals("1", wifi.getText().toString());
		assertEquals(1, SettingUtils.get(screen, PullDataService.PUSH_WIFI_INTERVAL_KEY, 0));

		// The non-Wi-Fi interval is preset to 98 straight through SettingUtils, so the screen
		// opened next must load it from the stored setting.
		SettingUtils.set(screen, PullDataService.PUSH_NOWIFI_INTERVAL_KEY, 98);
		click(screen, R.id.iv_settings_wifi_open);
		click(screen, R.id.iv_settings_notice_voice_close);
		click(screen, R.id.iv_settings_notice_vibrator_close);
		click(screen, R.id.iv_settings_notice_vibrator_open);
		MsgPushActivtiy again = start(MsgPushActivtiy.class);
		assertEquals(1, shown(again, R.id.vf_settings_wifi));
		assertEquals("1", ((TextView) again.findViewById(R.id.tv_settings_wifi_interval)).getText().toString());
		assertEquals(0, shown(again, R.id.vf_settings_notice_voice));
		assertEquals(1, shown(again, R.id.vf_settings_notice_vibrator));
		click(again, R.id.iv_settings_nowifi_up);
		click(again, R.id.iv_settings_nowifi_up);
		// Two taps up from 98 end at 99, not 100, so 99 is the upper bound.
		assertEquals("99", ((TextView) again.findViewById(R.id.tv_settings_nowifi_interval)).getText().toString());
		assertEquals(99, SettingUtils.get(again, PullDataService.PUSH_NOWIFI_INTERVAL_KEY, 0));

		// Each row's started intent is read right after its click, keeping the shadow's queue
		// aligned.
		click(again, R.id.rl_settings_notice_pulltype);
		assertEquals(PullTypeSettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		click(again, R.id.rl_settings_notice_pulltime);
		assertEquals(PullTimeSettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
