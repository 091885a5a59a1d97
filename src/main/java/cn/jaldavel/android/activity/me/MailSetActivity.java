/*
 * Edits the user's email reminder settings, which come in two groups: unread messages and today's
 * info. Each group has a master checkbox, a list of content options and seven day options.
 * initView collects the boxes into four ordered lists and then loads the stored settings from the
 * server, which setEmailSetting turns into ticks. The save button reads the ticks back as
 * comma-separated 1-based positions, checks that each group has both content and days or neither,
 * and sends them. The order in which boxes are added to the lists fixes the numeric code of each
 * option in both directions.
 */
package cn.jaldavel.android.activity.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目名称：androidatt 
 * 描述：邮件提醒设置
 */

public class MailSetActivity extends BaseBackActivity{
	private ImageView iv_more_mailset_back;
	private TextView tv_save;
	private CheckBox cb_Msg,cb_TodayInfo;
	/**
	 * In every list the box at index i stands for code i+1, both when saving and in
	 * setEmailSetting, so reordering the adds in initView changes what is sent and how loaded
	 * codes map to boxes.
	 */
	private ArrayList<CheckBox> allMsg,allMsgDay,allTodayInfo,allTodayInfoDay;
	/**
	 * 获取该activity的布局id 
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_mailset;
	}
	
	/**
	 * 设置监听器
	 */
	@Override
	protected void setListener() {
		iv_more_mailset_back.setOnClickListener(this);
		
		// 未读消息全选
		cb_Msg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for(int i=0;i<allMsg.size();i++){
					allMsg.get(i).setChecked(cb_Msg.isChecked());
				}
				for(int i=0;i<allMsgDay.size();i++){
					allMsgDay.get(i).setChecked(cb_Msg.isChecked());
				}
			}
		});
		
		// 今日信息全选
		cb_TodayInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for(int i=0;i<allTodayInfo.size();i++){
					allTodayInfo.get(i).setChecked(cb_TodayInfo.isChecked());
				}
				for(int i=0;i<allTodayInfoDay.size();i++){
					allTodayInfoDay.get(i).setChecked(cb_TodayInfo.isChecked());
				}
			}
		});
		
		/** 基于未读消息CheckBox的点击事件 */
		CompoundButton.OnCheckedChangeListener listener =new CompoundButton.OnCheckedChangeListener (){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked){
					for(int i=0;i<allMsg.size();i++){
						if (allMsg.get(i).isChecked()) {
							return;
						}
					}
					for(int i=0;i<allMsgDay.size();i++){
						if (allMsgDay.get(i).isChecked()) {
							return;
						}
					}
					cb_Msg.setChecked(isChecked);
				}else{
					cb_Msg.setChecked(isChecked);
				}
			}
		};
		for(int i=0;i<allMsg.size();i++){
			allMsg.get(i).setOnCheckedChangeListener(listener);
		}
		for(int i=0;i<allMsgDay.size();i++){
			allMsgDay.get(i).setOnCheckedChangeListener(listener);
		}
		/** 基于今日信息CheckBox的点击事件 */
		listener =new CompoundButton.OnCheckedChangeListener (){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked){
					for(int i=0;i<allTodayInfo.size();i++){
						if (allTodayInfo.get(i).isChecked()) {
							return;
						}
					}
					for(int i=0;i<allTodayInfoDay.size();i++){
						if (allTodayInfoDay.get(i).isChecked()) {
							return;
						}
					}
					cb_TodayInfo.setChecked(isChecked);
				}else{
					cb_TodayInfo.setChecked(isChecked);
				}
			}
		};
		for(int i=0;i<allTodayInfo.size();i++){
			allTodayInfo.get(i).setOnCheckedChangeListener(listener);
		}
		for(int i=0;i<allTodayInfoDay.size();i++){
			allTodayInfoDay.get(i).setOnCheckedChangeListener(listener);
		}

		// 保存按钮点击事件
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before validation, so every early return below dismisses it.
				progressDialog = ProgressDialog.show(MailSetActivity.this, "", getString(R.string.holdon), true, true);
				User updateUser = new User(User.getInstance().getId());
				// 获取未读消息邮件提醒时间以及提醒通知
				StringBuffer msgType = new StringBuffer();
				// Builds a string with a leading comma per checked box, e.g. group and ats checked
				// gives ",1,3". The comma is stripped when the call is made.
				for (int i = 0; i < allMsg.size(); i++) {
					if (allMsg.get(i).isChecked()) {
						msgType.append(",").append(i + 1);
					}
				}
				StringBuffer msgdate = new StringBuffer();
				for (int i = 0; i < allMsgDay.size(); i++) {
					if (allMsgDay.get(i).isChecked()) {
						msgdate.append(",").append(i + 1);
					}
				}
				// 判断未读消息邮件提醒选项是否有缺失，存在缺失值则不保存
				if (TextUtils.isEmpty(msgType) && !TextUtils.isEmpty(msgdate)) {
					Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.mailset_error1), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					return;
				} else if (!TextUtils.isEmpty(msgType) && TextUtils.isEmpty(msgdate)) {
					Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.mailset_error2), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					return;
				}
				// 获取今日信息邮件提醒时间以及提醒通知
				StringBuffer todayInfoType = new StringBuffer();
				for (int i = 0; i < allTodayInfo.size(); i++) {
					if (allTodayInfo.get(i).isChecked()) {
						todayInfoType.append(",").append(i + 1);
					}
				}
				StringBuffer todayInfoDate = new StringBuffer();
				for (int i = 0; i < allTodayInfoDay.size(); i++) {
					if (allTodayInfoDay.get(i).isChecked()) {
						todayInfoDate.append(",").append(i + 1);
					}
				}
				// 判断今日信息邮件提醒选项是否有缺失，存在缺失值则不保存
				if (TextUtils.isEmpty(todayInfoType) && !TextUtils.isEmpty(todayInfoDate)) {
					Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.mailset_error3), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					return;
				} else if (!TextUtils.isEmpty(todayInfoType) && TextUtils.isEmpty(todayInfoDate)) {
					Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.mailset_error4), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					return;
				}
				// The arguments are eid, message types, message days, today-info types and
				// today-info days. substring(1) drops the leading comma, e.g. ",2,5" becomes
				// "2,5", and an empty buffer is sent as "".
				updateUser.updateEmailSetting(User.getInstance().getEid(), TextUtils.isEmpty(msgType)?"":msgType.toString().substring(1), TextUtils.isEmpty(msgdate)?"":msgdate.toString().substring(1), TextUtils.isEmpty(todayInfoType)?"":todayInfoType.toString().substring(1), TextUtils.isEmpty(todayInfoDate)?"":todayInfoDate.toString().substring(1), new EntityBase.RequestCallbackListener() {
					@Override
					public void callBack(Object obj) {
						progressDialog.dismiss();
						Bundle bundle = (Bundle) obj;
						if (bundle != null) {
							if (bundle.getBoolean("issuccess")) {
								Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.operatesuccess), Toast.LENGTH_SHORT).show();
								MailSetActivity.this.finish();
							} else {
								// On failure the server's "data" text is shown directly, not
								// passed to checkErrorCode as in the load path.
								Toast.makeText(MailSetActivity.this, bundle.getString("data"), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(MailSetActivity.this, MailSetActivity.this.getString(R.string.operateerror), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		super.setListener();
	}

	/** 
	 * 初始化控件. 
	 */
	@Override
	protected void initView() {		
		iv_more_mailset_back = (ImageView) findViewById(R.id.iv_more_mailset_back);  
		tv_save = (TextView) findViewById(R.id.tv_mailset_save);
		
		// 未读消息
		cb_Msg=(CheckBox)findViewById(R.id.cb_mailset_msg);
		// 今日信息
		cb_TodayInfo=(CheckBox)findViewById(R.id.cb_mailset_todayinfo);
		
		// 未阅读消息
		allMsg=new ArrayList<CheckBox>() ;
		// 群组
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_group));
		// 工作流
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_work));
		// @提醒
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_ats));
		// 回复
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_reply));
		// 粉丝
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_fans));
		// 事件通知
		allMsg.add((CheckBox)findViewById(R.id.cb_mailset_eventmsg));
		
		// 未阅读消息提醒时间
		allMsgDay=new ArrayList<CheckBox>() ;
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day1));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day2));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day3));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day4));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day5));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day6));
		allMsgDay.add((CheckBox)findViewById(R.id.cb_mailset_msg_day7));
		
		// 今日信息
		allTodayInfo=new ArrayList<CheckBox>() ;
		allTodayInfo.add((CheckBox)findViewById(R.id.cb_mailset_task));
		allTodayInfo.add((CheckBox)findViewById(R.id.cb_mailset_project));
		allTodayInfo.add((CheckBox)findViewById(R.id.cb_mailset_event));
		
		// 今日信息提醒时间
		allTodayInfoDay=new ArrayList<CheckBox>() ;
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day1));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day2));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day3));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day4));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day5));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day6));
		allTodayInfoDay.add((CheckBox)findViewById(R.id.cb_mailset_todayinfo_day7));
		
		super.initView();
		
		//加载邮件提醒设置
		loadEmailSetting();
	}

	/**
	 * 发生点击事件
	 */
	public void onClick(View view) {		
		switch (view.getId()) {
			case R.id.iv_more_mailset_back:
				this.finish();
				break;
		}
	}
	
	/**
	 * 加载邮件提醒设置信息
	 */
	private void loadEmailSetting() {
		progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading), true, true);
		User modeluser = new User();
		modeluser.loadEmailSetting(User.getInstance().getEid(), new EntityBase.RequestCallbackListener() {
			@Override
			public void callBack(Object obj) {
				progressDialog.dismiss();
				Bundle bundle = (Bundle) obj;
				if (bundle == null) {
					Toast.makeText(MailSetActivity.this, "回调失败", Toast.LENGTH_LONG).show();
				} else {
					boolean issuccess = bundle.getBoolean("issuccess");
					if (issuccess) {
						try {
							JSONObject jsonObj = new JSONObject(bundle.getString("data"));
							String strmessagedate = jsonObj.getString("messagedate");
							String strtododate = jsonObj.getString("tododate");
							String strallnotice = jsonObj.getString("allnotice");
							setEmailSetting(strmessagedate, strtododate, strallnotice);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						checkErrorCode(bundle, MailSetActivity.this);
					}
				}
			}
		});
	}
	
	/**
	 * 根据服务器返回的设置在对应CheckBox上选中
	 * @param strmessagedate 未读消息邮件通知时间
	 * @param strtododate	今日信息邮件通知时间
	 * @param strallnotice	邮件通知内容
	 */
	private void setEmailSetting(String strmessagedate,String strtododate, String strallnotice) {
		// bMsg and bTodayInfo record whether any day or content code was found for each group.
		// They drive the master boxes at the end.
		Boolean bMsg = false,bTodayInfo = false;
		int data,value;
		// 未读消息通知时间设置
		if (!TextUtils.isEmpty(strmessagedate)) {
			// Each comma-separated entry must be an integer from 1 to the list size, since it
			// selects index data-1. E.g. "2,7" ticks day2 and day7. Boxes are only ever ticked
			// here, never unticked.
			for (int i = 0; i < strmessagedate.split(",").length; i++) {
				data = Integer.parseInt(strmessagedate.split(",")[i]);
				allMsgDay.get(data - 1).setChecked(true);
				bMsg = true;
			}
		}
		// 今日信息通知时间设置
		if( !TextUtils.isEmpty(strtododate) ) {
			for (int i = 0; i < strtododate.split(",").length; i++) {
				data = Integer.parseInt(strtododate.split(",")[i]);
				allTodayInfoDay.get(data - 1).setChecked(true);
				bTodayInfo = true;
			}
		}
		// 邮件通知分类型通知内容设置
		if (!TextUtils.isEmpty(strallnotice)) {
			// Entries are "#"-separated "group.item" pairs, and the dot is escaped because split
			// takes a regex. E.g. "1.3#2.1" ticks allMsg index 2 (ats) and allTodayInfo index 0
			// (task). Group numbers other than 1 and 2 are ignored by the switch.
			for(int i=0;i<strallnotice.split("#").length;i++){
				String strItem=new String(strallnotice.split("#")[i]);
				data=Integer.parseInt(strItem.split("\\.")[0]);
				value=Integer.parseInt(strItem.split("\\.")[1]);
				switch (data) {
					case 1://未阅读消息
						bMsg = true;
						allMsg.get(value - 1).setChecked(true);
						break;
					case 2://今日信息
						bTodayInfo = true;
						allTodayInfo.get(value - 1).setChecked(true);
						break;
				}
			}
		}
		// 未读消息
		cb_Msg.setChecked(bMsg);
		// 今日信息
		cb_TodayInfo.setChecked(bTodayInfo);
	}
}
