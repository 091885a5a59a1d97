/*
 * Shows one of two message lists (mentions of the user, or replies to the user), picked by the
 * "listtype" intent extra. The first load reads a local cache on a worker thread and hands the
 * rows to a Handler on the UI thread. That Handler falls back to, or follows up with, a paged
 * network request. Pull-to-refresh and load-more go straight to the network by clearing
 * isfirstloading. A broadcast receiver, registered in getIntentInfo and unregistered in onDestroy,
 * lets other screens reload, patch or remove rows in the shared teamDiscussesArrayList.
 */
package cn.jaldavel.android.activity.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamDiscussAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.InviteActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.TeamDiscuss;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * 一起聊消息
 */
public class TeamDiscussOtherActivity extends BaseBackActivity implements AdapterView.OnItemClickListener{

	//定义广播
	public static String Action_UpdateTeamdiscussReceiver ="TeamDiscussOtherActivity_UpdateTeamDiscussList";
	/**
	 * Created and registered in getIntentInfo; onDestroy unregisters this same instance, so it
	 * must not be replaced in between.
	 */
	private UpdateTeamdiscussListReceiver updateTeamdiscussListReceiver;

	private ImageButton ib_teamdiscuss_other_back;//返回
	private ImageView iv_teamdiscuss_other_loading;//加载动画
	private TextView tv_teamdiscuss_other_title;//标题
	/**
	 * Pull-to-refresh list whose OnRefreshListener drives paging; onRefreshComplete must be called
	 * after each request to end its refresh state.
	 */
	private RefreshListView rlv_teamdiscuss_other_data;
	private TextView tv_teamdiscuss_other_nodata;//空数据说明
	private TeamDiscussAdapter adapter;
	//适配器数据
	private TeamDiscuss teamDiscuss;
	/**
	 * Backing list shared by every load path and the receiver; each network page is appended to
	 * it, and refreshes clear it before reloading.
	 */
	private ArrayList<TeamDiscuss> teamDiscussesArrayList=new ArrayList<TeamDiscuss>();
	//分页开始
	private int thispage=1;
	/**
	 * Page size sent with each network request; the cache queries use a literal 20 instead.
	 */
	private int pagesize=20;
	//首次加载
	private boolean isfirstloading=true;
	//列表类型
	private int listtype=0;//0:@我   1:回复我
	/**
	 * Read from the intent; when 1, a successful cache load is followed by a network reload that
	 * replaces the cached rows.
	 */
	private int isrefresh=0;// 是否需要刷新

	@Override
	protected int getContentViewID() {
		return R.layout.activity_teamdiscuss_other;
	}

	@Override
	protected void initView() {
		ib_teamdiscuss_other_back=(ImageButton)findViewById(R.id.ib_teamdiscuss_other_back);
		
		iv_teamdiscuss_other_loading=(ImageView)findViewById(R.id.iv_teamdiscuss_other_loading);
		tv_teamdiscuss_other_title=(TextView)findViewById(R.id.tv_teamdiscuss_other_title);
		rlv_teamdiscuss_other_data=(RefreshListView)findViewById(R.id.rlv_teamdiscuss_other_data);
		tv_teamdiscuss_other_nodata=(TextView)findViewById(R.id.tv_teamdiscuss_other_nodata);
	}

	@Override
	protected void getIntentInfo() {
		Intent intent=getIntent();
		// Any value other than 0 selects the reply list, both for the title here and for the
		// branch taken in fillDatas.
		listtype=intent.getIntExtra("listtype", 0);
		isrefresh=intent.getIntExtra("isrefresh", 0);
		
		// Base-class flag; it stays true for the initial load and is set false once the user pulls
		// to refresh or loads more.
		isProgressShowing=true;
		
		if (listtype==0) {
			// This method reads views, so initView must already have run or these calls throw a
			// NullPointerException.
			tv_teamdiscuss_other_title.setText(getResources().getString(R.string.atme));
		}else{
			tv_teamdiscuss_other_title.setText(getResources().getString(R.string.replyme));
		}
		
		updateTeamdiscussListReceiver = new UpdateTeamdiscussListReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(Action_UpdateTeamdiscussReceiver);
		// The priority only affects ordered broadcasts, where this receiver gets the intent before
		// receivers with lower priority.
		localIntentFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, updateTeamdiscussListReceiver, localIntentFilter);
		
		// Loaded here because updateAnimation uses this field; calling updateAnimation before
		// getIntentInfo would start a null animation.
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}
	

	@Override
	protected void setListener() {
		ib_teamdiscuss_other_back.setOnClickListener(this);
		rlv_teamdiscuss_other_data.setOnItemClickListener(this);
		rlv_teamdiscuss_other_data.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(int actionTag) {
				// Clearing isfirstloading here makes fillDatas skip the cache and hit the network
				// for every user-driven refresh.
				isProgressShowing=false;
				isfirstloading=false;
				switch (actionTag) {
				case RefreshListView.ACTION_REFRESH://下拉刷新
					// A pull-down restarts at page 1 with an empty list, so the network result
					// fully replaces what was shown.
					teamDiscussesArrayList.clear();
					thispage=1;
					fillDatas();
					break;
				case RefreshListView.ACTION_LOADMORE://上拉加载更多
					// Load-more keeps the existing rows and requests the next page; the callback
					// appends the result. With thispage at 2 and pagesize 20, the request covers
					// the 21st to 40th items.
					thispage++;
					fillDatas();
					break;
				}
				
			}
		});
	}
	

	@Override
	protected void fillDatas() {
		// Four-way dispatch on two flags: the list type picks mentions or replies, and
		// isfirstloading picks cache or network.
		if (listtype==0) {
			if (isfirstloading) {
				getAtMeFromDB();
			}else{
				getAtMeFromWeb();
			}
		}else{
			if (isfirstloading) {
				getReplyMeFromDB();
			}else{
				getReplyMeFromWeb();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_teamdiscuss_other_back:
			finish();
			break;
		}
	}
	
	/**
	 * 从缓存获取@我列表
	 */
	private void getAtMeFromDB() {
		if (isfirstloading) {
			updateAnimation(1);
		}
		
		// The cache query runs off the UI thread; its result reaches atmeHandler, which touches
		// the views on the thread that created the handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg=new Message();
				// Reads up to 20 cached rows, newest lasttime first; the final argument picks the
				// list kind, 1 here and 2 in the reply variant.
				ArrayList<TeamDiscuss> tempArrayList=new TeamDiscuss(TeamDiscussOtherActivity.this).find(0, 20, "lasttime desc", 1);//获取@我
				if (tempArrayList==null || tempArrayList.size()==0) {//无数据
					// what=0 makes the handler fall back to the network; what=1 carries the rows
					// in obj.
					msg.what=0;
				}else{//有数据
					msg.what=1;
					msg.obj=tempArrayList;
				}
				atmeHandler.sendMessage(msg);
			}
		}).start();
		
	}
	
	/**
	 * 从网络获取@我列表
	 */
	private void getAtMeFromWeb() {
		if (isfirstloading) {
			updateAnimation(1);
		}
		// Page request for the mention list; the callback below handles every outcome and always
		// ends the loading animation and refresh state first.
		new TeamDiscuss(TeamDiscussOtherActivity.this).getAtMeList(thispage, pagesize, new EntityBase.RequestCallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				// These three steps run before any branching, so failure paths also stop the
				// spinner and release the pull-to-refresh state.
				updateAnimation(0);
				isfirstloading=false;
				rlv_teamdiscuss_other_data.onRefreshComplete();
				Bundle bundle=(Bundle)obj;
				// A null result, a false "issuccess" and a null "data" each take a separate error
				// path; only checkErrorCode sees the bundle.
				if (bundle == null) {//回调失败
					Toast.makeText(TeamDiscussOtherActivity.this,"回调失败",1).show();
				}else{//回调成功
					if (bundle.getBoolean("issuccess")) {
						ArrayList<TeamDiscuss> list=(ArrayList<TeamDiscuss>)bundle.getSerializable("data");
						if (list == null) {//获取失败
							Toast.makeText(TeamDiscussOtherActivity.this,"数据异常",1).show();
						}else{//获取成功
							if (list.size()== 0) {//没有返回数据
								// An empty page 1 means there is nothing at all, so the list is
								// hidden and an explanatory text is shown; an empty later page
								// only shows a toast.
								if (thispage== 1) {
									rlv_teamdiscuss_other_data.setVisibility(View.GONE);
									tv_teamdiscuss_other_nodata.setVisibility(View.VISIBLE);
									tv_teamdiscuss_other_nodata.setText("“@张三”可以确保你的分享能够被“张三”看到，别人@你的都会显示在这里，快去发一个分享 @同事 试试吧！");
								}else{
									Toast.makeText(TeamDiscussOtherActivity.this,"没有更多数据了",1).show();
								}
							}else{//有返回数据
								teamDiscussesArrayList.addAll(list);
								// A new adapter is built over the whole accumulated list each
								// time, instead of notifying the existing one.
								adapter=new TeamDiscussAdapter(TeamDiscussOtherActivity.this, teamDiscussesArrayList,false);
								rlv_teamdiscuss_other_data.setAdapter(adapter);
								
								rlv_teamdiscuss_other_data.setVisibility(View.VISIBLE);
								tv_teamdiscuss_other_nodata.setVisibility(View.GONE);
								if (thispage==1) {
									rlv_teamdiscuss_other_data.setSelection(0);
								}else{
									// Scrolls to the first newly added row. Example: 20 rows
									// already shown and 20 arriving gives size 40 minus 20, so
									// index 20.
									int index=teamDiscussesArrayList.size()-list.size();
									rlv_teamdiscuss_other_data.setSelection(index);
								}
							}
						}
					}else{//出错
						checkErrorCode(bundle,TeamDiscussOtherActivity.this);
					}
				}
			}
		});
	}
	
	/**
	 * 从缓存获取回复我列表
	 */
	private void getReplyMeFromDB() {
		// Unlike the mention variant, this starts the animation without checking isfirstloading,
		// including when the receiver triggers a cache reload.
		updateAnimation(1);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg=new Message();
				ArrayList<TeamDiscuss> tempArrayList=new TeamDiscuss(TeamDiscussOtherActivity.this).find(0, 20, "lasttime desc", 2);//获取回复我
				if (tempArrayList==null || tempArrayList.size()==0) {//无数据
					LogUtil.i("缓存无数据");
					msg.what=0;
				}else{//有数据
					LogUtil.i("缓存有数据："+tempArrayList.size());
					msg.what=1;
					msg.obj=tempArrayList;
				}
				replymeHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 从网络获取回复我列表
	 */
	private void getReplyMeFromWeb() {
		if (isfirstloading) {
			updateAnimation(1);
		}
		new TeamDiscuss(TeamDiscussOtherActivity.this).getReplyMeList(thispage, pagesize, new EntityBase.RequestCallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				updateAnimation(0);
				isfirstloading=false;
				rlv_teamdiscuss_other_data.onRefreshComplete();
				Bundle bundle=(Bundle)obj;
				if (bundle == null) {//回调失败
					Toast.makeText(TeamDiscussOtherActivity.this,"回调失败",1).show();
				}else{//回调成功
					if (bundle.getBoolean("issuccess")) {
						ArrayList<TeamDiscuss> list=(ArrayList<TeamDiscuss>)bundle.getSerializable("data");
						if (list == null) {//获取失败
							Toast.makeText(TeamDiscussOtherActivity.this,"数据异常",1).show();
						}else{//获取成功
							if (list.size()== 0) {//没有返回数据
								if (thispage== 1) {
									rlv_teamdiscuss_other_data.setVisibility(View.GONE);
									tv_teamdiscuss_other_nodata.setVisibility(View.VISIBLE);
									// The empty-state text gets a clickable span appended;
									// LinkMovementMethod is what lets taps on that span reach its
									// click listener.
									tv_teamdiscuss_other_nodata.setText("还没有收到其他人的回复，是不是同事们都还没有加入进来？赶紧去");
									SpannableString ssInviteFriend = new SpannableString("邀请");
									// Span covers the whole appended word, from 0 to its length,
									// and opens the invite screen when tapped.
									ssInviteFriend.setSpan(new ClickableUtil(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(TeamDiscussOtherActivity.this, InviteActivity.class);
											startActivity(intent);
										}

									}, getResources().getColor(R.color.blue_text)), 0, "邀请".length(),
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									tv_teamdiscuss_other_nodata.append(ssInviteFriend);
									tv_teamdiscuss_other_nodata.append("他们吧！");
									tv_teamdiscuss_other_nodata.setMovementMethod(LinkMovementMethod.getInstance());

								}else{
									Toast.makeText(TeamDiscussOtherActivity.this,"没有更多数据了",1).show();
								}
							}else{//有返回数据
								teamDiscussesArrayList.addAll(list);
								adapter=new TeamDiscussAdapter(TeamDiscussOtherActivity.this, teamDiscussesArrayList,false);
								rlv_teamdiscuss_other_data.setAdapter(adapter);
								
								rlv_teamdiscuss_other_data.setVisibility(View.VISIBLE);
								tv_teamdiscuss_other_nodata.setVisibility(View.GONE);
								if (thispage==1) {
									rlv_teamdiscuss_other_data.setSelection(0);
								}else{
									// Same scroll rule as the mention list: the position of the
									// first row from this page.
									int index=teamDiscussesArrayList.size()-list.size();
									rlv_teamdiscuss_other_data.setSelection(index);
								}
							}
						}
					}else{//出错
						checkErrorCode(bundle,TeamDiscussOtherActivity.this);
					}
				}
			}
		});
	}
	
	//获取缓存中@我消息
	private Handler atmeHandler=new Handler(){
		public void handleMessage(Message msg){
			updateAnimation(0);
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			ArrayList<TeamDiscuss> tempArrayList;
			switch (msg.what){
			case 0://无数据
				// An empty cache is not shown; the network fetch supplies the first content and
				// the empty-state text if needed.
				getAtMeFromWeb();//尝试从网络获取数据
				break;
			case 1://有数据
				tempArrayList=(ArrayList<TeamDiscuss>) msg.obj;
				teamDiscussesArrayList.addAll(tempArrayList);//将缓存数据加入列表
				adapter=new TeamDiscussAdapter(TeamDiscussOtherActivity.this, teamDiscussesArrayList,false);
				rlv_teamdiscuss_other_data.setAdapter(adapter);// 设置提醒@我列表适配器
				rlv_teamdiscuss_other_data.setVisibility(View.VISIBLE);
				tv_teamdiscuss_other_nodata.setVisibility(View.GONE);
				// Cached rows are shown first for fast display, then cleared so the network page 1
				// can replace them without duplicates.
				if (isrefresh==1) {//需要刷新数据
					teamDiscussesArrayList.clear();//清空缓存已有数据
					getAtMeFromWeb();//从服务器获取数据
				}
				break;
			}
		}
	};
	
	//获取缓存中回复我消息
	private Handler replymeHandler=new Handler(){
		public void handleMessage(Message msg){
			updateAnimation(0);
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			ArrayList<TeamDiscuss> tempArrayList;
			switch (msg.what){
				case 0://无数据
					// An empty cache falls through to a network fetch of the reply list.
					getReplyMeFromWeb();//尝试从网络获取数据
					break;
				case 1://有数据
					tempArrayList=(ArrayList<TeamDiscuss>) msg.obj;
					teamDiscussesArrayList.addAll(tempArrayList);//将缓存数据加入列表
					adapter=new TeamDiscussAdapter(TeamDiscussOtherActivity.this, teamDiscussesArrayList,false);
					rlv_teamdiscuss_other_data.setAdapter(adapter);// 设置回复我列表适配器
					rlv_teamdiscuss_other_data.setVisibility(View.VISIBLE);
					tv_teamdiscuss_other_nodata.setVisibility(View.GONE);
					// When the launching intent asks for a refresh, the cached replies are dropped
					// and reloaded from the network.
					if (isrefresh==1) {//需要刷新数据
						teamDiscussesArrayList.clear();//清空缓存已有数据
						getReplyMeFromWeb();//从服务器获取数据
					}
					break;
			}
		}
	};


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is taken from the adapter instead of the backing list.
		teamDiscuss=(TeamDiscuss) parent.getAdapter().getItem(position);//选择的消息
		// Local value that shadows the field of the same name; it tells the detail screen whether
		// to reload.
		int isrefresh=0;//是否需要刷新 0：无需刷新 1：需要刷新


		// Never opened before: a refresh is needed only if a reply id exists. Opened before: a
		// refresh is needed when the last reply time is later than the last browse time.
		if (teamDiscuss.getLastbrowsetime() == null) {//从未浏览过
			//判断有没有回复内容
			if (GlobalUtil.isUUIDNull(teamDiscuss.getReplyid())) {//没有回复内容
				isrefresh=0;
			}else{//有回复内容
				isrefresh=1;
			}
		}else{//浏览过
			//判断时间
			if (teamDiscuss.getLastbrowsetime().before(teamDiscuss.getLasttime())) {//上次浏览时间小于最后回复时间
				isrefresh=1;
			}else{
				isrefresh=0;
			}
		}
		Calendar calendar = Calendar.getInstance();
		// The browse time is stamped five minutes ahead of now; a click at 10:00 records 10:05, so
		// a reply at 10:03 still compares as already seen.
		calendar.add(Calendar.MINUTE, 5);
		teamDiscuss.setLastbrowsetime(calendar.getTime());//更新浏览时间
		adapter.notifyDataSetChanged();//更新适配器
		Intent intent=new Intent(TeamDiscussOtherActivity.this,ChatActivity.class);//启动一起聊详情
		intent.putExtra("teamdiscussid",teamDiscuss.getPid());
		intent.putExtra("datatype",teamDiscuss.getDatatype());
		intent.putExtra("isrefresh",isrefresh);
		// The detail screen receives the discussion id, its data type and the refresh decision
		// worked out above.
		startActivity(intent);
	}
	
	/**
	 * Handles broadcasts on Action_UpdateTeamdiscussReceiver; the "updatetype" extra, default 0,
	 * selects the action, and unknown values are ignored.
	 */
	class UpdateTeamdiscussListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int updatetype=intent.getIntExtra("updatetype",0);
				switch (updatetype) {
				case 0://从web刷新
					// Types 0 and 1 reset to page 1 with an empty list and reload the current list
					// kind from the network or from the cache.
					thispage=1;
					teamDiscussesArrayList.clear();
					if (listtype==0) {
						getAtMeFromWeb();
					}else{
						getReplyMeFromWeb();
					}
					break;
				case 1://从DB刷新
					thispage=1;
					teamDiscussesArrayList.clear();
					if (listtype==0) {
						getAtMeFromDB();
					}else{
						getReplyMeFromDB();
					}
					break;
				case 2://更新最后回复
					// Replaces one row with the updated copy sent in the broadcast, keeping its
					// position, and scans from the end of the list.
					TeamDiscuss tempTeamDiscuss=(TeamDiscuss) intent.getSerializableExtra("teamdiscuss");
					int index=-1;
					for (int i = teamDiscussesArrayList.size()-1; i >=0; i--) {
						TeamDiscuss td=teamDiscussesArrayList.get(i);
						// Rows with no id can never match and are skipped.
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						// A repeat id that is set and differs from the row's own id marks a
						// forwarded item, so rows are matched on repeat id; otherwise they are
						// matched on id.
						if (!GlobalUtil.isUUIDNull(tempTeamDiscuss.getRepeatid())&&!tempTeamDiscuss.getRepeatid().equals(tempTeamDiscuss.getPid())) {//转发
							if(GlobalUtil.isUUIDNull(td.getRepeatid())){
								continue;
							}
							if (td.getRepeatid().equals(tempTeamDiscuss.getRepeatid())) {
								index=i;
								teamDiscussesArrayList.remove(i);
								break;
							}
						}else{//普通
							if (td.getPid().equals(tempTeamDiscuss.getPid())) {
								index=i;
								teamDiscussesArrayList.remove(i);
								break;
							}
						}
					}
					// Nothing changes if no row matched; otherwise the new copy goes into the old
					// slot and the list scrolls to it.
					if (index > -1) {//找到旧的数据了
						teamDiscussesArrayList.add(index, tempTeamDiscuss);
						adapter=new TeamDiscussAdapter(TeamDiscussOtherActivity.this, teamDiscussesArrayList,false);
						rlv_teamdiscuss_other_data.setAdapter(adapter);// 设置列表适配器
						rlv_teamdiscuss_other_data.setSelection(index);
					}
					break;
				case 3://删除TeamDiscuss
					// Removes the deleted discussion from the backing list and, in a second pass,
					// from the adapter's own list before notifying it.
					UUID tempTeamDiscussid = (UUID) intent.getSerializableExtra("teamdiscussid");
					for (int i = teamDiscussesArrayList.size()-1; i >= 0; i--) {
						TeamDiscuss td = teamDiscussesArrayList.get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(tempTeamDiscussid)) {
							teamDiscussesArrayList.remove(i);
							break;
						}
					}
					for (int i = adapter.getList().size()-1; i >= 0; i--) {
						TeamDiscuss td = adapter.getList().get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(tempTeamDiscussid)) {
							adapter.getList().remove(i);
							adapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				case 4://删除回复后更新最后回复
					UUID tempTeamDiscussid2 = (UUID) intent.getSerializableExtra("teamdiscussid");
					// Looks up the newest remaining reply locally, stores it as the discussion's
					// last reply, then copies it into the matching rows.
					Reply reply = new Reply(TeamDiscussOtherActivity.this).findLastReply(tempTeamDiscussid2);
					new TeamDiscuss(TeamDiscussOtherActivity.this).updateLastReply(tempTeamDiscussid2, reply);
					for (int i = teamDiscussesArrayList.size()-1; i >= 0; i--) {
						TeamDiscuss td = teamDiscussesArrayList.get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(tempTeamDiscussid2)) {
							// No replies left: the reply fields are reset to empty text and null
							// ids, so the row no longer shows a last reply.
							if (reply== null) {
								td.setReplyatuserid("");
								td.setReplycontent("");
								td.setReplyuserid(null);
								td.setReplyid(null);
							} else {
								td.setReplyatuserid(reply.getAtuids());
								td.setReplycontent(reply.getText());
								td.setReplyuserid(reply.getUid());
								td.setReplyid(reply.getPid());
							}
							break;
						}
					}
					for (int i = adapter.getList().size()-1; i >= 0; i--) {
						TeamDiscuss td = adapter.getList().get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(tempTeamDiscussid2)) {
							if (reply== null) {
								td.setReplyatuserid("");
								td.setReplycontent("");
								td.setReplyuserid(null);
								td.setReplyid(null);
							} else {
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
				case 5://更新标题
					// Copies the event's new title onto the discussion whose id equals the event
					// id, in both lists.
					Event event = (Event) intent.getSerializableExtra("event");

					for (int i = teamDiscussesArrayList.size()-1; i >= 0; i--) {
						TeamDiscuss td = teamDiscussesArrayList.get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(event.getId())) {
							td.setTitle(event.getTitle());
							break;
						}
					}

					for (int i = adapter.getList().size()-1; i >= 0; i--) {
						TeamDiscuss td = adapter.getList().get(i);
						if (GlobalUtil.isUUIDNull(td.getPid())) {
							continue;
						}
						if (td.getPid().equals(event.getId())) {
							td.setTitle(event.getTitle());
							adapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in getIntentInfo.
		unregisterReceiver(updateTeamdiscussListReceiver);
	}
	
	Animation animation;
	LinearInterpolator linearInterpolator;
	//0：停止加载动画 其他：显示加载动画
	private void updateAnimation(int action){
		if (action==0) {
			
			iv_teamdiscuss_other_loading.setVisibility(View.GONE);
			iv_teamdiscuss_other_loading.clearAnimation();
		}else{
			
			iv_teamdiscuss_other_loading.setVisibility(View.VISIBLE);
			iv_teamdiscuss_other_loading.startAnimation(animation);
		}
	}
	
}
