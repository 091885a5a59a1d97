package cn.jaldavel.android.activity.work;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TodoListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.RepeatType;
import cn.jaldavel.android.model.ToDo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;

/**
 * 待办事项
 */
public class TodoListActivity extends BaseBackActivity implements android.widget.AdapterView.OnItemClickListener {

	/**
	 * 待办事项列表
	 */
	private ArrayList<ToDo> toDos = new ArrayList<ToDo>();
	
	/**
	 * 重复工作列表
	 */
	private ArrayList<ToDo> repeatToDos = new ArrayList<ToDo>();
	
	//--------控件----------
	//返回按钮
	private ImageButton ib_todo_list_back;
	//工作筛选按钮
	private RelativeLayout rl_todo_list_pick;
	//List列表
	private RefreshListView rlv_todo_list_data;
	//Adapter
	private TodoListAdapter adapter;
	//标题
	private TextView tv_todos_title;
	//无数据提示
	private TextView tv_todo_list_nodata;
	//发现联系人
	private TextView tv_todo_list_relations;
	//--------控件----------
	
	//跳转页
	private int thispage = 1;
	//每页记录数量
	private int pagesize = 20;
	//最后索引
	private int lastItemIndex = 0;
	
	//筛选弹窗
	PopupWindow popupWindow;
	
	//----筛选控件----
	//取消按钮
	private TextView tv_todos_condition_cancel;
	//确定按钮
	private TextView tv_todos_condition_sure;
	//重复事项按钮
	private RelativeLayout rl_todos_repeat;
	//重复选择标识
	private ImageView iv_todos_repeat;
	//重复工作是否选中标识
	private boolean isRepeat = false;
	//进行中按钮
	private RadioButton rb_todos_underway;
	//已完成按钮
	private RadioButton rb_todos_completed;
	//----筛选控件----

	//----数据----
	//任务、活动、工作
	private ToDo toDo;
	//用户
	User user;
	//---Broadcast
	public static final String	Action_NotifyBroadcast	=  "TodoListActivity_NotifyBroadcast";
	//广播
	private NotifyBroadcast notifyBroadcast;
	//状态
	private int status = 0;
	//打开筛选时的状态
	private int lastStatus = 0;
	//排序类型
	private int ordertype = 0;
	//----数据----
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_todo_list;
	}
	
	@Override
	protected void getIntentInfo() {
		//用户
		user = (User)getIntent().getSerializableExtra("user");
	}

	@Override
	protected void initView() {
		
		ib_todo_list_back = (ImageButton)findViewById(R.id.ib_todo_list_back);
		rl_todo_list_pick = (RelativeLayout)findViewById(R.id.rl_todo_list_pick);
		rlv_todo_list_data = (RefreshListView)findViewById(R.id.rlv_todo_list_data);
		tv_todo_list_nodata = (TextView)findViewById(R.id.tv_todo_list_nodata);
		tv_todo_list_relations = (TextView)findViewById(R.id.tv_todo_list_relations);
		tv_todos_title = (TextView)findViewById(R.id.tv_todos_title);
		
		//广播
		notifyBroadcast = new NotifyBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Action_NotifyBroadcast);
		// The receiver is registered here and unregistered in onDestroy; any broadcast with this
		// action triggers a full silent reload.
		intentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, notifyBroadcast, intentFilter);
	}

	@Override
	protected void setListener() {
		ib_todo_list_back.setOnClickListener(this);
		rl_todo_list_pick.setOnClickListener(this);
		rlv_todo_list_data.setOnItemClickListener(this);
		tv_todo_list_relations.setOnClickListener(this);
		rlv_todo_list_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh(int actionTag) {
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH:
					//下拉刷新
					isRepeat = false;
					toDos.clear();
					isProgressShowing = false;
					thispage = 1;
					lastItemIndex = 0;
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE:
					//加载下一页，进行中时不分页
					if(status == 0){
						break;
					}
					thispage++;
					// Remembers where the new page will start so that, after the adapter is
					// rebuilt, the list scrolls to the first new row; with 20 rows loaded,
					// selection goes to index 20.
					lastItemIndex = toDos.size();
					isProgressShowing = false;
					fillDatas();
					break;
				default:
					break;
				}
				
			}
		},toDos.size());
		//第一次加载
		isProgressShowing = true;
	}
	
	/**
	 * Undoes a page increment when a request fails or returns nothing, so the next load-more asks
	 * for the same page again; it never goes below 0.
	 */
	private void rebackThispage(){
		if(thispage > 0){
			thispage--;
		}
	}

	@Override
	protected void fillDatas() {
		
		if(user != null){
			//标题
			setTitle();
			tv_todo_list_relations.setVisibility(View.GONE);
		}
		
		tv_todo_list_nodata.setVisibility(View.GONE);
		rlv_todo_list_data.setVisibility(View.VISIBLE);
		
		//如果是进行中，则不允许分页
		rlv_todo_list_data.setIsNotPull(status == 0?true:false);
		
		//进度条
		if(isProgressShowing){
			progressDialog = ProgressDialog.show(TodoListActivity.this, "", "正在加载，请稍候...", true, true);
		}
		ToDo toDo = new ToDo();
		// Requests one page for the current enterprise id, optionally filtered by the viewed
		// user's id, with the current status and sort order; the result arrives later in callBack.
		toDo.getTodoList(User.getInstance().getEid(), 
				thispage, 
				pagesize,
				user == null?null:user.getId(), 
				status, 
				ordertype, 
				new EntityBase.RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						
						// The dialog and the refresh indicator are closed before any branch, so
						// they are reset for every outcome, including failures.
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						rlv_todo_list_data.onRefreshComplete();
						
						Bundle param = (Bundle)obj;
						if(param == null){
							Toast.makeText(TodoListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							rebackThispage();
							return;
						}
						
						//是否调用成功
						boolean issuccess = param.getBoolean("issuccess");
						if(issuccess){
							@SuppressWarnings("unchecked")
							ArrayList<ToDo> lists = (ArrayList<ToDo>)param.getSerializable("data");
							if(lists == null){
								Toast.makeText(TodoListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								rebackThispage();
								return;
							}else if(lists.size() == 0){
								// An empty first page shows the empty-state text; an empty later
								// page only means the end was reached, so a toast is shown and the
								// page number is stepped back.
								if(thispage == 1){
									//第一页时显示
									disposeEmptyList();
								}else{
									Toast.makeText(TodoListActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
									rebackThispage();
								}
								return;
							}
							
							//数据赋值
							toDos.addAll(lists);
							adapter = new TodoListAdapter(TodoListActivity.this, toDos, status, ordertype);
							rlv_todo_list_data.setAdapter(adapter);
							rlv_todo_list_data.setSelection(lastItemIndex);
							adapter.notifyDataSetChanged();
							
							if(adapter.getList().size() == 0){
								disposeEmptyList();
							}
							
						}else{
							//后台错误信息输出
							checkErrorCode(param, TodoListActivity.this);
							rebackThispage();
						}
						
					}
					
				});
	}
	
	/**
	 * 处理空数据
	 */
	private void disposeEmptyList(){
		// The message depends on status and on whether the list belongs to the current user or to
		// someone else.
		tv_todo_list_nodata.setVisibility(View.VISIBLE);
		rlv_todo_list_data.setVisibility(View.GONE);
		if(status == 0){
			if(user == null){
				tv_todo_list_nodata.setText("天哪，太不可思议了，你居然完成了所有工作！休息一下，或者为自己接下来的工作创建一个任务吧。");
			}else{
				tv_todo_list_nodata.setText("还没有给Ta安排工作哦，试着将任务、活动分配给Ta吧!");
			}
		}else{
			tv_todo_list_nodata.setText("已经完成的工作记得要及时设置“已完成”哦!");
		}
	}
	/**
	 * 截取用户名，超出长度的部分去掉
	 */
	private String getUserName(String username){
		// Copies characters until the running count from GlobalUtil.getTextCount exceeds 8; the
		// character that crosses the limit is still kept. If each character counted 2, the sums
		// run 2, 4, 6, 8, 10 and five characters are returned.
		StringBuffer sBuffer = new StringBuffer();
		int sum=0;
		for(int i=0;i<username.length() && sum <= 8;i++){
			int c=GlobalUtil.getTextCount(String.valueOf(username.charAt(i)));
			sum+=c;
			sBuffer.append(username.charAt(i));
		}
		return sBuffer.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_todo_list_back:
			finish();
			break;
		case R.id.tv_todo_list_relations:
			//跳转到发现联系人画面
			Intent intent = new Intent(TodoListActivity.this, RelationActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_todo_list_pick:
			//筛选
			if(popupWindow == null){
				//初始化popwindow
				initPopwindowCondition();
			}
			//显示popwindow
			showPopwindow();
			break;
		case R.id.tv_todos_condition_cancel:
			//取消按钮
			if(popupWindow != null){
				popupWindow.dismiss();
			}
			status = lastStatus;
			if(toDos.isEmpty()){
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				isProgressShowing = true;
				thispage = 1;
				lastItemIndex = 0;
				fillDatas();
			}
			break;
		case R.id.tv_todos_condition_sure:
			if(popupWindow != null){
				popupWindow.dismiss();
			}
			// Confirming applies the chosen status by reloading from page 1; repeating items are
			// dropped and their check mark is reset.
			isRepeat = false;
			iv_todos_repeat.setBackgroundResource(R.drawable.duigou);
			isProgressShowing = true;
			toDos.clear();
			thispage = 1;
			lastItemIndex = 0;
			fillDatas();
			break;
		case R.id.rb_todos_underway:
			// The radio buttons change status at once and clear both lists, but nothing loads
			// until confirm or cancel; the repeat option appears only for in-progress items.
			status = 0;
			isRepeat = false;
			rb_todos_underway.setChecked(true);
			rb_todos_completed.setChecked(false);
			repeatToDos.clear();
			toDos.clear();
			thispage = 1;
			rl_todos_repeat.setVisibility(View.VISIBLE);
			ordertype = 0;
			break;
		case R.id.rb_todos_completed:
			status = 1;
			isRepeat = false;
			rb_todos_underway.setChecked(false);
			rb_todos_completed.setChecked(true);
			repeatToDos.clear();
			toDos.clear();
			rl_todos_repeat.setVisibility(View.GONE);
			thispage = 1;
			ordertype = 0;
			break;
		case R.id.rl_todos_repeat:
			if(popupWindow != null){
				popupWindow.dismiss();
			}
			// Toggles the repeat option: turning it off removes the items added earlier, and
			// turning it on fetches them and puts them at the top of the list.
			if(isRepeat){
				//重复项隐藏
				isRepeat = false;
				iv_todos_repeat.setBackgroundResource(R.drawable.duigou);
				//移除重复项
				removeRepeatTodos();
			}else{
				//重复项显示
				isRepeat = true;
				repeatToDos.clear();
				iv_todos_repeat.setBackgroundResource(R.drawable.duigou_press);
				//获取重复项
				getRepeatTodos();
			}
			break;
		default:
			break;
		}
	}
	
	private void setTitle(){
		if(user == null){
			return;
		}
		
		if(status == 0){
			tv_todos_title.setText(getUserName(user.getName()) + "的待办事项");
		}else{
			tv_todos_title.setText(getUserName(user.getName()) + "的已完成事项");
		}
		
	}
	
	/**
	 * 移除重复项
	 */
	private void removeRepeatTodos(){
		toDos.removeAll(repeatToDos);
		adapter = new TodoListAdapter(TodoListActivity.this, toDos, status, ordertype);
		rlv_todo_list_data.setAdapter(adapter);
		rlv_todo_list_data.setSelection(lastItemIndex);
		adapter.notifyDataSetChanged();
		if(adapter.getList().size() == 0){
			disposeEmptyList();
		}
		repeatToDos.clear();
	}
	
	/**
	 * 获取重复项
	 */
	private void getRepeatTodos(){
		tv_todo_list_nodata.setVisibility(View.GONE);
		rlv_todo_list_data.setVisibility(View.VISIBLE);
		//进度条
		progressDialog = ProgressDialog.show(TodoListActivity.this, "", "正在加载，请稍候...", true, true);
		ToDo toDo = new ToDo();
		// Fetches repeating items for the current user's enterprise id and user id, not for the
		// viewed user.
		toDo.getRepeatTodos(
				User.getInstance().getEid(), 
				User.getInstance().getId(), 
				null,
				new EntityBase.RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						rlv_todo_list_data.onRefreshComplete();
						
						Bundle param = (Bundle)obj;
						if(param == null){
							Toast.makeText(TodoListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
							rebackThispage();
							return;
						}
						
						//是否调用成功
						boolean issuccess = param.getBoolean("issuccess");
						if(issuccess){
							@SuppressWarnings("unchecked")
							ArrayList<ToDo> lists = (ArrayList<ToDo>)param.getSerializable("data");
							if(lists == null){
								Toast.makeText(TodoListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
								rebackThispage();
								return;
							}else if(lists.size() == 0){
								// An empty result leaves the list as it is, with no message.
								return;
							}
							
							//数据赋值
							repeatToDos.addAll(lists);
							toDos.addAll(0, lists);
							
							adapter = new TodoListAdapter(TodoListActivity.this, toDos, status, ordertype);
							rlv_todo_list_data.setAdapter(adapter);
							rlv_todo_list_data.setSelection(lastItemIndex);
							adapter.notifyDataSetChanged();
							
							if(adapter.getList().size() == 0){
								disposeEmptyList();
							}
							
						}else{
							//后台错误信息输出
							checkErrorCode(param, TodoListActivity.this);
							rebackThispage();
						}
						
					}
					
				});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The item is resolved through the adapter attached to the clicked view at the given
		// position, not through the adapter field.
		Adapter adapter = (Adapter)parent.getAdapter();
		toDo = (ToDo)adapter.getItem(position);
		
		goTodoDetail();
	}
	
	/**
	 * 跳转到团队详细画面
	 */
	private void goTodoDetail(){
		if(toDo == null){
			Toast.makeText(TodoListActivity.this, "待办事项为空", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Opens the discussion screen for the item's pid and data type; the last argument is true
		// for any repeat type other than RepeatType.No.
		GlobalUtil.startTeamDiscussChatActivity(TodoListActivity.this, toDo.getPid(), toDo.getDatatype(), toDo.getRepeattype() == RepeatType.No?false:true);
	}
	
	/**
	 * 初始化popwindow
	 */
	private void initPopwindowCondition() {
		//布局
		View view = View.inflate(TodoListActivity.this, R.layout.layout_condition_todos, null);
		//按钮初始化
		tv_todos_condition_cancel = (TextView)view.findViewById(R.id.tv_todos_condition_cancel);
		tv_todos_condition_sure = (TextView)view.findViewById(R.id.tv_todos_condition_sure);
		rl_todos_repeat = (RelativeLayout)view.findViewById(R.id.rl_todos_repeat);
		iv_todos_repeat = (ImageView)view.findViewById(R.id.iv_todos_repeat);
		rb_todos_underway = (RadioButton)view.findViewById(R.id.rb_todos_underway);
		rb_todos_completed = (RadioButton)view.findViewById(R.id.rb_todos_completed);
		//事件
		tv_todos_condition_cancel.setOnClickListener(TodoListActivity.this);
		tv_todos_condition_sure.setOnClickListener(TodoListActivity.this);
		rl_todos_repeat.setOnClickListener(TodoListActivity.this);
		rb_todos_underway.setOnClickListener(TodoListActivity.this);
		rb_todos_completed.setOnClickListener(TodoListActivity.this);
		//popwindow初始化
		popupWindow = new PopupWindow(
				view,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// A background drawable is set so that, together with outside touch and focus, a tap
		// outside closes the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		
	}
	
	/**
	 * 显示popwindow
	 */
	private void showPopwindow(){
		// Saves the status in effect when the popup opens, so cancel can restore it after the
		// radio buttons have changed it.
		lastStatus = status;
		if(isRepeat){
			iv_todos_repeat.setBackgroundResource(R.drawable.duigou_press);
		}else{
			iv_todos_repeat.setBackgroundResource(R.drawable.duigou);
		}
		if(status == 0){
			rb_todos_underway.setChecked(true);
			rb_todos_completed.setChecked(false);
			rl_todos_repeat.setVisibility(View.VISIBLE);
		}else{
			rb_todos_underway.setChecked(false);
			rb_todos_completed.setChecked(true);
			rl_todos_repeat.setVisibility(View.GONE);
		}
		
		// The popup is anchored below the filter button with no offset.
		popupWindow.showAsDropDown(rl_todo_list_pick, 0, 0);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(notifyBroadcast);
		super.onDestroy();
	}
	
	/**
	 * 广播，收到后刷新待办事项
	 */
	class NotifyBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			isRepeat = false;
			isProgressShowing = false;
			// A received broadcast drops repeating items and reloads page 1 without the progress
			// dialog.
			toDos.clear();
			thispage = 1;
			lastItemIndex = 0;
			fillDatas();
		}
		
	}

}
