/*
 * Settings screen with rows for a version check, rating the app through a market app, and an about
 * page, plus a back button. fillDatas labels the version row, and onClick routes each tapped row
 * to its action.
 */
package cn.jaldavel.android.activity.me;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 系统界面：版本检查、应用评分、关于我们
 */
public class SystemActivity extends BaseBackActivity {

	private ImageView iv_me_system_back;
	private RelativeLayout rl_settings_version;
	private TextView tv_settings_version;
	private RelativeLayout rl_settings_mark;
	private RelativeLayout rl_settings_aboutus;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_me_system;
	}

	@Override
	protected void initView() {
		iv_me_system_back = (ImageView) findViewById(R.id.iv_me_system_back);
		rl_settings_version = (RelativeLayout) findViewById(R.id.rl_settings_version);
		tv_settings_version = (TextView) findViewById(R.id.tv_settings_version);
		rl_settings_mark = (RelativeLayout) findViewById(R.id.rl_settings_mark);
		rl_settings_aboutus = (RelativeLayout) findViewById(R.id.rl_settings_aboutus);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		iv_me_system_back.setOnClickListener(this);
		rl_settings_version.setOnClickListener(this);
		rl_settings_mark.setOnClickListener(this);
		rl_settings_aboutus.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		// When GlobalUtil reports a non-empty version code, e.g. "12", the label becomes the
		// string resource followed by "(当前版本12)"; otherwise the resource text is shown alone.
		String text = this.getResources().getString(R.string.newresion);
		tv_settings_version
				.setText(text
						+ (TextUtils.isEmpty(GlobalUtil
								.getVersionCode(SystemActivity.this)) ? ""
								: "(当前版本"
										+ GlobalUtil
												.getVersionCode(SystemActivity.this)
										+ ")"));

	}

	@Override
	public void onClick(View v) {
		// Only the about-us case sets intent; the other cases act directly, and the null check
		// after the switch starts it.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_me_system_back:
			finish();
			break;

		case R.id.rl_settings_version:
			GlobalUtil.versionCheck(this, false);
			break;

		case R.id.rl_settings_mark:
			// The market: URI needs an installed app that handles it; startActivity throws when
			// none does, and the catch turns that into a toast instead of a crash.
			try {
				String mAddress = "market://details?id=" + getPackageName();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse(mAddress));
				startActivity(marketIntent);
			} catch (Exception e) {
				Toast.makeText(SystemActivity.this, "暂不支持手机上的应用市场。",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.rl_settings_aboutus:
			intent = new Intent(SystemActivity.this, AboutUsActivity.class);
			break;

		default:
			break;

		}

		if (intent != null) {
			startActivity(intent);
		}
	}

}
