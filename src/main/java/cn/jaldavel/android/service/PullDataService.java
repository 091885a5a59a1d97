package cn.jaldavel.android.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.common.MainActivity;
import cn.jaldavel.android.activity.work.RemindActivity;
import cn.jaldavel.android.activity.work.TeamDiscussListActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.SettingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PullDataService extends IntentService {

	public static String PUSH_WIFI_KEY = "push_wifi_key";
	public static String PUSH_NOWIFI_KEY = "push_nowifi_key";
	public static String PUSH_WIFI_INTERVAL_KEY = "wifi_interval_key";
	public static String PUSH_NOWIFI_INTERVAL_KEY = "nowifi_interval_key";
	public static String PUSH_NOTICE_VOICE_KEY = "push_notice_voice_key";
	public static String PUSH_NOTICE_VIBRATOR_KEY = "push_notice_vibrator_key";
	public static String Action_PullSettingReceiver = "PullDataService_PullSettingReceiver";
	public static String ACTION_PULL = "cn.jaldavel.pull";
	public static String EXTRA_ISDELAY = "isdelay";

	/** 消息的各种数值通过静态变量传递出来 */
	public static int ATS_COUNT=0;
	public static int REPLIES_COUNT=0;
	public static int WORKS_COUNT=0;
	public static int TEAMS_COUNT=0;
	public static int EVENTS_COUNT=0;
	public static int SYSS_COUNT=0;
	
	public static int APPLYNOTICE_COUNT=0;
	public static int CCAPPLYNOTICE_COUNT=0;
	public static int APPLYRESULTTIME_COUNT=0;		
	
	public static ArrayList<UUID> FansIDs = new ArrayList<UUID>();
	public static int FANS_COUNT=0;
	
	public static int REMIND_COUNT=0;
	
	private boolean isWifi = false;
	private boolean isNoWifi = false;

	int wifi_interval_value = 5;
	int nowifi_interval_value = 15;

	PullSettingReceiver pullSettingReceiver;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 没有对应网卡的设备上 getNetworkInfo 返回 null
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State stateWifi = wifiInfo != null ? wifiInfo.getState() : null;
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State stateMobile = mobileInfo != null ? mobileInfo.getState() : null;
			boolean isdelay = false;
			if(intent != null){
				isdelay = intent.getBooleanExtra(EXTRA_ISDELAY,false);
			}
			
			if ((stateWifi != null && stateWifi == NetworkInfo.State.CONNECTED)
					|| (stateMobile != null && stateMobile == NetworkInfo.State.CONNECTED)) {
				// resetTimerTask leaves timer and task null, so every connectivity or ACTION_PULL
				// event while connected builds a fresh schedule instead of stacking a second
				// timer.
				resetTimerTask();
				// 开启定时
				if(timer == null || task==null){
					initTimerAndTask(isdelay);
				}
			} else {
				resetTimerTask();
			}
		}
	};

	private TimerTask task;
	private Timer timer;
	/**
	 * With no Looper argument, the Handler binds to the thread that creates the service fields,
	 * which is the thread running onCreate.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			getMessage();
		}
	};

	public PullDataService(String name) {
		super(name);
	}

	public PullDataService() {
		super("PullDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(ACTION_PULL);

		GlobalUtil.registerAppReceiver(this, receiver, intentFilter);
		
		pullSettingReceiver = new PullSettingReceiver();
		IntentFilter pullSettingFilter = new IntentFilter();
		pullSettingFilter.addAction(PullDataService.Action_PullSettingReceiver);
		// Priority only affects ordered broadcasts.
		pullSettingFilter.setPriority(1000);
		GlobalUtil.registerAppReceiver(this, pullSettingReceiver, pullSettingFilter);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not calling super means intents never reach the worker thread, so onHandleIntent stays
		// empty and polling is driven only by the receivers and the Timer. START_REDELIVER_INTENT
		// asks the system to restart the service and redeliver the last intent if it is killed.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Returns the poll period in ms, or -1 when push is off for the current connection or it is
	 * neither wifi nor mobile. Stored minutes are re-read on each call, e.g. 5 gives 5*60*1000 =
	 * 300000 ms.
	 */
	private long getIntervalTime() {
		long intervalTime = -1L;

		wifi_interval_value = SettingUtils.get(this,
				PullDataService.PUSH_WIFI_INTERVAL_KEY,
				1);

		nowifi_interval_value = SettingUtils
				.get(this,
						PullDataService.PUSH_NOWIFI_INTERVAL_KEY,
						1);

		isNoWifi = SettingUtils.get(this,
				PullDataService.PUSH_NOWIFI_KEY, true);
		isWifi = SettingUtils.get(this,
				PullDataService.PUSH_WIFI_KEY, true);

		int connectType = GlobalUtil.getConnectedType(this);

		if (connectType == ConnectivityManager.TYPE_WIFI && isWifi) {
			intervalTime = wifi_interval_value * 60 * 1000;
		}

		if (connectType == ConnectivityManager.TYPE_MOBILE && isNoWifi) {
			intervalTime = nowifi_interval_value * 60 * 1000;
		}

		return intervalTime;
	}

	private void initTimerAndTask(boolean isdelay) {
		// 开启定时
		timer = new Timer();

		task = new TimerTask() {

			@Override
			public void run() {
				// This runs on the Timer's own thread. Posting to the handler moves getMessage and
				// the notification work onto the handler's thread.
				handler.sendEmptyMessage(0);
			}
		};
		long intervalTime = getIntervalTime();
		long delayTime = 0;
		// A delayed start waits one full interval before the first pull. Otherwise the first pull
		// happens at once.
		if(isdelay){
			delayTime = intervalTime;
		}
		// With a non-positive interval, nothing is scheduled and the new Timer stays idle until
		// resetTimerTask cancels it.
		if (intervalTime > 0) {
			timer.scheduleAtFixedRate(task, delayTime, intervalTime);
		}
	}

	private void resetTimerTask() {
		if(task != null){
			task.cancel();
		}
		if(timer != null){
			timer.cancel();
		}
		task = null;
		timer = null;
	}
	public boolean isAppOnForeground() {

		ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

		String mPackageName = this.getPackageName();

		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);

		return tasksInfo.size() > 0 
		&& mPackageName.equals(tasksInfo.get(0).topActivity
		.getPackageName());

		}

	private void getMessage() {

		// Settings are checked again on each tick, so turning push off for the current network
		// makes ticks do nothing.
		if(getIntervalTime() > 0){
			if(User.getInstance() != null){
				new User(this).getMessage(new EntityBase.RequestCallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						
						if(bundle != null){
							boolean success = bundle.getBoolean("issuccess");
							if(success){
								// ========================Notification===================
								if (NEWSCOUNT > 0) {
									if(!isAppOnForeground()){
										
										String eName = SettingUtils
												.get(PullDataService.this, getString(R.string.enterprisename),
														getString(R.string.defaultenterprisename));
										NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
										// Older notifications are cleared, and the fixed id means
										// a later notify replaces this one, so only one "new
										// message" entry is shown.
										nm.cancelAll();

										Notification notification = new Notification(
												R.drawable.notification_icon,
												eName + "有新消息。", System
														.currentTimeMillis());

										notification.flags = Notification.FLAG_AUTO_CANCEL;

										boolean isVoice = SettingUtils.get(
												PullDataService.this,
												PUSH_NOTICE_VOICE_KEY, true);

										boolean isVibrator = SettingUtils.get(
												PullDataService.this,
												PUSH_NOTICE_VIBRATOR_KEY, true);

										if (isVoice) {
											notification.defaults |= Notification.DEFAULT_SOUND;
										}
										notification.defaults |= Notification.DEFAULT_LIGHTS;
										if (isVibrator) {
											Vibrator mVibrator;
											mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
											// Durations in ms alternate off and on: start at once,
											// then vibrate 500 ms.
											long[] pattern = { 0, 500, 0, 0 };
											mVibrator.vibrate(pattern, -1); // -1 表示不重复
										}

										Intent intent = new Intent(PullDataService.this, MainActivity.class);
										intent.putExtra("showmenu", true);
										// Request code 0 with FLAG_UPDATE_CURRENT reuses one
										// PendingIntent and replaces its extras.
										PendingIntent pendingIntent = PendingIntent
												.getActivity(PullDataService.this,
														0, intent,
														PendingIntent.FLAG_UPDATE_CURRENT);

										notification.setLatestEventInfo(
												getApplicationContext(), eName
														+ "有新消息。", "点击查看。",
												pendingIntent);

										nm.notify(R.layout.activity_remind,
												notification);
									}
								}
								
								Serializable ser = bundle.getSerializable("data");
								
								// A missing "data" entry gives null and is skipped. Any other type
								// than ArrayList of RemindInfo fails at this cast.
								ArrayList<RemindInfo> remindinfos = (ArrayList<RemindInfo>)ser;
								if(remindinfos != null && remindinfos.size() != 0){
									if (RemindActivity.isActive) {
										Intent remindActivityintent = new Intent();
										remindActivityintent.putExtra("remindinfos", remindinfos);
										remindActivityintent.setAction("RemindActivity_UpdateRemindDataReceiver");
										remindActivityintent.setPackage(getPackageName());
										sendBroadcast(remindActivityintent);
										
									} else {

										Intent intent = new Intent(PullDataService.this, RemindActivity.class);
										// Needed because the activity is started from a Service
										// context, not from an activity.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
										intent.putExtra("remindinfos",
												remindinfos);
										startActivity(intent);
									}
								}
								
								// These broadcasts go out on every successful pull, even with zero
								// counts, so open screens re-read the static counters.
								Intent intent = new Intent();
								intent.setAction("MainActivity_UpdateUnReadReceiver");
								sendBroadcast(intent);
								
								Intent intent2 = new Intent();
								intent2.setAction(TeamDiscussListActivity.Action_UpdateUnReadReceiver);
								sendBroadcast(intent2);
								
								Intent intent3 = new Intent();
								intent3.setAction(
										"ApplicationActivity_UpdateNoticeUnReadReceiver");
								sendBroadcast(intent3);
								
								Intent intent4 = new Intent();
								intent4.setAction(
										"ApplicationActivity_UpdateApplyUnReadReceiver");
								sendBroadcast(intent4);	
								
								Intent intent5= new Intent();
								intent5.setAction(
										"AttendanceAppActivity_UpdateUnReadReceiver");
								sendBroadcast(intent5);	
							}
						}
						
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers are registered in onCreate. Unregistering one that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(receiver);
		unregisterReceiver(pullSettingReceiver);
		resetTimerTask();
	}
	
	public static int NEWSCOUNT = 0;
	
	/**
	 * ATS, replies, fans and remind counts are not part of this sum.
	 */
	public static int getNOTICE_COUNT(){
		
		return SYSS_COUNT+EVENTS_COUNT+WORKS_COUNT+TEAMS_COUNT;
	}
	public static int getApplyCount(){
		
		return APPLYNOTICE_COUNT +CCAPPLYNOTICE_COUNT+APPLYRESULTTIME_COUNT;
	}
	
	/**
	 * The three apply counters and FansIDs are left unchanged here.
	 */
	public static void clear() {
		ATS_COUNT = 0;
		REPLIES_COUNT = 0;
		WORKS_COUNT = 0;
		TEAMS_COUNT = 0;
		EVENTS_COUNT = 0;
		SYSS_COUNT = 0;
		FANS_COUNT = 0;
		REMIND_COUNT = 0;
	}
	
	class PullSettingReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context cxt, Intent it) {
			
			if(it != null){
				// A missing "type" counts as 2: restart with fresh settings. 0 stops polling and
				// the service, and 1 starts the timer.
				int type = it.getIntExtra("type", 2);
				switch (type) {
				case 0:
					resetTimerTask();
					// stopSelf leads to onDestroy, which unregisters both receivers.
					stopSelf();
					break;
				case 1:
					resetTimerTask();
					initTimerAndTask(false);
					break;
				default:
					resetTimerTask();
					initTimerAndTask(false);
					break;
				}
			}
			
		}
		
	}
}
