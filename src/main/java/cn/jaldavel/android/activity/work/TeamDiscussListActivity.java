package cn.jaldavel.android.activity.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamDiscussAdapter;
import cn.jaldavel.android.activity.base.BaseChildActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class TeamDiscussListActivity extends BaseChildActivity implements AdapterView.OnItemClickListener{

	private TeamDiscussAdapter adapter;
	private ArrayList<TeamDiscuss> teamDiscussesArrayList = new ArrayList<TeamDiscuss>();
	private RefreshListView rlv_teamdiscuss_list_data;
	private TextView tv_teamdiscuss_list_nodata;
	private TeamDiscuss teamDiscuss;
	private UpdateTeamdiscussListReceiver updateTeamdiscussListReceiver;
	public static String Action_UpdateTeamdiscussReceiver = "TeamDiscussListActivity_UpdateTeamDiscussList";
	private UpdateUnReadReceiver updateUnReadReceiver;
	public static String Action_UpdateUnReadReceiver = "TeamDiscussListActivity_UpdateUnReadReceiver";

	private int thispage = 1;
	private int pagesize = 20;
	private boolean isfirstloading = true;
	
	
	@Override
	protected int getContentViewID() {
		return R.layout.layout_main_work;
	}

	@Override
	protected void initView() {
		rlv_teamdiscuss_list_data = (RefreshListView) findViewById(R.id.rlv_teamdiscuss_list_data);
		tv_teamdiscuss_list_nodata = (TextView) findViewById(R.id.tv_teamdiscuss_list_nodata);
		
	}

	@Override
	protected void getIntentInfo() {
		updateTeamdiscussListReceiver = new UpdateTeamdiscussListReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(Action_UpdateTeamdiscussReceiver);
		localIntentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateTeamdiscussListReceiver, localIntentFilter);
		
		updateUnReadReceiver = new UpdateUnReadReceiver();
		IntentFilter localIntentFilter1 = new IntentFilter();
		localIntentFilter1.addAction(Action_UpdateUnReadReceiver);
		localIntentFilter1.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateUnReadReceiver, localIntentFilter1);
	}

	@Override
	protected void setListener() {
		rlv_teamdiscuss_list_data.setOnItemClickListener(this);
		rlv_teamdiscuss_list_data.setOnRefreshListener(new RefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh(int actionTag) {
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH:
					teamDiscussesArrayList.clear();
					teamDiscussesArrayList.add(0, new TeamDiscuss());
					teamDiscussesArrayList.add(0, new TeamDiscuss());
					teamDiscussesArrayList.add(0, new TeamDiscuss());
					thispage = 1;
					break;
				case RefreshListView.ACTION_LOADMORE:
					thispage = thispage + 1;
					break;
				default:
					break;
				}
				getMyRelateDataFromWeb();
			}});
		
	}

	@Override
	protected void fillDatas() {
		getMyRelateDataFromDB();
	}

	@Override
	public void onClick(View v) {
		
	}
	
	
	/**
	 * 从数据库中加载相关数据
	 */
	private void getMyRelateDataFromDB(){
		UpdateLoadingAnimation(1);
		new Thread(new Runnable(){

			@Override
			public void run() {
				TeamDiscuss teamDiscuss = new TeamDiscuss(TeamDiscussListActivity.this);
				ArrayList<TeamDiscuss> tempDiscusses = teamDiscuss.find(0, 20, "lasttime desc", 0);
				Message msg = new Message();
				if(tempDiscusses == null || tempDiscusses.size() == 0){
					msg.what = 0;
				}else {
					msg.what = 1;
					msg.obj = tempDiscusses;
				}
				handler.sendMessage(msg);
			}
			}).start();
	}
	
	private void getMyRelateDataFromWeb() {
		lastpostion =0;
		if(isfirstloading)
			UpdateLoadingAnimation(1);
		tv_teamdiscuss_list_nodata.setVisibility(View.GONE);
		TeamDiscuss teamDiscuss = new TeamDiscuss(this);
		teamDiscuss.getTeamDiscussList(thispage,pagesize, new EntityBase.RequestCallbackListener(){

			@Override
			public void callBack(Object obj) {
				if(isfirstloading)
					UpdateLoadingAnimation(0);
				isfirstloading = false;
				rlv_teamdiscuss_list_data.onRefreshComplete();
				Bundle bundle = (Bundle) obj;
				if(bundle == null){
					Toast.makeText(TeamDiscussListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
					return;
				}
				boolean issuccess = bundle.getBoolean("issuccess");
				if(issuccess){
					ArrayList<TeamDiscuss> teamDiscussesArrayListTemp = (ArrayList<TeamDiscuss>) bundle.getSerializable("data");
					if(teamDiscussesArrayListTemp == null){
						Toast.makeText(TeamDiscussListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
					}else if(teamDiscussesArrayListTemp.size() == 0){
						if(thispage == 1){
							teamDiscussesArrayList.clear();
							teamDiscussesArrayList.add(0, new TeamDiscuss());
							teamDiscussesArrayList.add(0, new TeamDiscuss());
							teamDiscussesArrayList.add(0, new TeamDiscuss());
							adapter = new TeamDiscussAdapter(TeamDiscussListActivity.this, teamDiscussesArrayList, true);
							rlv_teamdiscuss_list_data.setAdapter(adapter);
							
							tv_teamdiscuss_list_nodata.setVisibility(View.VISIBLE);
							tv_teamdiscuss_list_nodata.setText("你的工作动态都会显示在这里，现在就试试为自己手头的工作创建一个任务，或为小组工作建立一个项目吧！");
						}else {
							Toast.makeText(TeamDiscussListActivity.this, "没有更多数据了", Toast.LENGTH_LONG).show();
						}
						
					}else{
						teamDiscussesArrayList.addAll(teamDiscussesArrayListTemp);
						adapter = new TeamDiscussAdapter(TeamDiscussListActivity.this, teamDiscussesArrayList, true);
						rlv_teamdiscuss_list_data.setAdapter(adapter);
						
						if (thispage == 1) {
							rlv_teamdiscuss_list_data.setSelection(0);
						} else {
							rlv_teamdiscuss_list_data.setSelection(teamDiscussesArrayList.size() - teamDiscussesArrayListTemp.size());
						}
					}
				}else {
					checkErrorCode(bundle, TeamDiscussListActivity.this);
				}
			}});
	}

	int lastpostion = 0;
	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int position,
			long id) {
		lastpostion = position;
		teamDiscuss = (TeamDiscuss) parent.getAdapter().getItem(position);
		switch (position) {
		case 1:
			 Intent intent = new Intent(TeamDiscussListActivity.this, TodoListActivity.class);
			 startActivity(intent);
			break;
		case 2:
			Intent intent1 = new Intent(TeamDiscussListActivity.this, TeamDiscussOtherActivity.class);
			intent1.putExtra("listtype", 0);
			intent1.putExtra("isrefresh", PullDataService.ATS_COUNT > 0 ? 1 : 0);
			startActivity(intent1);
			PullDataService.ATS_COUNT = 0;
			Intent intent2 = new Intent();
			intent2.setAction("MainActivity_UpdateUnReadReceiver");
			sendBroadcast(intent2);
			adapter.notifyDataSetChanged();
			break;
		case 3:
			Intent intent3 = new Intent(TeamDiscussListActivity.this, TeamDiscussOtherActivity.class);
			intent3.putExtra("listtype", 1);
			intent3.putExtra("isrefresh", PullDataService.REPLIES_COUNT > 0 ? 1 : 0);
			startActivity(intent3);
			PullDataService.REPLIES_COUNT = 0;
			Intent intent4 = new Intent();
			intent4.setAction("MainActivity_UpdateUnReadReceiver");
			sendBroadcast(intent4);
			adapter.notifyDataSetChanged();
			break;
		default:
			int isrefresh = 0;
			if(teamDiscuss.getLastbrowsetime() == null){
				isrefresh = GlobalUtil.isUUIDNull(teamDiscuss.getReplyid()) ? 0:1;
			}else{
				if(teamDiscuss.getLastbrowsetime().before(teamDiscuss.getLasttime())){
					isrefresh = 1;
				}
			}
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, 5);
			teamDiscuss.setLastbrowsetime(c.getTime());
			adapter.notifyDataSetChanged();
			updateUnReadItem();
			Intent i = new Intent(TeamDiscussListActivity.this, ChatActivity.class);
			i.putExtra("teamdiscussid", teamDiscuss.getPid());
			i.putExtra("datatype", teamDiscuss.getDatatype());
			i.putExtra("isrefresh", isrefresh);
			startActivity(i);
		}
		
	}

	private void updateUnReadItem() {
		boolean hasUnRead = false;
		if(teamDiscussesArrayList.size()>0){
			for(TeamDiscuss td : teamDiscussesArrayList){
				if(td.getLastbrowsetime()!=null&&td.getLastbrowsetime().before(td.getLasttime())){
					hasUnRead = true;
				}
			}
			Intent intent = new Intent();
			intent.setAction("MainActivity_UpdateUnReadReceiver");
			intent.putExtra("hasunread", hasUnRead);
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateTeamdiscussListReceiver);
		unregisterReceiver(updateUnReadReceiver);
	}

	
/**
 * 通知更新Broadcast类
 *
 */
class UpdateTeamdiscussListReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		int updatetype = intent.getIntExtra("updatetype", 0);
		UUID tempTeamDiscussid = null;
		TeamDiscuss tempTeamDiscuss;
		Reply reply;
		switch (updatetype) {
		case 0:
			thispage = 1;
			teamDiscussesArrayList.clear();
			getMyRelateDataFromDB();
			return;
		case 1:
			thispage = 1;
			teamDiscussesArrayList.clear();
			teamDiscussesArrayList.add(0, new TeamDiscuss());
			teamDiscussesArrayList.add(0, new TeamDiscuss());
			teamDiscussesArrayList.add(0, new TeamDiscuss());
			getMyRelateDataFromWeb();
			break;
		case 2:
			tempTeamDiscuss = (TeamDiscuss) intent.getSerializableExtra("teamdiscuss");
			for(int i = teamDiscussesArrayList.size() - 1;i>=0;i--){	
				TeamDiscuss teamDiscuss = teamDiscussesArrayList.get(i);
				if(GlobalUtil.isUUIDNull(teamDiscuss.getPid())){
					continue;
				}
				if(GlobalUtil.isUUIDNull(tempTeamDiscuss.getRepeatid()) || tempTeamDiscuss.getRepeatid().equals(tempTeamDiscuss.getPid())){
					if(teamDiscuss.getPid().equals(tempTeamDiscuss.getPid())){
						teamDiscussesArrayList.remove(i);
						break;
					}
				}else{
					if(GlobalUtil.isUUIDNull(teamDiscuss.getRepeatid())){
						continue;
					}else{
						if(teamDiscuss.getRepeatid().equals(tempTeamDiscuss.getRepeatid())){
							teamDiscussesArrayList.remove(i);
							break;
						}
					}
				}
			}
			teamDiscussesArrayList.add(3, tempTeamDiscuss);
			adapter = new TeamDiscussAdapter(TeamDiscussListActivity.this, teamDiscussesArrayList, true);
			rlv_teamdiscuss_list_data.setAdapter(adapter);
			rlv_teamdiscuss_list_data.setSelection(0);
			break;
		case 3:
			tempTeamDiscussid = (UUID) intent.getSerializableExtra("teamdiscussid");
			for(int i = teamDiscussesArrayList.size() - 1;i>=0;i--){	
				TeamDiscuss teamDiscuss = teamDiscussesArrayList.get(i);
				if(GlobalUtil.isUUIDNull(teamDiscuss.getPid())){
					continue;
				}
				if(teamDiscuss.getPid().equals(tempTeamDiscussid)){
					teamDiscussesArrayList.remove(i);
					break;
				}
			}
			for(int i = adapter.getList().size() - 1;i>=0;i--){	
				TeamDiscuss teamDiscuss = adapter.getList().get(i);
				if(GlobalUtil.isUUIDNull(teamDiscuss.getPid())){
					continue;
				}
				if(teamDiscuss.getPid().equals(tempTeamDiscussid)){
					adapter.getList().remove(i);
					adapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		case 4:
			tempTeamDiscussid = (UUID) intent.getSerializableExtra("teamdiscussid");
			reply = new Reply(TeamDiscussListActivity.this).findLastReply(tempTeamDiscussid);
			new TeamDiscuss(TeamDiscussListActivity.this).updateLastReply(tempTeamDiscussid, reply);
			TeamDiscuss td;
			for(int i = teamDiscussesArrayList.size() - 1;i>=0;i--){	
				td = teamDiscussesArrayList.get(i);
				if(GlobalUtil.isUUIDNull(td.getPid())){
					continue;
				}
				if(td.getPid().equals(tempTeamDiscussid)){
					if(reply == null){
						td.setReplyatuserid("");
						td.setReplycontent("");
						td.setReplyuserid(null);
						td.setReplyid(null);
					}else{
						td.setReplyatuserid(reply.getAtuids());
						td.setReplycontent(reply.getText());
						td.setReplyuserid(reply.getUid());
						td.setReplyid(reply.getPid());
					}
					break;
				}
			}
			for(int i = adapter.getList().size() - 1;i>=0;i--){	
				td = adapter.getList().get(i);
				if(GlobalUtil.isUUIDNull(td.getPid())){
					continue;
				}
				if(td.getPid().equals(tempTeamDiscussid)){
					if(reply == null){
						td.setReplyatuserid("");
						td.setReplycontent("");
						td.setReplyuserid(null);
						td.setReplyid(null);
					}else{
						td.setReplyatuserid(reply.getAtuids());
						td.setReplycontent(reply.getText());
						td.setReplyuserid(reply.getUid());
						td.setReplyid(reply.getPid());
					}
					adapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		case 5:
			Event event = (Event) intent.getSerializableExtra("event");
			for(int i = teamDiscussesArrayList.size() - 1;i>=0;i--){	
				td = teamDiscussesArrayList.get(i);
				if(GlobalUtil.isUUIDNull(td.getPid())){
					continue;
				}
				if(td.getPid().equals(event.getId())){
					td.setTitle(event.getTitle());
					break;
				}
			}
			for(int i = adapter.getList().size() - 1;i>=0;i--){	
				td = adapter.getList().get(i);
				if(GlobalUtil.isUUIDNull(td.getPid())){
					continue;
				}
				if(td.getPid().equals(event.getId())){
					td.setTitle(event.getTitle());
					adapter.notifyDataSetChanged();
					break;
				}
			}
		default:
			break;
		}
	}
	
}

class UpdateUnReadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}

	
	
	/**
	 * 处理消息异步显示数据
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			UpdateLoadingAnimation(0);
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				getMyRelateDataFromWeb();
				break;
			case 1:
				isfirstloading = false;
				ArrayList<TeamDiscuss> tempArrayList = (ArrayList<TeamDiscuss>) msg.obj;
				teamDiscussesArrayList.addAll(tempArrayList);
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				teamDiscussesArrayList.add(0, new TeamDiscuss());
				adapter = new TeamDiscussAdapter(TeamDiscussListActivity.this, teamDiscussesArrayList, true);
				rlv_teamdiscuss_list_data.setAdapter(adapter);
				
				if(lastpostion>=teamDiscussesArrayList.size()){
					lastpostion= 0;
				}else{
					rlv_teamdiscuss_list_data.setSelection(lastpostion);
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 通知主界面更新加载动画
	 */
	private void UpdateLoadingAnimation(int status) {
		Intent intent = new Intent();
		intent.putExtra("status", status);
		intent.setAction("MainActivity_UpdateAnimationReceiver");
		sendBroadcast(intent);
	}
	
	
	
}
