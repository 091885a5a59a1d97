/*
 * Shows one project or team (picked by the intent's teamgrouptype) as four switchable lists:
 * discussions, tasks, events and documents, all in a single RefreshListView. Start-up reads the
 * intent and registers five broadcast receivers. fillDatas then loads the project or team detail
 * from the local database on a worker thread, falls back to the web, and ends in getTeamDiscuss,
 * which shows the first list. listTag chooses which cached ArrayList, page counter, refresh
 * branch, handler branch and filter popup apply. Web callbacks append a page, rebuild the adapter
 * and scroll to the new rows, while failures roll the page counter back through backThisPage.
 * Broadcasts from other screens insert, delete or patch rows, retitle the page, reinitialise it or
 * close it.
 */
package cn.jaldavel.android.activity.friend;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.DocumentListAdapter;
import cn.jaldavel.android.activity.adapter.EventListAdapter;
import cn.jaldavel.android.activity.adapter.TaskListAdapter;
import cn.jaldavel.android.activity.adapter.TeamDiscussAdapter;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.application.RenameFileActivity;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.project.ProjectDetailActivity;
import cn.jaldavel.android.activity.friend.team.TeamDetailActivity;
import cn.jaldavel.android.activity.work.ChatActivity;
import cn.jaldavel.android.activity.work.EventAddActivity;
import cn.jaldavel.android.activity.work.ShareAddActivity;
import cn.jaldavel.android.activity.work.TaskAddActivity;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/// <summary>
/// 团队群组资料页
/// </summary>
public class TeamGroupDataActivity extends BaseBackActivity implements AdapterView.OnItemClickListener{
	/**
	 * Action for UpdateTeamdiscussListReceiver; the intent's "updatetype" extra selects insert
	 * (0), full reload (2), delete (3), last-reply refresh (4) or event-title change (5).
	 */
	public static String Action_UpdateTeamdiscussReceiver = "TeamGroupDataActivity_UpdateTeamdiscussReceiver";
	/**
	 * Action for UpdateTeamGroupNameReceiver, which copies the "text" extra into the title view.
	 */
	public static String Action_UpdateTeamGroupNameReceiver = "TeamGroupDataActivity_UpdateTeamGroupNameReceiver";
	/**
	 * Action that only redraws the document list when the document tab is showing; no data is
	 * refetched.
	 */
	public static final String Action_NotifyChangeBroadcast = "TeamGroupDataActivity_NotifyDocumentChangeBroadcast";//文档变化通知广播
	/**
	 * Action that reruns fillDatas, reloading the detail and then the discussion list.
	 */
	public static final String Action_ReInitBroadcast = "TeamGroupDataActivity_ReInitBroadcast";//重新初始化
	public static final String Action_FinishBroadcast = "TeamGroupDataActivity_FinishBroadcast";//关闭自己
	
	protected static final int ADD_SHARE = 101;//添加分享
	protected static final int ADD_TASK = 102;//添加任务
	protected static final int ADD_EVENT = 103;//添加活动
	/**
	 * Request code passed to startActivityForResult when a document is renamed; onActivityResult
	 * reloads the documents when it returns.
	 */
	protected static final int REQUESTCODE_RENAME = 104; //重命名
	
	private ImageButton ib_teamgroup_data_back;//返回按钮
	private TextView tv_teamgroup_data_titile;//标题
	private ImageView iv_teamgroup_data_lock;//是否为私密项目标记
	private ImageView iv_teamgroup_data_loading;//加载框
	private ImageView iv_teamgroup_data_condition;//筛选
	private RelativeLayout rl_teamgroup_teamdiscuss;
	private ImageView iv_teamgroup_teamdiscuss;
	private TextView tv_teamgroup_teamdiscuss;
	private RelativeLayout rl_teamgroup_task;
	private ImageView iv_teamgroup_task;
	private TextView tv_teamgroup_task;
	private RelativeLayout rl_teamgroup_event;
	private ImageView iv_teamgroup_event;
	private TextView tv_teamgroup_event;
	private RelativeLayout rl_teamgroup_document;
	private ImageView iv_teamgroup_document;
	private TextView tv_teamgroup_document;
	private RefreshListView rlv_teamgroup_data;
	private TextView tv_teamgroup_data_nodata;
	
	
	/**
	 * Chooses project (0) or team (1) endpoints, detail screens, database lookups and intent extra
	 * names everywhere in the class.
	 */
	private int teamgrouptype = 0;//0项目，1团队
	/**
	 * Id of the project or team, sent with every list and detail request; it must be present in
	 * the launching intent.
	 */
	private UUID teamgroupid;
	private String teamgroupname = "";
	/**
	 * Each counter holds the page the next web request asks for: refresh resets it to 1, load-more
	 * increments it first, and backThisPage decrements it when that page comes back empty or
	 * fails.
	 */
	private int thispage_teamdiscuss = 1;//下次要获取的页数
	private int thispage_task = 1;//下次要获取的页数
	private int thispage_event = 1;//下次要获取的页数
	private int thispage_document = 1;//下次要获取的页数
	/**
	 * Sent as 1 or 0 to the document requests and adapters; it only takes effect after the
	 * filter's confirm reloads the list.
	 */
	private boolean isImportant = false; //仅显示重要
	/**
	 * Also decides whether getTaskList may redisplay the cached list and whether load-more is
	 * enabled for tasks.
	 */
	private int taskstatus = 0;//0:未完成，1：已完成
	/**
	 * Same role for events as taskstatus has for tasks.
	 */
	private int eventstatus = 0;//0:进行中，1：已结束
	/**
	 * Set only by initRight and only ever to true; hideOperate hides the three "add" menu items
	 * while it is false.
	 */
	private boolean hasRight = false;//是否有添加分享、任务、活动的权限
	/**
	 * Shared selector for the single list view: onRefresh, handler, backThisPage,
	 * resetListViewTouch, hideOperate, onItemClick and the receivers all branch on it, so it must
	 * be updated before they run for a new tab.
	 */
	private int listTag = 0;//当前选中项，0报告，1任务，2活动，3文档
	/**
	 * Loaded in initView from R.anim.tip and started or cleared on the loading icon around every
	 * load.
	 */
	Animation animation;//动画效果
	LinearInterpolator linearInterpolator;
	/**
	 * When true, getRepeatTaskList has prepended repeating tasks to tasks; refresh and
	 * completed-status selection clear it.
	 */
	private boolean isShowRepeatTask = false;
	private boolean isShowRepeatEvent = false;
	/**
	 * Picks getAggregDocuments (true) or getProjectDocumentList (false) in getDocumentList.
	 */
	private boolean isAggreg = true;//是否是聚合展示，默认为是
	/**
	 * Copied from the document filter's text box only when its confirm button is pressed, not
	 * while typing.
	 */
	private String keywords = "";
	/**
	 * Also passed to TaskListAdapter, and the filter popup maps codes 1 to 4 onto its radio
	 * buttons.
	 */
	private int ordertype_task = 0;//0：默认排序，1:创建时间Desc，2:创建时间Asc，3：完成时间Desc，4：完成时间Asc
	private int ordertype_event = 0;//0：默认排序，1:创建时间Desc，2:创建时间Asc，3：结束时间Desc，4:结束时间Asc
	private int ordertype_document = 0;// 0:默认 1创建时间倒叙，2：创建时间升序，3：名称倒叙， 4：名称升序


	/**
	 * Only the one matching teamgrouptype is loaded; until it is non-null onClick ignores every
	 * click except back.
	 */
	private Team team;
	private Project project;//当前项目
	/**
	 * Drop-down menu built on first use by initAddSharePopWindow and reused afterwards.
	 */
	private PopupWindow pwMenu;
	private LinearLayout ll_project_menu_detail;//"详情"
	private LinearLayout ll_project_menu_add_share;//"添加分享"
	private LinearLayout ll_project_menu_add_task;//"添加任务"
	private LinearLayout ll_project_menu_add_event;//"添加活动"
	private LinearLayout ll_project_menu_condition;//"筛选"
	/**
	 * Backing list for discussions, kept across tab switches so returning to the tab can redisplay
	 * it without a request; each load builds a new adapter over this same list.
	 */
	private ArrayList<TeamDiscuss> teamDiscusses = new ArrayList<TeamDiscuss>();
	private TeamDiscussAdapter teamDiscussAdapter;
	private ArrayList<Task> tasks = new ArrayList<Task>();
	private TaskListAdapter taskListAdapter;
	private ArrayList<Event> events = new ArrayList<Event>();
	private EventListAdapter eventListAdapter;
	private ArrayList<Document> documents = new ArrayList<Document>();
	private DocumentListAdapter documentListAdapter;
	/**
	 * Receivers are created and registered in getIntentInfo and unregistered in onDestroy.
	 */
	private UpdateTeamdiscussListReceiver updateTeamdiscussListReceiver;
	private UpdateTeamGroupNameReceiver updateTeamGroupNameReceiver;
	NotifyDocumentChangeBroadcast notifyChangeBroadcast;
	FinishBroadcast finishBroadcast;
	ReInitBroadcast reInitBroadcast;



	/**
	 * Task filter views stay null until initTaskPopwindowCondition inflates them on the first
	 * filter request from the task tab.
	 */
	private TextView tv_tasks_condition_cancel;//筛选-任务，关闭
	private TextView tv_tasks_condition_sure;//筛选-任务-确定
	private RelativeLayout rl_tasks_repeat;//筛选-任务-重复
	private ImageView iv_tasks_repeat;//筛选-任务-重复-图标
	private RadioButton rb_tasks_underway;//筛选-任务-进行中
	private RadioButton rb_tasks_completed;//筛选-任务-已完成
	private RadioButton rb_tasks_completetime_asc;//筛选-任务-完成时间 升序
	private RadioButton rb_tasks_completetime_desc;//筛选-任务-完成时间 倒序
	private RadioButton rb_tasks_createtime_asc;//筛选-任务-创建时间 升序
	private RadioButton rb_tasks_createtime_desc;//筛选-任务-创建时间 倒序
	private RadioButton rb_tasks_orderby_default;//默认排序
	PopupWindow taskPopupWindow;

	/**
	 * Event filter views stay null until initEventPopwindowCondition first runs.
	 */
	private TextView tv_events_condition_cancel;//筛选-活动，关闭
	private TextView tv_events_condition_sure;//筛选-活动-确定
	private RelativeLayout rl_events_repeat;//筛选-活动-重复
	private ImageView iv_events_repeat;//筛选-活动-重复-图标
	private RadioButton rb_events_underway;//筛选-活动-进行中
	private RadioButton rb_events_completed;//筛选-活动-已完成
	private RadioButton rb_events_endtime_asc;//筛选-活动-结束时间 升序
	private RadioButton rb_events_endtime_desc;//筛选-活动-结束时间 倒序
	private RadioButton rb_events_createtime_asc;//筛选-活动-创建时间 升序
	private RadioButton rb_events_createtime_desc;//筛选-活动-创建时间 倒序
	private RadioButton rb_events_orderby_default;//默认排序
	PopupWindow eventPopupWindow;


	/**
	 * Document filter views stay null until initDocumentPopwindowCondition first runs; the keyword
	 * box is read on confirm.
	 */
	private TextView tv_documents_condition_cancel;//筛选-文档，关闭
	private TextView tv_documents_condition_sure;//筛选-文档-确定
	private RelativeLayout rl_documents_aggreg;//筛选-文档-同时显示分享文档
	private ImageView iv_documents_aggreg;//筛选-文档-同时显示分享文档
	private RelativeLayout rl_documents_myupload;//筛选-文档-我上传的
	private LinearLayout ll_documents_star;//筛选-文档-重要
	private ImageView iv_documents_star_checkbox;//筛选-文档-重要图标
	private RadioButton rb_documents_uploadtime_desc;//筛选-文档-上传时间 倒序
	private RadioButton rb_documents_uploadtime_asc;//筛选-文档-上传时间 升序
	private RadioButton rb_documents_name_desc;//筛选-文档-名称 倒序
	private RadioButton rb_documents_name_asc;//筛选-文档-名称 升序
	private RadioButton rb_documents_orderby_default;//默认排序
	private EditText et_documents_keywords;//关键字
	private ImageView iv_documents_keywords_delete;//清空关键字
	PopupWindow documentPopupWindow;
	
	/**
	 * Layout id the base activity inflates before initView runs.
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.activity_teamgroup_data;
	}


	/**
	 * Binds the views of the main layout and prepares the loading animation; popup views are bound
	 * later, when each popup is first built.
	 */
	@Override
	protected void initView() {
		ib_teamgroup_data_back = (ImageButton)findViewById(R.id.ib_teamgroup_data_back);
		tv_teamgroup_data_titile = (TextView)findViewById(R.id.tv_teamgroup_data_titile);
		iv_teamgroup_data_lock = (ImageView)findViewById(R.id.iv_teamgroup_data_lock);
		iv_teamgroup_data_loading = (ImageView)findViewById(R.id.iv_teamgroup_data_loading);
		iv_teamgroup_data_condition = (ImageView)findViewById(R.id.iv_teamgroup_data_condition);
		rl_teamgroup_teamdiscuss = (RelativeLayout)findViewById(R.id.rl_teamgroup_teamdiscuss);
		iv_teamgroup_teamdiscuss = (ImageView)findViewById(R.id.iv_teamgroup_teamdiscuss);
		tv_teamgroup_teamdiscuss = (TextView)findViewById(R.id.tv_teamgroup_teamdiscuss);
		rl_teamgroup_task = (RelativeLayout)findViewById(R.id.rl_teamgroup_task);
		iv_teamgroup_task = (ImageView)findViewById(R.id.iv_teamgroup_task);
		tv_teamgroup_task = (TextView)findViewById(R.id.tv_teamgroup_task);
		rl_teamgroup_event = (RelativeLayout)findViewById(R.id.rl_teamgroup_event);
		iv_teamgroup_event = (ImageView)findViewById(R.id.iv_teamgroup_event);
		tv_teamgroup_event = (TextView)findViewById(R.id.tv_teamgroup_event);
		rl_teamgroup_document = (RelativeLayout)findViewById(R.id.rl_teamgroup_document);
		iv_teamgroup_document = (ImageView)findViewById(R.id.iv_teamgroup_document);
		tv_teamgroup_document = (TextView)findViewById(R.id.tv_teamgroup_document);
		rlv_teamgroup_data = (RefreshListView)findViewById(R.id.rlv_teamgroup_data);
		tv_teamgroup_data_nodata = (TextView)findViewById(R.id.tv_teamgroup_data_nodata);
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		// A linear interpolator keeps the loading animation at constant speed instead of easing in
		// and out.
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}


	/**
	 * Reads the group id, type and name from the launching intent and registers the five
	 * receivers, so broadcasts can arrive before any data has loaded.
	 */
	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		teamgroupid = (UUID) intent.getSerializableExtra("teamgroupid");
		// A missing extra defaults to 0, which treats the group as a project.
		teamgrouptype = intent.getIntExtra("teamgrouptype", 0);
		teamgroupname = intent.getStringExtra("teamgroupname");
		updateTeamdiscussListReceiver = new UpdateTeamdiscussListReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(Action_UpdateTeamdiscussReceiver);
		// A priority of 1000 places these two receivers early when the action is sent as an
		// ordered broadcast; the other three use the default priority.
		localIntentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateTeamdiscussListReceiver, localIntentFilter);
		updateTeamGroupNameReceiver = new UpdateTeamGroupNameReceiver();
		IntentFilter localIntentFilter1 = new IntentFilter();
		localIntentFilter1.addAction(Action_UpdateTeamGroupNameReceiver);
		localIntentFilter1.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateTeamGroupNameReceiver, localIntentFilter1);
		notifyChangeBroadcast = new NotifyDocumentChangeBroadcast();
		IntentFilter localIntentFilter2 = new IntentFilter();
		localIntentFilter2.addAction(Action_NotifyChangeBroadcast);
		GlobalUtil.registerAppReceiver(this, notifyChangeBroadcast, localIntentFilter2);
		finishBroadcast = new FinishBroadcast();
		IntentFilter localIntentFilter3 = new IntentFilter();
		localIntentFilter3.addAction(Action_FinishBroadcast);
		GlobalUtil.registerAppReceiver(this, finishBroadcast, localIntentFilter3);
		reInitBroadcast = new ReInitBroadcast();
		IntentFilter localIntentFilter4 = new IntentFilter();
		localIntentFilter4.addAction(Action_ReInitBroadcast);
		GlobalUtil.registerAppReceiver(this, reInitBroadcast, localIntentFilter4);
	}


	/**
	 * Routes header, tab and list clicks to onClick and onItemClick, and pull gestures to the
	 * refresh listener below.
	 */
	@Override
	protected void setListener() {
		ib_teamgroup_data_back.setOnClickListener(this);
		iv_teamgroup_data_condition.setOnClickListener(this);
		rl_teamgroup_teamdiscuss.setOnClickListener(this);
		rl_teamgroup_task.setOnClickListener(this);
		rl_teamgroup_event.setOnClickListener(this);
		rl_teamgroup_document.setOnClickListener(this);
		rlv_teamgroup_data.setOnItemClickListener(this);
		// actionTag tells a pull-down refresh (reset to page 1, clear the cache, reload) apart
		// from a pull-up load-more (advance the page counter and fetch the next page) for the tab
		// in listTag.
		rlv_teamgroup_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(int actionTag) {
				switch(actionTag){
				case RefreshListView.ACTION_REFRESH://下拉刷新
					switch(listTag){
					case 0:
						// Refreshing discussions goes through getTeamDiscuss; the list is now
						// empty, so the delayed handler falls through to the web fetch.
						thispage_teamdiscuss = 1;
						teamDiscusses.clear();
						getTeamDiscuss();
						break;
					case 1:
						// Clearing tasks makes getTaskList skip its cached branch, and clearing
						// the adapter's list with a notify removes the old rows from the screen
						// before the reload.
						thispage_task = 1;
						tasks.clear();
						// Resetting this means the reload fetches only normal tasks; repeating
						// ones must be turned on again from the filter.
						isShowRepeatTask = false;
						if(taskListAdapter != null){
							taskListAdapter.getList().clear();
							taskListAdapter.notifyDataSetChanged();
						}
						getTaskList();
						break;
					case 2:
						thispage_event = 1;
						events.clear();
						isShowRepeatEvent = false;
						if(eventListAdapter != null){
							eventListAdapter.getList().clear();
							eventListAdapter.notifyDataSetChanged();
						}
						getEventList();
						break;
					case 3:
						// Clearing documents while the page is 1 forces getDocumentList past its
						// cache branch to the web.
						thispage_document = 1;
						documents.clear();
						getDocumentList();
						break;
					}
					break;
				case RefreshListView.ACTION_LOADMORE://上拉加载更多
					switch(listTag){
					case 0:
						// Load-more for discussions calls the web fetch directly, because the
						// cache path would only redisplay the rows already held.
						thispage_teamdiscuss++;
						if(teamgrouptype == 0){
							getProjectTeamDiscussListFromWeb();
						}else{
							getTeamTeamDiscussListFromWeb();
						}
						break;
					case 1:
						// For unfinished tasks with rows cached, getTaskList redisplays the cache
						// instead of fetching, which is why resetListViewTouch turns load-more off
						// for that status.
						thispage_task++;
						getTaskList();
						break;
					case 2:
						thispage_event++;
						getEventList();
						break;
					case 3:
						// With the page above 1, getDocumentList skips its page-1 cache branch and
						// requests the next page.
						thispage_document++;
						getDocumentList();
						break;
					}
					break;
				}
			}
		});
	}


	/**
	 * Sets the title, resets the tab strip to discussions and starts loading the detail.
	 * ReInitBroadcast calls it again, and that leaves the page counters and cached lists as they
	 * were.
	 */
	@Override
	protected void fillDatas() {
		tv_teamgroup_data_titile.setText(teamgroupname);
		// Width left for the title after reserving 126.5dp; for example, on a 1080px screen at
		// density 3 the reserve is about 380px, which leaves about 700px.
		int maxW = screenWidth - GlobalUtil.dip2px(this, 126.5F);
		setTitleWidth(maxW);
		initMenu();
		// initMenu clears every tab highlight first, so only the discussion tab is marked selected
		// afterwards.
		listTag = 0;
		iv_teamgroup_teamdiscuss.setSelected(true);
		if(teamgrouptype == 0){
			getProjectDetailFromDB();
		}else{
			getTeamDetailFromDB();
		}
	}
	
	
	/// <summary>
	/// 动态设置标题最大长度
	/// </summary>
	/// <param name="maxW">最大宽度</param>
	private void setTitleWidth(int maxW){
		// Measures the current title text with the view's own paint and caps the view's width only
		// when the text is wider than maxW; a narrower text leaves the layout params unchanged.
		try{
			String text = tv_teamgroup_data_titile.getText().toString();
			Rect bounds = new Rect();
			TextPaint paint = tv_teamgroup_data_titile.getPaint();
			paint.getTextBounds(text, 0, text.length(), bounds);
			if( bounds.width() > (maxW) ){
			    // The cast assumes the title sits in a RelativeLayout; any exception, including a
			    // failed cast, is caught below and only logged.
			    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_teamgroup_data_titile.getLayoutParams();
			    params.width = maxW;
			    tv_teamgroup_data_titile.setLayoutParams(params);
			}
		}catch(Exception ex){
			LogUtil.i(ex.toString());
		}
	}


	/**
	 * Single handler for the header, the tabs, the drop-down menu and all three filter popups,
	 * which register this activity as their click listener.
	 */
	@Override
	public void onClick(View v) {
		// Before the project or team detail arrives, only the back button responds, so menu and
		// tab actions never run with both objects null.
		if(team != null || project != null || v.getId() == R.id.ib_teamgroup_data_back){
			switch (v.getId()) {
			// Clears only the text box; the stored keywords change when the filter is confirmed.
			case R.id.iv_documents_keywords_delete:
				et_documents_keywords.setText("");
				break;
			case R.id.ib_teamgroup_data_back://返回上一层页面
				finish();
				break;
			case R.id.iv_teamgroup_data_condition://筛选
				getAddSharePopWindow(iv_teamgroup_data_condition);
				break;
			case R.id.rl_teamgroup_teamdiscuss://分享
				// A tab switch runs only when the tab is not already selected, so tapping the
				// current tab does nothing.
				if (listTag != 0) {
					initMenu();
					listTag = 0;
					resetListViewTouch();
					iv_teamgroup_teamdiscuss.setSelected(true);
					tv_teamgroup_teamdiscuss.setTextColor(getResources()
							.getColor(R.color.green_title_bg));
					// The cache path redisplays teamDiscusses after a short delay and fetches from
					// the web only if it is empty.
					if(teamgrouptype == 0){
						getProjectTeamDiscussListFromCache();
					}else{
						getTeamTeamDiscussListFromCache();
					}
				}
				break;
			case R.id.rl_teamgroup_task://任务
				if (listTag != 1) {
					// Completed tasks are never served from cache by getTaskList, so the list is
					// cleared and restarted at page 1 to keep the new fetch from being appended to
					// stale rows.
					if(taskstatus == 1){
						thispage_task = 1;
						tasks.clear();
					}
					// initMenu hides the list and the highlights before listTag changes, and
					// resetListViewTouch runs after the change so it applies the new tab's
					// load-more rule.
					initMenu();
					listTag = 1;
					resetListViewTouch();
					iv_teamgroup_task.setSelected(true);
					tv_teamgroup_task.setTextColor(getResources().getColor(
							R.color.green_title_bg));
					getTaskList();
				}
				break;
			case R.id.rl_teamgroup_event://活动
				if (listTag != 2) {
					if(eventstatus == 1){
						thispage_event = 1;
						events.clear();
					}
					initMenu();
					listTag = 2;
					resetListViewTouch();
					iv_teamgroup_event.setSelected(true);
					tv_teamgroup_event.setTextColor(getResources().getColor(R.color.green_title_bg));
					getEventList();
				}
				break;
			case R.id.rl_teamgroup_document://文档
				if (listTag != 3) {
					initMenu();
					listTag = 3;
					resetListViewTouch();
					iv_teamgroup_document.setSelected(true);
					tv_teamgroup_document.setTextColor(getResources().getColor(
							R.color.green_title_bg));
					getDocumentList();
				}
				break;
			case R.id.tv_documents_condition_cancel:
				if(documentPopupWindow != null){
					documentPopupWindow.dismiss();
				}
				break;
			// Confirming the document filter reads the keywords, restarts at page 1 and clears the
			// list, which forces getDocumentList to call the web with the new criteria.
			case R.id.tv_documents_condition_sure:
				resetListViewTouch();
				if(documentPopupWindow != null){
					documentPopupWindow.dismiss();
				}
				thispage_document = 1;
				keywords = et_documents_keywords.getText().toString();
				documents.clear();
				getDocumentList();
				break;
			// This toggle and the ones below only update state and checkbox images; nothing
			// reloads until the filter is confirmed.
			case R.id.rl_documents_aggreg:
				if(isAggreg){
					isAggreg = false;
					iv_documents_aggreg.setBackgroundResource(R.drawable.duigou);
				}else{
					isAggreg = true;
					iv_documents_aggreg.setBackgroundResource(R.drawable.duigou_press);
				}
				break;
			case R.id.ll_documents_star:
				if(isImportant){
					isImportant = false;
					iv_documents_star_checkbox.setImageResource(R.drawable.duigou);
				}else{
					isImportant = true;
					iv_documents_star_checkbox.setImageResource(R.drawable.duigou_press);
				}
				break;
			// Codes follow ordertype_document: 1 upload time descending, 2 ascending, 3 name
			// descending, 4 name ascending, 0 default.
			case R.id.rb_documents_uploadtime_desc:
				ordertype_document = 1;
				break;
			case R.id.rb_documents_uploadtime_asc:
				ordertype_document = 2;
				break;
			case R.id.rb_documents_name_desc:
				ordertype_document = 3;
				break;
			case R.id.rb_documents_name_asc:
				ordertype_document = 4;
				break;
			case R.id.rb_documents_orderby_default:
				ordertype_document = 0;
				break;
			case R.id.tv_events_condition_cancel:
				if (eventPopupWindow != null) {
					eventPopupWindow.dismiss();
				}
				break;
			// Confirming the event filter clears both the backing list and the adapter's list,
			// then refetches page 1 with the chosen status and order.
			case R.id.tv_events_condition_sure:
				resetListViewTouch();
				if (eventPopupWindow != null) {
					eventPopupWindow.dismiss();
				}
				thispage_event = 1;
				events.clear();
				if(eventListAdapter != null){
					eventListAdapter.getList().clear();
					eventListAdapter.notifyDataSetChanged();
				}
				getEventList();
				break;
			// Selecting "underway" or "completed" sets the status at once; it takes effect on
			// confirm, and only the underway choice shows the repeat option.
			case R.id.rb_events_underway:
				eventstatus = 0;
				rl_events_repeat.setVisibility(View.VISIBLE);
				break;
			// Choosing completed events also drops the repeat flag, since the repeat row is hidden
			// for that status.
			case R.id.rb_events_completed:
				eventstatus = 1;
				isShowRepeatEvent = false;
				rl_events_repeat.setVisibility(View.GONE);
				break;
			// Unlike the other filter controls, the repeat toggle acts at once and closes the
			// popup. Turning it off clears events and refetches with the current thispage_event;
			// turning it on prepends the repeating events to the current list.
			case R.id.rl_events_repeat:
				if(isShowRepeatEvent){
					events.clear();
					isShowRepeatEvent = false;
					iv_events_repeat.setBackgroundResource(R.drawable.duigou);
					getEventList();
				}else{
					isShowRepeatEvent = true;
					iv_events_repeat.setBackgroundResource(R.drawable.duigou_press);
					getRepeatEventList();
				}
				// The popup is closed in both branches, after the request has been started.
				if (eventPopupWindow != null) {
					eventPopupWindow.dismiss();
				}
				break;
			case R.id.rb_events_createtime_desc:
				ordertype_event = 1;
				break;
			case R.id.rb_events_createtime_asc:
				ordertype_event = 2;
				break;
			case R.id.rb_events_endtime_desc:
				ordertype_event = 3;
				break;
			case R.id.rb_events_endtime_asc:
				ordertype_event = 4;
				break;
			case R.id.rb_events_orderby_default:
				ordertype_event = 0;
				break;
			case R.id.tv_tasks_condition_cancel:
				if (taskPopupWindow != null) {
					taskPopupWindow.dismiss();
				}
				break;
			// Confirming the task filter mirrors the event filter: it clears the backing and
			// adapter lists, then refetches page 1.
			case R.id.tv_tasks_condition_sure:
				resetListViewTouch();
				if (taskPopupWindow != null) {
					taskPopupWindow.dismiss();
				}
				thispage_task = 1;
				tasks.clear();
				if(taskListAdapter != null){
					taskListAdapter.getList().clear();
					taskListAdapter.notifyDataSetChanged();
				}
				getTaskList();
				break;
			// The completion-time sort buttons are shown only while "completed" is selected, both
			// here and in showTaskPopwindow.
			case R.id.rb_tasks_underway:
				taskstatus = 0;
				rl_tasks_repeat.setVisibility(View.VISIBLE);
				rb_tasks_completetime_asc.setVisibility(View.GONE);
				rb_tasks_completetime_desc.setVisibility(View.GONE);
				break;
			case R.id.rb_tasks_completed:
				taskstatus = 1;
				isShowRepeatTask = false;
				rl_tasks_repeat.setVisibility(View.GONE);
				rb_tasks_completetime_asc.setVisibility(View.VISIBLE);
				rb_tasks_completetime_desc.setVisibility(View.VISIBLE);
				break;
			// Same immediate behaviour as the event repeat toggle: off clears the list and
			// refetches, on prepends repeating tasks from getRepeatTaskList.
			case R.id.rl_tasks_repeat:
				if(isShowRepeatTask){
					tasks.clear();
					isShowRepeatTask = false;
					iv_tasks_repeat.setBackgroundResource(R.drawable.duigou);
					getTaskList();
				}else{
					isShowRepeatTask = true;
					iv_tasks_repeat.setBackgroundResource(R.drawable.duigou_press);
					getRepeatTaskList();
				}
				if (taskPopupWindow != null) {
					taskPopupWindow.dismiss();
				}
				break;
			case R.id.rb_tasks_createtime_desc:
				ordertype_task = 1;
				break;
			case R.id.rb_tasks_createtime_asc:
				ordertype_task = 2;
				break;
			case R.id.rb_tasks_completetime_desc:
				ordertype_task = 3;
				break;
			case R.id.rb_tasks_completetime_asc:
				ordertype_task = 4;
				break;
			case R.id.rb_tasks_orderby_default:
				ordertype_task = 0;
				break;
			// Project and team detail screens take the id under different extra names, "projectid"
			// and "teamid".
			case R.id.ll_project_menu_detail:
				Intent dintent;
				if(teamgrouptype == 0){
					dintent = new Intent(this, ProjectDetailActivity.class);
					dintent.putExtra("projectid", teamgroupid);
				}else{
					dintent = new Intent(this, TeamDetailActivity.class);
					dintent.putExtra("teamid", teamgroupid);
				}
				// The menu is dismissed before the next activity starts, so it is not left open
				// when the user returns.
				if(pwMenu != null){
					pwMenu.dismiss();
				}
				startActivity(dintent);	
				break;
			// The add screens receive the loaded project or team object itself, chosen by
			// teamgrouptype, rather than just its id.
			case R.id.ll_project_menu_add_share:
				Intent sintent = new Intent(this, ShareAddActivity.class);
				if(teamgrouptype == 0){
					sintent.putExtra("project", project);
				}else{
					sintent.putExtra("team", team);
				}
				if(pwMenu != null){
					pwMenu.dismiss();
				}
				startActivity(sintent);
				break;
			case R.id.ll_project_menu_add_task:
				Intent tintent = new Intent(this, TaskAddActivity.class);
				if(teamgrouptype == 0){
					tintent.putExtra("project", project);
				}else{
					tintent.putExtra("team", team);
				}
				if(pwMenu != null){
					pwMenu.dismiss();
				}
				startActivity(tintent);
				break;
			case R.id.ll_project_menu_add_event:
				Intent intent = new Intent(this, EventAddActivity.class);
				if(teamgrouptype == 0){
					intent.putExtra("project", project);
				}else{
					intent.putExtra("team", team);
				}
				if(pwMenu != null){
					pwMenu.dismiss();
				}
				startActivity(intent);
				break;
			// Opens the filter for the current tab, building each popup once and reusing it. The
			// discussion tab has no filter; its default branch only closes any filter popup still
			// open, and hideOperate hides this menu item there.
			case R.id.ll_project_menu_condition:
				if(pwMenu != null){
					pwMenu.dismiss();
				}
				switch(listTag){
				case 1:
					if(taskPopupWindow == null){
						initTaskPopwindowCondition();
					}
					showTaskPopwindow();
					break;
				case 2:
					if(eventPopupWindow == null){
						initEventPopwindowCondition();
					}
					showEventPopwindow();
					break;
				case 3:
					if(documentPopupWindow == null){
						initDocumentPopwindowCondition();
					}
					showDocumentPopwindow();
					break;
				default:
					if(taskPopupWindow != null){
						taskPopupWindow.dismiss();
					}
					if(eventPopupWindow != null){
						eventPopupWindow.dismiss();
					}
					if(documentPopupWindow != null){
						documentPopupWindow.dismiss();
					}
					break;
				}
				LogUtil.i("筛选");
				break;
			}
		}
	}
	
	
	/// <summary>
    /// 重置listview中刷新控件的使用
    /// </summary>
	private void resetListViewTouch(){
		// Enables pull-up load-more for discussions and documents always, and for tasks and events
		// only when their status is 1; for status 0, getTaskList and getEventList would redisplay
		// the cache rather than page.
		switch(listTag){
		case 0:
		case 3:
			rlv_teamgroup_data.setIsLoadMore(true);
			break;
		case 1:
			if(taskstatus == 0){
				rlv_teamgroup_data.setIsLoadMore(false);
			}else{
				rlv_teamgroup_data.setIsLoadMore(true);
			}
			break;
		case 2:
			if(eventstatus == 0){
				rlv_teamgroup_data.setIsLoadMore(false);
			}else{
				rlv_teamgroup_data.setIsLoadMore(true);
			}
			break;
		}
	}
	
	/// <summary>
    /// 重置列表数据，以便重用（切换任务、活动时）
    /// </summary>
	private void initMenu(){
		// Hides both the list and the empty-state text; whichever load follows shows one of them
		// again. The tab the caller selects is highlighted afterwards.
		rlv_teamgroup_data.setVisibility(View.GONE);
		tv_teamgroup_data_nodata.setVisibility(View.GONE);
		iv_teamgroup_teamdiscuss.setSelected(false);
		tv_teamgroup_teamdiscuss.setTextColor(getResources().getColor(
				R.color.grey_replycolor));
		iv_teamgroup_task.setSelected(false);
		tv_teamgroup_task.setTextColor(getResources().getColor(R.color.grey_replycolor));
		iv_teamgroup_event.setSelected(false);
		tv_teamgroup_event.setTextColor(getResources().getColor(R.color.grey_replycolor));
		iv_teamgroup_document.setSelected(false);
		tv_teamgroup_document.setTextColor(getResources().getColor(R.color.grey_replycolor));
	}
	
	/// <summary>
    /// 当没有分页数据时，退回原页数
    /// </summary>
	private void backThisPage(){
		// Undoes the page increment after an empty or failed response so the next pull-up asks for
		// the same page again; for example, page 3 returns nothing, the counter goes back to 2,
		// and the next load-more requests 3 again.
		switch(listTag){
		case 0:
			// The guard stops at 0; a failed first page leaves the counter at 0, and the next
			// load-more increments it back to 1.
			if(thispage_teamdiscuss > 0){
				thispage_teamdiscuss --;
			}
			break;
		case 1:
			if(thispage_task > 0){
				thispage_task --;
			}
			break;
		case 2:
			if(thispage_event > 0){
				thispage_event --;
			}
			break;
		case 3:
			if(thispage_document > 0){
				thispage_document --;
			}
			break;
		}
	}


	/**
	 * Returns early on a cancelled result or missing data. Only the rename request is handled, and
	 * only when RenameFileActivity reports success, in which case the documents are reloaded from
	 * page 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_CANCELED || data == null){
			return;
		}
		switch (requestCode) {
		case REQUESTCODE_RENAME:// 重命名
			if (resultCode == RenameFileActivity.RENAME_SUCCESS) {
				thispage_document = 1;
				documents.clear();
				getDocumentList();
			}
			break;
		}
	}
	
	/// <summary>
    /// 初始化讨论信息，第一次进入
    /// </summary>
	private void getTeamDiscuss(){
		// Runs once the project or team detail is set; for projects it reads
		// project.getIspublic(), so project must already be non-null. initRight runs first so
		// hasRight is ready before the menu is next shown.
		initRight();
		if(teamgrouptype == 0){
			if (project.getIspublic() == 1) {
				iv_teamgroup_data_lock.setVisibility(View.VISIBLE);
				// When the lock icon is shown, the title gets 10dp less room (136.5dp reserved
				// instead of 126.5dp) so the two do not overlap.
				int maxW = screenWidth - GlobalUtil.dip2px(this, 136.5F);
				setTitleWidth(maxW);
			} else {
				iv_teamgroup_data_lock.setVisibility(View.GONE);
				int maxW = screenWidth - GlobalUtil.dip2px(this, 126.5F);
				setTitleWidth(maxW);
			}
			getProjectTeamDiscussListFromCache();
		}else{
			int maxW = screenWidth - GlobalUtil.dip2px(this, 126.5F);
			setTitleWidth(maxW);
			getTeamTeamDiscussListFromCache();
		}
	}
	
	/// <summary>
    /// 延时后显示已有的项目报告数据，没有则通过网络获取
    /// </summary>
	private void getProjectTeamDiscussListFromCache(){
		// No cache is read here: a worker thread waits 200ms and posts message 0, and handler on
		// the main thread then redisplays teamDiscusses or fetches it from the web when it is
		// empty.
		startAnimation();
		Thread thread = new Thread(new Runnable(){  
			@Override  
			public void run() {
				try{
					Thread.sleep(200);
				}catch(InterruptedException e)
				{e.printStackTrace();}  
				handler.sendEmptyMessage(0);  
			}  
		});
		thread.start();
	}
	
	/// <summary>
    /// 延时后显示已有的团队报告数据，没有则通过网络获取
    /// </summary>
	private void getTeamTeamDiscussListFromCache(){
		startAnimation();
		Thread thread = new Thread(new Runnable(){  
			@Override  
			public void run() {
				try{
					Thread.sleep(200);
				}catch(InterruptedException e)
				{e.printStackTrace();}  
				handler.sendEmptyMessage(0);  
			}  
		});
		thread.start();
	}
	
	/// <summary>
    /// 从网络加载项目报告列表数据
    /// </summary>
	private void getProjectTeamDiscussListFromWeb(){
		// Requests a page of 20 project discussions for thispage_teamdiscuss; the callback appends
		// the rows, shows the empty hint, or rolls the page back.
		startAnimation();
		TeamDiscuss teamdiscuss = new TeamDiscuss(this);
		teamdiscuss.getProjectTeamDiscussList(thispage_teamdiscuss, 20, 
				teamgroupid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				rlv_teamgroup_data.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearAnimation();
					}
				}, 1);
				// onRefreshComplete ends the pull-to-refresh state whatever the outcome, so the
				// list is not left stuck in its loading header.
				rlv_teamgroup_data.onRefreshComplete();
				// The callback object is a Bundle with "issuccess" and, on success, a serialized
				// list under "data"; a null bundle is treated as a failed request.
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					backThisPage();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					@SuppressWarnings("unchecked")
					ArrayList<TeamDiscuss> ts = (ArrayList<TeamDiscuss>) bundle.getSerializable("data");
					if (ts == null) {
						Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						backThisPage();
					} else {
						if (ts.size() == 0) {
							// An empty page after the first, while rows are already shown, means
							// the end of the data: the counter is rolled back and the rows stay.
							// Otherwise there is nothing to show, and the empty hint replaces the
							// list.
							if(thispage_teamdiscuss != 1 && teamDiscusses.size() != 0){
								Toast.makeText(TeamGroupDataActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
								backThisPage();
							}else{
								rlv_teamgroup_data.setVisibility(View.GONE);
								tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
								tv_teamgroup_data_nodata.setText("还没有分享过计划、进展、问题等，点击右上角发一个分享试试吧");
							}
						} else {
							rlv_teamgroup_data.setVisibility(View.VISIBLE);
							tv_teamgroup_data_nodata.setVisibility(View.GONE);
							teamDiscusses.addAll(ts);
							// A new adapter is built over the whole accumulated list on every page
							// rather than notifying the old one.
							teamDiscussAdapter = new TeamDiscussAdapter(TeamGroupDataActivity.this, teamDiscusses, false);
							rlv_teamgroup_data.setAdapter(teamDiscussAdapter);
							// Scrolls to the first row of the new page; for example, 20 existing
							// rows plus 20 new gives size 40 and selection 20.
							rlv_teamgroup_data.setSelection(teamDiscusses.size()-ts.size());
						}
					}
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
					backThisPage();
				}
			}
		});
	}
	
	/// <summary>
    /// 从网络加载团队报告列表数据
    /// </summary>
	private void getTeamTeamDiscussListFromWeb(){
		// Team version of the discussion fetch: same page size, callback handling and rollback
		// rules, but it calls getTeamTeamDiscussList.
		startAnimation();
		TeamDiscuss teamdiscuss = new TeamDiscuss(this);
		teamdiscuss.getTeamTeamDiscussList(thispage_teamdiscuss, 20, 
				teamgroupid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				rlv_teamgroup_data.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearAnimation();
					}
				}, 1);
				rlv_teamgroup_data.onRefreshComplete();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					backThisPage();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					@SuppressWarnings("unchecked")
					ArrayList<TeamDiscuss> ts = (ArrayList<TeamDiscuss>) bundle.getSerializable("data");
					if (ts == null) {
						Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						backThisPage();
					} else {
						if (ts.size() == 0) {
							if(thispage_teamdiscuss != 1 && teamDiscusses.size() != 0){
								Toast.makeText(TeamGroupDataActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
								backThisPage();
							}else{
								rlv_teamgroup_data.setVisibility(View.GONE);
								tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
								tv_teamgroup_data_nodata.setText("还没有分享过计划、进展、问题等，点击右上角发一个分享试试吧");
							}
						} else {
							rlv_teamgroup_data.setVisibility(View.VISIBLE);
							tv_teamgroup_data_nodata.setVisibility(View.GONE);
							teamDiscusses.addAll(ts);
							teamDiscussAdapter = new TeamDiscussAdapter(TeamGroupDataActivity.this, teamDiscusses, false);
							rlv_teamgroup_data.setAdapter(teamDiscussAdapter);
							rlv_teamgroup_data.setSelection(teamDiscusses.size()-ts.size());
						}
					}
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
					backThisPage();
				}
			}
		});
	}
	
	/// <summary>
    /// 从网络获取重复任务
    /// </summary>
	private void getRepeatTaskList(){
		// Requests the repeating tasks for this group in a single, unpaged request, so no page
		// counter is touched and failures do not call backThisPage.
		startAnimation();
		Task task = new Task();
		task.getRepeatTaskList(null, teamgroupid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				rlv_teamgroup_data.onRefreshComplete();
				clearAnimation();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					@SuppressWarnings("unchecked")
					ArrayList<Task> ts = (ArrayList<Task>) bundle.getSerializable("data");
					if (ts == null) {
						Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
					} else {
						// The repeating tasks are prepended; the selection is size minus the
						// number added, so 8 existing tasks plus 3 repeating ones gives size 11
						// and selection 8.
						tasks.addAll(0, ts);
						if(tasks.size()>0){
							rlv_teamgroup_data.setVisibility(View.VISIBLE);
							tv_teamgroup_data_nodata.setVisibility(View.GONE);
							taskListAdapter = new TaskListAdapter(TeamGroupDataActivity.this, tasks, taskstatus, false, ordertype_task);
							rlv_teamgroup_data.setAdapter(taskListAdapter);
							rlv_teamgroup_data.setSelection(tasks.size()-ts.size());
						}else{
							tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
							rlv_teamgroup_data.setVisibility(View.GONE);
							tv_teamgroup_data_nodata.setText("需要分配具体任务吗，点击右上角发一个任务试试");
						}
					}
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
				}
			}
		});
	}
	
	/// <summary>
	/// 未完成任务已有数据时延时后直接显示，否则通过网络获取
	/// </summary>
	private void getTaskList(){
		// Only unfinished tasks with rows already held take the delayed redisplay through handler;
		// completed tasks, or an empty list, go to the web with page size 10, the status and the
		// sort code.
		if(taskstatus == 0 && tasks != null && tasks.size() > 0){
			startAnimation();
			Thread thread = new Thread(new Runnable(){  
				@Override  
				public void run() {
					try{
						Thread.sleep(200);
					}catch(InterruptedException e)
					{e.printStackTrace();}  
					handler.sendEmptyMessage(0);  
				}  
			});
			thread.start();
		}else{
			startAnimation();
			Task task = new Task();
			// Project and team task endpoints take the same arguments and share the callback logic
			// below.
			if(teamgrouptype == 0){
				task.getProjectTaskList(thispage_task, 10, taskstatus, teamgroupid, ordertype_task, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						rlv_teamgroup_data.onRefreshComplete();
						clearAnimation();
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							backThisPage();
							return;
						}
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Task> ts = (ArrayList<Task>) bundle.getSerializable("data");
							if (ts == null) {
								Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();
							} else {
								if (ts.size() == 0) {
									if(thispage_task != 1 && tasks.size() != 0){
										Toast.makeText(TeamGroupDataActivity.this, "无更多数据了", Toast.LENGTH_LONG).show();
										backThisPage();
									}else{
										tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
										rlv_teamgroup_data.setVisibility(View.GONE);
										tv_teamgroup_data_nodata.setText("需要分配具体任务吗，点击右上角发一个任务试试");
									}
								} else {
									rlv_teamgroup_data.setVisibility(View.VISIBLE);
									tv_teamgroup_data_nodata.setVisibility(View.GONE);
									// New rows are appended after any repeating tasks that
									// getRepeatTaskList prepended earlier.
									tasks.addAll(ts);
									taskListAdapter = new TaskListAdapter(TeamGroupDataActivity.this, tasks, taskstatus, false, ordertype_task);
									rlv_teamgroup_data.setAdapter(taskListAdapter);
									rlv_teamgroup_data.setSelection(tasks.size()-ts.size());
								}
							}
						} else {
							checkErrorCode(bundle, TeamGroupDataActivity.this);
							backThisPage();
						}
					}
				});
			}else{
				// Team variant of the task request; the callback is identical to the project one
				// above.
				task.getTeamTaskList(thispage_task, 10, taskstatus, teamgroupid, ordertype_task, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						rlv_teamgroup_data.onRefreshComplete();
						clearAnimation();
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							backThisPage();
							return;
						}
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Task> ts = (ArrayList<Task>) bundle.getSerializable("data");
							if (ts == null) {
								Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();
							} else {
								if (ts.size() == 0) {
									if(thispage_task != 1 && tasks.size() != 0){
										Toast.makeText(TeamGroupDataActivity.this, "无更多数据了", Toast.LENGTH_LONG).show();
										backThisPage();
									}else{
										tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
										rlv_teamgroup_data.setVisibility(View.GONE);
										tv_teamgroup_data_nodata.setText("需要分配具体任务吗，点击右上角发一个任务试试");
									}
								} else {
									rlv_teamgroup_data.setVisibility(View.VISIBLE);
									tv_teamgroup_data_nodata.setVisibility(View.GONE);
									tasks.addAll(ts);
									taskListAdapter = new TaskListAdapter(TeamGroupDataActivity.this, tasks, taskstatus, false, ordertype_task);
									rlv_teamgroup_data.setAdapter(taskListAdapter);
									rlv_teamgroup_data.setSelection(tasks.size()-ts.size());
								}
							}
						} else {
							checkErrorCode(bundle, TeamGroupDataActivity.this);
							backThisPage();
						}
					}
				});
			}
		}
	}
	
	/// <summary>
    /// 从网络获取重复活动
    /// </summary>
	private void getRepeatEventList(){
		// Unpaged request for this group's repeating events; like getRepeatTaskList, it prepends
		// the results and never changes thispage_event.
		startAnimation();
		Event event = new Event();
		event.getRepeatEventList(null, teamgroupid, new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				rlv_teamgroup_data.onRefreshComplete();
				clearAnimation();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					@SuppressWarnings("unchecked")
					ArrayList<Event> ts = (ArrayList<Event>) bundle.getSerializable("data");
					if (ts == null) {
						Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
					} else {
						events.addAll(0, ts);
						if(events.size()>0){
							rlv_teamgroup_data.setVisibility(View.VISIBLE);
							tv_teamgroup_data_nodata.setVisibility(View.GONE);
							eventListAdapter = new EventListAdapter(TeamGroupDataActivity.this, events, eventstatus);
							rlv_teamgroup_data.setAdapter(eventListAdapter);
							rlv_teamgroup_data.setSelection(events.size()-ts.size());
						}else{
							rlv_teamgroup_data.setVisibility(View.GONE);
							tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
							tv_teamgroup_data_nodata.setText("还没有活动安排哦，点击右上角创建一个活动（会议、培训、聚餐、春游……）并邀请同事一起参与吧！");
						}
					}
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
				}
			}
		});
	}
	
	/// <summary>
	/// 进行中活动已有数据时延时后直接显示，否则通过网络获取
	/// </summary>
	private void getEventList(){
		// Ongoing events with rows already held are redisplayed through handler after 200ms. This
		// branch does not start the loading animation, although handler clears it.
		if(eventstatus == 0 && events != null && events.size() > 0){
			Thread thread = new Thread(new Runnable(){  
				@Override  
				public void run() {
					try{
						Thread.sleep(200);
					}catch(InterruptedException e)
					{e.printStackTrace();}  
					handler.sendEmptyMessage(0);  
				}  
			});
			thread.start();
		}else{
			// Otherwise fetches a page of 10 events for the current user's eid, this group, the
			// status and the sort code.
			startAnimation();
			Event event = new Event();
			if(teamgrouptype == 0){
				event.getProjectEventList(thispage_event, 10, 
					User.getInstance().getEid(), teamgroupid, eventstatus, ordertype_event, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						rlv_teamgroup_data.onRefreshComplete();
						clearAnimation();
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							backThisPage();
							return;
						}
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Event> ts = (ArrayList<Event>) bundle.getSerializable("data");
							if (ts == null) {
								Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();
							} else {
								LogUtil.i("活动数：" + ts.size());
								if (ts.size() == 0) {
									if(thispage_event != 1 && events.size() != 0){
										Toast.makeText(TeamGroupDataActivity.this, "无更多数据了", Toast.LENGTH_LONG).show();
										backThisPage();
									}else{
										rlv_teamgroup_data.setVisibility(View.GONE);
										tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
										tv_teamgroup_data_nodata.setText("还没有活动安排哦，点击右上角创建一个活动（会议、培训、聚餐、春游……）并邀请同事一起参与吧！");
									}
								} else {
									rlv_teamgroup_data.setVisibility(View.VISIBLE);
									tv_teamgroup_data_nodata.setVisibility(View.GONE);
									events.addAll(ts);
									eventListAdapter = new EventListAdapter(TeamGroupDataActivity.this, events, eventstatus);
									rlv_teamgroup_data.setAdapter(eventListAdapter);
									rlv_teamgroup_data.setSelection(events.size()-ts.size());
								}
							}
						} else {
							checkErrorCode(bundle, TeamGroupDataActivity.this);
							backThisPage();
						}
					}
				});
			}else{
				event.getTeamEventList(thispage_event, 10, 
					User.getInstance().getEid(), teamgroupid, eventstatus, ordertype_event, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						rlv_teamgroup_data.onRefreshComplete();
						clearAnimation();
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							backThisPage();
							return;
						}
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Event> ts = (ArrayList<Event>) bundle.getSerializable("data");
							if (ts == null) {
								Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();
							} else {
								if (ts.size() == 0) {
									if(thispage_event != 1 && events.size() != 0){
										Toast.makeText(TeamGroupDataActivity.this, "无更多数据了", Toast.LENGTH_LONG).show();
										backThisPage();
									}else{
										rlv_teamgroup_data.setVisibility(View.GONE);
										tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
										tv_teamgroup_data_nodata.setText("还没有活动安排哦，点击右上角创建一个活动（会议、培训、聚餐、春游……）并邀请同事一起参与吧！");
									}
								} else {
									rlv_teamgroup_data.setVisibility(View.VISIBLE);
									tv_teamgroup_data_nodata.setVisibility(View.GONE);
									events.addAll(ts);
									eventListAdapter = new EventListAdapter(TeamGroupDataActivity.this, events, eventstatus);
									rlv_teamgroup_data.setAdapter(eventListAdapter);
									rlv_teamgroup_data.setSelection(events.size()-ts.size());
								}
							}
						} else {
							checkErrorCode(bundle, TeamGroupDataActivity.this);
							backThisPage();
						}
					}
				});
			}
		}
	}
	
	/// <summary>
	/// 第一页已有文档数据时延时后直接显示，否则通过网络获取
	/// </summary>
	private void getDocumentList(){
		// The cache branch applies only to page 1 with rows held; callers clear documents or raise
		// the page counter to force a web request.
		if (documents != null && documents.size() > 0 && thispage_document == 1) {
			startAnimation();
			Thread thread = new Thread(new Runnable(){  
				@Override  
				public void run() {
					try{
						Thread.sleep(200);
					}catch(InterruptedException e)
					{e.printStackTrace();}  
					handler.sendEmptyMessage(0);  
				}  
			});
			thread.start();
		}else{
			startAnimation();
			// Aggregated and project-only document requests differ in endpoint and in the adapter
			// constructor used for their results.
			if(isAggreg){
				Document doc = new Document();
				doc.getAggregDocuments(false, thispage_document, 10, 0, isImportant?1:0, 
					User.getInstance().getEid(), teamgroupid, ordertype_document, keywords, 
					new EntityBase.RequestCallbackListener() {
						@Override
						public void callBack(Object obj) {
							rlv_teamgroup_data.onRefreshComplete();
							clearAnimation();
							Bundle bundle = (Bundle) obj;
							if (bundle == null) {
								Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
								backThisPage();
								return;
							}
							if (bundle.getBoolean("issuccess")) {
								@SuppressWarnings("unchecked")
								ArrayList<Document> tempDocuments = (ArrayList<Document>) bundle.getSerializable("data");
								if (tempDocuments == null) {
									Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
									backThisPage();
								} else {
									if (tempDocuments.size() == 0) {
										if(thispage_document != 1 && documents.size() != 0){
											Toast.makeText(TeamGroupDataActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
											backThisPage();
										}else{
											rlv_teamgroup_data.setVisibility(View.GONE);
											tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
											tv_teamgroup_data_nodata.setText("分享的文档都会集中显示在这里");
										}
									} else {
										rlv_teamgroup_data.setVisibility(View.VISIBLE);
										tv_teamgroup_data_nodata.setVisibility(View.GONE);
										// A successful first page replaces the list instead of
										// extending it, so a reload that did not clear documents
										// still shows no stale rows.
										if (thispage_document == 1) {
											documents.clear();// 第一页，需要清空数据
										}
										documents.addAll(tempDocuments);
										documentListAdapter = new DocumentListAdapter(
												TeamGroupDataActivity.this, documents,
												false, true, 0, 0, isImportant?1:0, teamgroupid, listener, true);
										rlv_teamgroup_data.setAdapter(documentListAdapter);
										rlv_teamgroup_data.setSelection(documents.size()-tempDocuments.size());
									}
								}
							} else {
								checkErrorCode(bundle, TeamGroupDataActivity.this);
								backThisPage();
							}
						}
					});
			}else{
				// Project-only document request with the same page size, important flag, sort code
				// and keywords.
				Document doc = new Document();
				doc.getProjectDocumentList(thispage_document, 10, 
						User.getInstance().getEid(), teamgroupid, isImportant?1:0, 
						ordertype_document, keywords, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						rlv_teamgroup_data.onRefreshComplete();
						clearAnimation();
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							backThisPage();
							return;
						}
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Document> tempDocuments = (ArrayList<Document>) bundle.getSerializable("data");
							if (tempDocuments == null) {
								Toast.makeText(TeamGroupDataActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								backThisPage();
							} else {
								if (tempDocuments.size() == 0) {
									if(thispage_document != 1 && documents.size() != 0){
										Toast.makeText(TeamGroupDataActivity.this, getString(R.string.nomoredata), Toast.LENGTH_LONG).show();
										backThisPage();
									}else{
										rlv_teamgroup_data.setVisibility(View.GONE);
										tv_teamgroup_data_nodata.setVisibility(View.VISIBLE);
										tv_teamgroup_data_nodata.setText("分享的文档都会集中显示在这里");
									}
								} else {
									rlv_teamgroup_data.setVisibility(View.VISIBLE);
									tv_teamgroup_data_nodata.setVisibility(View.GONE);
									if (thispage_document == 1) {
										documents.clear();// 第一页，需要清空数据
									}
									documents.addAll(tempDocuments);
									documentListAdapter = new DocumentListAdapter(TeamGroupDataActivity.this, 
										documents, false, true, listener, false);
									rlv_teamgroup_data.setAdapter(documentListAdapter);
									rlv_teamgroup_data.setSelection(documents.size()-tempDocuments.size());
								}
							}
						} else {
							checkErrorCode(bundle, TeamGroupDataActivity.this);
							backThisPage();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Created on the main thread with the activity, so its messages run on the UI thread. It
	 * receives the delayed message 0 from every cache path and rebuilds the adapter for the
	 * current tab from that tab's cached list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The list is made visible before the tab is examined; an empty discussion cache then
			// starts a web fetch, whose callback hides the list again if nothing comes back.
			clearAnimation();
			rlv_teamgroup_data.setVisibility(View.VISIBLE);
			tv_teamgroup_data_nodata.setVisibility(View.GONE);
			switch(listTag){
			case 0:
				if(teamDiscusses.size()==0){
					if(teamgrouptype == 0){
						getProjectTeamDiscussListFromWeb();
					}else{
						getTeamTeamDiscussListFromWeb();
					}
				}else{
					teamDiscussAdapter = new TeamDiscussAdapter(TeamGroupDataActivity.this, teamDiscusses, false);
					rlv_teamgroup_data.setAdapter(teamDiscussAdapter);
				}
				break;
			// Task, event and document tabs are redisplayed without an emptiness check, since
			// their callers only come here with rows held.
			case 1:
				taskListAdapter = new TaskListAdapter(TeamGroupDataActivity.this, 
						tasks, taskstatus, false,  ordertype_task);
				rlv_teamgroup_data.setAdapter(taskListAdapter);
				break;
			case 2:
				eventListAdapter = new EventListAdapter(TeamGroupDataActivity.this, events, eventstatus);
				rlv_teamgroup_data.setAdapter(eventListAdapter);
				break;
			// The cached document list is always rebuilt with the constructor that takes the group
			// id and important flag, whichever request produced the rows.
			case 3:
				documentListAdapter = new DocumentListAdapter(TeamGroupDataActivity.this, 
						documents, false, true, 0, 0, isImportant?1:0, teamgroupid, listener, true);
				rlv_teamgroup_data.setAdapter(documentListAdapter);
				break;
			}
		}
	};
	
	/// <summary>
	/// 重命名附件监听类，此监听与DocumentListAdapter中的接口对应
	/// </summary>
	private XFBaseAdapter.IRenameFileListener listener = new XFBaseAdapter.IRenameFileListener() {

		// DocumentListAdapter calls this when a row asks to be renamed; the result returns through
		// onActivityResult under REQUESTCODE_RENAME.
		@Override
		public void renameFile(Document item) {
			Intent intent = new Intent(TeamGroupDataActivity.this,RenameFileActivity.class);
			intent.putExtra("fileid", item.getId());
			intent.putExtra("filename", item.getName());
			startActivityForResult(intent, REQUESTCODE_RENAME);
		}
	};

	
	/// <summary>
	/// 关闭动画效果
	/// </summary>
	private void clearAnimation() {
		// Hides the loading icon as well as stopping its animation, so it disappears between
		// loads.
		iv_teamgroup_data_loading.clearAnimation();
		iv_teamgroup_data_loading.setVisibility(View.GONE);
	}
	/// <summary>
	/// 开启动画效果
	/// </summary>
	private void startAnimation() {
		// The icon is made visible as the animation starts, and is hidden again by clearAnimation
		// in each callback or in handler.
		iv_teamgroup_data_loading.startAnimation(animation);
		iv_teamgroup_data_loading.setVisibility(View.VISIBLE);
	}
	/// <summary>
	/// 显示菜单
	/// </summary>
	/// <param name="c_view">相对位置的view</param>
	private void getAddSharePopWindow(View c_view) {
		// The menu is built once; hideOperate runs on every opening because the tab, hasRight and
		// the project status can change between openings.
		if (pwMenu == null) {
			initAddSharePopWindow();
		}
		hideOperate();
		pwMenu.showAsDropDown(c_view, 0, 0);
	}
	
	/// <summary>
	/// 初始化菜单
	/// </summary>
	@SuppressLint("InflateParams")
	private void initAddSharePopWindow() {
		// Inflates the menu layout and routes all five entries to onClick.
		View view = View.inflate(this, R.layout.layout_project_menu, null);
		ll_project_menu_detail = (LinearLayout) view
				.findViewById(R.id.ll_project_menu_detail);
		ll_project_menu_add_share = (LinearLayout) view
				.findViewById(R.id.ll_project_menu_add_share);
		ll_project_menu_add_task = (LinearLayout) view
				.findViewById(R.id.ll_project_menu_add_task);
		ll_project_menu_add_event = (LinearLayout) view
				.findViewById(R.id.ll_project_menu_add_event);
		ll_project_menu_condition = (LinearLayout) view
				.findViewById(R.id.ll_project_menu_condition);

		ll_project_menu_detail.setOnClickListener(this);
		ll_project_menu_add_share.setOnClickListener(this);
		ll_project_menu_add_task.setOnClickListener(this);
		ll_project_menu_add_event.setOnClickListener(this);
		ll_project_menu_condition.setOnClickListener(this);

		pwMenu = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// A transparent background drawable is set together with outside-touchable so a tap
		// outside the menu dismisses it.
		pwMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明
		pwMenu.setOutsideTouchable(true);
	}

	/// <summary>
	/// 根据当前页属性隐藏功能按钮
	/// </summary>
	private void hideOperate() {
		// Every entry is made visible first, then entries are hidden in turn: the filter on the
		// discussion tab, the add entries without hasRight, and the add entries for a project
		// whose status is 1.
		ll_project_menu_detail.setVisibility(View.VISIBLE);
		ll_project_menu_add_share.setVisibility(View.VISIBLE);
		ll_project_menu_add_task.setVisibility(View.VISIBLE);
		ll_project_menu_add_event.setVisibility(View.VISIBLE);
		ll_project_menu_condition.setVisibility(View.VISIBLE);
		switch (listTag) {
		case 0:
			ll_project_menu_condition.setVisibility(View.GONE);
			break;
		}
		if(!hasRight){
			ll_project_menu_add_share.setVisibility(View.GONE);
			ll_project_menu_add_task.setVisibility(View.GONE);
			ll_project_menu_add_event.setVisibility(View.GONE);
		}
		if(teamgrouptype == 0 && project != null && project.getStatus() == 1){
			ll_project_menu_add_share.setVisibility(View.GONE);
			ll_project_menu_add_task.setVisibility(View.GONE);
			ll_project_menu_add_event.setVisibility(View.GONE);
		}
	}
	
	/// <summary>  
    /// 从本地缓存获取团队详情，获取不到再执行联网  
    /// </summary>
	private void getTeamDetailFromDB(){
		// Looks up the team in the local database off the UI thread and passes the result to
		// teamHandler: what 0 means not found, what 1 carries the Team object.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				Message msg = new Message();
				Team tempTeam = new Team(TeamGroupDataActivity.this).findOne(teamgroupid);
				if(tempTeam == null){
					msg.what = 0;
				}else{
					msg.what = 1;
					msg.obj = tempTeam;
				}
				teamHandler.sendMessage(msg); 
			}  
		}).start();
	}
	
	/// <summary>  
    /// 获取团队详情 
    /// </summary>
	private void getTeamDetailFromWeb(){
		// Fetches the team detail when it is not stored locally; on failure team stays null, so
		// onClick keeps ignoring everything except back.
		startAnimation();
		Team tempTeam = new Team(this);
		tempTeam.setId(teamgroupid);
		tempTeam.getDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				clearAnimation();
				// progressDialog belongs to the base activity; it is dismissed here when present.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					team = (Team)bundle.getSerializable("data");
					getTeamDiscuss();
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
				}
			}
		});
	}
	
	/// <summary>
	/// 线程接口回调
	/// </summary>
	private Handler teamHandler = new Handler() {
		// Runs on the main thread because it was created there; it switches from the database
		// result to either the web fetch or getTeamDiscuss.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0://需要重新获取团队详情
				getTeamDetailFromWeb();
				break;
			case 1:
				team = (Team)msg.obj;
				getTeamDiscuss();
				break;
			}
		}
	};
	
	/// <summary>  
    /// 从本地缓存获取项目详情，获取不到再执行联网  
    /// </summary>
	private void getProjectDetailFromDB(){
		// Project counterpart of getTeamDetailFromDB; results go to projectHandler with the same
		// what codes.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				Message msg = new Message();
				Project tempProject = new Project(TeamGroupDataActivity.this).findOne(teamgroupid);
				if(tempProject == null){
					msg.what = 0;
				}else{
					msg.what = 1;
					msg.obj = tempProject;
				}
				projectHandler.sendMessage(msg); 
			}  
		}).start();
	}
	
	/// <summary>  
    /// 获取项目详情 
    /// </summary>
	private void getProjectDetailFromWeb(){
		// Web fallback for a project not stored locally; on success it sets project and the lock
		// icon before showing discussions.
		startAnimation();
		Project tempProject = new Project(this);
		tempProject.setId(teamgroupid);
		tempProject.getDetail(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				clearAnimation();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamGroupDataActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if (bundle.getBoolean("issuccess")) {
					project = (Project)bundle.getSerializable("data");
					if (project.getIspublic() == 1) {
						iv_teamgroup_data_lock.setVisibility(View.VISIBLE);
					} else {
						iv_teamgroup_data_lock.setVisibility(View.GONE);
					}
					getTeamDiscuss();
				} else {
					checkErrorCode(bundle, TeamGroupDataActivity.this);
				}
			}
		});
	}
	
	/// <summary>
	/// 线程接口回调
	/// </summary>
	private Handler projectHandler = new Handler() {
		// Same dispatch as teamHandler, but it also sets the lock icon from getIspublic before
		// getTeamDiscuss, which sets it again along with the title width.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0://需要重新获取项目详情
				getProjectDetailFromWeb();
				break;
			case 1:
				project = (Project)msg.obj;
				if (project.getIspublic() == 1) {
					iv_teamgroup_data_lock.setVisibility(View.VISIBLE);
				} else {
					iv_teamgroup_data_lock.setVisibility(View.GONE);
				}
				getTeamDiscuss();
				break;
			}
		}
	};
	
	/**
	 * For teams, add rights require getIsjoined() == 1; for projects they are always granted here,
	 * though hideOperate still hides the add entries for a project whose status is 1.
	 */
	private void initRight(){
		if(teamgrouptype == 1){
			if(team!=null && team.getIsjoined() == 1){
				hasRight = true;
			}
		}else{
			hasRight = true;
		}
	}
	
	/**
	 * Keeps the cached lists in step with changes made on other screens; the integer "updatetype"
	 * extra selects the change, and unknown values are ignored.
	 */
	class UpdateTeamdiscussListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				int updatetype = intent.getIntExtra("updatetype", 0);
				switch(updatetype){
				case 0://更新数据
					// The new discussion is inserted at the top of teamDiscusses whichever tab is
					// showing, so it appears the next time the discussion tab is opened.
					TeamDiscuss tempTeamDiscuss = (TeamDiscuss) intent.getSerializableExtra("teamdiscuss");
					teamDiscusses.add(0, tempTeamDiscuss);
					switch(listTag){
					case 0:
						tv_teamgroup_data_nodata.setVisibility(View.GONE);
						rlv_teamgroup_data.setVisibility(View.VISIBLE);
						// On the discussion tab, the task and event caches are also cleared so
						// that their next visit fetches afresh.
						tasks.clear();
						events.clear();
						
						teamDiscussAdapter = new TeamDiscussAdapter(TeamGroupDataActivity.this, teamDiscusses, false);
						rlv_teamgroup_data.setAdapter(teamDiscussAdapter);
						rlv_teamgroup_data.setSelection(0);
						break;
					// On the task or event tab that list is reloaded from page 1, with the
					// adapter's list cleared too so the old rows vanish at once.
					case 1://重置任务列表
						thispage_task = 1;
						tasks.clear();
						isShowRepeatTask = false;
						if(taskListAdapter != null){
							taskListAdapter.getList().clear();
							taskListAdapter.notifyDataSetChanged();
						}
						getTaskList();
						break;
					case 2://重置活动列表
						thispage_event = 1;
						events.clear();
						isShowRepeatEvent = false;
						if(eventListAdapter != null){
							eventListAdapter.getList().clear();
							eventListAdapter.notifyDataSetChanged();
						}
						getEventList();
						break;
					}
					break;
				// Discards all discussions and runs the whole discussion load again from page 1.
				case 2://更新所有数据
					thispage_teamdiscuss = 1;
					teamDiscusses.clear();
					getTeamDiscuss();
					break;
				// Removes at most one match, scanning from the end, from each backing list and
				// from each adapter's list. Discussions match on pid, tasks and events on id, and
				// each pair is searched only when its adapter exists.
				case 3://删除数据
					UUID deletedId = (UUID) intent.getSerializableExtra("teamdiscussid");
					if(teamDiscussAdapter!=null){
						for(int i=teamDiscusses.size()-1; i>=0; i--){
							TeamDiscuss td = teamDiscusses.get(i);
							if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(deletedId)){
								teamDiscusses.remove(i);
								break;
							}
						}
						for(int i=teamDiscussAdapter.getList().size()-1; i>=0; i--){
							TeamDiscuss td = teamDiscussAdapter.getList().get(i);
							if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(deletedId)){
								teamDiscussAdapter.getList().remove(i);
								break;
							}
						}
					}
					
					if(taskListAdapter!=null){
						for(int i=tasks.size()-1; i>=0; i--){
							Task task = tasks.get(i);
							if(!GlobalUtil.isUUIDNull(task.getId()) && task.getId().equals(deletedId)){
								tasks.remove(i);
								break;
							}
						}
						for(int i=taskListAdapter.getList().size()-1; i>=0; i--){
							Task task = taskListAdapter.getList().get(i);
							if(!GlobalUtil.isUUIDNull(task.getId()) && task.getId().equals(deletedId)){
								taskListAdapter.getList().remove(i);
								break;
							}
						}
					}
					
					if(eventListAdapter!=null){
						for(int i=events.size()-1; i>=0; i--){
							Event event = events.get(i);
							if(!GlobalUtil.isUUIDNull(event.getId()) && event.getId().equals(deletedId)){
								events.remove(i);
								break;
							}
						}
						for(int i=eventListAdapter.getList().size()-1; i>=0; i--){
							Event event = eventListAdapter.getList().get(i);
							if(!GlobalUtil.isUUIDNull(event.getId()) && event.getId().equals(deletedId)){
								eventListAdapter.getList().remove(i);
								break;
							}
						}
					}
					
					// Afterwards, the visible tab reloads from page 1 if its list became empty, or
					// otherwise just redraws.
					switch(listTag){
					case 0:
						if(teamDiscusses.size()==0){
							thispage_teamdiscuss = 1;
							getTeamDiscuss();
						}else{
							teamDiscussAdapter.notifyDataSetChanged();
						}
						break;
					case 1:
						if(tasks.size()==0){
							thispage_task = 1;
							getTaskList();
						}else{
							taskListAdapter.notifyDataSetChanged();
						}
						break;
					case 2:
						if(events.size()==0){
							thispage_event = 1;
							getEventList();
						}else{
							eventListAdapter.notifyDataSetChanged();
						}
						break;
					}
					break;
				case 4://刷新最后一条回复数据
					UUID replyid = (UUID)intent.getSerializableExtra("teamdiscussid");
					// Reads the latest reply for that discussion from the local database and
					// stores it on the discussion record before patching the rows in memory.
					Reply lastreply = new Reply(TeamGroupDataActivity.this).findLastReply(replyid);
					new TeamDiscuss(TeamGroupDataActivity.this).updateLastReply(replyid, lastreply);
					for(int i=teamDiscusses.size()-1; i>=0; i--){
						TeamDiscuss td = teamDiscusses.get(i);
						if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(replyid)){
							// With no reply left, the reply fields are blanked, using empty
							// strings for the text fields and null for the ids.
							if(lastreply == null ){
								td.setReplyatuserid("");
								td.setReplycontent("");
								td.setReplyuserid(null);
								td.setReplyid(null);
							}else{
								td.setReplyatuserid(lastreply.getAtuids());
								td.setReplycontent(lastreply.getText());
								td.setReplyuserid(lastreply.getUid());
								td.setReplyid(lastreply.getPid());
							}
							break;
						}
					}
					if(teamDiscussAdapter != null){
						for(int i=teamDiscussAdapter.getList().size()-1; i>=0; i--){
							TeamDiscuss td = teamDiscussAdapter.getList().get(i);
							if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(replyid)){
								if(lastreply == null ){
									td.setReplyatuserid("");
									td.setReplycontent("");
									td.setReplyuserid(null);
									td.setReplyid(null);
								}else{
									td.setReplyatuserid(lastreply.getAtuids());
									td.setReplycontent(lastreply.getText());
									td.setReplyuserid(lastreply.getUid());
									td.setReplyid(lastreply.getPid());
								}
								teamDiscussAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				// Copies an edited event's title onto the discussion row whose pid equals the
				// event id, in both the backing and adapter lists.
				case 5://活动标题修改行为
					Event event = (Event)intent.getSerializableExtra("event");
					for(int i=teamDiscusses.size()-1; i>=0; i--){
						TeamDiscuss td = teamDiscusses.get(i);
						if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(event.getId())){
							td.setTitle(event.getTitle());
							break;
						}
					}
					if(teamDiscussAdapter != null){
						for(int i=teamDiscussAdapter.getList().size()-1; i>=0; i--){
							TeamDiscuss td = teamDiscussAdapter.getList().get(i);
							if(!GlobalUtil.isUUIDNull(td.getPid()) && td.getPid().equals(event.getId())){
								td.setTitle(event.getTitle());
								teamDiscussAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Updates only the title text; the width limit set by setTitleWidth is not recalculated.
	 */
	class UpdateTeamGroupNameReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String text = intent.getStringExtra("text");
				tv_teamgroup_data_titile.setText(text);
			}
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // All five receivers registered in getIntentInfo are unregistered here.
        this.unregisterReceiver(notifyChangeBroadcast);
        this.unregisterReceiver(updateTeamdiscussListReceiver);
        this.unregisterReceiver(updateTeamGroupNameReceiver);
        this.unregisterReceiver(reInitBroadcast);
        this.unregisterReceiver(finishBroadcast);
    }
	
	
	/// <summary>
	/// 初始化“任务筛选”界面
	/// </summary>
	@SuppressLint("InflateParams")
	private void initTaskPopwindowCondition() {
		// Inflates the full-screen task filter once; each control calls onClick, which updates the
		// task state fields directly.
		View view = View.inflate(this, R.layout.layout_condition_tasks, null);
		tv_tasks_condition_cancel = (TextView) view.findViewById(R.id.tv_tasks_condition_cancel);
		tv_tasks_condition_sure = (TextView) view.findViewById(R.id.tv_tasks_condition_sure);
		rl_tasks_repeat = (RelativeLayout) view.findViewById(R.id.rl_tasks_repeat);
		iv_tasks_repeat = (ImageView) view.findViewById(R.id.iv_tasks_repeat);
		rb_tasks_underway = (RadioButton) view.findViewById(R.id.rb_tasks_underway);
		rb_tasks_completed = (RadioButton) view.findViewById(R.id.rb_tasks_completed);
		rb_tasks_completetime_asc = (RadioButton) view.findViewById(R.id.rb_tasks_completetime_asc);
		rb_tasks_completetime_desc = (RadioButton) view.findViewById(R.id.rb_tasks_completetime_desc);
		rb_tasks_createtime_asc = (RadioButton) view.findViewById(R.id.rb_tasks_createtime_asc);
		rb_tasks_createtime_desc = (RadioButton) view.findViewById(R.id.rb_tasks_createtime_desc);
		rb_tasks_orderby_default = (RadioButton) view.findViewById(R.id.rb_tasks_orderby_default);

		tv_tasks_condition_cancel.setOnClickListener(this);
		tv_tasks_condition_sure.setOnClickListener(this);
		rl_tasks_repeat.setOnClickListener(this);
		rb_tasks_underway.setOnClickListener(this);
		rb_tasks_completed.setOnClickListener(this);
		rb_tasks_completetime_asc.setOnClickListener(this);
		rb_tasks_completetime_desc.setOnClickListener(this);
		rb_tasks_createtime_asc.setOnClickListener(this);
		rb_tasks_createtime_desc.setOnClickListener(this);
		rb_tasks_orderby_default.setOnClickListener(this);

		// MATCH_PARENT in both directions makes the popup cover the screen below its anchor.
		taskPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		taskPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明
		taskPopupWindow.setOutsideTouchable(true);
	}
	
	/// <summary>
	/// 显示“任务筛选”界面
	/// </summary>
	private void showTaskPopwindow() {
		// Syncs the widgets with the current state fields before showing. Radio clicks write those
		// fields at once and cancelling does not restore them, so the popup shows the last choices
		// made.
		if(isShowRepeatTask){
			iv_tasks_repeat.setBackgroundResource(R.drawable.duigou_press);
		}else{
			iv_tasks_repeat.setBackgroundResource(R.drawable.duigou);
		}
		if (taskstatus == 0) {
			rb_tasks_underway.setChecked(true);
			rb_tasks_completed.setChecked(false);
			rl_tasks_repeat.setVisibility(View.VISIBLE);
			rb_tasks_completetime_asc.setVisibility(View.GONE);
			rb_tasks_completetime_desc.setVisibility(View.GONE);
		} else {
			rb_tasks_underway.setChecked(false);
			rb_tasks_completed.setChecked(true);
			rl_tasks_repeat.setVisibility(View.GONE);
			rb_tasks_completetime_asc.setVisibility(View.VISIBLE);
			rb_tasks_completetime_desc.setVisibility(View.VISIBLE);
		}
		// Maps ordertype_task onto exactly one checked button; for example 3 checks completion
		// time descending, and any value outside 1 to 4 checks the default button.
		switch (ordertype_task) {
		case 1:
			rb_tasks_orderby_default.setChecked(false);
			rb_tasks_completetime_asc.setChecked(false);
			rb_tasks_completetime_desc.setChecked(false);
			rb_tasks_createtime_asc.setChecked(false);
			rb_tasks_createtime_desc.setChecked(true);
			break;
		case 2:
			rb_tasks_orderby_default.setChecked(false);
			rb_tasks_completetime_asc.setChecked(false);
			rb_tasks_completetime_desc.setChecked(false);
			rb_tasks_createtime_asc.setChecked(true);
			rb_tasks_createtime_desc.setChecked(false);
			break;
		case 3:
			rb_tasks_orderby_default.setChecked(false);
			rb_tasks_completetime_asc.setChecked(false);
			rb_tasks_completetime_desc.setChecked(true);
			rb_tasks_createtime_asc.setChecked(false);
			rb_tasks_createtime_desc.setChecked(false);
			break;
		case 4:
			rb_tasks_orderby_default.setChecked(false);
			rb_tasks_completetime_asc.setChecked(true);
			rb_tasks_completetime_desc.setChecked(false);
			rb_tasks_createtime_asc.setChecked(false);
			rb_tasks_createtime_desc.setChecked(false);
			break;
		default:
			rb_tasks_orderby_default.setChecked(true);
			rb_tasks_completetime_asc.setChecked(false);
			rb_tasks_completetime_desc.setChecked(false);
			rb_tasks_createtime_asc.setChecked(false);
			rb_tasks_createtime_desc.setChecked(false);
			break;
		}
		// Dropped below the filter icon in the header, as are the other two filter popups.
		taskPopupWindow.showAsDropDown(iv_teamgroup_data_condition, 0, 0);
	}
	
	/// <summary>
	/// 初始化“活动筛选”界面
	/// </summary>
	@SuppressLint("InflateParams")
	private void initEventPopwindowCondition() {
		// Event filter counterpart of initTaskPopwindowCondition; this popup is also made
		// focusable.
		View view = View.inflate(this, R.layout.layout_condition_events, null);
		tv_events_condition_cancel = (TextView) view.findViewById(R.id.tv_events_condition_cancel);
		tv_events_condition_sure = (TextView) view.findViewById(R.id.tv_events_condition_sure);
		rl_events_repeat = (RelativeLayout) view.findViewById(R.id.rl_events_repeat);
		iv_events_repeat = (ImageView) view.findViewById(R.id.iv_events_repeat);
		rb_events_underway = (RadioButton) view.findViewById(R.id.rb_events_underway);
		rb_events_completed = (RadioButton) view.findViewById(R.id.rb_events_completed);
		rb_events_endtime_asc = (RadioButton) view.findViewById(R.id.rb_events_endtime_asc);
		rb_events_endtime_desc = (RadioButton) view.findViewById(R.id.rb_events_endtime_desc);
		rb_events_createtime_asc = (RadioButton) view.findViewById(R.id.rb_events_createtime_asc);
		rb_events_createtime_desc = (RadioButton) view.findViewById(R.id.rb_events_createtime_desc);
		rb_events_orderby_default = (RadioButton) view.findViewById(R.id.rb_events_orderby_default);
		
		tv_events_condition_cancel.setOnClickListener(this);
		tv_events_condition_sure.setOnClickListener(this);
		rl_events_repeat.setOnClickListener(this);
		rb_events_underway.setOnClickListener(this);
		rb_events_completed.setOnClickListener(this);
		rb_events_endtime_asc.setOnClickListener(this);
		rb_events_endtime_desc.setOnClickListener(this);
		rb_events_createtime_asc.setOnClickListener(this);
		rb_events_createtime_desc.setOnClickListener(this);
		rb_events_orderby_default.setOnClickListener(this);
		
		// Covers the screen like the task filter, with a transparent background so outside touches
		// can dismiss it.
		eventPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		eventPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明
		eventPopupWindow.setOutsideTouchable(true);
		eventPopupWindow.setFocusable(true);
	}
	
	/// <summary>
	/// 显示“活动筛选”界面
	/// </summary>
	private void showEventPopwindow() {
		// Syncs the repeat checkbox, the status radios and the repeat row with the state fields
		// before showing.
		if (isShowRepeatEvent) {
			iv_events_repeat.setBackgroundResource(R.drawable.duigou_press);
		} else {
			iv_events_repeat.setBackgroundResource(R.drawable.duigou);
		}
		if (eventstatus == 0) {
			rb_events_underway.setChecked(true);
			rb_events_completed.setChecked(false);
			rl_events_repeat.setVisibility(View.VISIBLE);
		} else {
			rb_events_underway.setChecked(false);
			rb_events_completed.setChecked(true);
			rl_events_repeat.setVisibility(View.GONE);
		}
		// Same mapping as for tasks, except that codes 3 and 4 are end-time rather than
		// completion-time sorts.
		switch (ordertype_event) {
		case 1:
			rb_events_orderby_default.setChecked(false);
			rb_events_endtime_asc.setChecked(false);
			rb_events_endtime_desc.setChecked(false);
			rb_events_createtime_asc.setChecked(false);
			rb_events_createtime_desc.setChecked(true);
			break;
		case 2:
			rb_events_orderby_default.setChecked(false);
			rb_events_endtime_asc.setChecked(false);
			rb_events_endtime_desc.setChecked(false);
			rb_events_createtime_asc.setChecked(true);
			rb_events_createtime_desc.setChecked(false);
			break;
		case 3:
			rb_events_orderby_default.setChecked(false);
			rb_events_endtime_asc.setChecked(false);
			rb_events_endtime_desc.setChecked(true);
			rb_events_createtime_asc.setChecked(false);
			rb_events_createtime_desc.setChecked(false);
			break;
		case 4:
			rb_events_orderby_default.setChecked(false);
			rb_events_endtime_asc.setChecked(true);
			rb_events_endtime_desc.setChecked(false);
			rb_events_createtime_asc.setChecked(false);
			rb_events_createtime_desc.setChecked(false);
			break;
		default:
			rb_events_orderby_default.setChecked(true);
			rb_events_endtime_asc.setChecked(false);
			rb_events_endtime_desc.setChecked(false);
			rb_events_createtime_asc.setChecked(false);
			rb_events_createtime_desc.setChecked(false);
			break;
		}
		eventPopupWindow.showAsDropDown(iv_teamgroup_data_condition, 0, 0);
	}
	
	/// <summary>
	/// 初始化“文档筛选”界面
	/// </summary>
	@SuppressLint("InflateParams")
	private void initDocumentPopwindowCondition() {
		// Builds the document filter, including the keyword box and its clear icon, once; the
		// keyword text persists between openings.
		View view = View.inflate(this, R.layout.layout_condition_documents, null);
		tv_documents_condition_cancel = (TextView) view.findViewById(R.id.tv_documents_condition_cancel);
		tv_documents_condition_sure = (TextView) view.findViewById(R.id.tv_documents_condition_sure);
		rl_documents_aggreg = (RelativeLayout) view.findViewById(R.id.rl_documents_aggreg);
		iv_documents_aggreg = (ImageView) view.findViewById(R.id.iv_documents_aggreg);
		rl_documents_myupload = (RelativeLayout) view.findViewById(R.id.rl_documents_myupload);
		ll_documents_star = (LinearLayout) view.findViewById(R.id.ll_documents_star);
		iv_documents_star_checkbox = (ImageView) view.findViewById(R.id.iv_documents_star_checkbox);
		rb_documents_uploadtime_desc = (RadioButton) view.findViewById(R.id.rb_documents_uploadtime_desc);
		rb_documents_uploadtime_asc = (RadioButton) view.findViewById(R.id.rb_documents_uploadtime_asc);
		rb_documents_name_desc= (RadioButton) view.findViewById(R.id.rb_documents_name_desc);
		rb_documents_name_asc= (RadioButton) view.findViewById(R.id.rb_documents_name_asc);
		rb_documents_orderby_default = (RadioButton) view.findViewById(R.id.rb_documents_orderby_default);
		et_documents_keywords = (EditText) view.findViewById(R.id.et_documents_keywords);
		iv_documents_keywords_delete = (ImageView) view.findViewById(R.id.iv_documents_keywords_delete);
		
		tv_documents_condition_cancel.setOnClickListener(this);
		tv_documents_condition_sure.setOnClickListener(this);
		rl_documents_aggreg.setOnClickListener(this);
		rl_documents_myupload.setOnClickListener(this);
		ll_documents_star.setOnClickListener(this);
		rb_documents_uploadtime_desc.setOnClickListener(this);
		rb_documents_uploadtime_asc.setOnClickListener(this);
		rb_documents_name_desc.setOnClickListener(this);
		rb_documents_name_asc.setOnClickListener(this);
		rb_documents_orderby_default.setOnClickListener(this);
		iv_documents_keywords_delete.setOnClickListener(this);
		
		// The "my uploads" row is registered for clicks but always hidden, and onClick has no case
		// for it.
		rl_documents_myupload.setVisibility(View.GONE);

		// Focusable so the keyword EditText can take keyboard input inside the popup.
		documentPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		documentPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));// 背景透明
		documentPopupWindow.setOutsideTouchable(true);
		documentPopupWindow.setFocusable(true);
	}
	
	/// <summary>
	/// 显示“文档筛选”界面
	/// </summary>
	private void showDocumentPopwindow() {
		// Restores the aggregate and important checkboxes from isAggreg and isImportant, since
		// their toggles change state before confirm.
		if (isAggreg) {
			iv_documents_aggreg.setBackgroundResource(R.drawable.duigou_press);
		} else {
			iv_documents_aggreg.setBackgroundResource(R.drawable.duigou);
		}
		if (isImportant) {
			iv_documents_star_checkbox.setImageResource(R.drawable.duigou_press);
		} else {
			iv_documents_star_checkbox.setImageResource(R.drawable.duigou);
		}
		// Maps ordertype_document onto one checked button; for example 4 checks name ascending,
		// and other values check the default.
		switch (ordertype_document) {
		case 1:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(true);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		case 2:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(true);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		case 3:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(true);
			rb_documents_name_asc.setChecked(false);
			break;
		case 4:
			rb_documents_orderby_default.setChecked(false);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(true);
			break;
		default:
			rb_documents_orderby_default.setChecked(true);
			rb_documents_uploadtime_asc.setChecked(false);
			rb_documents_uploadtime_desc.setChecked(false);
			rb_documents_name_desc.setChecked(false);
			rb_documents_name_asc.setChecked(false);
			break;
		}
		documentPopupWindow.showAsDropDown(iv_teamgroup_data_condition, 0, 0);
	}
	
	/// <summary>
	/// Item点击
	/// </summary>
	/// <param name="parent">The parent.</param>
	/// <param name="view">The view.</param>
	/// <param name="position">The position.</param>
	/// <param name="id">The id.</param>
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the chat screen for the tapped row. Items are read through parent.getAdapter() so
		// that a wrapping adapter can account for any header rows. The document tab has no case
		// here.
		Intent intent = new Intent(TeamGroupDataActivity.this, ChatActivity.class);
		switch(listTag){
		case 0:
			// listTag must match the adapter currently set, because the item is cast to that tab's
			// type.
			TeamDiscuss teamDiscuss = (TeamDiscuss) parent.getAdapter().getItem(position);
			// 获取时间5分钟后
			Calendar calendar = Calendar.getInstance();
			// The row's last-browse time is set five minutes ahead of now, and the adapter is
			// notified so the row redraws with it before the chat opens.
			calendar.add(Calendar.MINUTE, 5);
			Date now = calendar.getTime();
			teamDiscuss.setLastbrowsetime(now);
			teamDiscussAdapter.notifyDataSetChanged();
			// The chat receives the discussion's pid, its data type and an isrefresh flag of 1.
			intent.putExtra("teamdiscussid", teamDiscuss.getPid());
			intent.putExtra("datatype", teamDiscuss.getDatatype());
			intent.putExtra("isrefresh", 1);
			startActivity(intent);
			break;
		case 1:
			// Tasks open through GlobalUtil with type code 1 and a flag that is true for any
			// repeat type other than RepeatType.No.
			Task task = (Task) parent.getAdapter().getItem(position);
			GlobalUtil.startTeamDiscussChatActivity(this, task.getId(),
					1, task.getRepeattype() != RepeatType.No);
			break;
		case 2:
			// Events use type code 4 with the same repeat flag rule.
			Event event = (Event) parent.getAdapter().getItem(position);
			GlobalUtil.startTeamDiscussChatActivity(this, event.getId(), 4, event.getRepeattype() != RepeatType.No);
			break;
		}
	}
	
	/// <summary>
	/// 文档变化通知广播接收者
	/// </summary>
	class NotifyDocumentChangeBroadcast extends BroadcastReceiver{
		/**
		 * Redraws the document rows from the data the adapter already holds, and does so only
		 * while the document tab is showing and its adapter exists.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(listTag == 3 && documentListAdapter != null){
				documentListAdapter.notifyDataSetChanged();
			}
		}
	}
	

	/// <summary>
	/// 重新初始化广播接收者
	/// </summary>
	class ReInitBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("ReInitBroadcast");
			// Reruns fillDatas, which reloads the detail and the discussion tab while the other
			// tabs keep their cached lists and page counters.
			fillDatas();
		}
	}
	/// <summary>
	/// 关闭自己的广播接收者
	/// </summary>
	class FinishBroadcast extends BroadcastReceiver{
		/**
		 * Closes this screen whenever the finish action is broadcast, with no checks on the
		 * intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
}
