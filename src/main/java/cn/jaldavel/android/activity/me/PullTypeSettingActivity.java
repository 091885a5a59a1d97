/*
 * Shows one checkbox per push message type and stores the checked ones as numeric codes joined by
 * '#' under a per-user key. initView clears every box, fillDatas then ticks the boxes whose codes
 * appear in the stored string, and the save button rebuilds that string from the boxes and closes
 * the screen. The code-to-box mapping is written twice, in the switch in fillDatas and in
 * saveSetting, and both must use the same numbers for a saved choice to come back checked.
 */
package cn.jaldavel.android.activity.me;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.SettingUtils;

/**
 * 更多 - 推送类型设置
 */

public class PullTypeSettingActivity extends BaseBackActivity {

	private ImageView iv_more_pullset_back;
	private TextView tv_more_pullset_save;
	private CheckBox cb_more_pullset_at;
	private CheckBox cb_more_pullset_reply;
	private CheckBox cb_more_pullset_work;
	private CheckBox cb_more_pullset_team;
	private CheckBox cb_more_pullset_event;
	private CheckBox cb_more_pullset_system;
	private CheckBox cb_more_pullset_fans;
	private CheckBox cb_more_pullset_apply;
	private CheckBox cb_more_pullset_ccapply;
	private CheckBox cb_more_pullset_applyresult;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_more_pulltypeset;
	}

	@Override
	protected void initView() {
		iv_more_pullset_back = (ImageView) findViewById(R.id.iv_more_pullset_back);
		tv_more_pullset_save = (TextView) findViewById(R.id.tv_more_pullset_save);
		cb_more_pullset_at = (CheckBox) findViewById(R.id.cb_more_pullset_at);
		cb_more_pullset_reply = (CheckBox) findViewById(R.id.cb_more_pullset_reply);
		cb_more_pullset_work = (CheckBox) findViewById(R.id.cb_more_pullset_work);
		cb_more_pullset_team = (CheckBox) findViewById(R.id.cb_more_pullset_team);
		cb_more_pullset_event = (CheckBox) findViewById(R.id.cb_more_pullset_event);
		cb_more_pullset_system = (CheckBox) findViewById(R.id.cb_more_pullset_system);
		cb_more_pullset_fans = (CheckBox) findViewById(R.id.cb_more_pullset_fans);
		cb_more_pullset_apply = (CheckBox) findViewById(R.id.cb_more_pullset_apply);
		cb_more_pullset_ccapply = (CheckBox) findViewById(R.id.cb_more_pullset_ccapply);
		cb_more_pullset_applyresult = (CheckBox) findViewById(R.id.cb_more_pullset_applyresult);
		// 初始化设置
		cb_more_pullset_at.setChecked(false);
		cb_more_pullset_reply.setChecked(false);
		cb_more_pullset_work.setChecked(false);
		cb_more_pullset_team.setChecked(false);
		cb_more_pullset_event.setChecked(false);
		cb_more_pullset_system.setChecked(false);
		cb_more_pullset_fans.setChecked(false);
		cb_more_pullset_apply.setChecked(false);
		cb_more_pullset_ccapply.setChecked(false);
		cb_more_pullset_applyresult.setChecked(false);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		iv_more_pullset_back.setOnClickListener(this);
		tv_more_pullset_save.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		String type = SettingUtils.get(this,
				PullTypeSettingActivity.getPullTypeKey(), "");
		// No stored value means no types were chosen, so every box is cleared.
		if (TextUtils.isEmpty(type)) {
			cb_more_pullset_at.setChecked(false);
			cb_more_pullset_reply.setChecked(false);
			cb_more_pullset_work.setChecked(false);
			cb_more_pullset_team.setChecked(false);
			cb_more_pullset_event.setChecked(false);
			cb_more_pullset_system.setChecked(false);
			cb_more_pullset_fans.setChecked(false);
			cb_more_pullset_apply.setChecked(false);
			cb_more_pullset_ccapply.setChecked(false);
			cb_more_pullset_applyresult.setChecked(false);
		} else {
			// Each '#'-separated piece is read as an integer code; codes with no matching case,
			// such as 2 or 3, fall to the default branch and change nothing.
			String[] types = type.split("#");
			for (String str : types) {
				int t = Integer.valueOf(str);
				switch (t) {
				case 0:
					cb_more_pullset_at.setChecked(true);
					break;

				case 1:
					cb_more_pullset_reply.setChecked(true);
					break;
				case 4:
					cb_more_pullset_work.setChecked(true);
					break;
				case 5:
					cb_more_pullset_team.setChecked(true);
					break;
				case 6:
					cb_more_pullset_event.setChecked(true);
					break;
				case 7:
					cb_more_pullset_system.setChecked(true);
					break;
				case 8:
					cb_more_pullset_fans.setChecked(true);
					break;
				case 9:
					cb_more_pullset_apply.setChecked(true);
					break;
				case 10:
					cb_more_pullset_ccapply.setChecked(true);
					break;
				case 11:
					cb_more_pullset_applyresult.setChecked(true);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_more_pullset_back:
			finish();
			break;

		case R.id.tv_more_pullset_save:
			saveSetting();
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 保存设置
	 */
	private void saveSetting() {
		// Each checked box appends '#' plus its code in a fixed order, so ticking only the first
		// and the team boxes yields "#0#5".
		StringBuffer sBuffer = new StringBuffer();
		if (cb_more_pullset_at.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("0");
		}
		if (cb_more_pullset_reply.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("1");
		}
		if (cb_more_pullset_work.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("4");
		}
		if (cb_more_pullset_team.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("5");
		}
		if (cb_more_pullset_event.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("6");
		}
		if (cb_more_pullset_system.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("7");
		}
		if (cb_more_pullset_fans.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("8");
		}
		if (cb_more_pullset_apply.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("9");
		}
		if (cb_more_pullset_ccapply.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("10");
		}
		if (cb_more_pullset_applyresult.isChecked()) {
			sBuffer.append("#");
			sBuffer.append("11");
		}
		// 删除多余的#号
		if (sBuffer.length() > 0) {
			sBuffer = sBuffer.deleteCharAt(0);
		}
		SettingUtils.set(this, PullTypeSettingActivity.getPullTypeKey(), sBuffer.toString());
	}
	
	/**
	 * Prefixing the current username keeps each account's type choices under its own setting key.
	 */
	public static String getPullTypeKey() {
		return User.getInstance().getUsername() + "PULLTYPE";
	}

}
