package cn.jaldavel.android.activity.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.attendance.AttendanceApplyActivity;
import cn.jaldavel.android.activity.base.BaseChildActivity;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.friend.project.ProjectListActivity;
import cn.jaldavel.android.activity.friend.team.TeamListActivity;
import cn.jaldavel.android.activity.me.DocumentActivity;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 应用标签页：考勤、审批、通知、文档、项目、小组的入口，通知和审批显示未读数。
 */
public class ApplicationActivity extends BaseChildActivity {

	public static final String Action_UpdateNoticeUnReadReceiver = "ApplicationActivity_UpdateNoticeUnReadReceiver";
	public static final String Action_UpdateApplyUnReadReceiver = "ApplicationActivity_UpdateApplyUnReadReceiver";

	private LinearLayout ll_application_attendance;
	private LinearLayout ll_application_apply;
	private LinearLayout ll_application_notice;
	private LinearLayout ll_application_document;
	private LinearLayout ll_application_project;
	private LinearLayout ll_application_team;
	private TextView tv_application_apply_count;
	private TextView tv_application_notice_count;

	private UpdateNoticeUnReadReceiver updateNoticeUnReadReceiver;
	private UpdateApplyUnReadReceiver updateApplyUnReadReceiver;

	@Override
	protected int getContentViewID() {
		return R.layout.layout_main_application;
	}

	@Override
	protected void initView() {
		ll_application_attendance = (LinearLayout)findViewById(R.id.ll_application_attendance);
		ll_application_apply = (LinearLayout)findViewById(R.id.ll_application_apply);
		ll_application_notice = (LinearLayout)findViewById(R.id.ll_application_notice);
		ll_application_document = (LinearLayout)findViewById(R.id.ll_application_document);
		ll_application_project = (LinearLayout)findViewById(R.id.ll_application_project);
		ll_application_team = (LinearLayout)findViewById(R.id.ll_application_team);
		tv_application_apply_count = (TextView)findViewById(R.id.tv_application_apply_count);
		tv_application_notice_count = (TextView)findViewById(R.id.tv_application_notice_count);
	}

	@Override
	protected void getIntentInfo() {
		updateNoticeUnReadReceiver = new UpdateNoticeUnReadReceiver();
		IntentFilter noticeFilter = new IntentFilter();
		noticeFilter.addAction(Action_UpdateNoticeUnReadReceiver);
		updateApplyUnReadReceiver = new UpdateApplyUnReadReceiver();
		IntentFilter applyFilter = new IntentFilter();
		applyFilter.addAction(Action_UpdateApplyUnReadReceiver);
		// From API 33 a runtime receiver must say whether it is exported; these only take
		// broadcasts from inside the app.
		GlobalUtil.registerAppReceiver(this, updateNoticeUnReadReceiver, noticeFilter);
		GlobalUtil.registerAppReceiver(this, updateApplyUnReadReceiver, applyFilter);
	}

	@Override
	protected void setListener() {
		ll_application_attendance.setOnClickListener(this);
		ll_application_apply.setOnClickListener(this);
		ll_application_notice.setOnClickListener(this);
		ll_application_document.setOnClickListener(this);
		ll_application_project.setOnClickListener(this);
		ll_application_team.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		MainActivity.showCount(tv_application_notice_count, PullDataService.getNOTICE_COUNT());
		MainActivity.showCount(tv_application_apply_count, PullDataService.getApplyCount());
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ll_application_attendance:// 考勤
			intent = new Intent(ApplicationActivity.this, AttendanceActivity.class);
			break;
		case R.id.ll_application_apply:// 审批
			intent = new Intent(ApplicationActivity.this, AttendanceApplyActivity.class);
			break;
		case R.id.ll_application_notice:// 通知
			intent = new Intent(ApplicationActivity.this, NoticeActivity.class);
			break;
		case R.id.ll_application_document:// 文档
			intent = new Intent(ApplicationActivity.this, DocumentActivity.class);
			break;
		case R.id.ll_application_project:// 项目
			intent = new Intent(ApplicationActivity.this, ProjectListActivity.class);
			break;
		case R.id.ll_application_team:// 小组
			intent = new Intent(ApplicationActivity.this, TeamListActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateNoticeUnReadReceiver);
		unregisterReceiver(updateApplyUnReadReceiver);
	}

	/**
	 * 通知未读数更新（PullDataService、NoticeActivity 发出）
	 */
	class UpdateNoticeUnReadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.showCount(tv_application_notice_count, PullDataService.getNOTICE_COUNT());
		}
	}

	/**
	 * 审批未读数更新（PullDataService、AttendanceApplyActivity 发出）
	 */
	class UpdateApplyUnReadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.showCount(tv_application_apply_count, PullDataService.getApplyCount());
		}
	}
}
