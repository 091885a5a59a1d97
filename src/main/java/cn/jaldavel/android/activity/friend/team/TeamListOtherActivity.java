/*
 * Shows a paged list of teams fetched from the server, with a popup that filters by initial
 * letter, an importance flag and creation-time order. Pull-to-refresh and load-more on the
 * RefreshListView adjust thispage and call fillDatas, which shows the list and calls
 * getTeamFromWeb. The callback of getTeamFromWeb appends each page to the shared teams list and
 * rebuilds the adapter. The popup is built on first use; its controls write initial, isImportant
 * and ordertype directly, and only the confirm button reloads from page one with them. Tapping a
 * row opens TeamGroupDataActivity for that team.
 */
package cn.jaldavel.android.activity.friend.team;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import cn.jaldavel.android.activity.adapter.TeamListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.model.EntityBase.RequestCallbackListener;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TeamListOtherActivity extends BaseBackActivity implements OnItemClickListener{

	private ImageButton ib_team_other_back;
	private ImageView iv_team_other_condition;//筛选
	private RefreshListView rlv_team_other_data;
	private List<Team> teams = new ArrayList<Team>();
	private TeamListAdapter adapter;
	private TextView tv_team_other_nodata;
	PopupWindow popupWindow;
	/**
	 * Sent with every request, passed to the adapter, and checked by showPopwindow to decide
	 * whether the importance row is shown; it stays 1 in this class, so that row stays hidden.
	 */
	private int type = 1;
	private TextView tv_teams_orderbyinitial;//按首字母查询
	private ImageView iv_teams_letter;//展开收起
	private GridView gv_teams_list_letter;
	private String[] lettersArray;
	/**
	 * Empty means no letter filter; otherwise it holds one grid entry other than the first, sent
	 * as-is with the request.
	 */
	private String initial = "";//筛选用字段
	private ImageView iv_teams_star_checkbox;//只看重要的
	private TextView tv_teams_condition_cancel;//取消
	private TextView tv_teams_condition_sure;//确定
	private RadioButton rb_teams_createtime_desc;//按时间倒序
	private RadioButton rb_teams_createtime_asc;//按时间正序
	private LinearLayout ll_teams_star;//只看重要布局
	private boolean isImportant = false;
	/**
	 * 0 asks for newest first and 1 for oldest first; these are the only values onClick sets.
	 */
	private int ordertype = 0;
	
	@Override
	protected int getContentViewID() {
		// The array must already be filled when initPopwindowCondition builds the letter grid's
		// adapter; its first entry stands for all letters and clears the filter.
		lettersArray = new String[]{"所有*","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","其它"};
		return R.layout.activity_team_list_other;
	}
	@Override
	protected void initView() {
		ib_team_other_back = (ImageButton) findViewById(R.id.ib_team_other_back);
		iv_team_other_condition = (ImageView) findViewById(R.id.iv_team_other_condition);
		rlv_team_other_data = (RefreshListView) findViewById(R.id.rlv_team_other_data);
		tv_team_other_nodata = (TextView) findViewById(R.id.tv_team_other_nodata);
		isProgressShowing = true;//默认显示加载框
	}
	
	@Override
	protected void setListener() {
		ib_team_other_back.setOnClickListener(this);
		iv_team_other_condition.setOnClickListener(this);
		rlv_team_other_data.setOnItemClickListener(this);
		rlv_team_other_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(int actionTag) {
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH://下拉刷新，从第一页重新加载
					// Refresh restarts at page one and empties teams, so the callback's append
					// rebuilds the list from scratch.
					thispage = 1;
					teams.clear();
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE://加载下一页
					// The page is advanced before the request; rebackThispage undoes it if that
					// page fails or comes back empty.
					thispage = thispage+1;
					fillDatas();
					break;
				}
				
			}
		}, teams.size());
	}
	/**
	 * 1-based page counter, also read by the callback to tell a first page from later ones.
	 */
	int thispage = 1;
	int pagesize = 20;
	@Override
	protected void getIntentInfo() {
	}
	/**
	 * Steps back one page but never below 1, e.g. a failed load of page 3 leaves thispage at 2, so
	 * the next load-more asks for page 3 again.
	 */
	private void rebackThispage(){
		if(thispage>1){
			thispage--;
		}
	}
	@Override
	protected void fillDatas() {
		rlv_team_other_data.setVisibility(View.VISIBLE);
		tv_team_other_nodata.setVisibility(View.GONE);
		getTeamFromWeb();
	}
	
	private void getTeamFromWeb(){
		// The dialog is cancelable, and the callback dismisses it first, whatever the result.
		progressDialog = ProgressDialog.show(TeamListOtherActivity.this, "","正在加载...", true, true);
		// isImportant is sent as 1 when set and as -1 when not.
		new Team(this).getTeamList(thispage, pagesize, type, !isImportant?-1:1, initial, ordertype, new RequestCallbackListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void callBack(Object obj) {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				// Ends the list's refresh or load-more indicator on every path, failures included.
				rlv_team_other_data.onRefreshComplete();
				Bundle bundle = (Bundle) obj;
				if(bundle == null){
					rebackThispage();
					Toast.makeText(TeamListOtherActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				if(bundle.getBoolean("issuccess")){
					List<Team> _data = (List<Team>) bundle.getSerializable("data");
					if(_data==null){
						Toast.makeText(TeamListOtherActivity.this, "数据异常", Toast.LENGTH_LONG).show();
						return;
					}
					if(_data.size() == 0){
						// An empty first page swaps the list for the placeholder text; an empty
						// later page only reverts the page count and shows a toast.
						if(thispage == 1){
							rlv_team_other_data.setVisibility(View.GONE);
							tv_team_other_nodata.setVisibility(View.VISIBLE);
							tv_team_other_nodata.setText("还在单枪匹马的埋头苦干？你out啦…同事之间无障碍的交流协作和经验共享才能保持最高效的进步，赶快邀请志同道合的同事一起组团吧！");
						}else{
							rebackThispage();
							Toast.makeText(TeamListOtherActivity.this, "暂无更多数据", Toast.LENGTH_LONG).show();
						}
					}else{
						teams.addAll(_data);
						// A new adapter is built over the whole accumulated list for each page
						// rather than updating the old one.
						adapter = new TeamListAdapter(TeamListOtherActivity.this, teams,type);
						rlv_team_other_data.setAdapter(adapter);
						// Scrolls to the first newly added row: with 20 rows already shown and 20
						// arriving, teams.size() is 40 and the selection is row 20; after a
						// refresh it is 0.
						rlv_team_other_data.setSelection(teams.size()-_data.size());
					}
				}else{
					rebackThispage();
					// On a reported failure the page is reverted and the bundle goes to the
					// inherited error handler.
					checkErrorCode(bundle, TeamListOtherActivity.this);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ib_team_other_back:
			finish();
			break;
		case R.id.iv_team_other_condition:
			// The popup and its views are created once and then reused, so later openings rely on
			// showPopwindow to resync the widgets with the fields.
			if(popupWindow==null){
				initPopwindowCondition();
			}
			showPopwindow();
			break;
		// Cancel only hides the popup; letter, importance and order choices made in it are already
		// in the fields and take effect on the next load.
		case R.id.tv_teams_condition_cancel:
			if(popupWindow!=null){
				popupWindow.dismiss();
			}
			break;
		case R.id.tv_teams_condition_sure:
			if(popupWindow!=null){
				popupWindow.dismiss();
			}
			// Confirm restarts from page one with an empty list, so the new filters apply to the
			// whole result.
			isProgressShowing = true;
			thispage = 1;
			teams.clear();
			fillDatas();
			break;
		case R.id.iv_teams_letter:
			if(gv_teams_list_letter.getVisibility() == View.VISIBLE){
				gv_teams_list_letter.setVisibility(View.GONE);
				iv_teams_letter.setBackgroundResource(R.drawable.expand);
			}else{
				iv_teams_letter.setBackgroundResource(R.drawable.stowed);
				gv_teams_list_letter.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ll_teams_star:
			if(isImportant){
				isImportant = false;
				iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou);
			}else{
				isImportant = true;
				iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou_press);
			}
			break;
		// The radio buttons only record the order; nothing reloads until confirm.
		case R.id.rb_teams_createtime_desc:
			ordertype = 0;
			break;
		case R.id.rb_teams_createtime_asc:
			ordertype = 1;
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is looked up through the parent's adapter at the clicked position.
		Team clickedteam = (Team) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, TeamGroupDataActivity.class);
		intent.putExtra("teamgroupid", clickedteam.getId());
		// A fixed 1 is sent here, independent of the type field.
		intent.putExtra("teamgrouptype", 1);
		intent.putExtra("teamgroupname", clickedteam.getName());
		startActivity(intent);
	}
	private void initPopwindowCondition(){
		View popView = View.inflate(this , R.layout.layout_condition_teams,null);
		tv_teams_condition_cancel = (TextView) popView.findViewById(R.id.tv_teams_condition_cancel);
		tv_teams_condition_sure = (TextView) popView.findViewById(R.id.tv_teams_condition_sure);
		tv_teams_orderbyinitial = (TextView) popView.findViewById(R.id.tv_teams_orderbyinitial);
		iv_teams_letter = (ImageView) popView.findViewById(R.id.iv_teams_letter);
		gv_teams_list_letter = (GridView) popView.findViewById(R.id.gv_team_list_letter);
		ll_teams_star = (LinearLayout) popView.findViewById(R.id.ll_teams_star);
		iv_teams_star_checkbox = (ImageView) popView.findViewById(R.id.iv_teams_star_checkbox);
		rb_teams_createtime_desc = (RadioButton) popView.findViewById(R.id.rb_teams_createtime_desc);
		rb_teams_createtime_asc = (RadioButton) popView.findViewById(R.id.rb_teams_createtime_asc);
		
		tv_teams_condition_cancel.setOnClickListener(this);
		tv_teams_condition_sure.setOnClickListener(this);
		iv_teams_letter.setOnClickListener(this);
		ll_teams_star.setOnClickListener(this);
		rb_teams_createtime_desc.setOnClickListener(this);
		rb_teams_createtime_asc.setOnClickListener(this);
		
		ArrayAdapter<String> localArrayAdapter1 = new ArrayAdapter<String>(this,R.layout.item_project_letter, lettersArray);
		gv_teams_list_letter.setAdapter(localArrayAdapter1);
		gv_teams_list_letter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,View paramView, int paramInt, long paramLong){
				// Picking a letter only stores it and updates the label; the grid stays open and
				// no request is made.
				String _selected = (String) paramAdapterView.getAdapter().getItem(paramInt);
				if("所有*".equals(_selected)){
					initial = "";
					tv_teams_orderbyinitial.setText("按首字母查询（所有*）");
				}else{
					initial = _selected;
					tv_teams_orderbyinitial.setText("按首字母查询（"+initial+"）");
				}
			}
		});
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// A transparent background, together with outside-touchable, lets a touch outside the
		// popup dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}
	
	/**
	 * Copies the stored filter state back into the popup's widgets each time it opens, so the
	 * labels, checkbox and buttons match initial, isImportant and ordertype.
	 */
	private void showPopwindow(){
		//初始化界面
		if(TextUtils.isEmpty(initial)){
			tv_teams_orderbyinitial.setText("按首字母查询（所有*）");
		}else{
			tv_teams_orderbyinitial.setText("按首字母查询（"+initial+"）");
		}
		if(isImportant){
			iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou_press);
		}else{
			iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou);
		}
		if(type == 0){
			ll_teams_star.setVisibility(View.VISIBLE);
		}else{
			ll_teams_star.setVisibility(View.GONE);
		}
		// Values 1 and 2 check the ascending button, 3 and 4 clear both buttons, and any other
		// value, including the default 0, checks the descending button.
		switch (ordertype) {
		case 1:
			rb_teams_createtime_asc.setChecked(true);
			rb_teams_createtime_desc.setChecked(false);
			break;
		case 2:
			rb_teams_createtime_asc.setChecked(true);
			rb_teams_createtime_desc.setChecked(false);
			break;
		case 3:
			rb_teams_createtime_asc.setChecked(false);
			rb_teams_createtime_desc.setChecked(false);
			break;
		case 4:
			rb_teams_createtime_asc.setChecked(false);
			rb_teams_createtime_desc.setChecked(false);
			break;
		default:
			rb_teams_createtime_asc.setChecked(false);
			rb_teams_createtime_desc.setChecked(true);
			break;
		}
		// Focus is set before showing, so the popup's controls and the back key reach it rather
		// than the activity.
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(iv_team_other_condition,0,0);
	}
}
