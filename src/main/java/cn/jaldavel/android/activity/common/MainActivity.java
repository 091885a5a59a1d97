package cn.jaldavel.android.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.ApplicationActivity;
import cn.jaldavel.android.activity.application.SearchResultActivity;
import cn.jaldavel.android.activity.base.BaseActivity;
import cn.jaldavel.android.activity.friend.FriendActivtiy;
import cn.jaldavel.android.activity.me.MeActivity;
import cn.jaldavel.android.activity.work.EventAddActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.activity.work.TeamDiscussListActivity;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面：工作、同事、应用、我 四个标签页（用 LocalActivityManager 嵌入 view_container），
 * 标题栏的加载动画和“+”菜单，以及标签上的未读数。
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Top/bottom padding in px of the radio buttons other screens build in code. Set from the
	 * system density at class load so screens opened before this one get a value, then from this
	 * activity's density in onCreate.
	 */
	public static int MarginSize = (int)(10 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

	public static final String Action_UpdateUnReadReceiver = "MainActivity_UpdateUnReadReceiver";
	public static final String Action_UpdateAnimationReceiver = "MainActivity_UpdateAnimationReceiver";
	public static final String Action_FinishReceiver = "MainActivity_FinishReceiver";
	public static final String Action_ToastReceiver = "MainActivity_ToastReceiver";

	/** 标签页序号 */
	private static final int TAB_WORK = 0;
	private static final int TAB_FRIENDS = 1;
	private static final int TAB_APPLICATIONS = 2;
	private static final int TAB_ME = 3;

	private TextView tv_main_title;
	private ImageView iv_main_loading;
	private ImageView iv_main_add;
	private LinearLayout ll_main_menu;
	private ListView lv_popwindow_add;
	private LinearLayout view_container;
	private RadioButton rb_main_work, rb_main_friends, rb_main_applications, rb_main_me;
	private TextView tv_main_work_count, tv_main_applications_count;
	private ImageView iv_main_work_unread;

	private int currentTab = -1;
	/** 工作动态中是否有未读的讨论（TeamDiscussListActivity 通过 "hasunread" 传来） */
	private boolean hasUnReadTeamDiscuss = false;

	private UpdateUnReadReceiver updateUnReadReceiver;
	private UpdateAnimationReceiver updateAnimationReceiver;
	private FinishReceiver finishReceiver;
	private ToastReceiver toastReceiver;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_main;
	}

	@Override
	protected void initView() {
		MarginSize = GlobalUtil.dip2px(this, 10);

		tv_main_title = (TextView)findViewById(R.id.tv_main_title);
		iv_main_loading = (ImageView)findViewById(R.id.iv_main_loading);
		iv_main_add = (ImageView)findViewById(R.id.iv_main_add);
		ll_main_menu = (LinearLayout)findViewById(R.id.ll_main_menu);
		lv_popwindow_add = (ListView)findViewById(R.id.lv_popwindow_add);
		view_container = (LinearLayout)findViewById(R.id.view_container);
		rb_main_work = (RadioButton)findViewById(R.id.rb_main_work);
		rb_main_friends = (RadioButton)findViewById(R.id.rb_main_friends);
		rb_main_applications = (RadioButton)findViewById(R.id.rb_main_applications);
		rb_main_me = (RadioButton)findViewById(R.id.rb_main_me);
		tv_main_work_count = (TextView)findViewById(R.id.tv_main_work_count);
		iv_main_work_unread = (ImageView)findViewById(R.id.iv_main_work_unread);
		tv_main_applications_count = (TextView)findViewById(R.id.tv_main_applications_count);

		initMenu();
	}

	@Override
	protected void getIntentInfo() {
		updateUnReadReceiver = new UpdateUnReadReceiver();
		register(updateUnReadReceiver, Action_UpdateUnReadReceiver);
		updateAnimationReceiver = new UpdateAnimationReceiver();
		register(updateAnimationReceiver, Action_UpdateAnimationReceiver);
		finishReceiver = new FinishReceiver();
		register(finishReceiver, Action_FinishReceiver);
		toastReceiver = new ToastReceiver();
		register(toastReceiver, Action_ToastReceiver);
	}

	@Override
	protected void setListener() {
		iv_main_add.setOnClickListener(this);
		rb_main_work.setOnClickListener(this);
		rb_main_friends.setOnClickListener(this);
		rb_main_applications.setOnClickListener(this);
		rb_main_me.setOnClickListener(this);
		lv_popwindow_add.setOnItemClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// 开始拉取消息
		startService(new Intent(MainActivity.this, PullDataService.class));
		switchTab(TAB_WORK);
		updateUnRead();

		// 从新消息通知进入时打开菜单（after switchTab, which closes it）
		if (getIntent().getBooleanExtra("showmenu", false)) {
			ll_main_menu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The "+" menu: add task, add event, add share, search.
	 */
	private void initMenu() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		items.add(menuItem(R.drawable.new_menu_main_addtask, getString(R.string.add_task)));
		items.add(menuItem(R.drawable.new_menu_main_addevent, getString(R.string.add_event)));
		items.add(menuItem(R.drawable.new_menu_main_addshare, getString(R.string.add_share)));
		items.add(menuItem(R.drawable.new_menu_main_search, getString(R.string.search)));
		lv_popwindow_add.setAdapter(new SimpleAdapter(this, items, R.layout.item_popwindow,
				new String[] { "icon", "text" }, new int[] { R.id.iv_item_popwindow, R.id.tv_item_popwindow }));
	}

	private HashMap<String, Object> menuItem(int icon, String text) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", icon);
		item.put("text", text);
		return item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_main_add:
			ll_main_menu.setVisibility(ll_main_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.rb_main_work:
			switchTab(TAB_WORK);
			break;
		case R.id.rb_main_friends:
			switchTab(TAB_FRIENDS);
			break;
		case R.id.rb_main_applications:
			switchTab(TAB_APPLICATIONS);
			break;
		case R.id.rb_main_me:
			switchTab(TAB_ME);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ll_main_menu.setVisibility(View.GONE);
		Intent intent = null;
		switch (position) {
		case 0:// 发任务
			intent = new Intent(MainActivity.this, TaskAddActivity.class);
			break;
		case 1:// 发活动
			intent = new Intent(MainActivity.this, EventAddActivity.class);
			break;
		case 2:// 发分享
			intent = new Intent(MainActivity.this, ShareAddActivity.class);
			break;
		case 3:// 搜索
			intent = new Intent(MainActivity.this, SearchResultActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Shows the tab's activity in view_container. Each tab keeps its own embedded activity, so
	 * switching back does not reload it.
	 */
	@SuppressWarnings("deprecation")
	private void switchTab(int tab) {
		rb_main_work.setChecked(tab == TAB_WORK);
		rb_main_friends.setChecked(tab == TAB_FRIENDS);
		rb_main_applications.setChecked(tab == TAB_APPLICATIONS);
		rb_main_me.setChecked(tab == TAB_ME);
		ll_main_menu.setVisibility(View.GONE);
		if (tab == currentTab) {
			return;
		}
		currentTab = tab;

		Intent intent;
		String id;
		switch (tab) {
		case TAB_FRIENDS:
			intent = new Intent(MainActivity.this, FriendActivtiy.class);
			id = "friends";
			tv_main_title.setText(rb_main_friends.getText());
			break;
		case TAB_APPLICATIONS:
			intent = new Intent(MainActivity.this, ApplicationActivity.class);
			id = "applications";
			tv_main_title.setText(rb_main_applications.getText());
			break;
		case TAB_ME:
			intent = new Intent(MainActivity.this, MeActivity.class);
			id = "me";
			tv_main_title.setText(rb_main_me.getText());
			break;
		default:
			intent = new Intent(MainActivity.this, TeamDiscussListActivity.class);
			id = "work";
			tv_main_title.setText(rb_main_work.getText());
			break;
		}
		view_container.removeAllViews();
		Window subWindow = getLocalActivityManager().startActivity(id, intent);
		view_container.addView(subWindow.getDecorView(), new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 刷新标签上的未读数：工作 = @我的 + 回复我的（或未读讨论的圆点），应用 = 通知 + 审批。
	 */
	private void updateUnRead() {
		int workCount = PullDataService.ATS_COUNT + PullDataService.REPLIES_COUNT;
		if (workCount > 0) {
			showCount(tv_main_work_count, workCount);
			iv_main_work_unread.setVisibility(View.GONE);
		} else {
			tv_main_work_count.setVisibility(View.GONE);
			iv_main_work_unread.setVisibility(hasUnReadTeamDiscuss ? View.VISIBLE : View.GONE);
		}
		showCount(tv_main_applications_count, PullDataService.getNOTICE_COUNT() + PullDataService.getApplyCount());
	}

	/**
	 * An unread badge: hidden at 0, "99+" past 99. ApplicationActivity's badges too.
	 */
	public static void showCount(TextView textView, int count) {
		if (count <= 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			if (count > 99) {
				textView.setText(textView.getContext().getText(R.string.text_99));
			} else {
				textView.setText(count + "");
			}
		}
	}

	/**
	 * status 1 shows the title-bar loading animation, 0 hides it.
	 */
	private void updateLoadingAnimation(int status) {
		if (status == 1) {
			iv_main_loading.setVisibility(View.VISIBLE);
			RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(1000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setInterpolator(new LinearInterpolator());
			iv_main_loading.startAnimation(animation);
		} else {
			iv_main_loading.clearAnimation();
			iv_main_loading.setVisibility(View.GONE);
		}
	}

	/**
	 * 菜单打开时返回键只关闭菜单. Checked here, before the tab activity gets the key.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ll_main_menu.getVisibility() == View.VISIBLE) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				ll_main_menu.setVisibility(View.GONE);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Registers an in-app receiver (not exported from API 33 on).
	 */
	private void register(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		GlobalUtil.registerAppReceiver(this, receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateUnReadReceiver);
		unregisterReceiver(updateAnimationReceiver);
		unregisterReceiver(finishReceiver);
		unregisterReceiver(toastReceiver);
		super.onDestroy();
	}

	/**
	 * 未读数更新
	 */
	class UpdateUnReadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the work list sends "hasunread"; the other senders leave it as it was.
			if (intent != null && intent.hasExtra("hasunread")) {
				hasUnReadTeamDiscuss = intent.getBooleanExtra("hasunread", false);
			}
			updateUnRead();
		}
	}

	/**
	 * 加载动画
	 */
	class UpdateAnimationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				updateLoadingAnimation(intent.getIntExtra("status", 0));
			}
		}
	}

	/**
	 * 退出登录时关闭主界面
	 */
	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * 显示其他地方（如下载）发来的提示
	 */
	class ToastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getStringExtra("text") != null) {
				Toast.makeText(MainActivity.this, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
