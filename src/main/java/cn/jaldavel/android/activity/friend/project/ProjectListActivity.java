/*
 * Shows the user's projects in a pull-to-refresh list, filled first from the local database and
 * then from the server. fillDatas starts getProjectFromDB on a worker thread, which posts a
 * Message to handler: cached rows are shown directly, and an empty cache leads to
 * getProjectFromWeb. Each path that clears projects puts two empty Project entries back at its
 * head, and the server rows follow them. The fields status, isImportant, initial, ordertype and
 * thispage are set by the filter popup and the refresh gestures, and getProjectFromWeb reads them.
 * A broadcast receiver, registered in getIntentInfo and unregistered in onDestroy, lets other
 * screens refresh, rename, remove, add or complete projects in this list.
 */
package cn.jaldavel.android.activity.friend.project;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.ProjectListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.UUID;

/**
 * @ClassName: ProjectListActivity.java
 * @Description: 项目列表
 */
public class ProjectListActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Action that UpdateProjectBroadcastReceiver listens for; senders put the operation code in
	 * the "broadcasttype" extra.
	 */
	public static final String Action_UpdateProjectBroadcastReceiver = "ProjectListActivity_UpdateProjectBroadcastReceiver";

	// - View
	private ImageButton ib_project_list_back;
	private ImageView iv_project_list_condition;
	private ImageView iv_project_list_add;//新加项目
	private RefreshListView rlv_project_list;
	private TextView tv_project_list_nodata;
	/**
	 * Created lazily on the first tap of the condition icon; it and the popup views below stay
	 * null until initPopwindowCondition has run.
	 */
	PopupWindow popupWindow;
	private GridView gv_project_list_letter;
	private TextView tv_projects_condition_cancel;
	private TextView tv_projects_condition_sure;
	private TextView tv_projects_orderbyinitial;
	private ImageView iv_projects_letter;
	// - 0:进行中 1:已结束
	private RadioButton rb_projects_underway;
	private RadioButton rb_projects_completed;
	private LinearLayout ll_projects_star;// 标星号项目
	private ImageView iv_projects_star_checkbox;
	private RadioButton rb_projects_orderby_default;
	private RadioButton rb_projects_createtime_desc;
	private RadioButton rb_projects_createtime_asc;
	private RadioButton rb_projects_completetime_desc;
	private RadioButton rb_projects_completetime_asc;

	// Var
	private int status = 0;// 0 进行中，1 已结束
	/**
	 * Replaced by a new instance on most loads instead of being updated in place, so code holding
	 * an older reference may see a stale list.
	 */
	private ProjectListAdapter adapter;
	/**
	 * Indices 0 and 1 hold the empty Project entries added by addProjectMenuItem, and real
	 * projects start at index 2.
	 */
	private ArrayList<Project> projects = new ArrayList<Project>();// 数据源
	/**
	 * The first entry maps to an empty initial (no letter filter); every other entry, "其它"
	 * included, is passed to the server verbatim as the initial.
	 */
	private String[] lettersArray = { "所有*", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "其它" };
	/**
	 * Sent as 1 when set and -1 when not; it is only offered while status is 0.
	 */
	private boolean isImportant = false;// 标星号
	/**
	 * Empty means no letter filter, and it is one of the conditions for sending readcache 0.
	 */
	private String initial = "";
	/**
	 * 0 default, 1 create time descending, 2 create time ascending, 3 completion time descending,
	 * 4 completion time ascending, as set in onClick.
	 */
	private int ordertype = 0;
	/**
	 * Reset to 1 by refresh, the confirm button, a letter pick and the refresh broadcast;
	 * incremented only by load-more.
	 */
	private int thispage = 1;// 默认第一页
	private int pagesize = 10;// 默认显示10条记录
	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread's looper,
	 * which lets the worker in getProjectFromDB hand its result to the UI.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Closes the dialog opened by getProjectFromDB before the list is touched.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				tv_project_list_nodata.setVisibility(View.GONE);
				// Cached rows are added first and addProjectMenuItem then inserts at index 0, so 3
				// cached projects give a 5-entry list with the two empty entries on top.
				projects.clear();
				ArrayList<Project> tempProjects = (ArrayList<Project>) msg.obj;
				projects.addAll(tempProjects);
				addProjectMenuItem();
				adapter = new ProjectListAdapter(ProjectListActivity.this,
						projects, 0);
				rlv_project_list.setAdapter(adapter);
				break;
			// what 0 means the cache was empty, so the list is reset to the two empty entries and
			// a server load runs with its progress dialog.
			default:
				projects.clear();
				addProjectMenuItem();
				isProgressShowing = true;
				getProjectFromWeb();
				break;
			}
		}
	};

	@Override
	protected int getContentViewID() {
		return R.layout.activity_project_list;
	}

	@Override
	protected void initView() {
		ib_project_list_back = (ImageButton) findViewById(R.id.ib_project_list_back);
		iv_project_list_condition = (ImageView) findViewById(R.id.iv_project_list_condition);
		iv_project_list_add = (ImageView) findViewById(R.id.iv_project_list_add);
		rlv_project_list = (RefreshListView) findViewById(R.id.rlv_project_list);
		tv_project_list_nodata = (TextView) findViewById(R.id.tv_project_list_nodata);

		// Makes the first server load show the modal progress dialog.
		isProgressShowing = true;
	}

	@Override
	protected void setListener() {
		ib_project_list_back.setOnClickListener(this);
		iv_project_list_condition.setOnClickListener(this);
		iv_project_list_add.setOnClickListener(this);
		rlv_project_list.setOnItemClickListener(this);
		rlv_project_list.setOnRefreshListener(
				new RefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh(int which) {
						// Pull gestures load without the progress dialog.
						isProgressShowing = false;
						switch (which) {
						case RefreshListView.ACTION_REFRESH:// 刷新
							// A refresh starts again from page 1 with only the two empty entries,
							// so the server rows replace the old ones.
							thispage = 1;
							projects.clear();
							addProjectMenuItem();
							getProjectFromWeb();
							break;
						case RefreshListView.ACTION_LOADMORE:// 加载更多
							// Load-more keeps the current rows and appends the next page; it is
							// enabled only while status is 1 (see getProjectFromWeb).
							thispage++;
							getProjectFromWeb();
							break;
						default:
							break;
						}
					}
				}, projects.size());
	}

	/**
	 * @Description: 在列表头部增加两个菜单Item
	 */
	private void addProjectMenuItem() {
		// Two inserts at index 0 put two empty Project entries ahead of everything already in the
		// list; the rename, delete and add handlers depend on this count of two.
		projects.add(0, new Project());
		projects.add(0, new Project());
	}

	@Override
	protected void getIntentInfo() {
		iv_project_list_condition.setVisibility(View.VISIBLE);
		// Lets the user pull down to refresh.
		rlv_project_list.setIsNotPull(false);

		// - 注册广播接收器
		updateProjectBroadcastReceiver = new UpdateProjectBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Action_UpdateProjectBroadcastReceiver);
		// High priority so this receiver is called early for ordered broadcasts of this action.
		intentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateProjectBroadcastReceiver, intentFilter);
	}

	@Override
	protected void fillDatas() {
		// Load-more stays off until getProjectFromWeb sets it according to status.
		rlv_project_list.setIsLoadMore(false);

		// - 从数据库获取项目列表
		getProjectFromDB();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ib_project_list_back:
			finish();
			break;
		case R.id.iv_project_list_add: // 创建项目
			createProject();
			break;
		case R.id.iv_project_list_condition: // 排序
			// The popup and its views are built once and reused; showPopwindow then syncs them
			// with the current fields.
			if (popupWindow == null) {
				initPopwindowCondition();
			}
			showPopwindow();
			break;
		// Cancel only closes the popup; values already changed by the popup's controls stay in the
		// fields and are used by the next load.
		case R.id.tv_projects_condition_cancel:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			break;
		// Confirm applies the filters: back to page 1, the list is rebuilt from the two empty
		// entries, the old adapter is emptied so the old rows vanish at once, and a server load
		// runs.
		case R.id.tv_projects_condition_sure:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			isProgressShowing = true;
			thispage = 1;
			projects.clear();
			addProjectMenuItem();
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			getProjectFromWeb();
			break;
		case R.id.iv_projects_letter:
			// Toggles the letter grid and swaps the arrow icon.
			if (gv_project_list_letter.getVisibility() == View.VISIBLE) {
				gv_project_list_letter.setVisibility(View.GONE);
				iv_projects_letter.setBackgroundResource(R.drawable.expand);
			} else {
				gv_project_list_letter.setVisibility(View.VISIBLE);
				iv_projects_letter.setBackgroundResource(R.drawable.stowed);
			}
			break;
		// Switching to in-progress clears the star filter, hides the completion-time sorts and
		// falls back to the default order, so no sort that needs a completion time stays selected.
		case R.id.rb_projects_underway: // 按照正在进行的
			status = 0;
			isImportant = false;
			ll_projects_star.setVisibility(View.VISIBLE);
			iv_projects_star_checkbox.setBackgroundResource(R.drawable.duigou);
			rb_projects_completetime_asc.setVisibility(View.GONE);
			rb_projects_completetime_desc.setVisibility(View.GONE);
            // 按日期排序===>默认排序
			rb_projects_orderby_default.setChecked(true);
			ordertype = 0;
			break;
		// The star filter is only offered for in-progress projects, so its row is hidden and the
		// flag cleared here.
		case R.id.rb_projects_completed:
			status = 1;// 按照已结束的
			ordertype = 0;
			ll_projects_star.setVisibility(View.GONE);
			rb_projects_completetime_asc.setVisibility(View.VISIBLE);
			rb_projects_completetime_desc.setVisibility(View.VISIBLE);
			// 按日期排序===>默认排序
			rb_projects_orderby_default.setChecked(true);
			isImportant = false;
			break;
		case R.id.ll_projects_star: // “标星号”的项目
			// 把标星号项目二次点击清除勾选
			if (isImportant) {
				isImportant = false;
				iv_projects_star_checkbox
						.setBackgroundResource(R.drawable.duigou);
			} else {
				isImportant = true;
				iv_projects_star_checkbox
						.setBackgroundResource(R.drawable.duigou_press);
			}
			break;
		// The sort buttons only store the code; nothing reloads until confirm.
		case R.id.rb_projects_orderby_default: // 按日期排序===>默认排序
			ordertype = 0;
			break;
		case R.id.rb_projects_createtime_desc: // 按创建时间倒序排序
			ordertype = 1;
			break;
		case R.id.rb_projects_createtime_asc: // 按创建时间正序排序
			ordertype = 2;
			break;
		case R.id.rb_projects_completetime_desc: // 按完成时间倒序排序
			ordertype = 3;
			break;
		case R.id.rb_projects_completetime_asc: // 按完成时间正序排序
			ordertype = 4;
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 1 and 2 open ProjectOtherActivtiy with listtype 1 or 2; every other position
		// is treated as a project row.
		switch (position) {
		case 1:
			Intent intent1 = new Intent(this, ProjectOtherActivtiy.class);
			intent1.putExtra("listtype", 1);
			startActivity(intent1);
			break;
		case 2:
			Intent intent2 = new Intent(this, ProjectOtherActivtiy.class);
			intent2.putExtra("listtype", 2);
			startActivity(intent2);
			break;
		default:// 进入项目
			// The item is read from the adapter the list view exposes, so the position is resolved
			// against that adapter and not against projects.
			Project project = (Project) ((Adapter) parent.getAdapter())
					.getItem(position);
			Intent intent = new Intent(this, TeamGroupDataActivity.class);
			intent.putExtra("teamgroupid", project.getId());
			intent.putExtra("teamgrouptype", 0);// 0:项目组
			intent.putExtra("teamgroupname", project.getName());
			startActivity(intent);
			break;
		}
	}

	/**
	 * @Description:从DB加载
	 */
	private void getProjectFromDB() {
		// The last argument makes the dialog cancelable by the user.
		progressDialog = ProgressDialog.show(
				ProjectListActivity.this,
				"",
				"正在加载。。。", true, true);
		// findAll runs on a worker thread and the result goes to handler: what 1 with the list as
		// obj, or what 0 when the result is null or empty.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				ArrayList<Project> tempProjects = new Project(
						ProjectListActivity.this).findAll();
				if (tempProjects == null || tempProjects.size() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = tempProjects;
				}
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * @Description:从网络获取项目列表
	 */
	private void getProjectFromWeb() {
		// Hides the no-data text before each load; it is shown again only if page 1 comes back
		// empty.
		tv_project_list_nodata.setVisibility(View.GONE);
		// - 首次加载添加进度条
		if (isProgressShowing) {
			progressDialog = ProgressDialog
					.show(ProjectListActivity.this,
							"",
							"正在加载项目列表，请稍候...",
							true, true);
		}
		// - 判断是否需要刷新加载更多
		if (status == 0) {
			rlv_project_list.setIsLoadMore(false);
		} else {
			rlv_project_list.setIsLoadMore(true);
		}
		Project project = new Project(ProjectListActivity.this);
		int readcache = 0;
		// - 未设置任何筛选条件时传0，否则传当前页
		if (status == 0 && TextUtils.isEmpty(initial) && ordertype == 0
				&& !isImportant) {
			readcache = 0;
		} else {
			readcache = thispage;
		}
		// Arguments in order: page flag, page size 10, 0, status, star flag (1 or -1), initial,
		// sort code, and the callback that receives a Bundle.
		project.getProjectList(readcache, pagesize, 0, status,
				isImportant ? 1 : -1, initial, ordertype,
				new EntityBase.RequestCallbackListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void callBack(Object obj) {
						// - 刷新列表移除监听器
						rlv_project_list.onRefreshComplete();
						// - 关闭进度条
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle data = (Bundle) obj;
						// A null Bundle is reported and the list is left as it is.
						if (data == null) {
							Toast.makeText(ProjectListActivity.this, "回调失败",
									Toast.LENGTH_LONG).show();
							return;
						}
						if (data.getBoolean("issuccess")) {
							ArrayList<Project> projectList = (ArrayList<Project>) data
									.getSerializable("data");
							if (projectList == null) {
								Toast.makeText(ProjectListActivity.this, "数据异常",
										Toast.LENGTH_LONG).show();
							} else {
								// An empty first page shows the no-data text with its links and a
								// list of only the two empty entries; an empty later page just
								// reports that nothing more is available.
								if (projectList.size() == 0) {
									if (thispage == 1) {
										tv_project_list_nodata
												.setVisibility(View.VISIBLE);
										disposeEmptyList();
										adapter = new ProjectListAdapter(
												ProjectListActivity.this,
												projects, 0);
										rlv_project_list.setAdapter(adapter);
									} else {
										Toast.makeText(
												ProjectListActivity.this,
												"没有更多数据了", Toast.LENGTH_LONG)
												.show();
									}
								} else {
									// Appended to what is already there: after a refresh that is
									// the two empty entries, after load-more it is the earlier
									// pages too.
									projects.addAll(projectList);
									adapter = new ProjectListAdapter(
											ProjectListActivity.this, projects,
											0);
									rlv_project_list.setAdapter(adapter);
								}
							}
						} else {
							// Failure handling is left to checkErrorCode with the whole Bundle.
							checkErrorCode(data, ProjectListActivity.this);
						}
					}
				});
	}

	/**
	 * @Description:空数据处理
	 */
	private void disposeEmptyList() {
		// Builds the no-data text with two clickable spans: "所有项目" opens ProjectOtherActivtiy with
		// listtype 2 and "创建一个" opens the create screen.
		try {
			tv_project_list_nodata.setText("还没有参与任何项目吗？去看看");

			SpannableString ssAllProject = new SpannableString("所有项目");
			ssAllProject.setSpan(new ClickableUtil(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent localIntent = new Intent(ProjectListActivity.this,
							ProjectOtherActivtiy.class);
					localIntent.putExtra("listtype", 2);
					startActivity(localIntent);
				}
			}, getResources().getColor(R.color.blue_text)), 0, ssAllProject
					.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_project_list_nodata.append(ssAllProject);
			tv_project_list_nodata.append("吧，或者自己");

			SpannableString ssCreateProject = new SpannableString("创建一个");
			ssCreateProject.setSpan(new ClickableUtil(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createProject();
				}
			}, getResources().getColor(R.color.blue_text)), 0, ssCreateProject
					.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_project_list_nodata.append(ssCreateProject);
			tv_project_list_nodata.append("新项目");

		} catch (Exception e) {
			// Any failure while building the text is shown as a toast instead of being thrown.
			Toast.makeText(this, e.toString(),
					Toast.LENGTH_LONG).show();
		}
		// Clickable spans only receive taps when the TextView uses LinkMovementMethod; it is set
		// outside the try so it applies even if building the text failed partway.
		tv_project_list_nodata.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	/**
	 * @Description:创建项目
	 */
	private void createProject() {
		Intent localIntent = new Intent(this, ProjectAddActivity.class);
		startActivity(localIntent);
	}

	/**
	 * @Description:返回listview重新加载
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Re-draws the current rows on return from another screen; post queues the call on the
		// list view's message queue, so it runs after onResume returns.
		if (adapter != null) {
			rlv_project_list.post(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		super.onResume();
	}

	

	/**
	 * @Description: 项目筛选pop
	 */
	private void initPopwindowCondition() {
		// Inflates the filter layout, binds all its controls to onClick, and fills the letter grid
		// from lettersArray.
		View conditionView = View.inflate(this,
				R.layout.layout_condition_projects, null);
		tv_projects_condition_cancel = (TextView) conditionView
				.findViewById(R.id.tv_projects_condition_cancel);
		tv_projects_condition_sure = (TextView) conditionView
				.findViewById(R.id.tv_projects_condition_sure);
		tv_projects_orderbyinitial = (TextView) conditionView
				.findViewById(R.id.tv_projects_orderbyinitial);
		iv_projects_letter = (ImageView) conditionView
				.findViewById(R.id.iv_projects_letter);
		gv_project_list_letter = (GridView) conditionView
				.findViewById(R.id.gv_project_list_letter);
		// 0:进行中 1:已结束
		rb_projects_underway = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_underway);
		rb_projects_completed = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_completed);
		ll_projects_star = (LinearLayout) conditionView
				.findViewById(R.id.ll_projects_star);
		iv_projects_star_checkbox = (ImageView) conditionView
				.findViewById(R.id.iv_projects_star_checkbox);
		rb_projects_orderby_default = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_orderby_default);
		rb_projects_createtime_desc = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_createtime_desc);
		rb_projects_createtime_asc = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_createtime_asc);
		rb_projects_completetime_desc = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_completetime_desc);
		rb_projects_completetime_asc = (RadioButton) conditionView
				.findViewById(R.id.rb_projects_completetime_asc);
		tv_projects_condition_cancel.setOnClickListener(this);
		tv_projects_condition_sure.setOnClickListener(this);
		iv_projects_letter.setOnClickListener(this);
		rb_projects_underway.setOnClickListener(this);
		rb_projects_completed.setOnClickListener(this);
		ll_projects_star.setOnClickListener(this);
		rb_projects_orderby_default.setOnClickListener(this);
		rb_projects_createtime_desc.setOnClickListener(this);
		rb_projects_createtime_asc.setOnClickListener(this);
		rb_projects_completetime_desc.setOnClickListener(this);
		rb_projects_completetime_asc.setOnClickListener(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_project_letter, lettersArray);
		gv_project_list_letter.setAdapter(adapter);
		gv_project_list_letter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A letter pick updates initial and the label at once and resets to page 1, but no
				// load runs until confirm.
				String initalTemp = (String) parent.getAdapter().getItem(position);
				// 首字母
				if ("所有*".equals(initalTemp)) {
					initial = "";
					tv_projects_orderbyinitial.setText("按首字母查询（所有*）");
				} else {
					initial = initalTemp;
					tv_projects_orderbyinitial.setText("按首字母查询（" + initial + "）");
				}
				isProgressShowing = true;
				thispage = 1;
			}
		});
		// The popup fills the screen with a transparent background and closes on a tap outside it.
		popupWindow = new PopupWindow(conditionView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);// 最后两个参数表示宽高
		// 背景透明
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		// 点击响应位置外面就消失掉
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * @Description:显示筛选
	 */
	private void showPopwindow() {
		// 首字母
		if (TextUtils.isEmpty(initial)) {
			// The popup is reused, so every control is set from the current fields before it is
			// shown, which undoes any edits a cancel left on screen.
			tv_projects_orderbyinitial.setText("按首字母查询（所有*）");
		} else {
			tv_projects_orderbyinitial.setText("按首字母查询（" + initial + "）");
		}
		// 标星号
		if (isImportant) {
			iv_projects_star_checkbox
					.setBackgroundResource(R.drawable.duigou_press);
		} else {
			iv_projects_star_checkbox.setBackgroundResource(R.drawable.duigou);
		}
		// grideview点击
		gv_project_list_letter.setClickable(true);
		gv_project_list_letter.setFocusable(true);
		// Completion-time sorts are shown only for completed projects, matching the
		// rb_projects_completed handler.
		if (status == 0) {
			rb_projects_underway.setChecked(true);
			rb_projects_completed.setChecked(false);
			rb_projects_completetime_asc.setVisibility(View.GONE);
			rb_projects_completetime_desc.setVisibility(View.GONE);
		} else {
			rb_projects_underway.setChecked(false);
			rb_projects_completed.setChecked(true);
			rb_projects_completetime_asc.setVisibility(View.VISIBLE);
			rb_projects_completetime_desc.setVisibility(View.VISIBLE);
		}
		if (status == 0) {
			ll_projects_star.setVisibility(View.VISIBLE);
		} else {
			ll_projects_star.setVisibility(View.GONE);
		}
		// Each case checks one sort button and clears the other four; an unknown code falls back
		// to the default order.
		switch (ordertype) {
		case 0: // 按日期排序===>默认排序
			rb_projects_orderby_default.setChecked(true);
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		case 1: // 按创建时间倒序排序
			rb_projects_orderby_default.setChecked(false);
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(true);
			break;
		case 2: // 按创建时间正序排序
			rb_projects_orderby_default.setChecked(false);
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(true);
			rb_projects_createtime_desc.setChecked(false);
			break;
		case 3: // 按完成时间倒序排序
			rb_projects_orderby_default.setChecked(false);
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(true);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		case 4: // 按完成时间正序排序
			rb_projects_orderby_default.setChecked(false);
			rb_projects_completetime_asc.setChecked(true);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		default:
			rb_projects_orderby_default.setChecked(true);
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		}

		// Made focusable before showing so the popup receives touch and key events.
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(iv_project_list_condition, 0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in getIntentInfo.
		unregisterReceiver(updateProjectBroadcastReceiver);
	}

	///////////////////////// MARK: 广播接收器 /////////////////////////

	UpdateProjectBroadcastReceiver updateProjectBroadcastReceiver;

	/**
	 * Applies changes sent by other screens through Action_UpdateProjectBroadcastReceiver, using
	 * the "broadcasttype" code; a missing code reads as -1 and does nothing.
	 */
	class UpdateProjectBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int broadcasttype = intent.getIntExtra("broadcasttype", -1);
				UUID projectid = (UUID) intent.getSerializableExtra("projectid");
				switch (broadcasttype) {
				case 0: // 刷新
					// Code 0 reloads page 1 from the server without the dialog.
					isProgressShowing = false;
					thispage = 1;
					projects.clear();
					addProjectMenuItem();
					getProjectFromWeb();
					break;
				case 1: // 更新项目名称
					String name = intent.getStringExtra("name");
					// Code 1 renames each row whose id equals projectid; the empty entries are
					// skipped because their id is null-like under isUUIDNull.
					for (Project p : projects) {
						if (!GlobalUtil.isUUIDNull(p.getId()) && p.getId().equals(projectid)) {
							p.setName(name);
						}
					}
					adapter = new ProjectListAdapter(
							ProjectListActivity.this, projects, 0);
					rlv_project_list.setAdapter(adapter);
					break;
				case 2: // 删除项目
					// Code 2 needs an adapter to remove from; without one nothing is removed.
					if (adapter == null) {
						break;
					}
					// Walks backwards so a removal never shifts an index not yet visited; removing
					// index 4 of 6 leaves indices 0 to 3 unchanged.
					for (int i = adapter.getCount() - 1; i >= 0; i--) {
						if (!GlobalUtil.isUUIDNull(adapter.getList().get(i).getId()) && adapter.getList().get(i).getId().equals(projectid)) {
							LogUtil.i("存在");
							adapter.getList().remove(i);
						}
					}
					adapter.notifyDataSetChanged();
					// A size of 2 means only the two empty entries remain, so the no-data text is
					// shown.
					if (adapter.getList().size() == 2) {
						disposeEmptyList();
						tv_project_list_nodata.setVisibility(View.VISIBLE);
					}
					break;
				case 3: // 添加项目
					tv_project_list_nodata.setVisibility(View.GONE);
					Project tempProject = (Project)intent.getSerializableExtra("project");
					// Code 3 inserts at index 2, right after the two empty entries, so the new
					// project becomes the first real row.
					projects.add(2, tempProject);
					adapter = new ProjectListAdapter(
							ProjectListActivity.this, projects, 0);
					rlv_project_list.setAdapter(adapter);
					break;
				case 4: // 完成项目
					// Code 4 reloads from the database only while in-progress projects are shown.
					if (status == 0) {
						projects.clear();
						addProjectMenuItem();
						getProjectFromDB();
					}
					break;
				default:
					break;
				}
			}
		}
		
	}

}
