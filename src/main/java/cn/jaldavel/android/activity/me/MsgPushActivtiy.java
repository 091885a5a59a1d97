/*
 * Edits push-notification preferences: two polling intervals for Wi-Fi and non-Wi-Fi, a push
 * on/off switch for each network type, and sound and vibration switches. fillDatas reads each
 * value through SettingUtils with a default, and each tap in onClick writes the new value back at
 * once, keeping stored settings and the shown labels or ViewFlipper children in step. Interval
 * changes and turning a push switch on are followed by a PullDataService.ACTION_PULL broadcast.
 * The pull type and pull time rows open separate screens.
 */
package cn.jaldavel.android.activity.me;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.SettingUtils;

/**
 * Every clickable view shares this activity's onClick, which dispatches on view id.
 */
public class MsgPushActivtiy extends BaseBackActivity {

	/**
	 * Each setting row has a label or ViewFlipper plus clickable images; down/up pairs adjust the
	 * intervals and open/close pairs toggle the switches.
	 */
	private ImageView iv_me_msgpush_back;
	private ImageView iv_settings_wifi_down;
	private TextView tv_settings_wifi_interval;
	private ImageView iv_settings_wifi_up;
	private ViewFlipper vf_settings_wifi;
	private ImageView iv_settings_wifi_close;
	private ImageView iv_settings_wifi_open;
	private ImageView iv_settings_nowifi_down;
	private TextView tv_settings_nowifi_interval;
	private ImageView iv_settings_nowifi_up;
	private ViewFlipper vf_settings_nowifi;
	private ImageView iv_settings_nowifi_close;
	private ImageView iv_settings_nowifi_open;
	private RelativeLayout rl_settings_notice_pulltype;
	private RelativeLayout rl_settings_notice_pulltime;
	private ViewFlipper vf_settings_notice_voice;
	private ImageView iv_settings_notice_voice_open;
	private ImageView iv_settings_notice_voice_close;
	private ViewFlipper vf_settings_notice_vibrator;
	private ImageView iv_settings_notice_vibrator_open;
	private ImageView iv_settings_notice_vibrator_close;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_me_msgpush;
	}

	@Override
	protected void initView() {
		iv_me_msgpush_back = (ImageView) findViewById(R.id.iv_me_msgpush_back);
		iv_settings_wifi_down = (ImageView) findViewById(R.id.iv_settings_wifi_down);
		tv_settings_wifi_interval = (TextView) findViewById(R.id.tv_settings_wifi_interval);
		iv_settings_wifi_up = (ImageView) findViewById(R.id.iv_settings_wifi_up);
		vf_settings_wifi = (ViewFlipper) findViewById(R.id.vf_settings_wifi);
		iv_settings_wifi_close = (ImageView) findViewById(R.id.iv_settings_wifi_close);
		iv_settings_wifi_open = (ImageView) findViewById(R.id.iv_settings_wifi_open);
		iv_settings_nowifi_down = (ImageView) findViewById(R.id.iv_settings_nowifi_down);
		tv_settings_nowifi_interval = (TextView) findViewById(R.id.tv_settings_nowifi_interval);
		iv_settings_nowifi_up = (ImageView) findViewById(R.id.iv_settings_nowifi_up);
		vf_settings_nowifi = (ViewFlipper) findViewById(R.id.vf_settings_nowifi);
		iv_settings_nowifi_close = (ImageView) findViewById(R.id.iv_settings_nowifi_close);
		iv_settings_nowifi_open = (ImageView) findViewById(R.id.iv_settings_nowifi_open);
		rl_settings_notice_pulltype = (RelativeLayout) findViewById(R.id.rl_settings_notice_pulltype);
		rl_settings_notice_pulltime = (RelativeLayout) findViewById(R.id.rl_settings_notice_pulltime);
		vf_settings_notice_voice = (ViewFlipper) findViewById(R.id.vf_settings_notice_voice);
		iv_settings_notice_voice_open = (ImageView) findViewById(R.id.iv_settings_notice_voice_open);
		iv_settings_notice_voice_close = (ImageView) findViewById(R.id.iv_settings_notice_voice_close);
		vf_settings_notice_vibrator = (ViewFlipper) findViewById(R.id.vf_settings_notice_vibrator);
		iv_settings_notice_vibrator_open = (ImageView) findViewById(R.id.iv_settings_notice_vibrator_open);
		iv_settings_notice_vibrator_close = (ImageView) findViewById(R.id.iv_settings_notice_vibrator_close);

	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		iv_me_msgpush_back.setOnClickListener(this);
		iv_settings_wifi_down.setOnClickListener(this);
		iv_settings_wifi_up.setOnClickListener(this);
		iv_settings_wifi_close.setOnClickListener(this);
		iv_settings_wifi_open.setOnClickListener(this);
		iv_settings_nowifi_close.setOnClickListener(this);
		iv_settings_nowifi_open.setOnClickListener(this);
		iv_settings_nowifi_down.setOnClickListener(this);
		iv_settings_nowifi_up.setOnClickListener(this);
		rl_settings_notice_pulltype.setOnClickListener(this);
		rl_settings_notice_pulltime.setOnClickListener(this);
		iv_settings_notice_voice_open.setOnClickListener(this);
		iv_settings_notice_voice_close.setOnClickListener(this);
		iv_settings_notice_vibrator_open.setOnClickListener(this);
		iv_settings_notice_vibrator_close.setOnClickListener(this);

	}

	@Override
	protected void fillDatas() {
		// Defaults apply when nothing is stored: 5 for the Wi-Fi interval and 15 for the other.
		// The label text is later parsed back as the current value, so it must stay a plain
		// integer.
		tv_settings_wifi_interval.setText(String.valueOf(SettingUtils.get(this,
				PullDataService.PUSH_WIFI_INTERVAL_KEY, 5)));
		tv_settings_nowifi_interval.setText(String.valueOf(SettingUtils.get(
				this, PullDataService.PUSH_NOWIFI_INTERVAL_KEY, 15)));
		// Each switch shows child 0 when its stored flag is true and child 1 when false, the same
		// pairing onClick uses; every flag defaults to false.
		if (SettingUtils.get(this, PullDataService.PUSH_WIFI_KEY, false))
			vf_settings_wifi.setDisplayedChild(0);
		else
			vf_settings_wifi.setDisplayedChild(1);

		if (SettingUtils.get(this, PullDataService.PUSH_NOWIFI_KEY, false))
			vf_settings_nowifi.setDisplayedChild(0);
		else
			vf_settings_nowifi.setDisplayedChild(1);

		if (SettingUtils.get(this, PullDataService.PUSH_NOTICE_VOICE_KEY, false))
			vf_settings_notice_voice.setDisplayedChild(0);
		else
			vf_settings_notice_voice.setDisplayedChild(1);

		if (SettingUtils.get(this, PullDataService.PUSH_NOTICE_VIBRATOR_KEY, false))
			vf_settings_notice_vibrator.setDisplayedChild(0);
		else
			vf_settings_notice_vibrator.setDisplayedChild(1);

	}

	/**
	 * Sends the ACTION_PULL broadcast carrying EXTRA_ISDELAY; onClick passes true after an
	 * interval change and false after a push switch is turned on.
	 */
	private void sendBroadReceiverIntent(boolean isdelay) {
		Intent receiverIntent = new Intent(PullDataService.ACTION_PULL);
		receiverIntent.putExtra(PullDataService.EXTRA_ISDELAY, isdelay);
		sendBroadcast(receiverIntent);
	}

	@Override
	public void onClick(View v) {
		// Only the pull type and pull time rows set intent; every other case handles its change in
		// place.
		Intent intent = null;
		int value;
		switch (v.getId()) {
		case R.id.iv_me_msgpush_back:
			finish();
			break;
		case R.id.iv_settings_wifi_down:
			// The current value comes from parsing the label, not from SettingUtils, so this
			// relies on fillDatas having put a number there.
			value = Integer.valueOf(tv_settings_wifi_interval.getText()
					.toString());
			// Floor of 1: 5 becomes 4, but 1 stays 1, and the unchanged value is still saved and
			// broadcast.
			value = value > 1 ? value - 1 : value;
			tv_settings_wifi_interval.setText(String.valueOf(value));
			SettingUtils.set(this, PullDataService.PUSH_WIFI_INTERVAL_KEY, value);
			sendBroadReceiverIntent(true);
			break;
		case R.id.iv_settings_wifi_up:
			value = Integer.valueOf(tv_settings_wifi_interval.getText()
					.toString());
			// Ceiling of 99: 98 becomes 99, while 99 stays 99.
			value = value < 99 ? value + 1 : value;
			tv_settings_wifi_interval.setText(String.valueOf(value));
			SettingUtils.set(this, PullDataService.PUSH_WIFI_INTERVAL_KEY, value);
			sendBroadReceiverIntent(true);
			break;
		// The view with the open suffix stores false and shows child 1; no broadcast is sent when
		// a push switch is turned off.
		case R.id.iv_settings_wifi_open:
			vf_settings_wifi.setDisplayedChild(1);
			SettingUtils.set(this, PullDataService.PUSH_WIFI_KEY, false);
			break;
		// The view with the close suffix stores true and shows child 0, then broadcasts with
		// isdelay false.
		case R.id.iv_settings_wifi_close:
			vf_settings_wifi.setDisplayedChild(0);
			SettingUtils.set(this, PullDataService.PUSH_WIFI_KEY, true);
			sendBroadReceiverIntent(false);
			break;
		// Same clamp to the range 1 to 99 and the same broadcast with isdelay true as the Wi-Fi
		// interval, but under the non-Wi-Fi key.
		case R.id.iv_settings_nowifi_down:
			value = Integer.valueOf(tv_settings_nowifi_interval.getText()
					.toString());
			value = value > 1 ? value - 1 : value;
			tv_settings_nowifi_interval.setText(String.valueOf(value));
			SettingUtils.set(this, PullDataService.PUSH_NOWIFI_INTERVAL_KEY, value);
			sendBroadReceiverIntent(true);
			break;
		case R.id.iv_settings_nowifi_up:
			value = Integer.valueOf(tv_settings_nowifi_interval.getText()
					.toString());
			value = value < 99 ? value + 1 : value;
			tv_settings_nowifi_interval.setText(String.valueOf(value));
			SettingUtils.set(this, PullDataService.PUSH_NOWIFI_INTERVAL_KEY, value);
			sendBroadReceiverIntent(true);
			break;
		// Mirrors the Wi-Fi switch: storing false sends nothing, storing true broadcasts with
		// isdelay false.
		case R.id.iv_settings_nowifi_open:
			vf_settings_nowifi.setDisplayedChild(1);
			SettingUtils.set(this, PullDataService.PUSH_NOWIFI_KEY, false);
			break;
		case R.id.iv_settings_nowifi_close:
			vf_settings_nowifi.setDisplayedChild(0);
			SettingUtils.set(this, PullDataService.PUSH_NOWIFI_KEY, true);
			sendBroadReceiverIntent(false);
			break;
		case R.id.rl_settings_notice_pulltype:
			intent = new Intent(this, PullTypeSettingActivity.class);
			break;
		case R.id.rl_settings_notice_pulltime:
			intent = new Intent(this, PullTimeSettingActivity.class);
			break;
		// The sound and vibration switches only store their flag and flip the view; they send no
		// broadcast.
		case R.id.iv_settings_notice_voice_open:
			vf_settings_notice_voice.setDisplayedChild(1);
			SettingUtils.set(this, PullDataService.PUSH_NOTICE_VOICE_KEY, false);
			break;
		case R.id.iv_settings_notice_voice_close:
			vf_settings_notice_voice.setDisplayedChild(0);
			SettingUtils.set(this, PullDataService.PUSH_NOTICE_VOICE_KEY, true);
			break;
		case R.id.iv_settings_notice_vibrator_open:
			vf_settings_notice_vibrator.setDisplayedChild(1);
			SettingUtils.set(this, PullDataService.PUSH_NOTICE_VIBRATOR_KEY, false);
			break;
		case R.id.iv_settings_notice_vibrator_close:
			vf_settings_notice_vibrator.setDisplayedChild(0);
			SettingUtils.set(this, PullDataService.PUSH_NOTICE_VIBRATOR_KEY, true);
			break;
		default:
			break;
		}
		// Only the two navigation rows reach this with a non-null intent; the back case has
		// already called finish() and skips it.
		if (intent != null) {
			startActivity(intent);
		}

	}
}
