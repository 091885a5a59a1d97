/*
 * Shows a paged list of projects (followed, all, or only those with news, picked by the "listtype"
 * extra) and opens a project's team group screen when a row is tapped. fillDatas requests one page
 * using the shared filter fields thispage, pagesize, listtype, status, initial and ordertype, then
 * appends the page to projects or shows a per-type empty message. Pull-to-refresh, load-more, the
 * confirm button of the filter popup and the empty-message link all change those fields and then
 * call fillDatas again. A broadcast receiver, registered in getIntentInfo and unregistered in
 * onDestroy, removes or renames projects already on screen.
 */
package cn.jaldavel.android.activity.friend.project;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

public class ProjectOtherActivtiy extends BaseBackActivity implements AdapterView.OnItemClickListener{
	
	/** 更新项目列表广播 Action*/
	public static final String Action_UpdateProjectBroadcastReceiver = "Action_ProjectOtherActivtiy_UpdateProjectBroadcastReceiver";
	/**
	 * Created and registered in getIntentInfo and unregistered in onDestroy, so it must be
	 * non-null by the time the activity is destroyed.
	 */
	UpdateProjectBroadcastReceiver updateProjectBroadcastReceiver;
	
	private ImageButton ib_project_other_back;
	private TextView tv_project_other_title;
	private ImageView iv_project_other_condition;
	private RefreshListView rlv_project_other;
	private TextView tv_project_other_nodata;
	
	PopupWindow popupWindow;
	private TextView tv_projects_condition_cancel;
	private TextView tv_projects_condition_sure;
	private TextView tv_projects_orderbyinitial;
	private ImageView iv_projects_letter;
	private GridView gv_project_list_letter;
	private RadioButton rb_projects_underway;
	private RadioButton rb_projects_completed;
	private LinearLayout ll_projects_star;
	private ImageView iv_projects_star_checkbox;
	private RadioButton rb_projects_createtime_desc;
	private RadioButton rb_projects_createtime_asc;
	private RadioButton rb_projects_completetime_desc;
	private RadioButton rb_projects_completetime_asc;
	
	/**
	 * Labels for the letter grid in the filter popup; index 0 means "no letter filter" and is
	 * mapped to an empty initial in the grid's click handler.
	 */
	private String[] lettersArray;

	private int listtype = 0;//要展示的列表类型 ,1：我关注的项目列表（关注中） 2：所有项目列表  3:有新动态的项目列表
	private ArrayList<Project> projects = new ArrayList<Project>();
	
	private ProjectListAdapter adapter;

	/**
	 * One-based page number sent with each request; rebackThispage rolls it back when a request
	 * yields nothing, so a later load-more asks for the same page again.
	 */
	private int thispage = 1;
	private int pagesize = 20;
	private int ordertype = 0;//0 ,1，ProjectDateTimeDESC项目创建时间降序,2，ProjectDateTimeASC项目创建时间升序,3，ProjectFinishTimeDESC项目结束时间降序,4，ProjectFinishTimeASC项目结束时间升序
	private String initial = "";//要查询的项目名称首字母
	private int status = 0;//0正在进行的项目 1已结束的项目

	
	@Override
	protected int getContentViewID() {
		// Filled here so the array exists before initPopwindowCondition builds the letter grid
		// from it.
		lettersArray = new String[] { "所有*", "A", "B", "C", "D", "E", "F", "G",
				"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z", "其它" };
		return R.layout.activity_project_other;
	}

	@Override
	protected void initView() {
		
		ib_project_other_back = (ImageButton) findViewById(R.id.ib_project_other_back);
		tv_project_other_title = (TextView) findViewById(R.id.tv_project_other_title);
		iv_project_other_condition = (ImageView) findViewById(R.id.iv_project_other_condition);
		rlv_project_other = (RefreshListView) findViewById(R.id.rlv_project_other);
		tv_project_other_nodata = (TextView) findViewById(R.id.tv_project_other_nodata);
	}

	@Override
	protected void getIntentInfo() {
		
		// A missing extra falls back to 1, the followed-projects list.
		listtype = getIntent().getIntExtra("listtype", 1);
		// Reads views found in initView, so initView has to have run before this method.
		switch(listtype){
		case 1:
			tv_project_other_title.setText(getResources().getString(R.string.projects_attention));
			break;
		case 2:
			tv_project_other_title.setText(getResources().getString(R.string.project_all));
			break;
		// The news-only list gets neither pull-to-refresh nor the filter icon, so its status,
		// initial and ordertype stay at their initial values.
		case 3:
			tv_project_other_title.setText(getResources().getString(R.string.project_onlynews));
			//有新消息项目列表不支持下拉刷新
			rlv_project_other.setIsNotPull(true);
			iv_project_other_condition.setVisibility(View.GONE);
			break;
		default:
			tv_project_other_title.setText(getResources().getString(R.string.project));
			break;
		}
		
		/** 注册项目列表更新广播 */
		updateProjectBroadcastReceiver = new UpdateProjectBroadcastReceiver();
		IntentFilter updateProjectIntentFilter = new IntentFilter();
		updateProjectIntentFilter.addAction(Action_UpdateProjectBroadcastReceiver);
		updateProjectIntentFilter.setPriority(1000);
		// High priority plus registration through the app helper; the matching unregister is in
		// onDestroy.
		GlobalUtil.registerAppReceiver(this, updateProjectBroadcastReceiver, updateProjectIntentFilter);
	}

	@Override
	protected void setListener() {
		ib_project_other_back.setOnClickListener(this);
		iv_project_other_condition.setOnClickListener(this);
		rlv_project_other.setOnItemClickListener(this);
		
		// 设置下拉刷新监听
		rlv_project_other.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh(int actionTag) {
				
				isProgressShowing = false;

				// Refresh starts over from page 1 with an empty list; load-more keeps the list and
				// asks for the next page, which fillDatas appends.
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH://下拉刷新
					thispage = 1;
					projects.clear();
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE://加载更多
					thispage++;
					fillDatas();
					break;
				}
			}
		});
	}

	@Override
	protected void fillDatas() {
		
		// The dialog is dismissed only inside the callback, so every outcome of the request clears
		// it.
		progressDialog = ProgressDialog
				.show(ProjectOtherActivtiy.this, "", "正在加载项目列表，请稍候...", true, true);

		Project project = new Project(this);
		project.getProjectList(thispage, pagesize, listtype, status, -1, initial, ordertype, new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {

						// The refresh or load-more indicator is closed first, whatever the
						// outcome.
						rlv_project_other.onRefreshComplete();
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						
						Bundle bundle = (Bundle) obj;
						// 判断是否为空
						if (bundle == null) {
							Toast.makeText(ProjectOtherActivtiy.this, "回调失败",Toast.LENGTH_LONG).show();
							rebackThispage();
							return;
						}
						
						//判断回调是否成功
						if (bundle.getBoolean("issuccess")) {
							@SuppressWarnings("unchecked")
							ArrayList<Project> data = (ArrayList<Project>) bundle
									.getSerializable("data");
							
							//判断回调数据是否为空
							if(data == null){
								Toast.makeText(ProjectOtherActivtiy.this, "数据异常",Toast.LENGTH_LONG).show();
								rebackThispage();
								return;
							}
							
							// Any empty page other than page 1 or 0 means the list has ended; only
							// an empty first page swaps the list for the explanatory text.
							if (data.size() == 0) {
								
								// Example: load-more moves thispage from 2 to 3, page 3 comes back
								// empty, so this toast shows and thispage returns to 2.
								if(thispage != 1 && thispage != 0){
									Toast.makeText(ProjectOtherActivtiy.this, "没有更多数据了",Toast.LENGTH_LONG).show();
									rebackThispage();
									return;
								}
								
								rlv_project_other.setVisibility(View.GONE);
								tv_project_other_nodata.setVisibility(View.VISIBLE);
								
								switch(listtype){
								case 1:
									try{
										tv_project_other_nodata.setText("关注项目后可以随时了解项目情况！");
										SpannableString ssAllProject = new SpannableString("所有项目");
										// The span makes "所有项目" tappable. Tapping switches this
										// screen to the all-projects list (listtype 2) and fetches
										// with the current page and filters.
										ssAllProject.setSpan(new ClickableUtil(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
												rlv_project_other.setVisibility(View.VISIBLE);
												tv_project_other_nodata.setVisibility(View.GONE);
												listtype = 2;
												tv_project_other_title.setText(getResources().getString(R.string.project_all));
												fillDatas();
											}
										}, getResources().getColor(R.color.blue_text)),0,ssAllProject.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										tv_project_other_nodata.append(ssAllProject);
										tv_project_other_nodata.append("中哪些是你比较关心的呢，赶快去看看吧！");
									}
									catch(Exception e){
										Toast.makeText(ProjectOtherActivtiy.this, e.toString(),Toast.LENGTH_LONG).show();
									}
									
									break;
								case 2:
									try{
										tv_project_other_nodata.setText("所有公开的项目都在这里。可以尝试着为“技术研发项目”、“岗位人才招聘”、“市场策划活动”……"
										+" 创建相应的项目，邀请项目成员一起行动起来吧！");
									}
									catch(Exception e){
										Toast.makeText(ProjectOtherActivtiy.this, e.toString(),Toast.LENGTH_LONG).show();
									}
									break;
								case 3:
									try{
										tv_project_other_nodata.setText("有新消息的项目都在这里。可以及时了解项目的动态！");
									}
									catch(Exception e){
										Toast.makeText(ProjectOtherActivtiy.this, e.toString(),Toast.LENGTH_LONG).show();
									}
									break;
								}
								// Without LinkMovementMethod the ClickableUtil span above would
								// not receive taps.
								tv_project_other_nodata.setMovementMethod(LinkMovementMethod.getInstance());
							} else {
								rlv_project_other.setVisibility(View.VISIBLE);
								tv_project_other_nodata.setVisibility(View.GONE);
								// A new adapter is built over the full accumulated list on every
								// page instead of updating the existing one.
								projects.addAll(data);
								adapter = new ProjectListAdapter(ProjectOtherActivtiy.this,projects,listtype);
								rlv_project_other.setAdapter(adapter);
								// Keeps the first row of the new page in view. Example: 20 rows
								// already shown, 20 more arrive, size becomes 40 and the list
								// jumps to index 20.
								rlv_project_other.setSelection(projects.size()- data.size());
							}
						} else {
							// 返回错误码判断错误原因并给出提示
							checkErrorCode(bundle, ProjectOtherActivtiy.this);
							rebackThispage();
						}

					}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.ib_project_other_back:
			finish();
			break;
		// The popup and its views are built once on first use; after that showPopwindow only syncs
		// the controls to the current fields.
		case R.id.iv_project_other_condition:
			if(popupWindow==null){
				initPopwindowCondition();
			}
			showPopwindow();
			break;
		// Cancel only closes the popup. Any status, ordertype or initial already set by the popup
		// controls stays set and is used by the next fetch, including a pull-to-refresh.
		case R.id.tv_projects_condition_cancel:
			if(popupWindow!=null){
				popupWindow.dismiss();
			}
			break;
		// Applies the filters: the page counter is reset, the list is cleared, and a fresh first
		// page is loaded.
		case R.id.tv_projects_condition_sure:
			if(popupWindow!=null){
				popupWindow.dismiss();
			}
			//重新加载项目列表
			isProgressShowing = true;
			thispage = 1;
			projects.clear();
			// The adapter is cleared as well as projects; the Sure handler does this so the old
			// rows are gone before the new page arrives.
			if(adapter != null){
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			fillDatas();
			break;
			
			
		// Toggles the letter grid and swaps the arrow icon to match its new state.
		case R.id.iv_projects_letter:
			if(gv_project_list_letter.getVisibility()==View.VISIBLE){
				gv_project_list_letter.setVisibility(View.GONE);
				iv_projects_letter.setBackgroundResource(R.drawable.expand);
			}else{
				gv_project_list_letter.setVisibility(View.VISIBLE);
				iv_projects_letter.setBackgroundResource(R.drawable.stowed);
			}
			break;
		
		// Choosing ongoing projects hides the completion-time sort options and forces
		// creation-time descending (ordertype 1), so a completion-time order chosen earlier cannot
		// carry over.
		case R.id.rb_projects_underway:
			status = 0;
			iv_projects_star_checkbox.setBackgroundResource(R.drawable.duigou);
			rb_projects_completetime_asc.setVisibility(View.GONE);
			rb_projects_completetime_desc.setVisibility(View.GONE);
			rb_projects_createtime_desc.setChecked(true);
			ordertype=1;break;
		// Choosing completed projects only reveals the completion-time options; ordertype is left
		// as it was.
		case R.id.rb_projects_completed:
			status = 1;
			rb_projects_completetime_asc.setVisibility(View.VISIBLE);
			rb_projects_completetime_desc.setVisibility(View.VISIBLE);
			break;
		// Sort buttons write ordertype straight away; it reaches the server only on the next
		// fetch.
		case R.id.rb_projects_createtime_desc:ordertype=1;break;
		case R.id.rb_projects_createtime_asc:ordertype=2;break;
		case R.id.rb_projects_completetime_desc:ordertype=3;break;
		case R.id.rb_projects_completetime_asc:ordertype=4;break;
			
		
		}
	}
	
	
	/** 初始化Popwindow条件窗体  */
	private void initPopwindowCondition(){
		// Every control in the popup sends its clicks to this activity's onClick, which dispatches
		// on the view id.
		View condition = View.inflate(ProjectOtherActivtiy.this,
				R.layout.layout_condition_projects, null);
		tv_projects_condition_cancel = (TextView) condition
				.findViewById(R.id.tv_projects_condition_cancel);
		tv_projects_condition_sure = (TextView) condition
				.findViewById(R.id.tv_projects_condition_sure);
		tv_projects_orderbyinitial = (TextView) condition
				.findViewById(R.id.tv_projects_orderbyinitial);
		iv_projects_letter = (ImageView) condition
				.findViewById(R.id.iv_projects_letter);
		gv_project_list_letter = (GridView) condition
				.findViewById(R.id.gv_project_list_letter);
		rb_projects_underway = (RadioButton) condition
				.findViewById(R.id.rb_projects_underway);
		rb_projects_completed = (RadioButton) condition
				.findViewById(R.id.rb_projects_completed);
		ll_projects_star = (LinearLayout) condition
				.findViewById(R.id.ll_projects_star);
		iv_projects_star_checkbox = (ImageView) condition
				.findViewById(R.id.iv_projects_star_checkbox);
		rb_projects_createtime_desc = (RadioButton) condition
				.findViewById(R.id.rb_projects_createtime_desc);
		rb_projects_createtime_asc = (RadioButton) condition
				.findViewById(R.id.rb_projects_createtime_asc);
		rb_projects_completetime_desc = (RadioButton) condition
				.findViewById(R.id.rb_projects_completetime_desc);
		rb_projects_completetime_asc = (RadioButton) condition
				.findViewById(R.id.rb_projects_completetime_asc);
		
		tv_projects_condition_cancel.setOnClickListener(this);
		tv_projects_condition_sure.setOnClickListener(this);
		iv_projects_letter.setOnClickListener(this);
		rb_projects_underway.setOnClickListener(this);
		rb_projects_completed.setOnClickListener(this);
		rb_projects_createtime_desc.setOnClickListener(this);
		rb_projects_createtime_asc.setOnClickListener(this);
		rb_projects_completetime_desc.setOnClickListener(this);
		rb_projects_completetime_asc.setOnClickListener(this);
		
		//gridView初始化
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProjectOtherActivtiy.this,R.layout.item_project_letter,lettersArray);            
		gv_project_list_letter.setAdapter(adapter); 
		gv_project_list_letter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The first cell clears the letter filter (empty initial); any other cell,
				// including "其它", is sent as the initial unchanged. Only the field and label are
				// updated here, and nothing is fetched until Sure.
				String letter = (String) parent.getAdapter().getItem(position);
				
				if("所有*".equals(letter)){
					initial = "";
					tv_projects_orderbyinitial.setText("按首字母查询（所有*）");
				}else{
					initial = letter;
					tv_projects_orderbyinitial.setText("按首字母查询（"+initial+"）");
				}
				isProgressShowing = true;
				thispage = 1;
			}
		});
		
		// Full-screen popup with a transparent background and outside touches enabled, which lets
		// a tap outside the content dismiss it.
		popupWindow = new PopupWindow(condition, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}
	
	/** 显示Popwindow条件窗体并根据情况初始化数据  */
	private void showPopwindow(){
		// The star row is hidden every time the popup opens.
		ll_projects_star.setVisibility(View.GONE);
		
		//按首字母查询
		if (TextUtils.isEmpty(initial)) {
			tv_projects_orderbyinitial.setText("按首字母查询（所有*）");
		} else {
			tv_projects_orderbyinitial.setText("按首字母查询（" + initial + "）");
		}
		
		gv_project_list_letter.setClickable(true);
		gv_project_list_letter.setFocusable(true);
		
		//项目状态0：正在进行的项目 1：已结束的项目
		if(status==0){
			rb_projects_underway.setChecked(true);
			rb_projects_completed.setChecked(false);
			rb_projects_completetime_asc.setVisibility(View.GONE);
			rb_projects_completetime_desc.setVisibility(View.GONE);
		}else{
			rb_projects_underway.setChecked(false);
			rb_projects_completed.setChecked(true);
			rb_projects_completetime_asc.setVisibility(View.VISIBLE);
			rb_projects_completetime_desc.setVisibility(View.VISIBLE);
		}
		
		//排序方式 0:默认 1:项目创建时间降序 2:项目创建时间升序 3:项目结束时间降序 4:项目结束时间升序
		switch(ordertype){
		case 1:
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(true);
			break;
		case 2:
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(true);
			rb_projects_createtime_desc.setChecked(false);
			break;
		case 3:
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(true);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		case 4:
			rb_projects_completetime_asc.setChecked(true);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(false);
			break;
		default://默认是rb_projects_createtime_desc
			rb_projects_completetime_asc.setChecked(false);
			rb_projects_completetime_desc.setChecked(false);
			rb_projects_createtime_asc.setChecked(false);
			rb_projects_createtime_desc.setChecked(true);
			break;
		}
		
		// Focus is set just before showing so the popup can take input and key events.
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(iv_project_other_condition,0,0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Reads the row through the view's own adapter rather than projects, so the position is
		// taken as that adapter reports it.
		Project project = (Project) parent.getAdapter().getItem(position);
		// 进入项目详情
		Intent intent = new Intent(ProjectOtherActivtiy.this,
				TeamGroupDataActivity.class);
		intent.putExtra("teamgroupid", project.getId());// id
		// Type 0 marks the target group as a project.
		intent.putExtra("teamgrouptype", 0);// type=0项目
		intent.putExtra("teamgroupname", project.getName());//项目名称
		startActivity(intent);
	}
	
	/**
	 * Stops at 0. Example: a failed request for page 1 leaves 0, and the next load-more moves it
	 * back to 1.
	 */
	private void rebackThispage(){
		if(thispage>0){
			thispage--;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in getIntentInfo.
		unregisterReceiver(updateProjectBroadcastReceiver);
	}
	
	
	/** 项目列表广播接收器  */
	class UpdateProjectBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("ProjectOtherActivtiy_UpdateProjectBroadcastReceiver收到广播");
			if(intent!=null){
				// A missing type reads as -1 and matches no case, so such broadcasts are only
				// logged.
				int broadcasttype = intent.getIntExtra("broadcasttype", -1);
				UUID projectid = (UUID) intent.getSerializableExtra("projectid");
				
				switch(broadcasttype){
				// Removal walks indices from the end so that removing an item does not shift the
				// ones still to be checked; every row with a matching non-null id is removed.
				case 2://移除项目
					// Before the first page has loaded there are no rows to remove.
					if(adapter == null){
						break;
					}
					for(int i=adapter.getCount()-1; i>=0; i--){
						if(!GlobalUtil.isUUIDNull(adapter.getList().get(i).getId())
								&&adapter.getList().get(i).getId().equals(projectid)){
							LogUtil.i("存在");
							adapter.getList().remove(i);
						}
						
					}
					adapter.notifyDataSetChanged();
					break;
				// Renames every matching project in projects, then rebuilds the adapter from
				// projects so the new name shows; this creates an adapter even if none existed
				// yet.
				case 1://修改项目名称
					String name = intent.getStringExtra("name");
					for(Project p : projects){
						if(!GlobalUtil.isUUIDNull(p.getId())&&p.getId().equals(projectid)){
							p.setName(name);
						}
					}
					adapter = new ProjectListAdapter(ProjectOtherActivtiy.this,projects,listtype);
					rlv_project_other.setAdapter(adapter);
					
					break;
				}
				
			}
			
		}
		
	}
	

	
}
