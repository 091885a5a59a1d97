/*
 * Shows one project's details and lets the user edit it, follow it, manage its members or delete
 * it. The project id comes from the launching intent. fillDatas reads the project from the local
 * database on a worker thread, and the handler either renders it or, when there is no local copy,
 * fetches it from the server. Each edit sets the shared type code, then goes through update for
 * validation and the server call. saveUpdate then mirrors the change locally, refetches from the
 * server and broadcasts a refresh to the project list. A broadcast with Action_RefreshReceiver
 * triggers a fresh local read.
 */
package cn.jaldavel.android.activity.friend.project;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamDiscussJoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupUpdateTextActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 项目详情界面
 * 
 */
public class ProjectDetailActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,DialogInterface.OnClickListener,DatePicker.OnDateChangedListener{

	/***********************控件*****************************/
	// 后退按钮
	private ImageButton ib_project_detail_back;
	/**
	 * Spinner shown by updateAnimation while the first load runs; it shares the rotating animation
	 * with the refresh button.
	 */
	private ImageView iv_project_detail_loading;
	// 刷新按钮
	private ImageButton ib_project_detail_refresh;
	// 项目名称
	private TextView tv_project_detail_name;
	private RelativeLayout rl_project_detail_name;
	// 内容
	private LinearLayout ll_project_detail_des;
	private TextView tv_project_detail_des;
	// 加入状态
	private LinearLayout ll_project_detail_joinstatus;
	private TextView tv_project_detail_joinstatus;
	// 项目状态
	private TextView tv_project_detail_status;
	private RelativeLayout rl_project_detail_status;
	//起始日期
	private RelativeLayout rl_project_detail_start;
	private TextView tv_project_detail_start;
	//结束日期
	private RelativeLayout rl_project_detail_end;
	private TextView tv_project_detail_end;
	//时间进度
	private LinearLayout ll_project_detail_datetimeshow;
	private SeekBar sb_project_detail_time;
	private TextView tv_project_detail_timevalue;
	// 提醒时间
	private LinearLayout ll_project_detail_remind;
	private TextView tv_project_detail_remind;
	private ImageView iv_project_detail_remind_delete;
	// 项目成员
	private GridView gv_project_detail_joiner;
	//删除或关注项目按钮
	private Button  btn_project_detail_delete;
	/**
	 * Rebuilt on every showProjectMembers call; onItemClick, onItemLongClick, the grid's touch
	 * listener and saveUpdate all read or change its list and delete mode.
	 */
	private TeamDiscussJoinerListAdapter joinerListAdapter;

	/**
	 * Registered in initView and unregistered in onDestroy; each matching broadcast calls
	 * fillDatas again.
	 */
	private RefreshReceiver refreshReceiver;
	/**
	 * Action string other screens broadcast to make this screen reload the project from the local
	 * database.
	 */
	public static final String Action_RefreshReceiver="ProjectDetailActivity_RefreshReceiver";
	//数据
	Animation animation;
	LinearInterpolator linearInterpolator;
	private Project project;
	private UUID projectid;
	/**
	 * Operation code shared by update, saveUpdate and showDatePick: 2 toggles status, 3 sets
	 * start, 4 sets end, 5 sets or clears the reminder, 6 removes a member, 7 adds members, 8
	 * transfers the admin role and 9 toggles following. It must be set before update runs, because
	 * the server call and the local mirror both dispatch on it.
	 */
	private int type=0;
	/**
	 * Computed by initStatus from the comma-separated id lists each time a project is loaded;
	 * showProjectInfo and the bottom button read them.
	 */
	boolean isJoined=false;
	boolean isAttention=false;
	/**
	 * Request codes for the text-edit screen. The member and admin pickers use the literal codes 4
	 * and 1 in onActivityResult.
	 */
	private static final int REQUEST_CODE_UPDATE_PROJECTNAME = 20;
	private static final int REQUEST_CODE_UPDATE_PROJECTDES = 21;
	//设置日期时间用
	private DatePicker datePicker;
	private TextView tv_datepicker_title;
	private TimePicker timePicker;
	private TextView tvTimePickerTitle;
	/**
	 * Date parsed from the picker dialog. update checks it for reminders, and saveUpdate stores it
	 * as the new start, end or reminder time.
	 */
	Date tempDate;
	/**
	 * True while no load has finished, so the loading spinner is shown only then. saveUpdate sets
	 * it back to true to show the spinner during its refetch.
	 */
	boolean isfirstloading=true;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_project_detail;
	}

	@Override
	protected void getIntentInfo() {
		Intent intent=getIntent();
		// If the extra is missing, projectid stays null and both the database and the server
		// lookups run with a null id.
		if (intent.hasExtra("projectid"))
		{
			this.projectid=(UUID) intent.getSerializableExtra("projectid");
		}
	}

	@Override
	protected void initView() {
		ib_project_detail_back = (ImageButton) this
				.findViewById(R.id.ib_project_detail_back);
		iv_project_detail_loading=(ImageView) this.findViewById(R.id.iv_project_detail_loading);
		ib_project_detail_refresh=(ImageButton) this.findViewById(R.id.ib_project_detail_refresh);
		tv_project_detail_name=(TextView) this.findViewById(R.id.tv_project_detail_name);
		rl_project_detail_name=(RelativeLayout) this.findViewById(R.id.rl_project_detail_name);
		ll_project_detail_des=(LinearLayout) this.findViewById(R.id.ll_project_detail_des);
		tv_project_detail_des=(TextView) this.findViewById(R.id.tv_project_detail_des);
		ll_project_detail_joinstatus=(LinearLayout) this.findViewById(R.id.ll_project_detail_joinstatus);
		tv_project_detail_joinstatus=(TextView) this.findViewById(R.id.tv_project_detail_joinstatus);
		tv_project_detail_status=(TextView) this.findViewById(R.id.tv_project_detail_status);
		rl_project_detail_status=(RelativeLayout) this.findViewById(R.id.rl_project_detail_status);
		rl_project_detail_start=(RelativeLayout) this.findViewById(R.id.rl_project_detail_start);
		tv_project_detail_start=(TextView) this.findViewById(R.id.tv_project_detail_start);
		rl_project_detail_end=(RelativeLayout) this.findViewById(R.id.rl_project_detail_end);
		tv_project_detail_end=(TextView) this.findViewById(R.id.tv_project_detail_end);
		ll_project_detail_datetimeshow=(LinearLayout) this.findViewById(R.id.ll_project_detail_datetimeshow);
		sb_project_detail_time=(SeekBar) this.findViewById(R.id.sb_project_detail_time);
		tv_project_detail_timevalue=(TextView) this.findViewById(R.id.tv_project_detail_timevalue);
		ll_project_detail_remind=(LinearLayout) this.findViewById(R.id.ll_project_detail_remind);
		tv_project_detail_remind=(TextView) this.findViewById(R.id.tv_project_detail_remind);
		iv_project_detail_remind_delete=(ImageView) this.findViewById(R.id.iv_project_detail_remind_delete);
		gv_project_detail_joiner=(GridView) this.findViewById(R.id.gv_project_detail_joiner);
		btn_project_detail_delete=(Button) this.findViewById(R.id.btn_project_detail_delete);
		//设置动画和其他
		animation = AnimationUtils.loadAnimation(this, R.anim.tip); 
		linearInterpolator = new LinearInterpolator(); 
		animation.setInterpolator(linearInterpolator);    
		//接收器
		refreshReceiver = new RefreshReceiver(); 
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(Action_RefreshReceiver); 
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        GlobalUtil.registerAppReceiver(this, refreshReceiver,filter);  
	}

	/**
	 * The activity itself handles clicks for every editable row and for the bottom button, and
	 * handles taps and long presses on the member grid. The transparent selector hides the grid's
	 * press highlight.
	 */
	@Override
	protected void setListener() {
		ib_project_detail_back.setOnClickListener(this);
		ib_project_detail_refresh.setOnClickListener(this);
		rl_project_detail_name.setOnClickListener(this);
		ll_project_detail_des.setOnClickListener(this);
		ll_project_detail_joinstatus.setOnClickListener(this);
		rl_project_detail_status.setOnClickListener(this);
		rl_project_detail_start.setOnClickListener(this);
		rl_project_detail_end.setOnClickListener(this);
		ll_project_detail_remind.setOnClickListener(this);
		iv_project_detail_remind_delete.setOnClickListener(this);
		btn_project_detail_delete.setOnClickListener(this);
		gv_project_detail_joiner.setOnItemClickListener(this);
		gv_project_detail_joiner.setOnItemLongClickListener(this);
		gv_project_detail_joiner.setSelector(new ColorDrawable(0x00000000));
		// The bar shows only elapsed time and cannot be moved by hand. Every touch and progress
		// callback resets it to the elapsed share of the project span. Nothing happens until a
		// project with both dates is loaded.
		sb_project_detail_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (project!=null&&project.getEnd()!=null&&project.getStart()!=null)
				{
					long end_start=project.getEnd().getTime()-project.getStart().getTime();
					long now_start=new Date().getTime()-project.getStart().getTime();
					// A zero span would divide by zero, so the code treats it as one second
					// instead.
					if (end_start==0)
					{
						end_start=1000;
					}
					// Percent of the span already elapsed. Example: a 10-day span with 5 days
					// passed gives 5*100/10 = 50. The value is negative before the start and above
					// 100 after the end.
					int time=(int) (now_start*100/end_start);
					sb_project_detail_time.setProgress(time);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (project!=null&&project.getEnd()!=null&&project.getStart()!=null)
				{
					long end_start=project.getEnd().getTime()-project.getStart().getTime();
					long now_start=new Date().getTime()-project.getStart().getTime();
					if (end_start==0)
					{
						end_start=1000;
					}
					int time=(int) (now_start*100/end_start);
					sb_project_detail_time.setProgress(time);
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (project!=null&&project.getEnd()!=null&&project.getStart()!=null)
				{
					long end_start=project.getEnd().getTime()-project.getStart().getTime();
					long now_start=new Date().getTime()-project.getStart().getTime();
					if (end_start==0)
					{
						end_start=1000;
					}
					int time=(int) (now_start*100/end_start);
					sb_project_detail_time.setProgress(time);
				}
			}
		});
		// A touch listener that never consumes events. Any new finger-down on the grid leaves
		// delete mode before the grid handles the touch, so a long press afterwards can switch it
		// back on.
		gv_project_detail_joiner.setOnTouchListener(new View.OnTouchListener(){
		            @Override
			 public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_UP:
		            break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        case MotionEvent.ACTION_DOWN:
		            if (joinerListAdapter!=null&&joinerListAdapter.getIsShowDelete()) {
		            	joinerListAdapter.setIsShowDelete(false);
		            	joinerListAdapter.notifyDataSetChanged();
		            }
		            break;

		        default:
		            break;
		        }

		        return false;
		    }
		});
	}

	/**
	 * Reloads always begin with the local database. The server is queried only when no local copy
	 * is found.
	 */
	@Override
	protected void fillDatas() {
		super.fillDatas();
		getProjectDetailFromDB();
	}
	/**
	 * 处理本地读取结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, which is the UI thread because the
			// field is set up during activity construction. It ends first-load mode whatever the
			// result.
			isfirstloading=false;
			super.handleMessage(msg);
			switch (msg.what) {
			// An empty local result falls through to the server request, which keeps the spinner
			// running until its callback arrives.
			case 0:// 本地无数据,网络请求数据
				getProjectDetailFromWeb();
				break;
			case 1:
				// A local hit is rendered straight away: initStatus must run before
				// showProjectInfo, because the button and labels depend on the follow and member
				// flags.
				project=(Project) msg.obj;
				initStatus();
				showProjectInfo();
				showProjectMembers();
				updateAnimation(0);
				break;
			}
		}
	};
	/**
	 * The database lookup runs off the UI thread. Its result goes back through handler as what 0
	 * (not found) or what 1 (project in obj).
	 */
	private void getProjectDetailFromDB()
	{
		if (isfirstloading)
		{
			updateAnimation(1);
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg=new Message();
				Project tempProject=new Project(ProjectDetailActivity.this).findOne(projectid);
				if (tempProject==null)
				{
					msg.what=0;
				}
				else {
					msg.what=1;
					msg.obj=tempProject;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Fetches the project by id from the server. The callback stops both animations and re-enables
	 * the refresh button, which the refresh click disables.
	 */
	private void getProjectDetailFromWeb()
	{
		if (isfirstloading)
		{
			updateAnimation(1);
		}
		Project tempProject=new Project(ProjectDetailActivity.this);
		tempProject.setId(projectid);
		tempProject.getDetail(
				new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {
						isfirstloading=false;
						updateAnimation(0);
						updateRefreshAnimation(0);
						ib_project_detail_refresh.setEnabled(true);
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(ProjectDetailActivity.this, "回调失败", Toast.LENGTH_LONG)
									.show();
						} else {
							if (bundle.getBoolean("issuccess")) {
								// The server copy replaces the local project field, the screen is
								// redrawn, and the project list and the related team screen are
								// told to reload.
								project=(Project) bundle.getSerializable("data");
								//更新界面
								initStatus();
								showProjectInfo();
								showProjectMembers();
								//更新列表项目
								Intent intent=new Intent();
								intent.setAction("ProjectListActivity_UpdateProjectBroadcastReceiver");
								intent.putExtra("broadcasttype", 0);
								sendBroadcast(intent);
								//发送广播其他关联页面
								Intent otherintent=new Intent();
								otherintent.setAction("TeamGroupDataActivity_ReInitBroadcast");
								sendBroadcast(otherintent);
							} else {
								// A failed response goes to checkErrorCode, and the screen keeps
								// whatever it showed before.
								checkErrorCode(bundle, ProjectDetailActivity.this);
							}
						}
					}
				});
	}
	/**
	 * 初始化状态
	 */
	private void initStatus()
	{
		// Both flags are reset first, so a project that no longer lists the user clears them. Each
		// check is a case-insensitive substring search of the current user's id in the
		// comma-separated id string.
		isAttention=false;
		isJoined=false;
		//判断是否关注
		if (!TextUtils.isEmpty(project.getAttentionerids())&&project.getAttentionerids().toLowerCase(Locale.getDefault()).contains(User.getInstance().getId().toString().toLowerCase(Locale.getDefault())))
		{
			isAttention=true;
		}
		//判断是否是成员
		if (!TextUtils.isEmpty(project.getJoinerids())&&project.getJoinerids().toLowerCase(Locale.getDefault()).contains(User.getInstance().getId().toString().toLowerCase(Locale.getDefault())))
		{
			isJoined=true;
		}
	}
	/**
	 * 初始化可用性
	 */
	private void initViewEnabled()
	{
		// The admin can edit name, description, status and dates, and the bottom button becomes
		// delete. Everyone else can only use the join-status row. Only the admin can act on the
		// member grid.
		if (project.getIsadmin())
		{
			rl_project_detail_name.setEnabled(true);
			ll_project_detail_des.setEnabled(true);
			rl_project_detail_status.setEnabled(true);
			rl_project_detail_start.setEnabled(true);
			rl_project_detail_end.setEnabled(true);
			btn_project_detail_delete.setVisibility(View.VISIBLE);
			btn_project_detail_delete.setText("删除");
			ll_project_detail_joinstatus.setEnabled(false);
			gv_project_detail_joiner.setEnabled(true);
		}
		else
		{
			rl_project_detail_name.setEnabled(false);
			ll_project_detail_des.setEnabled(false);
			rl_project_detail_status.setEnabled(false);
			rl_project_detail_start.setEnabled(false);
			rl_project_detail_end.setEnabled(false);
			ll_project_detail_joinstatus.setEnabled(true);
			gv_project_detail_joiner.setEnabled(false);
		}
	}
	/**
	 * 显示项目信息
	 */
	private void showProjectInfo()
	{
		// Non-admins see the bottom button only when they are not members: it reads unfollow when
		// they already follow the project, and follow otherwise.
		initViewEnabled();
		if (!project.getIsadmin())
		{
			if (isJoined)
			{
				btn_project_detail_delete.setVisibility(View.GONE);
			}
			else
			{
				btn_project_detail_delete.setVisibility(View.VISIBLE);
				if (isAttention)
				{
					btn_project_detail_delete.setText("取消关注");
				}
				else
				{
					btn_project_detail_delete.setText("关注项目");
				}
			}
		}
		//项目名称
		if (project.getIspublic()==1)
		{
			// When getIspublic is 1, two spaces are appended and the second one is covered by the
			// lock drawable. For the name "abc", the text "abc  " has length 5 and the span covers
			// index 4 to 5.
			SpannableString ss=new SpannableString(project.getName() + "  ");
			Drawable drawable = getResources().getDrawable(R.drawable.new_lock_title);
			drawable.setBounds(0, 0, GlobalUtil.dip2px(this, 8f), GlobalUtil.dip2px(this, 15f));
			ImageSpan iSpan = new ImageSpan(drawable);
			ss.setSpan(iSpan, project.getName().length() + 1, project.getName().length() + 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_project_detail_name.setText(ss);
		}
		else
		{
			tv_project_detail_name.setText(project.getName());
		}
		//项目说明
		if (TextUtils.isEmpty(project.getDes()))
		{
			tv_project_detail_des.setVisibility(View.GONE);
		}
		else
		{
			tv_project_detail_des.setVisibility(View.VISIBLE);
			tv_project_detail_des.setText(project.getDes());
		}
		//项目加入状态
		tv_project_detail_joinstatus.setText("未关注");
		// Being admin or member beats following, so an admin who also follows still sees the
		// taking-part label.
		if (isJoined||project.getIsadmin())
		{
			tv_project_detail_joinstatus.setText("正在参与");
		}
		else if (isAttention)
		{
			tv_project_detail_joinstatus.setText("正在关注");
		}
		else {
			tv_project_detail_joinstatus.setText("关注项目");
		}
		//项目进行状态
		if (project.getStatus()==1)
		{
			tv_project_detail_status.setText("已完成");
			ll_project_detail_datetimeshow.setVisibility(View.GONE);
		}
		else
		{
			ll_project_detail_datetimeshow.setVisibility(View.VISIBLE);
			tv_project_detail_status.setText("进行中");
		}
		//项目起始日期
		SimpleDateFormat sdf=(SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy-MM-dd");
		if (project.getStart()==null)
		{
			tv_project_detail_start.setText("未设置");
		}
		else
		{
			tv_project_detail_start.setText(sdf.format(project.getStart()));
		}
		if (project.getEnd()==null)
		{
			tv_project_detail_end.setText("未设置");
		}
		else
		{
			tv_project_detail_end.setText(sdf.format(project.getEnd()));
		}
		if (project.getStart()==null||project.getEnd()==null)
		{
			ll_project_detail_datetimeshow.setVisibility(View.GONE);
		}
		else
		{
			if (project.getStatus()==1)
			{
				ll_project_detail_datetimeshow.setVisibility(View.GONE);
			}
			else
			{
				tv_project_detail_timevalue.setVisibility(View.VISIBLE);
				// Start and end are drawn in red once the end has passed on an unfinished project,
				// and in grey otherwise.
				if (project.getEnd().before(new Date()))
				{
					tv_project_detail_start.setTextColor(getResources().getColor(R.color.red));
					tv_project_detail_end.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					tv_project_detail_start.setTextColor(getResources().getColor(R.color.grey_replycolor));
					tv_project_detail_end.setTextColor(getResources().getColor(R.color.grey_replycolor));
				}
				ll_project_detail_datetimeshow.setVisibility(View.VISIBLE);
			}
			long end_start=project.getEnd().getTime()-project.getStart().getTime();
			long now_start=new Date().getTime()-project.getStart().getTime();
			if (end_start==0)
			{
				end_start=1000;
			}
			// Same elapsed-percentage calculation as the seek bar listener. Above 100 the bar
			// turns red and shows overdue. A start still in the future, which gives a negative
			// value, shows not-started. Otherwise the label is the percentage, for example 50%.
			int time=(int) (now_start*100/end_start);
			if (time>100)
			{
				sb_project_detail_time.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar_red));
				tv_project_detail_timevalue.setTextColor(getResources().getColor(R.color.red));
				tv_project_detail_timevalue.setText("已超期");
			}
			else
			{
				sb_project_detail_time.setProgressDrawable(getResources().getDrawable(R.drawable.bg_seekbar));
				tv_project_detail_timevalue.setTextColor(getResources().getColor(R.color.grey_replycolor));
				if (project.getStart().after(new Date()))
				{
					tv_project_detail_timevalue.setText("未开始");
				}
				else
				{
					tv_project_detail_timevalue.setText(time+"%");
				}
			}
			sb_project_detail_time.setProgress(time);
		}
		//项目提醒时间
		if (project.getRemind()==null||project.getRemind().getTime()==null)
		{
			tv_project_detail_remind.setText("未设置");
			iv_project_detail_remind_delete.setVisibility(View.GONE);
			// The right margin is 10dp when there is no reminder and 35dp when the delete icon is
			// visible, so the text leaves room for the icon.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) tv_project_detail_remind.getLayoutParams();
			params.rightMargin=GlobalUtil.dip2px(ProjectDetailActivity.this, 10);
			tv_project_detail_remind.setLayoutParams(params);
		}
		else
		{
			iv_project_detail_remind_delete.setVisibility(View.VISIBLE);
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			tv_project_detail_remind.setText(sdf.format(project.getRemind().getTime()));
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) tv_project_detail_remind.getLayoutParams();
			params.rightMargin=GlobalUtil.dip2px(ProjectDetailActivity.this, 35);
			tv_project_detail_remind.setLayoutParams(params);
		}
		
	}
	/**
	 * 项目成员
	 */
	private void showProjectMembers()
	{
		// The grid list starts with the admin, taken from the local database or built from the uid
		// alone. Joiner ids are then added, skipping the admin's own id and any id with no local
		// user record.
		if (project!=null)
		{
			User adminUser=new User(this).findOne(project.getUid());
			if (adminUser==null)
			{
				adminUser=new User(project.getUid());
			}
			ArrayList<User> tempUsers=new ArrayList<User>();
			tempUsers.add(adminUser);
			if (!TextUtils.isEmpty(project.getJoinerids()))
			{
				String[] ids=project.getJoinerids().split(",");
				for (int i = 0; i < ids.length; i++) {
					if (!TextUtils.isEmpty(ids[i])&&!ids[i].equalsIgnoreCase(adminUser.getId().toString()))
					{
						User tempU=new User(this).findOne(UUID.fromString(ids[i]));
						if (tempU!=null)
						{
							tempUsers.add(tempU);
						}
					}
				}
			}			
			// Admins also get action tiles: operatetype 0, the add tile, always, and operatetype
			// 1, the delete-mode tile, only when at least one member sits between the admin and
			// the add tile. onItemClick tells these tiles apart from users by their null-UUID id.
			if (project.getIsadmin()) {
				User tempUser = new User();
				tempUser.setOperatetype(0);
				tempUsers.add(tempUser);
				if (tempUsers.size() > 2) {
					User tempUser1 = new User();
					tempUser1.setOperatetype(1);
					tempUsers.add(tempUser1);
				}
			}
			joinerListAdapter=new TeamDiscussJoinerListAdapter(this, tempUsers,1,new TeamDiscussJoinerListAdapter.IDeleteTeamDiscussJoinerListener() {
				
				@Override
				public void deleteJoiner(User user) {
					// A delete from the adapter goes through the usual update path with type 6 and
					// the member's id as the value.
					type=6;
					update(user.getId().toString());
				}
			});
			gv_project_detail_joiner.setAdapter(joinerListAdapter);
		}
	}
	/**
	 * 删除项目
	 */
	private void deleteProject()
	{
		// Deletes on the server first. Only on success does the code notify the list and related
		// screens, close the team screen, remove the local copy and finish.
		progressDialog = ProgressDialog
				.show(ProjectDetailActivity.this, "", "正在删除，请稍候...", true,
						true);
		Project tempProject=new Project(projectid);
		tempProject.delete(new EntityBase.RequestCallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				progressDialog.dismiss();
				Bundle bundle=(Bundle) obj;
				if (bundle==null)
				{
					Toast.makeText(ProjectDetailActivity.this, "回调失败", Toast.LENGTH_SHORT).show();
				}
				else {
					if (bundle.getBoolean("issuccess"))
					{
						//发送广播
						Intent intent=new Intent();
						intent.setAction("ProjectListActivity_UpdateProjectBroadcastReceiver");
						intent.putExtra("projectid", projectid);
						intent.putExtra("broadcasttype", 2);
						sendBroadcast(intent);
						//通知关联页面
						Intent otherIntent=new Intent();
						otherIntent.setAction("Action_ProjectOtherActivtiy_UpdateProjectBroadcastReceiver");
						otherIntent.putExtra("projectid", projectid);
						otherIntent.putExtra("broadcasttype", 2);
						sendBroadcast(otherIntent);
						//通知关联页面关闭
						Intent finishIntent=new Intent();
						finishIntent.setAction("TeamGroupDataActivity_FinishBroadcast");
						sendBroadcast(finishIntent);
						//删除本地项目
						Project project=new Project(ProjectDetailActivity.this);
						project.delete(projectid, true);
						Toast.makeText(ProjectDetailActivity.this,"删除成功", Toast.LENGTH_SHORT).show();
						finish();
					}
					else {
						checkErrorCode(bundle,ProjectDetailActivity.this);
					}
				}
			}
		});
	}
	/**
	 * Opens the multi-select friend picker with request code 4, passing the current members plus
	 * the admin under friends. onClick has already set type 7, so the result is sent as an
	 * add-members update.
	 */
	private void addJoiner() {
		Intent intent = new Intent(this, FriendChooseActivity.class);
		ArrayList<User> tempUsers=new ArrayList<User>();
		if (!TextUtils.isEmpty(project.getJoinerids()))
		{
			String[] ids=project.getJoinerids().split(",");
			for (int i = 0; i < ids.length; i++) {
				if (!TextUtils.isEmpty(ids[i]))
				{
					User tempU=new User(this).findOne(UUID.fromString(ids[i]));
					if (tempU!=null)
					{
						tempUsers.add(tempU);
					}
				}
			}
		}
		tempUsers.add(new User(project.getUid()));
		intent.putExtra("friends", tempUsers);
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
		intent.putExtra("operatetype", FriendChooseActivity.PROJECT_ADD_MEMBER);
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Opens the single-select picker with request code 1. onItemClick sets type 8 first, so the
	 * chosen id is sent as an admin transfer.
	 */
	private void changeAdmin() {
		Intent intent = new Intent(this, FriendChooseActivity.class);
		intent.putExtra("friends", new ArrayList<User>());
		intent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
		intent.putExtra("operatetype", FriendChooseActivity.PROJECT_CHANGE_ADMIN);
		this.startActivityForResult(intent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch needs result data, and any result code except RESULT_CANCELED is accepted.
		// The text edits further require the result code to equal 1.
		if (resultCode != RESULT_CANCELED && data!=null) {
			ArrayList<User> tempUsers = null;
			if (data.hasExtra("friends")) {
				tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
			}
			switch (requestCode) {
			case 1:// 转移项目
				if (tempUsers != null && tempUsers.size()>0 && !GlobalUtil.isUUIDNull(tempUsers.get(0).getId())) {
					update(tempUsers.get(0).getId().toString());
				}
				break;
			case 4:// 添加项目成员
				// Chosen ids are joined with a leading comma each. Picking users A and B sends
				// ",A,B" as the value.
				if (tempUsers != null && tempUsers.size() > 0) {
					StringBuffer sBuffer = new StringBuffer();
					for (User user : tempUsers) {
						sBuffer.append(",").append(user.getId());
					}
					update(sBuffer.toString());
				}
				break;
			case REQUEST_CODE_UPDATE_PROJECTNAME:
				if (resultCode == 1) {
					String title=data.getStringExtra("text");
					// The new text is shown at once, and then the full project is refetched so the
					// rest of the screen matches the server.
					tv_project_detail_name.setText(title);
					getProjectDetailFromWeb();
				}
				break;
			case REQUEST_CODE_UPDATE_PROJECTDES:
				if (resultCode == 1) {
					String des=data.getStringExtra("text");
					if (TextUtils.isEmpty(des))
					{
						tv_project_detail_des.setVisibility(View.GONE);
					}
					else {
						tv_project_detail_des.setVisibility(View.VISIBLE);
						tv_project_detail_des.setText(des); 
					}
					getProjectDetailFromWeb();
				}
				break;
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Until a project has loaded, every click except back is ignored, because each handler
		// below reads project fields.
		if (project==null&&view.getId()!=R.id.ib_project_detail_back)
		{
			return;
		}
		super.onClick(view);
		switch (view.getId()) {
		case R.id.ib_project_detail_back:
			finish();
			break;
		case R.id.ib_project_detail_refresh:
			if (animation!=null)
			{
				ib_project_detail_refresh.startAnimation(animation);
			}
			// The button stays disabled until the server callback re-enables it, so repeated taps
			// do not stack requests.
			ib_project_detail_refresh.setEnabled(false);
			getProjectDetailFromWeb();
			break;
		case R.id.rl_project_detail_name:
			Intent nameIntent=new Intent(this, TeamGroupUpdateTextActivity.class);
			nameIntent.putExtra("text", project.getName());
			nameIntent.putExtra("type", 0);
			nameIntent.putExtra("teamgroupid", projectid);
			startActivityForResult(nameIntent, REQUEST_CODE_UPDATE_PROJECTNAME);
			break;
		case R.id.ll_project_detail_des:
			Intent desIntent=new Intent(this, TeamGroupUpdateTextActivity.class);
			desIntent.putExtra("text", project.getDes());
			desIntent.putExtra("type", 1);
			desIntent.putExtra("teamgroupid", projectid);
			startActivityForResult(desIntent, REQUEST_CODE_UPDATE_PROJECTDES);
			break;
		case R.id.ll_project_detail_joinstatus:
			// Type 9 with an empty value toggles following. saveUpdate decides between follow and
			// unfollow from isAttention.
			type=9;
			update("");
			break;
		case R.id.rl_project_detail_status:
			String str="";
			if (project.getStatus()==1)
			{
			str="确定要重新开启该项目?";
			}
			else
			{
				str="确定要完成该项目?";
			}
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(str)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Type 2 sends an empty value; the server call and saveUpdate flip the status
					// between 0 and 1.
					type=2;
					update("");
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.rl_project_detail_start:
			type=3;
			// All three date rows stay disabled until the dialog is closed.
			rl_project_detail_start.setEnabled(false);
			rl_project_detail_end.setEnabled(false);
			ll_project_detail_remind.setEnabled(false);
			showDatePick();
			break;
		case R.id.rl_project_detail_end:
			rl_project_detail_start.setEnabled(false);
			rl_project_detail_end.setEnabled(false);
			ll_project_detail_remind.setEnabled(false);
			type=4;
			showDatePick();
			break;
		case R.id.ll_project_detail_remind:
			rl_project_detail_start.setEnabled(false);
			rl_project_detail_end.setEnabled(false);
			ll_project_detail_remind.setEnabled(false);
			type=5;
			showDatePick();
			break;
		case R.id.iv_project_detail_remind_delete:
			// Type 5 with an empty value clears the reminder: update skips the time check, and
			// saveUpdate sets the reminder to null.
			type=5;
			update("");
			break;
		case R.id.btn_project_detail_delete:
			// The bottom button asks the admin to confirm deletion. A member taps it to no effect,
			// and it toggles following for anyone else.
			if (project.getIsadmin())
			{
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要删除吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProject();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			else if (isJoined)
			{
				
			}
			else
			{
				type=9;
				update("");
			}
			break;
		}
	}
	
	/**
	 * Runs the checks for the current type, shows a progress dialog and sends the change to the
	 * server. Only a successful response reaches saveUpdate with the same value.
	 */
	private void update(String value)
	{
		LogUtil.i("update");
		switch (type) {
		case 3://开始时间
			try {
				SimpleDateFormat sdf=(SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
				// A start later than the existing end is rejected before any request. A parse
				// failure is only logged, and the update then goes ahead.
				if (project.getEnd()!=null&&project.getEnd().before(sdf.parse(value)))
				{
					Toast.makeText(this, "开始时间不能大于结束时间", Toast.LENGTH_LONG).show();
					return;
				}
			}
			catch (Exception e)
			{
				LogUtil.i(e.toString());
			}
			break;
		case 4://结束时间
			try {
				SimpleDateFormat sdf=(SimpleDateFormat) SimpleDateFormat.getInstance();
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
				// The reverse check for the end date: an end earlier than the existing start is
				// rejected with a toast.
				if (project.getStart()!=null&&project.getStart().after(sdf.parse(value)))
				{
					Toast.makeText(this, "结束时间不能小于开始时间", Toast.LENGTH_LONG).show();
					return;
				}
			}
			catch (Exception e)
			{
				LogUtil.i(e.toString());
			}
			break;
		case 5://提醒
			if (!TextUtils.isEmpty(value))
			{
				// A non-empty reminder value is checked through tempDate, which the dialog parsed
				// just before this call. A time already in the past is refused.
				if (tempDate!=null&&tempDate.before(new Date()))
				{
					Toast.makeText(this, "提醒时间不能小于当前时间。", Toast.LENGTH_LONG).show();
					return;
				}
			}
			break;
		}
		progressDialog = ProgressDialog.show(ProjectDetailActivity.this, "", "正在更新，请稍候...", true,
				true);
		project.update(projectid, type, value,new EntityBase.RequestCallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				LogUtil.i("update_callBack");
				if (progressDialog!=null){progressDialog.dismiss();}
				Bundle bundle=(Bundle) obj;
				if (bundle==null)
				{
					Toast.makeText(ProjectDetailActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				}
				else {
					if (bundle.getBoolean("issuccess"))
					{
						Toast.makeText(ProjectDetailActivity.this, "操作成功。", Toast.LENGTH_LONG).show();
						saveUpdate(value);
					}
					else {
						checkErrorCode(bundle, ProjectDetailActivity.this);
					}
				}
			}
		});
	}
	/**
	 * Copies the successful change into the in-memory project so the UI is right before the
	 * refetch. The refetch then overwrites project with the server copy and redraws the screen.
	 */
	private void saveUpdate(String value)
	{
		switch (type) {
		case 2:
			if (project.getStatus()==1)
			{
				project.setStatus(0);
				tv_project_detail_status.setText("进行中");
			}
			else
			{
				project.setStatus(1);
				tv_project_detail_status.setText("已完成");
			}
			break;
		case 3:
			project.setStart(tempDate);
			break;
		case 4:
			project.setEnd(tempDate);
			break;
		case 5:
			if (TextUtils.isEmpty(value))
			{
				project.setRemind(null);
			}
			else
			{
				RemindInfo remindInfo=new RemindInfo();
				remindInfo.setTime(tempDate);
				project.setRemind(remindInfo);
			}
			break;
		case 6://删除成员
			// The id is removed from joinerids together with its leading comma, and the matching
			// user is dropped from the grid list so the tile vanishes at once.
			project.setJoinerids(project.getJoinerids().replace(","+value, ""));
			if (joinerListAdapter!=null)
			{
				int index=-1;
				for (int i = 0; i < joinerListAdapter.getList().size(); i++) {
					if (joinerListAdapter.getList().get(i).getId().equals(UUID.fromString(value)))
					{
						index=i;
						break;
					}
				}
				if (index!=-1)
				{
					joinerListAdapter.getList().remove(index);
					joinerListAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 7://添加成员
			// For type 7 the value already starts with a comma from onActivityResult, so it is
			// appended as is, followed by one more comma.
			project.setJoinerids(project.getJoinerids()+value+",");
			break;
		case 8://转移项目
			// The new admin's id becomes the owner and is appended to joinerids. The current user
			// loses admin rights locally, which changes which rows are editable after the refetch.
			project.setUid(UUID.fromString(value));
			project.setJoinerids(project.getJoinerids()+value);
			project.setIsadmin(false);
			break;
		case 9://关注或取消关注项目
			// Follows the flag computed at load time. Unfollowing removes ",id" in lower case, and
			// following appends the same form.
			if (isAttention)
			{
				project.setAttentionerids(project.getAttentionerids().replace(","+User.getInstance().getId().toString().toLowerCase(Locale.getDefault()), ""));
			}
			else
			{
				project.setAttentionerids(project.getAttentionerids()+","+User.getInstance().getId().toString().toLowerCase(Locale.getDefault()));
			}
			break;
		default:
			break;
		}
		// Setting this to true makes the refetch show the loading spinner again. The list
		// broadcast asks the project list to refresh its entry.
		isfirstloading=true;
		getProjectDetailFromWeb();
		//发送广播
		Intent tempIntent=new Intent();
		tempIntent.setAction("ProjectListActivity_UpdateProjectBroadcastReceiver");
		tempIntent.putExtra("broadcasttype", 0);
		sendBroadcast(tempIntent);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on any tile switches the adapter into delete mode. It returns false,
		// leaving the event unconsumed.
		if (!joinerListAdapter.getIsShowDelete()) {
			joinerListAdapter.setIsShowDelete(true);
			joinerListAdapter.notifyDataSetChanged();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For an admin, the first tile is always the admin user, and tapping it starts the
		// transfer flow.
		if (position==0&&project.getIsadmin())
		{
			type=8;
			changeAdmin();
		}
		else
		{
			User tempUser = (User) parent.getAdapter().getItem(position);
			// Only action tiles react, told apart by their null id: operatetype 0 opens the member
			// picker, and 1 turns on delete mode. Taps on ordinary members do nothing.
			if (GlobalUtil.isUUIDNull(tempUser.getId()))
			{
				if (tempUser.getOperatetype()==0)
				{
					type=7;
					addJoiner();
				}
				else if (tempUser.getOperatetype()==1)
				{
					joinerListAdapter.setIsShowDelete(true);
					joinerListAdapter.notifyDataSetChanged();
				}
				else {
					LogUtil.i("onItemClick——异常情况。");
				}
			}
		}
	}
	/***********************************设置提醒时间功能********************************************************/
	/**
	 * 显示时间选择对话框
	 */
	public void showDatePick() {
		// Builds the picker dialog for the current type. Type 5 shows date and time; types 3 and 4
		// show only the date. Any other type returns without showing a dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pickView = inflater.inflate(R.layout.datepicker, null);
		tv_datepicker_title = (TextView) pickView.findViewById(R.id.tv_datepicker_title);
		tvTimePickerTitle=(TextView) pickView.findViewById(R.id.tv_timepicker_title);
		datePicker = (DatePicker) pickView.findViewById(R.id.date_picker);
		timePicker = (TimePicker) pickView.findViewById(R.id.time_picker);
		tvTimePickerTitle.setVisibility(View.GONE);
		tv_datepicker_title.setVisibility(View.GONE);
		timePicker.setIs24HourView(true);
		builder.setView(pickView);
		if (type == 5) {
			tvTimePickerTitle.setVisibility(View.GONE);
			timePicker.setVisibility(View.VISIBLE);
			builder.setTitle("设置提醒时间");
			if (project.getRemind() != null && project.getRemind().getTime() != null) {
				Date tempDate = project.getRemind().getTime();
				// Date.getYear counts from 1900 and getMonth is zero-based, the same as
				// DatePicker's month, so only the year needs the offset. Without a saved value,
				// the pickers keep their defaults.
				datePicker.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(), this);
				timePicker.setCurrentHour(tempDate.getHours());
				timePicker.setCurrentMinute(tempDate.getMinutes());
			}
		} 
		else if (type==3)
		{
			builder.setTitle("选取开始日期");
			tvTimePickerTitle.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			if (project.getStart()!=null)
			{
				datePicker.init(project.getStart().getYear()+1900, project.getStart().getMonth(), project.getStart().getDate(),
						this);
			}
		} 
		else if (type==4)
		{
			tvTimePickerTitle.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);
			builder.setTitle("选取结束日期");
			if (project.getEnd()!=null)
			{
				datePicker.init(project.getEnd().getYear()+1900, project.getEnd().getMonth(), project.getEnd().getDate(),
						this);
			}
		}
		else {
			return;
		}
		builder.setPositiveButton("确  定", this);
		builder.setNegativeButton("取消", this);
		// Dismissing the dialog with back or an outside tap is routed to the negative branch of
		// onClick, so the three date rows are enabled again.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.create().show();
	}

	/**
	 * Date changes are read from the picker only when the dialog is confirmed, so nothing is done
	 * here.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every close first re-enables the three rows disabled before the dialog opened.
		// initViewEnabled then reapplies the admin rules, so start and end stay disabled for
		// non-admins.
		rl_project_detail_start.setEnabled(true);
		rl_project_detail_end.setEnabled(true);
		ll_project_detail_remind.setEnabled(true);
		initViewEnabled();
		StringBuffer sbDateTime = new StringBuffer();
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			switch (which) {
			// BUTTON1 is the positive button. The month is made one-based and zero-padded: month
			// index 2 and day 5 give Y-03-05.
			case DialogInterface.BUTTON1:// 确定
				Object[] dates = { 
						datePicker.getYear(),
						datePicker.getMonth() + 1, 
						datePicker.getDayOfMonth() };
				sbDateTime.append(String.format("%d-%02d-%02d", dates));
				switch (type) {
				case 3:
					// A start begins at midnight and an end runs to 23:59:59, so the end date
					// counts as a whole day. For the same date the span is almost a full day, not
					// zero.
					tempDate = sdf.parse(sbDateTime+" 00:00:00");
					update(sbDateTime+" 00:00:00");
					break;
				case 4:
					tempDate = sdf.parse(sbDateTime+" 23:59:59");
					update(sbDateTime+" 23:59:59");
					break;
				case 5:
					// The reminder adds the picker's 24-hour time with padded minutes: hour 9 and
					// minute 5 append " 9:05:00".
					Object[] times = { 
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute() };
					sbDateTime.append(" " + String.format("%d:%02d", times)
							+ ":00");
					tempDate = sdf.parse(sbDateTime.toString());
					update(sbDateTime.toString());
					break;
				default:
					break;
				}
				
				break;
			case DialogInterface.BUTTON2:// 取消
				// BUTTON2 is the negative button; cancelling also reaches the cancel listener set
				// in showDatePick.
				dialog.cancel();
				break;
			}
		} catch (ParseException e) {
			LogUtil.i(e.toString());
		}

	}
	/**
	 * 控制加载动画状态
	 * 
	 * @param state
	 *            1显示，0隐藏
	 */
	@SuppressWarnings("deprecation")
	private void updateAnimation(int state) {
		// State 0 hides the spinner and stops its animation. Any other value shows it and starts
		// the shared rotation.
		if (state==0)
		{
			iv_project_detail_loading.setVisibility(View.GONE);
			iv_project_detail_loading.clearAnimation();	
		}
		else {
			iv_project_detail_loading.setVisibility(View.VISIBLE);
			iv_project_detail_loading.startAnimation(animation);
		}
	}
	/**
	 * 控制刷新动画状态
	 * 
	 * @param state
	 *            1显示，0隐藏
	 */
	@SuppressWarnings("deprecation")
	private void updateRefreshAnimation(int state) {
		// Only the refresh button's animation changes here. The button stays visible, and its
		// enabled state is managed by the click handler and the server callback.
		if (state==0)
		{
			ib_project_detail_refresh.clearAnimation();	
		}
		else {
			ib_project_detail_refresh.startAnimation(animation);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in initView, so broadcasts no longer reach the
		// destroyed activity.
		unregisterReceiver(refreshReceiver);
	}
	/**
	 * 接收器
	 * 
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast reloads from the local database. First-load mode has already ended by
			// then, so no spinner is shown unless a server fallback is needed.
			fillDatas();
		}
	}
}
