/*
 * Shows an upgrade notice whose text arrives in the "errordata" intent extra, along with a support
 * phone number that opens the dialer when tapped. getIntentInfo reads the extra into errordata and
 * fillDatas puts it on screen.
 */
package cn.jaldavel.android.activity.me;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.util.ClickableUtil;

/**
 * 系统升级提示界面
 */

public class SystemUpdatingActivity extends BaseBackActivity {

	private TextView tv_system_updating_data;
	private TextView tv_system_updating_telephone;
	String errordata = "";
	private ImageButton ib_system_updating_back;

	@Override
	protected int getContentViewID() {
		return R.layout.activity_system_updating;
	}

	@Override
	protected void initView() {
		ib_system_updating_back = (ImageButton) findViewById(R.id.ib_system_updating_back);
		tv_system_updating_data = (TextView) findViewById(R.id.tv_system_updating_data);
		tv_system_updating_telephone = (TextView) findViewById(R.id.tv_system_updating_telephone);
	}

	@Override
	protected void getIntentInfo() {
		errordata = getIntent().getStringExtra("errordata");
	}

	@Override
	protected void setListener() {
		ib_system_updating_back.setOnClickListener(this);
		// The label is set first and the clickable number is appended after it, so only the number
		// carries the span.
		tv_system_updating_telephone.setText("电话：  ");
		final String phoneNumString = this.getResources().getString(
				R.string.phone_num);
		SpannableString ss = new SpannableString(phoneNumString);
		// 点击号码打开拨号界面
		ss.setSpan(new ClickableUtil(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + phoneNumString.replace("-", "")));
				startActivity(intent);
			}
		}, getResources().getColor(R.color.blue_text)), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_system_updating_telephone.append(ss);
		// LinkMovementMethod routes taps on the TextView to the clickable span; without it the
		// number would not react to touches.
		tv_system_updating_telephone.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	@Override
	protected void fillDatas() {
		tv_system_updating_data.setText(errordata);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_system_updating_back:
			finish();
			break;

		default:
			break;
		}
	}

}
