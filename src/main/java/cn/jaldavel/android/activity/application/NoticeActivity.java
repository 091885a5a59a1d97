/*
 * Shows four unread-notice categories, each with a count badge read from static counters on
 * PullDataService. Tapping a row zeroes that category's counter, opens its detail screen and then
 * calls setMessage. setMessage broadcasts two refresh actions and redraws every badge from the
 * counters. Because the counters are static and shared, resetting one here changes what any other
 * code reading them sees.
 */
package cn.jaldavel.android.activity.application;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.service.PullDataService;

/***********************************************************************************************************
 *  未读消息入口界面
 * 
 ***********************************************************************************************************/
public class NoticeActivity extends BaseBackActivity {

	private ImageView iv_notice_back;
	/**
	 * Tappable rows, one per category. Each row resets its own PullDataService counter when
	 * clicked.
	 */
	private RelativeLayout rl_notice_works;
	private RelativeLayout rl_notice_teams;
	private RelativeLayout rl_notice_events;
	private RelativeLayout rl_notice_system;
	
	/**
	 * Badges showing each category's unread count. A badge is hidden when its count is zero or
	 * less and shows the text_99 resource when the count is above 99.
	 */
	private TextView tv_notice_works_count;
	private TextView tv_notice_teams_count;
	private TextView tv_notice_events_count;		
	private TextView tv_notice_system_count;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_noitce;
	}

	@Override
	protected void initView() {
		iv_notice_back = (ImageView)findViewById(R.id.iv_notice_back);
		
		rl_notice_works = (RelativeLayout)findViewById(R.id.rl_notice_works);
		tv_notice_works_count = (TextView)findViewById(R.id.tv_notice_works_count);
		rl_notice_teams = (RelativeLayout)findViewById(R.id.rl_notice_teams);
		tv_notice_teams_count = (TextView)findViewById(R.id.tv_notice_teams_count);
		rl_notice_events = (RelativeLayout)findViewById(R.id.rl_notice_events);
		tv_notice_events_count = (TextView)findViewById(R.id.tv_notice_events_count);
		rl_notice_system = (RelativeLayout)findViewById(R.id.rl_notice_system);
		tv_notice_system_count = (TextView)findViewById(R.id.tv_notice_system_count);
	}

	@Override
	protected void getIntentInfo() {
		
	}

	@Override
	protected void setListener() {
		// The activity itself handles all five clicks, dispatching on view id in onClick.
		iv_notice_back.setOnClickListener(this);
		rl_notice_works.setOnClickListener(this);
		rl_notice_teams.setOnClickListener(this);
		rl_notice_events.setOnClickListener(this);
		rl_notice_system.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// Badges are drawn once on fill and again after every row click.
		setMessage();
	}
	
	@Override
	public void onClick(View v) {
		
		// A fresh Intent is built on every click, but only the row cases use it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_notice_back:
			finish();
			break;			
			
		case R.id.rl_notice_works:
			// The counter is zeroed before the screen opens and before setMessage runs, so the
			// redrawn badge for this row is hidden.
			PullDataService.WORKS_COUNT = 0;
			intent.setClass(NoticeActivity.this, WorkNoticeActivity.class);
			// The works, teams and events rows all open WorkNoticeActivity and differ only in this
			// type extra: 0, 1 or 2.
			intent.putExtra("type", 0);
			startActivity(intent);
			setMessage();
			break;
		case R.id.rl_notice_teams:

			PullDataService.TEAMS_COUNT = 0;
			intent.setClass(NoticeActivity.this, WorkNoticeActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			setMessage();
			break;
		case R.id.rl_notice_events:

			PullDataService.EVENTS_COUNT = 0;
			intent.setClass(NoticeActivity.this, WorkNoticeActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			setMessage();
			break;
		case R.id.rl_notice_system:

			PullDataService.SYSS_COUNT = 0;
			// The system row opens a separate screen and passes no type extra.
			intent.setClass(NoticeActivity.this, SystemNoticeActivity.class);
			startActivity(intent);
			setMessage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends both broadcasts first, then sets each badge from its counter; the same three-way rule
	 * applies to all four categories.
	 */
	public void setMessage(){
		Intent it = new Intent();
		it.setAction("MainActivity_UpdateUnReadReceiver");
		sendBroadcast(it);
		
		Intent it1 = new Intent();
		it1.setAction("ApplicationActivity_UpdateNoticeUnReadReceiver");
		sendBroadcast(it1);
		
		// Example: WORKS_COUNT 0 or -1 hides the badge, 7 shows "7", and 150 shows the text_99
		// resource instead of the number.
		if(PullDataService.WORKS_COUNT<=0){
			tv_notice_works_count.setVisibility(View.GONE);
		}else{
			tv_notice_works_count.setVisibility(View.VISIBLE);
			if(PullDataService.WORKS_COUNT>99)
				tv_notice_works_count.setText(getText(R.string.text_99));
			else
				tv_notice_works_count.setText(PullDataService.WORKS_COUNT + "");
		}
		
		if(PullDataService.TEAMS_COUNT<=0){
			tv_notice_teams_count.setVisibility(View.GONE);
		}else{
			tv_notice_teams_count.setVisibility(View.VISIBLE);	
			if(PullDataService.TEAMS_COUNT>99)
				tv_notice_teams_count.setText(getText(R.string.text_99));
			else
				tv_notice_teams_count.setText(PullDataService.TEAMS_COUNT + "");
		}
		
		if(PullDataService.EVENTS_COUNT<=0){
			tv_notice_events_count.setVisibility(View.GONE);
		}else{
			tv_notice_events_count.setVisibility(View.VISIBLE);
			if(PullDataService.EVENTS_COUNT>99)
				tv_notice_events_count.setText(getText(R.string.text_99));
			else
				tv_notice_events_count.setText(PullDataService.EVENTS_COUNT + "");
		}

		if(PullDataService.SYSS_COUNT<=0){
			tv_notice_system_count.setVisibility(View.GONE);
		}else{
			tv_notice_system_count.setVisibility(View.VISIBLE);
			if(PullDataService.SYSS_COUNT>99)
				tv_notice_system_count.setText(getText(R.string.text_99));
			else
				tv_notice_system_count.setText(PullDataService.SYSS_COUNT + "");
		}
	}
}
