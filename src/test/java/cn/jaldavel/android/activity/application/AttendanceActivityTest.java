/*
 * Tests for the attendance screen against the stub server. A user is signed up into an enterprise
 * and signed in. The screen's single button then moves from check-in (签到) to check-out (签退), and
 * the server's attendance table is read to check the stored records and their GPS coordinates. A
 * second test opens two screens before either checks in, and shows that the server refuses the
 * second check-in of the day with a toast while storing only one record.
 */
package cn.jaldavel.android.activity.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jaldavel.android.AppTestBase;
import cn.jaldavel.android.R;

public class AttendanceActivityTest extends AppTestBase {

	@Test
	public void checksInAndOutFromTheApplicationsTabWithTheGpsFix() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "张三", "secret1", "考勤企业");
		signIn(phone, "secret1");
		// The fix is set as the GPS provider's last known location before the screen opens, so the
		// check-in request can carry it; the asserts below expect these coordinates back as the
		// strings "31.23" and "121.47".
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		Activity applications = openTab(R.id.rb_main_applications, "applications");
		click(applications, R.id.ll_application_attendance);
		// The intent from the tab is kept so the same screen can be started again at the end of
		// the test.
		Intent next = shadowOf(applications).getNextStartedActivity();
		AttendanceActivity attendance = start(AttendanceActivity.class, next);
		// The button reads 签到 only once the screen has loaded today's state from the server; until
		// a check-in exists the check-in block stays hidden.
		waitUntil(() -> text(attendance, R.id.btn_attendance_add).equals("签到"));
		assertEquals("今天还没有签到", text(attendance, R.id.tv_attendance_nodate));
		assertEquals(View.GONE, attendance.findViewById(R.id.ll_attendance_checkin).getVisibility());

		click(attendance, R.id.btn_attendance_add);
		waitUntil(() -> text(attendance, R.id.btn_attendance_add).equals("签退"));
		assertEquals(View.VISIBLE, attendance.findViewById(R.id.ll_attendance_checkin).getVisibility());
		assertEquals("签到来源：移动端", text(attendance, R.id.tv_attendance_checkin_from));
		// The expected IP is the loopback address because the test server listens on it.
		assertEquals("签到IP：127.0.0.1", text(attendance, R.id.tv_attendance_checkin_ip));

		click(attendance, R.id.btn_attendance_add);
		waitUntil(() -> attendance.findViewById(R.id.ll_attendance_checkout).getVisibility() == View.VISIBLE);
		assertTrue(text(attendance, R.id.tv_attendance_checkout_time).startsWith("签退时间："));

		// Records are picked out by user id because users from other tests share the same server
		// store; the test expects the check-in first, with type 0, and the check-out second.
		List<Map<String, Object>> records = new ArrayList<>();
		for (Map<String, Object> a : server.store.table("attendance").values()) {
			if (me.get("id").equals(a.get("userid"))) {
				records.add(a);
			}
		}
		assertEquals(2, records.size());
		assertEquals(0, records.get(0).get("type"));
		assertEquals("31.23", records.get(0).get("latitude"));
		assertEquals("121.47", records.get(1).get("longitude"));

		// Opened again, the screen shows today's two records from the server.
		AttendanceActivity again = start(AttendanceActivity.class, next);
		// A freshly started screen has none of the first screen's state, so it must rebuild both
		// blocks from the server, and its check-in time must match the one shown earlier.
		waitUntil(() -> again.findViewById(R.id.ll_attendance_checkout).getVisibility() == View.VISIBLE);
		assertEquals(text(attendance, R.id.tv_attendance_checkin_time), text(again, R.id.tv_attendance_checkin_time));
		assertEquals("签退", text(again, R.id.btn_attendance_add));
	}

	@Test
	public void aSecondCheckInOfTheDayIsRefusedAndShown() throws Exception {
		String phone = newPhone();
		Map<String, Object> me = signUp(phone, "李四", "secret1", "考勤企业");
		signIn(phone, "secret1");
		// Two screens opened before either checked in (another phone, or a stale screen).
		AttendanceActivity first = start(AttendanceActivity.class);
		AttendanceActivity stale = start(AttendanceActivity.class);
		// Both screens finish loading before either clicks, so each shows 签到 and the stale one
		// still offers a check-in.
		waitUntil(() -> text(first, R.id.btn_attendance_add).equals("签到") && text(stale, R.id.btn_attendance_add).equals("签到"));
		click(first, R.id.btn_attendance_add);
		waitUntil(() -> text(first, R.id.btn_attendance_add).equals("签退"));
		click(stale, R.id.btn_attendance_add);
		// The refusal has to come from the server side: after the toast, exactly one record is
		// stored for this user.
		waitForToast("今天已经签到过了");
		assertEquals(1, server.store.table("attendance").values().stream().filter(a -> me.get("id").equals(a.get("userid"))).count());
	}
}
