/*
 * Shows attendance records loaded from a server and lets the user check in or check out, sending
 * the device's current GPS coordinates. fillDatas reads the last known GPS fix, registers a
 * listener that keeps latitude and longitude up to date, then calls getDetail, whose callback
 * stores the records in attendances and renders them through showData. The attendances list is the
 * shared state that decides what the single action button does: null or empty means the next tap
 * checks in, otherwise it checks out. Each request opens a progress dialog that its callback
 * dismisses. A callback gets a Bundle carrying an issuccess flag and a data payload.
 */
package cn.jaldavel.android.activity.application;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.Attendance;
import cn.jaldavel.android.model.EntityBase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤页面
 */
public class AttendanceActivity extends BaseBackActivity {

	private Button btn_attendance_add;
	private ImageButton ib_attendance_back;
	private TextView tv_attendance_nodate, tv_attendance_checkin_time, tv_attendance_checkin_ip,
			tv_attendance_checkin_from,
			tv_attendance_checkout_time, tv_attendance_checkout_ip, tv_attendance_checkout_from;
	private LinearLayout ll_attendance_checkin, ll_attendance_checkout;
	/**
	 * Null until getDetail succeeds, and replaced or edited by the check-in and check-out
	 * callbacks. Entries with type 1 are check-outs; every other type is treated as a check-in.
	 */
	private ArrayList<Attendance> attendances;
	/**
	 * Stay at 0.0 until a GPS fix arrives, and are sent as they stand when the user taps the
	 * button.
	 */
	private double latitude, longitude;
	public static String ATTENDANCEDATE = "ATTENDANCEDATE";
	public static String CHECKINDATE = "CHECKINDATE";
	public static String CHECKOUTDATE = "CHECKOUTDATE";
	Location location;
	LocationManager locationManager;
	TelephonyManager telephonyManager;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_attendance;
	}

	@Override
	protected void initView() {
		ib_attendance_back = (ImageButton) findViewById(R.id.ib_attendance_back);
		tv_attendance_nodate = (TextView) findViewById(R.id.tv_attendance_nodate);
		ll_attendance_checkin = (LinearLayout) findViewById(R.id.ll_attendance_checkin);
		tv_attendance_checkin_time = (TextView) findViewById(R.id.tv_attendance_checkin_time);
		tv_attendance_checkin_ip = (TextView) findViewById(R.id.tv_attendance_checkin_ip);
		tv_attendance_checkin_from = (TextView) findViewById(R.id.tv_attendance_checkin_from);
		ll_attendance_checkout = (LinearLayout) findViewById(R.id.ll_attendance_checkout);
		tv_attendance_checkout_time = (TextView) findViewById(R.id.tv_attendance_checkout_time);
		tv_attendance_checkout_ip = (TextView) findViewById(R.id.tv_attendance_checkout_ip);
		tv_attendance_checkout_from = (TextView) findViewById(R.id.tv_attendance_checkout_from);
		btn_attendance_add = (Button) findViewById(R.id.btn_attendance_add);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		ib_attendance_back.setOnClickListener(this);
		btn_attendance_add.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// 获取当前位置
		locationManager = (LocationManager) this.getSystemService(
				Context.LOCATION_SERVICE);

		// Can return null when GPS has no cached fix; the coordinates then keep their previous
		// values, which are 0.0 on first load.
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Asks for updates at most every 2000 ms and only after 10 m of movement, delivered to
		// locationListener, which writes the same fields.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10,
				locationListener);

		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (location != null) {
			// 纬度
			latitude = location.getLatitude();
			// 经度
			longitude = location.getLongitude();
		}
		// Runs whether or not a fix was found. The request is asynchronous, so the screen fills in
		// later from its callback.
		getDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_attendance_back:
			finish();
			break;
		case R.id.btn_attendance_add:
			// Example: on a fresh day getDetail yields an empty list, so the first tap checks in.
			// The check-in callback then leaves one entry in the list, so the next tap checks out.
			if (attendances == null || attendances.size() == 0) {
				// 签到
				checkin();
			} else {
				// 签退
				checkout();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Overwrites the shared coordinates on every fix, so a later submission uses the newest known
	 * position; null locations are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {

			if (location != null) {
				// 纬度
				latitude = location.getLatitude();
				// 经度
				longitude = location.getLongitude();
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			// Stops GPS updates so the manager no longer calls into this activity after it is
			// destroyed.
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	private void checkin() {
		// Indeterminate and cancelable. The user can dismiss it while the request continues, and
		// the callback still dismisses it safely.
		progressDialog = ProgressDialog.show(AttendanceActivity.this, "", "正在提交，请稍候...", true, true);
		Attendance attendance = new Attendance();
		// Type 0 marks a check-in. The coordinates are whatever the fields hold at the moment of
		// the tap.
		attendance.add(0, latitude, longitude, new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object entity) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A null Bundle stands for a failed request; a non-null one is judged by its
				// issuccess flag.
				Bundle data = (Bundle) entity;
				if (data == null) {
					Toast.makeText(AttendanceActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					// 签到成功，显示签到信息
					if (data.getBoolean("issuccess")) {
						// Replaces the list with just the new check-in entry, so the button turns
						// into check-out even when the JSON parse below fails.
						attendances = new ArrayList<Attendance>();
						try {
							JSONObject jsonObj = new JSONObject(data.getString("data"));
							Attendance a = new Attendance();
							a.setIp(jsonObj.getString("ip"));
							a.setTime(jsonObj.getString("time"));

							tv_attendance_nodate.setVisibility(View.GONE);
							ll_attendance_checkin.setVisibility(View.VISIBLE);
							tv_attendance_checkin_from.setText(getResources().getString(R.string.checkin_from) + "移动端");
							tv_attendance_checkin_ip.setText(getResources().getString(R.string.checkin_ip) + a.getIp());
							tv_attendance_checkin_time.setText(getResources().getString(R.string.checkin_time) + a.getTime());
							attendances.add(a);

						} catch (JSONException e) {
							// If the server's payload can't be parsed, the screen reloads through
							// fillDatas, which re-reads the location and fetches the records
							// again.
							fillDatas();
						}
						btn_attendance_add.setText(getResources().getString(R.string.checkout));
					} else {
						// 提交失败，提示错误信息
						checkErrorCode(data, AttendanceActivity.this);
					}
				}
			}
		});

	}

	private void checkout() {
		progressDialog = ProgressDialog.show(AttendanceActivity.this, "", "正在提交，请稍候...", true, true);
		Attendance attendance = new Attendance();
		// Type 1 marks a check-out. This method is only reached when attendances is non-empty, so
		// the loop below has a list to walk.
		attendance.add(1, latitude, longitude, new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object entity) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle data = (Bundle) entity;
				if (data == null) {
					Toast.makeText(AttendanceActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					// 签退成功，替换原有签退信息并显示
					if (data.getBoolean("issuccess")) {
						// Walks backward so that removing an item doesn't shift the indexes still
						// to be visited. Every earlier check-out is dropped, so a repeated
						// check-out replaces the old one and never adds to it.
						for (int i = attendances.size() - 1; i >= 0; i--) {
							Attendance tempAttendance = attendances.get(i);
							if (tempAttendance.getType() == 1) {
								attendances.remove(i);
							}
						}
						try {
							JSONObject jsonObj = new JSONObject(data.getString("data"));
							Attendance a = new Attendance();
							a.setIp(jsonObj.getString("ip"));
							a.setTime(jsonObj.getString("time"));
							// Tagged as type 1 so that the next check-out finds this entry and
							// removes it.
							a.setType(1);

							tv_attendance_nodate.setVisibility(View.GONE);
							ll_attendance_checkout.setVisibility(View.VISIBLE);
							tv_attendance_checkout_from.setText(getResources().getString(R.string.checkout_from) + "移动端");
							tv_attendance_checkout_ip.setText(getResources().getString(R.string.checkout_ip) + a.getIp());
							tv_attendance_checkout_time.setText(getResources().getString(R.string.checkout_time) + a.getTime());
							attendances.add(a);

						} catch (JSONException e) {
							fillDatas();
						}
					} else {
						// 提交失败，提示错误信息
						checkErrorCode(data, AttendanceActivity.this);
					}
				}
			}
		});
	}

	private void getDetail() {
		progressDialog = ProgressDialog.show(AttendanceActivity.this, "", "请稍候，正在加载...", true, true);
		Attendance attendance = new Attendance();
		attendance.getDetail(new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object entity) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle data = (Bundle) entity;
				if (data == null) {
					Toast.makeText(AttendanceActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					// 查询成功，如果有考勤信息就显示，没有就显示无考勤信息
					if (data.getBoolean("issuccess")) {
						// Can leave attendances null if the payload is missing; showData then
						// treats that like an empty list.
						attendances = (ArrayList<Attendance>) data.getSerializable("data");
						showData(attendances);
					} else {
						// 查询失败，提示错误信息
						checkErrorCode(data, AttendanceActivity.this);
					}
				}
			}
		});
	}

	/**
	 * 显示考勤信息
	 * 
	 * @param attendances
	 *            考勤信息
	 */
	private void showData(ArrayList<Attendance> attendances) {

		// With no records the hint is shown and the button offers check-in, matching the
		// null-or-empty test in onClick.
		if (attendances == null || attendances.size() == 0) {
			ll_attendance_checkin.setVisibility(View.GONE);
			ll_attendance_checkout.setVisibility(View.GONE);
			tv_attendance_nodate.setVisibility(View.VISIBLE);
			tv_attendance_nodate.setText(getResources().getString(R.string.checkin_hint));
			btn_attendance_add.setText(getResources().getString(R.string.checkin));
		} else {
			// Any record at all, even a lone check-out, makes the button offer check-out.
			btn_attendance_add.setText(getResources().getString(R.string.checkout));
			tv_attendance_nodate.setVisibility(View.GONE);

			// 类型 1 为签退，其余为签到
			for (Attendance a : attendances) {
				if (a.getType() == 1) {
					ll_attendance_checkout.setVisibility(View.VISIBLE);
					tv_attendance_checkout_from.setText(getResources().getString(R.string.checkout_from) + (a.getBefrom() == 0 ? "网页端" : "移动端"));
					tv_attendance_checkout_ip.setText(getResources().getString(R.string.checkout_ip) + a.getIp());
					tv_attendance_checkout_time.setText(getResources().getString(R.string.checkout_time) + a.getTime());
				} else {
					ll_attendance_checkin.setVisibility(View.VISIBLE);
					tv_attendance_checkin_from.setText(getResources().getString(R.string.checkin_from) + (a.getBefrom() == 0 ? "网页端" : "移动端"));
					tv_attendance_checkin_ip.setText(getResources().getString(R.string.checkin_ip) + a.getIp());
					tv_attendance_checkin_time.setText(getResources().getString(R.string.checkin_time) + a.getTime());
				}
			}

		}

	}
}
