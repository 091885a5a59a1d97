/*
 * Shows a reminder for a task, event or project and lets the user delay it or slide it away.
 * Pending reminders sit in reminMap, keyed by id. The map is filled from the intent and later from
 * UpdateRemindDataReceiver broadcasts. showRemind displays an entry from the map and finishes the
 * activity once the map is empty. Delaying or deleting removes the current entry, shows the next
 * one and writes the change back through the RemindInfo request and the matching Task, Event or
 * Project record, then broadcasts a refresh action; meanwhile a background thread cycles the arrow
 * image through handler until onStop.
 */
package cn.jaldavel.android.activity.work;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.RemindDeleteImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Event;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.Task;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.TipUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * 显示通知界面
 * 
 * 1.上下摆动箭头
 * 2.震动
 * 3.项目、任务、事件名称
 * 4.推迟5分钟、10分钟、20分钟、30分钟、1小时、2小时、3小时、6小时、12小时、24小时
 * 
 */
public class RemindActivity extends BaseBackActivity {
	
	// 更新数据接收器Action
	public static final String Action_UpdateRemindDataReceiver = "RemindActivity_UpdateRemindDataReceiver";

	private RemindDeleteImageView iv_remind_delete;
	private ImageView iv_remind_arrow;
	private TextView tv_remind_time,tv_remind_delaytime,tv_remind_title;
	private RelativeLayout rl_remind_delaytime;
	private Button btn_remind_delay;

	// 是否活动
	public static boolean isActive = false;
	// 动画
	private int[] slider_arrows = new int[] { R.drawable.slider_arrow_1, R.drawable.slider_arrow_2, R.drawable.slider_arrow_3 };
	// 消息对象
	private RemindInfo remind;
	// 动画控制标记
	private boolean isExist = false;
	// 日期时间格式化对象
	SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
	/**
	 * Delay choices shown in the popup; onClick parses the chosen label back into milliseconds, so
	 * each entry must be an integer followed by 分钟 (minutes) or 小时 (hours).
	 */
	private String[] data = new String[]{"5分钟","10分钟","20分钟","30分钟","1小时","2小时","3小时","6小时","12小时","24小时"};
	/**
	 * Pending reminders keyed by id, so a reminder arriving twice by intent or broadcast is held
	 * once; HashMap iteration order, not arrival order, decides which one showRemind picks.
	 */
	private HashMap<UUID, RemindInfo> reminMap = new HashMap<UUID, RemindInfo>();
	// 更新数据接收器
	UpdateRemindDataReceiver updateRemindDataReceiver;
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_remind;
	}

	@Override
	protected void initView() {
		iv_remind_delete = (RemindDeleteImageView) findViewById(R.id.iv_remind_delete);
		iv_remind_arrow = (ImageView) findViewById(R.id.iv_remind_arrow);
		tv_remind_time = (TextView) findViewById(R.id.tv_remind_time);
		tv_remind_delaytime = (TextView) findViewById(R.id.tv_remind_delaytime);
		tv_remind_title = (TextView) findViewById(R.id.tv_remind_title);
		rl_remind_delaytime = (RelativeLayout) findViewById(R.id.rl_remind_delaytime);
		btn_remind_delay = (Button) findViewById(R.id.btn_remind_delay);
		
		// 注册广播接收器
		updateRemindDataReceiver = new UpdateRemindDataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action_UpdateRemindDataReceiver);
		// 设置最高优先级
		filter.setPriority(1000);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		GlobalUtil.registerAppReceiver(this, updateRemindDataReceiver, filter);
	}

	@Override
	protected void getIntentInfo() {
		// showRemind formats reminder times with this pattern, e.g. 14:05.
		sdf.applyPattern("HH:mm");
		Intent intent = this.getIntent();
		// This single reminder is replaced by an entry from reminMap as soon as showRemind runs
		// with a non-empty map.
		remind = (RemindInfo) intent.getSerializableExtra("remind");
		@SuppressWarnings("unchecked")
		ArrayList<RemindInfo> infos = (ArrayList<RemindInfo>) intent.getSerializableExtra("remindinfos");
		// A null or empty list leaves the map empty, which makes showRemind finish the activity.
		if(infos != null && infos.size() > 0){
			for (RemindInfo remindInfo : infos) {
				reminMap.put(remindInfo.getId(), remindInfo);
			}
		}
	}

	@Override
	protected void setListener() {
		btn_remind_delay.setOnClickListener(this);
		iv_remind_delete.setOnClickListener(this);
		rl_remind_delaytime.setOnClickListener(this);
		// A plain click on the slider falls to the default branch of onClick; only a finished
		// slide deletes the reminder.
		iv_remind_delete.setOnSlideDone(new RemindDeleteImageView.IOnSlideDone() {
			
			@Override
			public void onSlideDone() {
				deleteRemind();
			}
		});
	}

	@Override
	protected void fillDatas() {
		// Public static flag, set while the screen is filled and cleared again in onDestroy.
		isActive = true;
		// 显示消息
		showRemind();
		// 启动动画
		Thread thread = new Thread(new ShowAnimation());
		thread.start();
		// 震动
		TipUtil.vibrate(this, 1000L);
	}

	/**
	 * 动态显示提醒箭头
	 */
	class ShowAnimation implements Runnable {
		@Override
		public void run() {
			// The frame index cycles 0, 1, 2, 0, … so it always fits slider_arrows; each value is
			// posted to handler so the view is changed on the UI thread.
			int i = 0;
			// Runs until onStop sets isExist; onRestart clears it before starting a new loop.
			while (!isExist) {
				Message message = new Message();
				message.what = i;
				handler.sendMessage(message);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if(i > 2){
					i = 0;
				}
			}
		}
	}

	/**
	 * 显示提醒信息
	 */
	private void showRemind() {
		// Empty queue: nothing is left to show, so the screen closes.
		if(reminMap.size() == 0){
			finish();
		}else{
			// Takes whichever id the HashMap yields first.
			Iterator<UUID> iterator = reminMap.keySet().iterator();
			if(iterator.hasNext()){
				remind = reminMap.get(iterator.next());
			}
			if(remind != null){
				// A reminder without a time or title is still shown, with placeholder text instead
				// of its data.
				if(remind != null && remind.getTime() != null && !TextUtils.isEmpty(remind.getTitle())){
					tv_remind_time.setText(sdf.format(remind.getTime()));
					tv_remind_title.setText(remind.getTitle());
				}else{
					tv_remind_time.setText("00:00");
					tv_remind_title.setText("提醒失败，暂时无法显示名称。");
				}
			}
		}
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v){
		int vId = v.getId();
		switch (vId){
		// Each tap builds a new popup and adapter; picking an item only changes the label, which
		// the delay button reads later.
		case R.id.rl_remind_delaytime :
			initJoinerPopupWindow();
			pWindow.showAsDropDown(v, 0, 0);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_pw_delaytime, data);
			lv_pw_delaytime.setAdapter(adapter);
			lv_pw_delaytime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tv_remind_delaytime.setText(data[position]);
					pWindow.dismiss();
				}
			});
			break;
		// The label becomes milliseconds and the new time is now plus that amount: "10分钟" gives
		// 10*60*1000 = 600000, "2小时" gives 2*60*60*1000 = 7200000.
		case R.id.btn_remind_delay :
			int time;
			String timeString = tv_remind_delaytime.getText().toString();
			if(timeString.contains("分钟")){
				time = Integer.valueOf(timeString.replace("分钟", "")) * 60 * 1000;
			} else {
				time = Integer.valueOf(timeString.replace("小时", "")) * 60 * 60 * 1000;
			}
			remind.setTime(new Date(System.currentTimeMillis() + time));
			updateRemindTime();
			break;
		default :
			break;
		}
	}
	/**
	 * 初始化popuwindow
	 */
	protected PopupWindow pWindow;
	private ListView lv_pw_delaytime;
	private void initJoinerPopupWindow() {
		LinearLayout localLinearLayout = (LinearLayout) View.inflate(this, R.layout.layout_pw_delaytime, null);
		lv_pw_delaytime = (ListView) localLinearLayout.findViewById(R.id.lv_pw_delaytime);
		// 100dp wide; being focusable with a transparent background and outside-touchable lets a
		// touch outside dismiss the popup.
		pWindow = new PopupWindow(localLinearLayout, GlobalUtil.dip2px(this, 100), WindowManager.LayoutParams.WRAP_CONTENT);
		pWindow.setFocusable(true);
		pWindow.setBackgroundDrawable(new ColorDrawable(0));
		pWindow.setOutsideTouchable(true);
		pWindow.update();
	}
	/**
	 * 修改提醒时间
	 */
	private void updateRemindTime(){
		// With no current reminder nothing happens.
		if(remind != null){
			// showRemind() 会切换到下一条提醒，先保留被推迟的提醒
			final RemindInfo delayedRemind = remind;
			if(reminMap.containsKey(delayedRemind.getId())){
				reminMap.remove(delayedRemind.getId());
			}
			// Moves to the next reminder, or finishes if this was the last, before the save has
			// called back.
			showRemind();
			// The callback result is not checked. Type 0 updates the task, 1 the event and 2 the
			// project, storing the new time in seconds (600000 ms becomes 600) and broadcasting
			// that screen's refresh action. Other types are only saved through udpate.
			delayedRemind.udpate(new EntityBase.RequestCallbackListener() {
				@Override
				public void callBack(Object obj) {
					switch (delayedRemind.getType()) {
					case 0:
						new Task(RemindActivity.this).updateByField(delayedRemind.getId(), "remind", String.valueOf(delayedRemind.getTime().getTime() / 1000));
						Intent intent = new Intent();
						intent.setAction("TaskInfoActivity_RefreshReceiver");
						sendBroadcast(intent);
						break;
					case 1:
						new Event(RemindActivity.this).updateByField(delayedRemind.getId(), "remind", String.valueOf(delayedRemind.getTime().getTime() / 1000));
						Intent intent2 = new Intent();
						intent2.setAction("EventInfoActivity_RefreshReceiver");
						sendBroadcast(intent2);
						break;
					case 2:
						new Project(RemindActivity.this).updateByField(delayedRemind.getId(), "remind", String.valueOf(delayedRemind.getTime().getTime() / 1000));
						Intent intent3 = new Intent();
						intent3.setAction("ProjectDetailActivity_RefreshReceiver");
						sendBroadcast(intent3);
						break;
					default:
						break;
					}
				}
			});
		}
	}
	/**
	 * 删除当前提醒
	 */
	private void deleteRemind(){
		// With no current reminder there is nothing to delete, so the screen closes.
		if(remind == null){
			finish();
		}else{
			final RemindInfo deletedRemind = remind;
			// The remind field is set to "0" only when the Bundle reports success. The slider
			// reset, the map removal and the move to the next reminder happen whatever the
			// outcome.
			deletedRemind.delete(new EntityBase.RequestCallbackListener() {
				@Override
				public void callBack(Object obj) {
					// 回调结果装在Bundle里面，key = issuccess;
					Bundle bundle = (Bundle) obj;
					if(bundle == null){
						LogUtil.i("回调失败");
					} else {
						if(bundle.getBoolean("issuccess")){
							switch (deletedRemind.getType()) {
							case 0:
								new Task(RemindActivity.this).updateByField(deletedRemind.getId(), "remind", "0");
								Intent intent = new Intent();
								intent.setAction("TaskInfoActivity_RefreshReceiver");
								sendBroadcast(intent);
								break;
							case 1:
								new Event(RemindActivity.this).updateByField(deletedRemind.getId(), "remind", "0");
								Intent intent2 = new Intent();
								intent2.setAction("EventInfoActivity_RefreshReceiver");
								sendBroadcast(intent2);
								break;
							case 2:
								new Project(RemindActivity.this).updateByField(deletedRemind.getId(), "remind", "0");
								Intent intent3 = new Intent();
								intent3.setAction("ProjectDetailActivity_RefreshReceiver");
								sendBroadcast(intent3);
								break;
							default:
								
								break;
							}
						}
					}
					// 重置滑动删除按钮
					iv_remind_delete.reset();
					// 从提醒列表中删除
					if(reminMap.containsKey(deletedRemind.getId())){
						reminMap.remove(deletedRemind.getId());
					}
					// 重新显示新的提醒信息
					showRemind();
				}
			});
		}
	}

	@Override
	protected void onStop() {
		// 设置退出标记
		isExist = true;
		// Stops the arrow thread. onRestart sets the flag back and starts a new one.
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 重新启动动画
		isExist = false;
		new Thread(new ShowAnimation()).start();
	}

	/**
	 * 禁用返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 处理动画，每300毫秒改变一次指示箭头
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The handler is a field created while the activity is built, so it runs on that thread,
		// the UI thread; msg.what is the 0–2 frame index from ShowAnimation.
		@Override
		public void handleMessage(Message msg) {
			iv_remind_arrow.setBackgroundResource(slider_arrows[msg.what]);
		};
	};
	
	
	@Override
	protected void onDestroy() {
		isActive = false;
		unregisterReceiver(updateRemindDataReceiver);
		super.onDestroy();
	}

	/**
	 * 更新数据接收器
	 */
	class UpdateRemindDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				@SuppressWarnings("unchecked")
				ArrayList<RemindInfo> tempReminds = (ArrayList<RemindInfo>) intent.getSerializableExtra("remindinfos");
				if(tempReminds != null && tempReminds.size() > 0 ){
					for (RemindInfo remindInfo : tempReminds) {
						// Only ids not already queued are added, and the display is not refreshed
						// here; new entries appear when a delay or delete calls showRemind.
						if(!reminMap.containsKey(remindInfo.getId())){
							reminMap.put(remindInfo.getId(), remindInfo);
						}
					}
				}
			}
		}
	}
	
}
