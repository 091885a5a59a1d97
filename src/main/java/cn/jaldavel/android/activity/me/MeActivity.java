/*
 * Builds the account settings screen: the signed-in user's logo, name and two storage-usage
 * labels, with taps leading to sub-screens, a cache-clearing dialog or sign-out. The layout id,
 * view lookup, listener wiring and first fill come from hooks overridden from BaseBackActivity,
 * and onClick here is the one click listener for every wired view. Two inner receivers, registered
 * in initView and unregistered in onDestroy, let other code refresh the name, logo or download
 * size while the screen exists. Sign-out clears user state and notifications, broadcasts a finish
 * action, then opens LoginActivity.
 */
package cn.jaldavel.android.activity.me;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.common.LoginActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.PathUtil;

public class MeActivity extends BaseBackActivity {

	/**
	 * Broadcast actions other components send to refresh this screen; each is the only action in
	 * one inner receiver's filter, so renaming one cuts off that refresh path.
	 */
	public static final String Action_UpdateNameBroadcast = "MeActivity_UpdateNameBroadcast";
	public static final String Action_UpdateFileSizeBroadcast = "MeActivity_UpdateFileSizeBroadcast";
	private LinearLayout ll_settings_userinfo;
	private AsyncImageView aiv_settings_logo;
	private TextView tv_settings_name;
	private TextView tv_settings_space_downloaded_value;
	private RelativeLayout rl_settings_space_downloaded_detail;
	private TextView tv_settings_space_memcached_value;
	private RelativeLayout rl_settings_space_memcached_clear;
	private RelativeLayout rl_settings_msgpush;
	private RelativeLayout rl_settings_system;
	private TextView tv_settings_signout;

	/**
	 * Kept as fields because onDestroy must unregister the very instances registered in initView.
	 */
	UpdateNameBroadcast updateNameBroadcast;
	UpdateFileSizeBroadcast updateFileSizeBroadcast;

	@Override
	protected int getContentViewID() {
		return R.layout.layout_main_me;
	}

	@Override
	protected void initView() {
		ll_settings_userinfo = (LinearLayout) findViewById(R.id.ll_settings_userinfo);
		aiv_settings_logo = (AsyncImageView) findViewById(R.id.aiv_settings_logo);
		tv_settings_name = (TextView) findViewById(R.id.tv_settings_name);
		tv_settings_space_downloaded_value = (TextView) findViewById(R.id.tv_settings_space_downloaded_value);
		rl_settings_space_downloaded_detail = (RelativeLayout) findViewById(R.id.rl_settings_space_downloaded_detail);
		tv_settings_space_memcached_value = (TextView) findViewById(R.id.tv_settings_space_memcached_value);
		rl_settings_space_memcached_clear = (RelativeLayout) findViewById(R.id.rl_settings_space_memcached_clear);
		rl_settings_msgpush = (RelativeLayout) findViewById(R.id.rl_settings_msgpush);
		rl_settings_system = (RelativeLayout) findViewById(R.id.rl_settings_system);
		tv_settings_signout = (TextView) findViewById(R.id.tv_settings_signout);

		// Each receiver gets its own filter with a single action, so an intent for one action
		// reaches only its matching receiver.
		updateNameBroadcast = new UpdateNameBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action_UpdateNameBroadcast);
		// SYSTEM_HIGH_PRIORITY only changes ordering for ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		GlobalUtil.registerAppReceiver(this, updateNameBroadcast, filter);

		updateFileSizeBroadcast = new UpdateFileSizeBroadcast();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(Action_UpdateFileSizeBroadcast);
		filter1.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		GlobalUtil.registerAppReceiver(this, updateFileSizeBroadcast, filter1);

	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		ll_settings_userinfo.setOnClickListener(this);
		rl_settings_space_downloaded_detail.setOnClickListener(this);
		rl_settings_space_memcached_clear.setOnClickListener(this);
		rl_settings_msgpush.setOnClickListener(this);
		rl_settings_system.setOnClickListener(this);
		tv_settings_signout.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// The current user's id is appended to the thumbnail query and also passed as the second
		// argument; UpdateNameBroadcast repeats this exact call, so both must change together.
		aiv_settings_logo.asyncLoadBitmapFromUrl(
				"https://res.app.example/thumbnail.aspx?t=ulogo&id="
						+ User.getInstance().getId().toString(), User
						.getInstance().getId().toString(), true);
		tv_settings_name.setText(User.getInstance().getName());
		// Both storage labels wrap the size formatted by FileUtil.FormetFileSize in a prefix and a
		// closing parenthesis; the cache label is rebuilt the same way after clearing, and the
		// download label by UpdateFileSizeBroadcast.
		tv_settings_space_memcached_value.setText("(已使用"
				+ FileUtil
						.FormetFileSize(PathUtil.memcachedUsed())
				+ ")");
		tv_settings_space_downloaded_value.setText("(已使用"
				+ FileUtil
						.FormetFileSize(PathUtil.downloadUsed())
				+ ")");

	}

	@Override
	public void onClick(View v) {
		// Only the navigation cases set intent; the dialog and sign-out cases leave it null, so
		// the startActivity call after the switch is skipped for them.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ll_settings_userinfo:
			intent = new Intent(this, UserActivity.class);
			break;
		case R.id.rl_settings_space_downloaded_detail:
			intent = new Intent(this, FileListActivity.class);
			break;
		case R.id.rl_settings_space_memcached_clear:
			// Nothing is cleared until the positive button is pressed; the negative button only
			// dismisses.
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定要清空缓存吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears PathUtil's data and then AsyncImageView's, then re-reads
							// memcachedUsed so the label shows the size measured after clearing
							// rather than an assumed zero.
							PathUtil.clear();
							AsyncImageView.clear();
							tv_settings_space_memcached_value.setText("(已使用"
									+ FileUtil
											.FormetFileSize(PathUtil.memcachedUsed())
									+ ")");

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).show();
			break;
		case R.id.rl_settings_msgpush:
			intent = new Intent(this, MsgPushActivtiy.class);
			break;
		case R.id.rl_settings_system:
			intent = new Intent(this, SystemActivity.class);
			break;
		case R.id.tv_settings_signout:
			signout();
			break;
		default:
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * 退出当前账号
	 */
	private void signout() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出当前账号吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The callback is empty and nothing waits for it, so the toast and local
						// cleanup below run right after SignOut returns, whatever its result.
						User.getInstance().SignOut(
								new EntityBase.RequestCallbackListener() {

									@Override
									public void callBack(Object obj) {
									}
								});

						Toast.makeText(MeActivity.this,
								getString(R.string.operatesuccess),
								Toast.LENGTH_SHORT).show();
						// 退出之后如果通知栏仍提示，清除通知栏信息
						if (PullDataService.REMIND_COUNT > 0) {
							NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
							nm.cancelAll();
						}
						GlobalUtil.clear(MeActivity.this);

						// The action is a plain string rather than a constant, so it must be kept
						// in step by hand with whichever receiver listens for it.
						Intent localIntent = new Intent();
						localIntent.setAction("MainActivity_FinishReceiver");
						sendBroadcast(localIntent);

						// LoginActivity is started before finish(), so a new screen is already
						// requested when this one closes.
						Intent intent = new Intent(MeActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		// Both receivers are unregistered before super.onDestroy(), matching the two registrations
		// in initView.
		unregisterReceiver(updateFileSizeBroadcast);
		unregisterReceiver(updateNameBroadcast);
		super.onDestroy();
	}

	/**
	 * Reloads the logo on every matching broadcast, but replaces the shown name only when the
	 * intent carries a non-empty name extra; a null intent, a missing extra or an empty extra
	 * keeps the old text.
	 */
	class UpdateNameBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			aiv_settings_logo.asyncLoadBitmapFromUrl(
					"https://res.app.example/thumbnail.aspx?t=ulogo&id="
							+ User.getInstance().getId().toString(), User
							.getInstance().getId().toString(), true);
			if (intent != null) {
				String name = intent.getStringExtra("name");
				if (!TextUtils.isEmpty(name))
					tv_settings_name.setText(name);
			}

		}

	}

	/**
	 * Recomputes only the download usage label; the cache label is left as it was.
	 */
	class UpdateFileSizeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			tv_settings_space_downloaded_value.setText("(已使用"
					+ FileUtil
							.FormetFileSize(PathUtil.downloadUsed())
					+ ")");

		}

	}
}
