/*
 * Shows one team's details and sends the current user's team operations to the server. The team id
 * comes from the "teamid" extra. fillDatas first reads the team from the local store on a worker
 * thread and hands the result to the main-thread handler, which draws it or, when nothing is
 * stored, fetches it from the web. showTeamInfo and showTeamMembers redraw the page from the
 * shared team field, and the rows and buttons they enable decide which dialogs onClick and the
 * member grid can open. Each operation sets the shared type field and then calls update; a
 * successful update sends broadcasts to other screens and fetches the team again, so the page
 * redraws.
 */
package cn.jaldavel.android.activity.friend.team;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamApplyerAdapter;
import cn.jaldavel.android.activity.adapter.TeamDiscussJoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.activity.friend.TeamGroupUpdateTextActivity;
import cn.jaldavel.android.activity.view.GridViewInScrollView;
import cn.jaldavel.android.activity.view.XFListView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

public class TeamDetailActivity extends BaseBackActivity implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

	/**
	 * Request codes for the three text editors. They differ from the literal codes 9 (invite) and
	 * 10 (change admin) that onActivityResult also switches on.
	 */
	private final static int REQUEST_CODE_UPDATE_TEAMNAME = 20;
	private final static int REQUEST_CODE_UPDATE_TEAMDES = 21;
	private final static int REQUEST_CODE_UPDATE_TEAMANNOUNCEMENT = 22;

	/**
	 * Id of the shown team, read from the intent. It is used for the store lookup, the web fetch,
	 * every update call and the editor extras.
	 */
	private UUID teamid;
	/**
	 * Current team data, set only by the handler or by the web callback. The rows that read it
	 * stay disabled from initView until showTeamInfo has run.
	 */
	private Team team;
	/**
	 * Adapter for the member grid, rebuilt on every showTeamMembers call. Its delete mode is
	 * switched by the touch listener, a long press and the delete placeholder.
	 */
	private TeamDiscussJoinerListAdapter joinerListAdapter;
	/**
	 * Operation code that update sends with each request. Every action sets it just before calling
	 * update, and the update callback reads it again to choose the broadcast.
	 */
	private int type = 0;

	private ImageButton ib_team_detail_back;
	private ImageView iv_team_detail_loading;
	private ImageButton ib_team_detail_refresh;
	private RelativeLayout rl_team_detail_name;
	private TextView tv_team_detail_name;
	private LinearLayout ll_team_detail_des;
	private TextView tv_team_detail_des;
	private RelativeLayout rl_team_detail_joinstatus;
	private TextView tv_team_detail_joinstatus;
	private TextView tv_team_detail_announcement;
	private LinearLayout ll_team_detail_announcement;
	private GridViewInScrollView gv_team_detail_joiner;
	private LinearLayout ll_team_detail_applyer;
	private XFListView lv_team_detail_applyer;

	private Button btn_team_detail_delete;// 删除
	private Button btn_team_detail_agree;
	private Button btn_team_detail_disagree;

	/**
	 * A single animation shared by the loading image and the refresh button, given a linear
	 * interpolator in initView.
	 */
	Animation animation;
	LinearInterpolator linearInterpolator;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_team_detail;
	}

	@Override
	protected void initView() {
		ib_team_detail_back = (ImageButton) findViewById(R.id.ib_team_detail_back);
		iv_team_detail_loading = (ImageView) findViewById(R.id.iv_team_detail_loading);
		ib_team_detail_refresh = (ImageButton) findViewById(R.id.ib_team_detail_refresh);

		rl_team_detail_name = (RelativeLayout) findViewById(R.id.rl_team_detail_name);
		tv_team_detail_name = (TextView) findViewById(R.id.tv_team_detail_name);
		ll_team_detail_des = (LinearLayout) findViewById(R.id.ll_team_detail_des);
		tv_team_detail_des = (TextView) findViewById(R.id.tv_team_detail_des);
		rl_team_detail_joinstatus = (RelativeLayout) findViewById(R.id.rl_team_detail_joinstatus);
		tv_team_detail_joinstatus = (TextView) findViewById(R.id.tv_team_detail_joinstatus);
		tv_team_detail_announcement = (TextView) findViewById(R.id.tv_team_detail_announcement);
		ll_team_detail_announcement = (LinearLayout) findViewById(R.id.ll_team_detail_announcement);

		gv_team_detail_joiner = (GridViewInScrollView) findViewById(R.id.gv_team_detail_joiner);

		ll_team_detail_applyer = (LinearLayout) findViewById(R.id.ll_team_detail_applyer);
		lv_team_detail_applyer = (XFListView) findViewById(R.id.lv_team_detail_applyer);

		btn_team_detail_delete = (Button) findViewById(R.id.btn_team_detail_delete);
		btn_team_detail_agree = (Button) findViewById(R.id.btn_team_detail_agree);
		btn_team_detail_disagree = (Button) findViewById(R.id.btn_team_detail_disagree);

		// The editable rows start disabled so that no click reaches code that reads team before
		// the first load has drawn it.
		rl_team_detail_name.setEnabled(false);
		ll_team_detail_des.setEnabled(false);
		rl_team_detail_joinstatus.setEnabled(false);
		ll_team_detail_announcement.setEnabled(false);
		
		animation = AnimationUtils.loadAnimation(this,R.anim.tip);
		linearInterpolator = new LinearInterpolator();
		animation.setInterpolator(linearInterpolator);
	}

	/**
	 * teamid stays null when the extra is absent.
	 */
	@Override
	protected void getIntentInfo() {
		Intent intent = getIntent();
		if (intent.hasExtra("teamid")) {
			teamid = (UUID) intent.getSerializableExtra("teamid");
		}
	}

	@Override
	protected void setListener() {
		ib_team_detail_back.setOnClickListener(this);
		ib_team_detail_refresh.setOnClickListener(this);
		rl_team_detail_name.setOnClickListener(this);
		ll_team_detail_des.setOnClickListener(this);
		rl_team_detail_joinstatus.setOnClickListener(this);
		ll_team_detail_announcement.setOnClickListener(this);
		btn_team_detail_delete.setOnClickListener(this);
		btn_team_detail_agree.setOnClickListener(this);
		btn_team_detail_disagree.setOnClickListener(this);

		gv_team_detail_joiner.setOnItemClickListener(this);
		gv_team_detail_joiner.setOnItemLongClickListener(this);
		
		gv_team_detail_joiner.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// A touch-down anywhere on the grid leaves delete mode. Returning false lets the grid
		// still handle the same touch as a click or long press.
		gv_team_detail_joiner.setOnTouchListener(new View.OnTouchListener()
		{
			 @Override
			 public boolean onTouch(View v, MotionEvent event)
			 {
		         switch(event.getAction())
		         {
				 	case MotionEvent.ACTION_DOWN: 
				 		if(joinerListAdapter!=null&&joinerListAdapter.getIsShowDelete())
				 		{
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

	@Override
	protected void fillDatas() {
		getTeamDetailFromDB();
	}

	/**
	 * True until the handler receives its first message, so only the first store read shows the
	 * loading image.
	 */
	boolean isfirstloading = true;

	/**
	 * Reads the team with findOne on a new thread, off the main thread, and posts the result to
	 * handler. It sends what 0 when the store has no team with teamid, and what 1 with the team in
	 * obj.
	 */
	private void getTeamDetailFromDB() {
		if (isfirstloading) {
			updateAnimation(1);
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				Team tempTeam = new Team(TeamDetailActivity.this).findOne(teamid);
				if (tempTeam == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = tempTeam;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * views. A missing stored team falls through to a web fetch, which shows its own loading
	 * image.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isfirstloading = false;
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				getTeamDetailFromWeb();
				break;
			case 1:
				team = (Team) msg.obj;
				showTeamInfo();
				showTeamMembers();
				updateAnimation(0);
				break;
			}
		}
	};
	
	/**
	 * A fresh Team that carries only teamid makes the request. The callback stops both animations
	 * and re-enables refresh. On success it replaces team, redraws the page and tells the team
	 * list with broadcasttype 4. A null bundle only shows a toast, and a failed request goes to
	 * checkErrorCode.
	 */
	private void getTeamDetailFromWeb() {
		updateAnimation(1);
		Team tempTeam = new Team(this);
		tempTeam.setId(teamid);
		tempTeam.getDetail(new EntityBase.RequestCallbackListener() {

			@Override
			public void callBack(Object obj) {
				updateAnimation(0);
				updateRefreshAnimation(0);
				Bundle bundle = (Bundle) obj;
				ib_team_detail_refresh.setEnabled(true);
				if (bundle == null) {
					Toast.makeText(TeamDetailActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						team = (Team) bundle
								.getSerializable("data");

						showTeamInfo();
						showTeamMembers();

						Intent intent = new Intent();
						intent.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
						intent.putExtra("broadcasttype", 4);
						sendBroadcast(intent);
					} else {
						checkErrorCode(bundle, TeamDetailActivity.this);
					}
				}
			}
		});
	}

	/**
	 * 根据用户类型控制视图权限
	 */
	private void initViewEnabled() {
		// The invite answer buttons are hidden on every redraw; showTeamMembers shows them again
		// only for an invited user.
		btn_team_detail_agree.setVisibility(View.GONE);
		btn_team_detail_disagree.setVisibility(View.GONE);
		// isadmin 0 locks the name, description, announcement and member grid; any other value
		// unlocks them.
		if (team.getIsadmin() == 0) {// 成员
			rl_team_detail_name.setEnabled(false);
			ll_team_detail_des.setEnabled(false);
			ll_team_detail_announcement.setEnabled(false);
			gv_team_detail_joiner.setEnabled(false);
		} else {
			rl_team_detail_name.setEnabled(true);
			ll_team_detail_des.setEnabled(true);
			ll_team_detail_announcement.setEnabled(true);
			gv_team_detail_joiner.setEnabled(true);
		}
	}

	private void showTeamInfo() {
		/**
		 * 根据用户类型控制视图权限
		 */
		initViewEnabled();

		rl_team_detail_joinstatus.setEnabled(true);// 让申请按钮可以点击
		// 名称
		tv_team_detail_name.setText(team.getName());
		// 简介
		if (TextUtils.isEmpty(team.getDes())) {
			tv_team_detail_des.setVisibility(View.GONE);
		} else {
			tv_team_detail_des.setVisibility(View.VISIBLE);
			tv_team_detail_des.setText(team.getDes());
		}
		// 参与状态
		if (team.getIsadmin() == 1) {
			// Status cases, checked in order: an admin and a joined member get the same text, a
			// pending applicant gets the waiting text, an invited user gets a disabled row, and
			// anyone else gets the apply text.
			rl_team_detail_joinstatus.setEnabled(false);
			// 创建者
			tv_team_detail_joinstatus.setText("正在参与");
		} else {
			rl_team_detail_joinstatus.setEnabled(true);
			// 组员
			if (team.getIsjoined() == 1) {
				tv_team_detail_joinstatus.setText("正在参与");
			} else if (team.getIsapply() == 1) {
				tv_team_detail_joinstatus.setText("已申请，待审核");
			} else {
				if (team.getIsinvite()==1) {
					rl_team_detail_joinstatus.setEnabled(false);
					tv_team_detail_joinstatus.setText("邀请中");
				} else {
					tv_team_detail_joinstatus.setText("申请加入");
				}
			}
		}

		// 公告
		if (TextUtils.isEmpty(team.getAnnouncement())) {
			tv_team_detail_announcement.setVisibility(View.GONE);
		} else {
			tv_team_detail_announcement.setVisibility(View.VISIBLE);
			tv_team_detail_announcement.setText(team.getAnnouncement());
		}
	}

	private void showTeamMembers() {
		// Only a non-creator may tap the status row; the invited branch below disables it
		// again.
		rl_team_detail_joinstatus.setEnabled(team.getIsadmin() != 1);

		// Grid order: the admin first when found locally, then each joiner in joinids order. Ids
		// that are missing from the local store are dropped.
		ArrayList<User> tempUsers = new ArrayList<User>();
		User adminUser = new User(this).findOne(team.getUid());
		if (adminUser != null) {
			tempUsers.add(adminUser);
		}
		// Empty pieces from the split are skipped, so ",a,,b" yields only a and b. Each non-empty
		// piece must be a UUID string, or UUID.fromString throws.
		if (!TextUtils.isEmpty(team.getJoinids())) {
			String[] ids = team.getJoinids().split(",");
			for (int i = 0; i < ids.length; i++) {
				if (!TextUtils.isEmpty(ids[i])) {
					User tempU = new User(this).findOne(UUID.fromString(ids[i]));
					if (tempU != null) {
						tempUsers.add(tempU);
					}
				}
			}
		}
		// The button text counts people only, before any placeholder is added: a joined user sees
		// quit when more than one user is listed, and delete otherwise. The click handler picks
		// its action separately, from whether joinids is empty.
		if (team.getIsjoined() == 1) {
			btn_team_detail_delete.setVisibility(View.VISIBLE);
			if (tempUsers.size() > 1) {
				btn_team_detail_delete.setText("退出小组");
			} else {
				btn_team_detail_delete.setText("删除");
			}
		} else if (team.getIsapply() == 1) {
			btn_team_detail_delete.setVisibility(View.GONE);
		} else {
			if (team.getIsinvite() == 1) {// 被邀请
				tv_team_detail_joinstatus.setText("邀请中");
				rl_team_detail_joinstatus.setEnabled(false);
				btn_team_detail_agree.setVisibility(View.VISIBLE);
				btn_team_detail_disagree.setVisibility(View.VISIBLE);
			} else {
				btn_team_detail_delete.setVisibility(View.GONE);
			}
		}
		// An admin gets an invite placeholder (operatetype 0). If the list then holds more than
		// two entries, it also gets a delete placeholder (operatetype 1). For example, an admin
		// with two stored joiners gets admin, two joiners, invite, delete; an admin alone gets
		// admin, invite.
		if (team.getIsadmin() == 1) {
			User tempUser = new User();
			tempUser.setOperatetype(0);
			tempUsers.add(tempUser);
			if (tempUsers.size() > 2) {
				User tempUser1 = new User();
				tempUser1.setOperatetype(1);
				tempUsers.add(tempUser1);
			}
		}
		
		// The adapter reports a member delete through this listener; confirming sends type 5 with
		// that user's id.
		joinerListAdapter = new TeamDiscussJoinerListAdapter(
				TeamDetailActivity.this, tempUsers, 6,new TeamDiscussJoinerListAdapter.IDeleteTeamDiscussJoinerListener(){

					@Override
					public void deleteJoiner(final User user) {
						new AlertDialog.Builder(TeamDetailActivity.this).setTitle(
								"提示").setMessage("您确定要删除该小组成员？").setPositiveButton("删除",new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										type = 5;
										update(user.getId().toString());
									}}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}}).show();
					}});
		gv_team_detail_joiner.setAdapter(joinerListAdapter);

		// Only an admin sees the applicant list, and only when at least one applyids entry is
		// found locally. The adapter's operatetype 1 maps to type 10 and any other value to 11,
		// sent with the applicant id.
		if (team.getIsadmin() == 1) {
			if (!TextUtils.isEmpty(team.getApplyids())) {

				ArrayList<User> applyer = new ArrayList<User>();
				String[] ids = team.getApplyids().split(",");
				for (int i = 0; i < ids.length; i++) {
					if (!TextUtils.isEmpty(ids[i])) {
						User tempU = new User(this).findOne(UUID.fromString(ids[i]));
						if (tempU != null) {
							applyer.add(tempU);
						}
					}
				}

				if (applyer.size() > 0) {
					ll_team_detail_applyer.setVisibility(View.VISIBLE);
					TeamApplyerAdapter teamApplyerAdapter = new TeamApplyerAdapter(
							TeamDetailActivity.this, applyer,
							new TeamApplyerAdapter.IApplyOperateListener() {
								@Override
								public void applyOperateListioner(UUID userid,
										int operatetype) {
									if (operatetype == 1) {
										type = 10;
									} else {
										type = 11;
									}
									update(userid.toString());
								}
							});
					lv_team_detail_applyer.setAdapter(teamApplyerAdapter);
				}else{
					ll_team_detail_applyer.setVisibility(View.GONE);
				}
			} else {
				ll_team_detail_applyer.setVisibility(View.GONE);
			}
		} else {
			ll_team_detail_applyer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// The three editors receive the current text, a type extra of 2, 3 or 4 and teamgroupid,
		// and report back through onActivityResult.
		Intent intent;
		switch (view.getId()) {
			case R.id.ib_team_detail_back:
				finish();
				break;
			case R.id.ib_team_detail_refresh:
				getTeamDetailFromWeb();
				break;
			case R.id.rl_team_detail_name:
				intent =  new Intent(this,TeamGroupUpdateTextActivity.class);
				intent.putExtra("text", team.getName());
				intent.putExtra("type", 2);
				intent.putExtra("teamgroupid", teamid);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_TEAMNAME);
				break;
			case R.id.ll_team_detail_des:
				intent =  new Intent(this,TeamGroupUpdateTextActivity.class);
				intent.putExtra("text", team.getDes());
				intent.putExtra("type", 3);
				intent.putExtra("teamgroupid", teamid);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_TEAMDES);
				break;
			case R.id.rl_team_detail_joinstatus:
				// Status row dialogs, checked in order: a pending application may be withdrawn
				// with type 2, the same code as applying. An invite may be joined (3) or refused
				// (4), a joined user may quit (9), and anyone else may apply (2). Every one sends
				// an empty value.
				if (team.getIsapply() == 1) {// 已申请
					new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否取消申请？").setPositiveButton("确定", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							type = 2;
							update("");
						}}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}}).show();
				}else if(team.getIsinvite()==1)//被邀请
				{
					new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定加入该小组？").setPositiveButton("加入", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							type = 3;
							update("");
						}}).setNegativeButton("拒绝", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								type = 4;
								update("");
								dialog.dismiss();
							}}).show();
				} else {
					if (team.getIsjoined() == 1) {
						new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("确定要退出该小组吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								type = 9;
								update("");
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}}).show();
					} else {
						new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("你是否在现实工作中属于该小组？").setPositiveButton("申请加入", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								type = 2;
								update("");
							}}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}}).show();
					}
				}
				break;
			case R.id.ll_team_detail_announcement:
				intent =  new Intent(this,TeamGroupUpdateTextActivity.class);
				intent.putExtra("text", team.getAnnouncement());
				intent.putExtra("type", 4);
				intent.putExtra("teamgroupid", teamid);
				startActivityForResult(intent, REQUEST_CODE_UPDATE_TEAMANNOUNCEMENT);
				break;
			case R.id.btn_team_detail_delete://退出或删除
				// With no joiners, the whole team is deleted after a confirmation. Otherwise the
				// button quits at once with type 9 and shows no dialog.
				if(TextUtils.isEmpty(team.getJoinids()))
				{
					new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定删除该小组？").setPositiveButton("删除", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							delete();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}}).show();
				}else
				{
					type = 9;
					update("");	
				}
				break;
			// Answers an invite directly, with the same codes as the status row dialog.
			case R.id.btn_team_detail_agree:
				type = 3;
				update("");	
				break;
			case R.id.btn_team_detail_disagree:
				type = 4;
				update("");	
				break;
		}
	}

	/**
	 * On success it removes the local record through Team.delete(teamid, true), tells the team
	 * list and the group data screen, and finishes. On failure the screen stays open.
	 */
	private void delete() {
		progressDialog = ProgressDialog.show(this, "", "正在删除，请稍候...", true, true);
		team.delete(new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(TeamDetailActivity.this, "回调失败",
							Toast.LENGTH_SHORT).show();
				} else {
					if (bundle.getBoolean("issuccess")) {
						new Team(TeamDetailActivity.this).delete(teamid,true);
						Intent intent = new Intent();
						intent.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
						intent.putExtra("broadcasttype", 4);
						TeamDetailActivity.this.sendBroadcast(intent);
						
						Intent intent3 = new Intent();
						intent3.setAction("TeamGroupDataActivity_FinishBroadcast");
						TeamDetailActivity.this.sendBroadcast(intent3);
						Toast.makeText(TeamDetailActivity.this, "删除成功",Toast.LENGTH_SHORT).show();
						TeamDetailActivity.this.finish();
					} else {
						checkErrorCode(bundle, TeamDetailActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Sends type and value for teamid while a progress dialog shows. On success it tells
	 * TeamGroupDataActivity to re-init, tells the team list, and fetches the team again so the
	 * page shows the server state.
	 */
	private void update(String value) {
		progressDialog = ProgressDialog.show(this, "", "正在提交请求，请稍候...", true,true);
		team.update(teamid, type, value, new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Bundle bundle = (Bundle) obj;
						if (bundle == null) {
							Toast.makeText(TeamDetailActivity.this, "回调失败",Toast.LENGTH_LONG).show();
						} else {
							// The callback reads type when it runs, not when update was called.
							// Codes 3 and 4 send broadcasttype 5; every other code sends 4 with
							// teamid.
							if (bundle.getBoolean("issuccess")) {
								Toast.makeText(TeamDetailActivity.this, "操作成功。",Toast.LENGTH_LONG).show();
								Intent intent = new Intent();
								intent.setAction("TeamGroupDataActivity_ReInitBroadcast");
								sendBroadcast(intent);
								// 发送广播
								if(type==3||type==4)
								{
									Intent tempIntent = new Intent();
									tempIntent.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
									tempIntent.putExtra("broadcasttype", 5);
									sendBroadcast(tempIntent);
								}else
								{
									Intent tempIntent = new Intent();
									tempIntent.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
									tempIntent.putExtra("teamid", teamid);
									tempIntent.putExtra("broadcasttype", 4);
									sendBroadcast(tempIntent);
								}
								
								getTeamDetailFromWeb();
							} else {
								checkErrorCode(bundle, TeamDetailActivity.this);
							}
						}
					}
				});
	}

	/**
	 * A long press on any grid item turns on delete mode if it is off.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(!joinerListAdapter.getIsShowDelete())
		{
			joinerListAdapter.setIsShowDelete(true);
			joinerListAdapter.notifyDataSetChanged();
		}
		return false;
	}

	/**
	 * For an admin, item 0 is the admin's own entry and opens the single-choice chooser to hand
	 * over the admin role. Other items act only when isUUIDNull holds for their id, which marks
	 * the placeholders; real member items do nothing here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position == 0 && team.getIsadmin() == 1) {// 创建者头像（修改组长）
			type = 7;
			changeAdmin();
		} else {
			User tempUser = (User) parent.getAdapter().getItem(position);
			if (GlobalUtil.isUUIDNull(tempUser.getId())) {
				if (tempUser.getOperatetype() == 0) {
					// type is set here, but onActivityResult sets it to 6 before the invite is
					// sent.
					type = 7;
					invite();
				} else if (tempUser.getOperatetype() == 1) {
					joinerListAdapter.setIsShowDelete(true);
					joinerListAdapter.notifyDataSetChanged();
				} else {
					LogUtil.i("onItemClick——异常情况。");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Chosen ids are joined comma first: two friends a and b give ",a,b". Nothing is sent
			// when the extra is missing or the list is empty.
			case 9:// 邀请好友
				if(data!=null&&data.hasExtra("friends"))
				{
					ArrayList<User> tempUsers= (ArrayList<User>) data.getSerializableExtra("friends");
					if(tempUsers!=null&&tempUsers.size()>0)
					{
						StringBuffer sBuffer = new StringBuffer();
						for (User user : tempUsers) {
							sBuffer.append(",").append(user.getId());
						}
						type = 6;
						update(sBuffer.toString());
					}
				}
				break;
			// Only the first chosen user is sent, with type 7, as the new admin id.
			case 10:// 修改组长
				if(data!=null&&data.hasExtra("friends"))
				{
					ArrayList<User> tempUsers= (ArrayList<User>) data.getSerializableExtra("friends");
					if(tempUsers!=null&&tempUsers.size()>0)
					{
						type = 7;
						update(tempUsers.get(0).getId().toString());
					}
				}
				break;
			// resultCode 1 shows the new text at once, then the fetch redraws from the server. Any
			// other result code leaves the page unchanged.
			case REQUEST_CODE_UPDATE_TEAMNAME:
				if(resultCode==1)
				{
					String title = data.getStringExtra("text");
					tv_team_detail_name.setText(title);
					getTeamDetailFromWeb();
				}
					
				break;
			case REQUEST_CODE_UPDATE_TEAMDES:
				if(resultCode==1)
				{
					String des = data.getStringExtra("text");
					if(TextUtils.isEmpty(des)){
						tv_team_detail_des.setVisibility(View.GONE);
					}else {
						tv_team_detail_des.setVisibility(View.VISIBLE);
						tv_team_detail_des.setText(des);
					}
					getTeamDetailFromWeb();
				}
				break;
			case REQUEST_CODE_UPDATE_TEAMANNOUNCEMENT:
				if(resultCode==1)
				{
					String des = data.getStringExtra("text");
					if(TextUtils.isEmpty(des)){
						tv_team_detail_announcement.setVisibility(View.GONE);
					}else {
						tv_team_detail_announcement.setVisibility(View.VISIBLE);
						tv_team_detail_announcement.setText(des);
					}
					getTeamDetailFromWeb();
				}
				break;
		}
	}

	/**
	 * Single-choice chooser; its result returns with request code 10.
	 */
	private void changeAdmin() {
		Intent localIntent = new Intent(this, FriendChooseActivity.class);
		localIntent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
		localIntent.putExtra("operatetype",FriendChooseActivity.TEAM_CHANGE_ADMIN);
		startActivityForResult(localIntent, 10);
	}

	/**
	 * Passes the locally found joiners, plus a User built from the admin uid, under "friends" in
	 * multi-choice mode. The chosen users return with request code 9.
	 */
	private void invite() {
		Intent localIntent = new Intent(this, FriendChooseActivity.class);
		ArrayList<User> friends = new ArrayList<User>();
		
		ArrayList<User> tempUsers = new ArrayList<User>();
		if (!TextUtils.isEmpty(team.getJoinids())) {
			String[] ids = team.getJoinids().split(",");
			for (int i = 0; i < ids.length; i++) {
				if (!TextUtils.isEmpty(ids[i])) {
					User tempU = new User(this).findOne(UUID.fromString(ids[i]));
					if (tempU != null) {
						tempUsers.add(tempU);
					}
				}
			}
		}
		friends.addAll(tempUsers);
		friends.add(new User(team.getUid()));
		
		localIntent.putExtra("friends", friends);
		localIntent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
		localIntent.putExtra("operatetype",FriendChooseActivity.TEAM_INVITE);
		startActivityForResult(localIntent, 9);
	}
	
	/**
	 * 控制动画更新
	 */
	private void updateAnimation(int status) {
		// Status 0 hides the loading image and stops its animation; any other value shows the
		// image and starts the shared animation.
		if(status==0)
		{
			iv_team_detail_loading.setVisibility(View.GONE);
			iv_team_detail_loading.clearAnimation();
		}else
		{
			iv_team_detail_loading.setVisibility(View.VISIBLE);
			iv_team_detail_loading.startAnimation(animation);
		}
	}
	
	/**
	 * 控制刷新按钮动画更新
	 */
	private void updateRefreshAnimation(int status) {
		// Status 0 stops the refresh button animation and any other value starts it; the only
		// call, from the web callback, passes 0.
		if(status==0){
			ib_team_detail_refresh.clearAnimation();
		}else{
			ib_team_detail_refresh.startAnimation(animation);
		}
	}
}
