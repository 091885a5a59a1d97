/*
 * Shows a three-tab screen of attendance applications (positions 0, 1 and 2 map to
 * MyApplyFragment, CCApplyFragment and MyApproveFragment) in a ViewPager driven by a
 * PagerSlidingTabStrip, and relays app broadcasts to those fragments. MyPagerAdapter creates the
 * fragments and stores them in the activity's fields, which every listener and receiver then
 * reads, null-checking each one. The tab strip's layout-finished callback chooses the starting tab
 * from PullDataService's notice counts and loads only that tab; page switches load later through
 * loadDataListener. Three receivers registered in onCreate and unregistered in onDestroy toggle
 * the loading spinner, patch the application lists and redraw the tab strip.
 */
package cn.jaldavel.android.activity.application.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseFragment;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.lang.reflect.Field;

/**
 * 考勤申请界面（我的申请、我的审批、抄送给我的）
 */
public class AttendanceApplyActivity extends FragmentActivity {
	/**
	 * Fragments send this with an int extra "status": 0 hides and stops the spinner, any other
	 * value shows it and starts the animation.
	 */
	public final static String Action_UpdateAnimationReceiver = "AttendanceAppActivity_UpdateAnimationReceiver";

	/**
	 * Carries an int extra "updatetype" (1 to 4) and a serialized Apply under "apply"; see
	 * UpdateListReceiver.
	 */
	public final static String Action_UpdateListReceiver = "AttendanceAppActivity_UpdateListReceiver";

	/**
	 * Any intent with this action only makes the tab strip redraw; extras are ignored.
	 */
	public final static String Action_UpdateUnReadReceiver = "AttendanceAppActivity_UpdateUnReadReceiver";

	private ImageView iv_attendance_back, iv_attendance_add,
			iv_attendance_loading; // 返回按钮、加号按钮、动画

	Animation animation;
	LinearInterpolator linearInterpolator;

	private PagerSlidingTabStrip pst_attendance; // 顶部分页标题

	private DisplayMetrics dm; // 屏幕参数

	private MyApplyFragment myApplyFragment; // 我的申请
	private MyApproveFragment myApproveFragment; // 我的审批
	private CCApplyFragment ccApplyFragment; // 抄送给我的

	ViewPager vp_attendance; // 下面的滑动分页控件

	private UpdateAnimationReceiver updateAnimationReceiver; // 广播接收器，用于更新动画

	private UpdateListReceiver updateListReceiver;

	private UpdateUnReadReceiver updateUnReadReceiver;

	/**
	 * Counts the tab strip's layout-finished callbacks; both listeners below use it to wait until
	 * the strip has been laid out twice.
	 */
	int layoutCount = 0;
	PagerSlidingTabStrip.ILayoutFinishedListener finishedListener = new PagerSlidingTabStrip.ILayoutFinishedListener() {

		@Override
		public void finished() {
			layoutCount++;
			// Equality, not >=, so the starting-tab choice and first load happen exactly once;
			// later callbacks just push the count past 2.
			if (layoutCount == 2) {
				// Pending approvals win over pending copied applications, which win over the
				// default first tab. Example: APPLYNOTICE_COUNT 0 and CCAPPLYNOTICE_COUNT 3
				// selects position 1 and loads CCApplyFragment.
				if (PullDataService.APPLYNOTICE_COUNT > 0
						&& myApproveFragment != null) {
					vp_attendance.setCurrentItem(2);
					myApproveFragment.loadData();
				} else if (PullDataService.CCAPPLYNOTICE_COUNT > 0
						&& ccApplyFragment != null) {
					vp_attendance.setCurrentItem(1);
					ccApplyFragment.loadData();
				} else if (myApplyFragment != null) {
					vp_attendance.setCurrentItem(0);
					myApplyFragment.loadData();
				}

				// Redraws the tab strip after the starting page is chosen.
				pst_attendance.notifyDataSetChanged();
			}
		}
	};

	PagerSlidingTabStrip.ILoadDataListener loadDataListener = new PagerSlidingTabStrip.ILoadDataListener() {

		@Override
		public void loadData(int position) {
			// Load requests arriving before the second layout callback are dropped; the initial
			// load is left to finishedListener.
			if (layoutCount > 1) {
				switch (position) {
				case 0:
					if (myApplyFragment != null) {
						myApplyFragment.loadData();
					}
					break;
				case 1:
					if (ccApplyFragment != null) {
						ccApplyFragment.loadData();
					}
					break;
				case 2:
					if (myApproveFragment != null) {
						myApproveFragment.loadData();
					}
					break;

				// Positions outside 0 to 2 fall back to loading the first tab.
				default:
					if (myApplyFragment != null) {
						myApplyFragment.loadData();
					}
					break;
				}
			}
		}
	};

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false for this
	 * configuration; if the field is absent or inaccessible, the exception is only logged and
	 * startup continues.
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			LogUtil.i(e.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendanceapp);

		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);

		updateAnimationReceiver = new UpdateAnimationReceiver();
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction(Action_UpdateAnimationReceiver);
		updateFilter.setPriority(1000);
		// The three receivers registered here are released with unregisterReceiver in onDestroy.
		GlobalUtil.registerAppReceiver(this, updateAnimationReceiver, updateFilter);

		updateListReceiver = new UpdateListReceiver();
		IntentFilter updateListFilter = new IntentFilter();
		updateListFilter.addAction(Action_UpdateListReceiver);
		updateListFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateListReceiver, updateListFilter);

		updateUnReadReceiver = new UpdateUnReadReceiver();
		IntentFilter updateUnReadFilter = new IntentFilter();
		updateUnReadFilter.addAction(Action_UpdateUnReadReceiver);
		updateUnReadFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateUnReadReceiver, updateUnReadFilter);

		setOverflowShowingAlways();

		// Must be read before setTabsValue, which converts its dip and sp sizes to pixels with
		// these metrics.
		dm = getResources().getDisplayMetrics();

		iv_attendance_back = (ImageView) findViewById(R.id.iv_attendance_back);
		iv_attendance_add = (ImageView) findViewById(R.id.iv_attendance_add);
		iv_attendance_loading = (ImageView) findViewById(R.id.iv_attendance_loading);
		vp_attendance = (ViewPager) findViewById(R.id.vp_attendance);

		pst_attendance = (PagerSlidingTabStrip) findViewById(R.id.pst_attendance);
		pst_attendance.setFinishedListener(finishedListener);
		pst_attendance.setLoadDataListener(loadDataListener);

		vp_attendance.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

		pst_attendance.setViewPager(vp_attendance);

		setTabsValue();

		iv_attendance_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		iv_attendance_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AttendanceApplyActivity.this,
						ApplyAddActivity.class));
			}
		});
	}

	/**
	 * 设置分页滚动条的属性
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		pst_attendance.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		pst_attendance.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的颜色
		pst_attendance.setUnderlineColor(this.getResources().getColor(
				R.color.grey_other));
		// 设置Tab底部线的高度
		pst_attendance.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		pst_attendance.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		pst_attendance.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		pst_attendance.setIndicatorColor(Color.parseColor("#45c01a"));
		// 设置选中Tab文字的颜色
		pst_attendance.setSelectedTextColor(Color.parseColor("#45c01a"));
		// 取消点击Tab时的背景色
		pst_attendance.setTabBackground(0);
	}

	/**
	 * The pager asks it for three pages; positions follow the titles array.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Title order fixes the position numbers used by every switch in this class: 0 my
		 * applications, 1 copied to me, 2 my approvals.
		 */
		private final String[] titles = { "我的申请", "抄送给我的", "我的审批" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may hand back a fragment it already holds instead of calling
			// getItem, for example after the activity is recreated. Capturing the result here
			// keeps the fields pointing at the fragments the pager actually shows.
			Object item = super.instantiateItem(container, position);
			switch (position) {
			case 0:
				myApplyFragment = (MyApplyFragment) item;
				break;
			case 1:
				ccApplyFragment = (CCApplyFragment) item;
				break;
			case 2:
				myApproveFragment = (MyApproveFragment) item;
				break;
			default:
				break;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null only for a position outside 0 to 2, which getCount never produces.
			BaseFragment fragment = null;

			// Every time a page fragment is requested, two unread-refresh broadcasts go out under
			// other screens' action names.
			Intent updateintent = new Intent();
			updateintent.setAction("MainActivity_UpdateUnReadReceiver");
			sendBroadcast(updateintent);

			Intent updateUnread = new Intent();
			updateUnread
					.setAction("ApplicationActivity_UpdateApplyUnReadReceiver");
			sendBroadcast(updateUnread);

			switch (position) {
			case 0:
				// Reuses a fragment already stored in the field rather than creating a second
				// instance for the same position.
				if (myApplyFragment == null) {
					myApplyFragment = new MyApplyFragment();
				}
				fragment = myApplyFragment;
				break;
			case 1:
				if (ccApplyFragment == null) {
					ccApplyFragment = new CCApplyFragment();
				}
				fragment = ccApplyFragment;
				break;
			case 2:
				if (myApproveFragment == null) {
					myApproveFragment = new MyApproveFragment();
				}
				fragment = myApproveFragment;
				break;
			default:
				break;
			}

			return fragment;
		}
	}

	class UpdateAnimationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing "status" extra reads as 0, so the spinner is hidden.
				int status = intent.getIntExtra("status", 0);
				updateAnimationsStatus(status);
			}
		}
	}

	private void updateAnimationsStatus(int status) {
		if (status == 0) {
			iv_attendance_loading.setVisibility(View.GONE);
			iv_attendance_loading.clearAnimation();
		} else {
			iv_attendance_loading.setVisibility(View.VISIBLE);
			iv_attendance_loading.startAnimation(animation);
		}
	}

	class UpdateListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing "updatetype" reads as 0 and falls to the default branch, which does
				// nothing. Types 1, 2 and 4 add, update and delete in the my-applications list;
				// type 3 updates the approvals list.
				int updatetype = intent.getIntExtra("updatetype", 0);

				switch (updatetype) {
				case 1:
					Apply newApply = (Apply) intent
							.getSerializableExtra("apply");

					// If the target fragment has not been instantiated yet, the change is dropped.
					if (myApplyFragment != null) {
						myApplyFragment.addApply(newApply);
					}

					break;
				case 2:
					Apply updateApply = (Apply) intent
							.getSerializableExtra("apply");
					if (myApplyFragment != null) {
						myApplyFragment.updateApply(updateApply);
					}

					break;
				case 3:
					Apply approveApply = (Apply) intent
							.getSerializableExtra("apply");
					if (myApproveFragment != null) {
						myApproveFragment.updateApprove(approveApply);
					}

					break;

				case 4:
					Apply deleteApply = (Apply) intent
							.getSerializableExtra("apply");
					if (myApplyFragment != null) {
						myApplyFragment.deleteApply(deleteApply);
					}

					break;

				default:
					break;
				}
			}
		}
	}

	class UpdateUnReadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				pst_attendance.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// All three receivers registered in onCreate are removed here.
		unregisterReceiver(updateAnimationReceiver);
		unregisterReceiver(updateListReceiver);
		unregisterReceiver(updateUnReadReceiver);
	}
}
