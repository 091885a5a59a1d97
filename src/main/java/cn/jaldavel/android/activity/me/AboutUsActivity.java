/*
 * Shows the about screen: it binds the back icon and the version text, fills the version line from
 * GlobalUtil, and finishes the activity when the back icon is tapped.
 */
package cn.jaldavel.android.activity.me;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.util.GlobalUtil;

/**
 * 关于我们：应用版本和介绍、联系方式（文字在布局里）
 */
public class AboutUsActivity extends BaseBackActivity {

	private ImageView iv_aboutus_back;
	private TextView tv_aboutus_version;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_aboutus;
	}

	@Override
	protected void initView() {
		iv_aboutus_back = (ImageView) findViewById(R.id.iv_aboutus_back);
		tv_aboutus_version = (TextView) findViewById(R.id.tv_aboutus_version);
	}

	@Override
	protected void getIntentInfo() {

	}

	@Override
	protected void setListener() {
		iv_aboutus_back.setOnClickListener(this);
	}

	@Override
	protected void fillDatas() {
		String version = GlobalUtil.getVersionCode(AboutUsActivity.this);
		// Same wording as SystemActivity; nothing is shown when the version is unknown.
		if (TextUtils.isEmpty(version)) {
			tv_aboutus_version.setVisibility(View.GONE);
		} else {
			// The line is the app name, then the fixed label, then the version string with no
			// space before it.
			tv_aboutus_version.setText(getResources().getString(R.string.app_name) + " 当前版本" + version);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_aboutus_back:
			// finish ends this activity and returns to whatever is below it in the task.
			finish();
			break;
		default:
			break;
		}
	}
}
