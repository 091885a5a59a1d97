/*
 * Tests the background poll in PullDataService and the User.getMessage call it makes.
 * aliceWithNews seeds the server with two mentions of Alice, one reply to her, and a due task
 * reminder. startPoll creates the service and sends the connectivity broadcast that starts its
 * timer, and ACTION_PULL broadcasts trigger further polls. Results are read from the service's
 * static counters, the main screen's badge, the RemindActivity start or broadcast, the
 * notification, and the server's remind table. The later tests call getMessage directly through
 * pollOnce to check quiet periods, chosen kinds, and the separate update times of the project and
 * team lists.
 */
package cn.jaldavel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.me.PullTimeSettingActivity;
import cn.jaldavel.android.activity.me.PullTypeSettingActivity;
import cn.jaldavel.android.activity.work.RemindActivity;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.SettingUtils;

/** G1, G2: the running poll; then the rules it follows (quiet periods, chosen kinds, push switches). */
public class PullDataServiceTest extends AppTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The counters are static: start and leave them at zero for other tests. */
	@Before
	@After
	public void noCounts() {
		// RemindActivity.isActive is reset too, since the first test starts that screen.
		PullDataService.clear();
		PullDataService.NEWSCOUNT = 0;
		RemindActivity.isActive = false;
	}

	/** Bob mentions Alice twice and replies to her once; Alice has a task reminder now due. */
	private static Map<String, Object> aliceWithNews(String phone) throws Exception {
		Map<String, Object> alice = signUp(phone, "Alice", "secret1", "轮询企业");
		Map<String, Object> bob = signUp(newPhone(), "Bob", "secret1", "轮询企业");
		// A mention is written as @[name:phone] in the share text.
		callAs(bob, "share/add.ashx", "text", "@[Alice:" + phone + "] 看看这个");
		callAs(bob, "share/add.ashx", "text", "@[Alice:" + phone + "] 还有这个");
		String share = callAs(alice, "share/add.ashx", "text", "周报已发");
		// The share's id is the first "id" in the reply JSON: 6 marker characters are skipped and
		// 36 are taken.
		callAs(bob, "reply.ashx", "parentid", share.substring(share.indexOf("\"id\":\"") + 6, share.indexOf("\"id\":\"") + 42),
				"text", "收到");
		// Two minutes in the past at minute precision, so the reminder is due at the first poll.
		String due = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 120000));
		callAs(alice, "task/add.ashx", "title", "写周报", "time", due);
		return alice;
	}

	/** Creates the service; the connectivity broadcast (sticky on a device) starts its timer. */
	private static void startPoll() {
		Robolectric.buildService(PullDataService.class).create();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Type 0: cancel the timer and stop the service. */
	private static void stopPoll() {
		app().sendBroadcast(new Intent(PullDataService.Action_PullSettingReceiver).putExtra("type", 0));
		waitUntil(() -> true);
	}

	private static Intent lastBroadcast(String action) {
		// Scans every recorded broadcast and keeps the last one with the action; returns null if
		// there is none.
		Intent last = null;
		for (Intent sent : shadowOf(app()).getBroadcastIntents())
			if (action.equals(sent.getAction()))
				last = sent;
		return last;
	}

	/** The signed-in user's task reminder. */
	private static Map<String, Object> reminder() {
		// The first remind row for the signed-in user, or null if there is none. Its "shown" flag
		// tells whether a poll handed it out.
		for (Map<String, Object> r : server.store.table("remind").values())
			if (User.getInstance().getId().toString().equals(r.get("uid")))
				return r;
		return null;
	}

	@Test
	public void thePollCountsOpensTheReminderAndNotifies() throws Exception {
		String phone = newPhone();
		Map<String, Object> alice = aliceWithNews(phone);
		signIn(phone, "secret1");
		MainActivity main = start(MainActivity.class);
		startPoll();
		waitUntil(() -> PullDataService.ATS_COUNT == 2);
		assertEquals(1, PullDataService.REPLIES_COUNT);
		// NEWSCOUNT adds the two mentions and the one reply, 2 + 1 = 3, the number the work tab
		// badge shows.
		assertEquals(3, PullDataService.NEWSCOUNT);
		TextView work = (TextView) main.findViewById(R.id.tv_main_work_count);
		waitUntil(() -> work.getVisibility() == View.VISIBLE);
		assertEquals("3", work.getText().toString());

		Intent remind = shadowOf(app()).getNextStartedActivity();
		assertEquals(RemindActivity.class.getName(), remind.getComponent().getClassName());
		// Started from outside an activity, so the intent carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((remind.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		@SuppressWarnings("unchecked")
		ArrayList<RemindInfo> infos = (ArrayList<RemindInfo>) remind.getSerializableExtra("remindinfos");
		assertEquals(1, infos.size());
		assertEquals("写周报", infos.get(0).getTitle());

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.layout.activity_remind.
		Notification news = shadowOf(nm).getNotification(R.layout.activity_remind);
		assertTrue(news.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("有新消息。"));
		Intent open = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Opening it goes to MainActivity with showmenu set.
		assertTrue(open.getBooleanExtra("showmenu", false));

		// once the mentions are read, the next poll counts only the reply and hands out no reminder again
		callAs(alice, "user/ats.ashx");
		// ACTION_PULL makes the service poll at once instead of waiting for the timer.
		app().sendBroadcast(new Intent(PullDataService.ACTION_PULL));
		waitUntil(() -> PullDataService.ATS_COUNT == 0);
		assertEquals(1, PullDataService.REPLIES_COUNT);
		// The reminder already handed out is not started again.
		assertNull(shadowOf(app()).getNextStartedActivity());

		// with the reminder screen open, a new reminder is sent to it instead
		start(RemindActivity.class, remind);
		String due = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 60000));
		callAs(alice, "task/add.ashx", "title", "交报销单", "time", due);
		app().sendBroadcast(new Intent(PullDataService.ACTION_PULL));
		// The new reminder arrives as this broadcast, and no activity is started.
		waitUntil(() -> lastBroadcast("RemindActivity_UpdateRemindDataReceiver") != null);
		@SuppressWarnings("unchecked")
		ArrayList<RemindInfo> more = (ArrayList<RemindInfo>) lastBroadcast("RemindActivity_UpdateRemindDataReceiver")
				.getSerializableExtra("remindinfos");
		assertEquals("交报销单", more.get(0).getTitle());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Stops the timer so it does not poll during later tests.
		stopPoll();
	}

	@Test
	public void pushSwitchedOffForTheNetworkStopsThePoll() throws Exception {
		String phone = newPhone();
		aliceWithNews(phone);
		signIn(phone, "secret1");
		SettingUtils.set(app(), PullDataService.PUSH_NOWIFI_KEY, false); // the network here is mobile
		startPoll();
		// Half a second for the timer to fire. Nothing is fetched, so the reminder stays unshown
		// and the count stays 0.
		Thread.sleep(500);
		waitUntil(() -> true);
		assertEquals(false, reminder().get("shown"));
		assertEquals(0, PullDataService.ATS_COUNT);

		SettingUtils.set(app(), PullDataService.PUSH_NOWIFI_KEY, true);
		app().sendBroadcast(new Intent(PullDataService.ACTION_PULL));
		// Once push is allowed on mobile data, the same poll goes through and hands out the
		// reminder.
		waitUntil(() -> PullDataService.ATS_COUNT == 2);
		assertEquals(true, reminder().get("shown"));
		stopPoll();
	}

	private static int minuteOfDay() {
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, from 0 to 1439; for example, 14:05 is 845.
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}

	/** Runs the poll once (User.getMessage, as the timer does); returns its answer, or null when it did not ask. */
	private static Bundle pollOnce() throws Exception {
		Bundle[] answer = new Bundle[1];
		new User(app()).getMessage(result -> answer[0] = (Bundle) result);
		// Waits at most 1.5 s in 20 ms steps; a poll skipped for a quiet period never answers,
		// which gives null.
		long end = System.currentTimeMillis() + 1500;
		while (answer[0] == null && System.currentTimeMillis() < end) {
			waitUntil(() -> true);
			Thread.sleep(20);
		}
		return answer[0];
	}

	/** The project and team lists each keep their own last update time. */
	@Test
	public void aTeamChangedInTheSameSecondAsAProjectIsStillFetched() throws Exception {
		String phone = newPhone();
		Map<String, Object> alice = signUp(phone, "Alice", "secret1", "同秒企业");
		newProject(alice, "同秒项目");
		signIn(phone, "secret1");
		// The first poll stores the project and its update time, and background work finishes
		// before the server data changes.
		assertTrue(pollOnce().getBoolean("issuccess"));
		finishBackgroundWork();

		newTeam(alice, "同秒团队");
		String projectTime = null;
		for (Map<String, Object> p : server.store.table("project").values())
			if ("同秒项目".equals(p.get("name")))
				projectTime = (String) p.get("utime");
		for (Map<String, Object> t : server.store.table("team").values())
			if ("同秒团队".equals(t.get("name"))) {
				// The new team gets the project's exact time and utime, so a single shared
				// last-update time would treat it as already fetched.
				t.put("time", projectTime);
				t.put("utime", projectTime);
			}
		assertTrue(pollOnce().getBoolean("issuccess"));
		// The team still reaches the local store.
		waitUntil(() -> new Team(app()).findAll(true).size() == 1);
		assertEquals("同秒团队", new Team(app()).findAll(true).get(0).getName());
	}

	@Test
	public void quietPeriodsAndChosenKindsLimitThePoll() throws Exception {
		String phone = newPhone();
		aliceWithNews(phone);
		signIn(phone, "secret1");
		// the periods below are read against today's clock; keep clear of midnight
		while (minuteOfDay() < 2 || minuteOfDay() > 23 * 60 + 58)
			Thread.sleep(10000);
		String quiet = PullTimeSettingActivity.getPullTimeKey();
		SettingUtils.set(app(), quiet, "00:00-23:59");
		// 00:00-23:59 covers the current minute, so no request is made.
		assertNull(pollOnce());
		SettingUtils.set(app(), quiet, "00:00-00:01,00:01-00:00"); // the second one runs past midnight
		// Together the two periods cover the whole day, so again nothing is requested.
		assertNull(pollOnce());
		// A skipped poll hands out no reminder.
		assertEquals(false, reminder().get("shown"));

		// Only the first minute is quiet, and the wait above keeps the clock past it, so this poll
		// runs.
		SettingUtils.set(app(), quiet, "00:00-00:01");
		// the first call stored every kind
		assertTrue(pollOnce().getBoolean("issuccess"));
		// Kinds 0 to 11, joined by '#'.
		assertEquals("0#1#2#3#4#5#6#7#8#9#10#11", SettingUtils.get(app(), PullTypeSettingActivity.getPullTypeKey(), ""));
		assertEquals(2, PullDataService.ATS_COUNT);
		assertEquals(1, PullDataService.REPLIES_COUNT);

		// only the chosen kinds are updated
		SettingUtils.set(app(), PullTypeSettingActivity.getPullTypeKey(), "1#7");
		// Both counters are preset to 9, so a counter left at 9 shows its kind was not fetched.
		PullDataService.ATS_COUNT = 9;
		PullDataService.REPLIES_COUNT = 9;
		assertTrue(pollOnce().getBoolean("issuccess"));
		assertEquals(9, PullDataService.ATS_COUNT);
		// With kinds "1#7", the mentions count stays at 9 while the replies count is refreshed to
		// 1.
		assertEquals(1, PullDataService.REPLIES_COUNT);
	}
}
