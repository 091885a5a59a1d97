/*
 * Tells a user whose account is not activated what state the activation mail is in, using an error
 * code from the launching Intent. It builds tappable text that opens the mail page in a browser,
 * asks for a new mail, or dials a support number. fillDatas reads errorcode and username, which
 * getIntentInfo fills from the Intent. A successful resend switches errorcode to 20000 and calls
 * fillDatas again, so the same views are rebuilt with the mail-sent message. Each link is a
 * ClickableUtil span over a whole phrase, and LinkMovementMethod is set so taps reach it.
 */
package cn.jaldavel.android.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;

/**
 * 连接过期提示界面
 * 
 */
public class UnActivateAcitivty extends BaseBackActivity
{
	private ImageButton ib_unactivate_back;

	private TextView tv_unactivate_data;
	private TextView tv_unactivate_telephone;

	/**
	 * Defaults to 20002, which no case in fillDatas handles, so a launch without the extra shows
	 * the plain "sending failed, contact support" text with no links.
	 */
	int errorcode = 20002;
	String username = "";

	@Override
	protected int getContentViewID()
	{
		return R.layout.activity_unactivate;
	}

	@Override
	protected void initView()
	{
		ib_unactivate_back = (ImageButton) findViewById(R.id.ib_unactivate_back);
		tv_unactivate_data = (TextView) findViewById(R.id.tv_unactivate_data);
		tv_unactivate_telephone = (TextView) findViewById(R.id.tv_unactivate_telephone);
	}

	@Override
	protected void getIntentInfo()
	{
		// 获取上一个界面传过来的Intent
		Intent intent = getIntent();

		// 使用Intent获取传过来的参数
		errorcode = intent.getIntExtra("errorcode", 20002);
		// This is null when the caller passes no "username". It goes into the mail link
		// Uri-encoded.
		username = intent.getStringExtra("username");
	}

	@Override
	protected void setListener()
	{
		ib_unactivate_back.setOnClickListener(this);
	}

	@Override
	protected void fillDatas()
	{
		// Each branch starts with setText, which replaces earlier content, so running fillDatas
		// again after a resend does not stack messages. Codes other than 20000, 20003, 20004 and
		// 20005 get fixed text with no links.
		switch (errorcode)
		{
			case 20000:
				// 邮件发送成功
				tv_unactivate_data.setText("    激活链接已发送到您的邮箱，请您");
				SpannableString ss = new SpannableString("立即查收邮件");
				// The span covers the whole phrase, from 0 to its length. EXCLUSIVE_EXCLUSIVE
				// keeps the text appended afterwards outside the link.
				ss.setSpan(new ClickableUtil(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 跳转浏览器
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						// Uri.encode keeps the username from breaking the query string. For
						// example, "a b&c" becomes username=a%20b%26c.
						Uri content_url = Uri.parse("https://api.workspace.example/appapi/email.ashx?username="
								+ Uri.encode(username));
						intent.setData(content_url);
						startActivity(intent);
					}
				}, getResources().getColor(R.color.blue_text)), 0, ss.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_unactivate_data.append(ss);
				tv_unactivate_data.append("。");
				// A blank line separates the "check your mail" sentence from the resend sentence.
				tv_unactivate_data.append("\r\n\r\n");
				tv_unactivate_data.append("    如果未收到激活邮件，请您");
				SpannableString ss1 = new SpannableString("重新发送激活邮件");
				ss1.setSpan(new ClickableUtil(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resendEmail();
					}
				}, getResources().getColor(R.color.blue_text)), 0, ss1.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_unactivate_data.append(ss1);
				tv_unactivate_data.append("。");
				// Without LinkMovementMethod the TextView would not pass taps on to the clickable
				// spans.
				tv_unactivate_data.setMovementMethod(LinkMovementMethod.getInstance());
				break;
			case 20003:
			// 20003 and 20005 share one branch. It differs from 20000 only in stating that the
			// account is still unactivated.
			case 20005:
				// 等待注册激活
				tv_unactivate_data.setText("    您的账号尚未激活，激活链接已发送到您的邮箱，请您");
				SpannableString ss2 = new SpannableString("立即查收邮件");
				ss2.setSpan(new ClickableUtil(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 跳转浏览器
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse("https://api.workspace.example/appapi/email.ashx?username="
								+ Uri.encode(username));
						intent.setData(content_url);
						startActivity(intent);
					}
				}, getResources().getColor(R.color.blue_text)), 0, ss2.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_unactivate_data.append(ss2);
				tv_unactivate_data.append("。");
				tv_unactivate_data.append("\r\n\r\n");
				tv_unactivate_data.append("    如果未收到激活邮件，请您");
				SpannableString ss3 = new SpannableString("重新发送激活邮件");
				ss3.setSpan(new ClickableUtil(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resendEmail();
					}
				}, getResources().getColor(R.color.blue_text)), 0, ss3.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_unactivate_data.append(ss3);
				tv_unactivate_data.append("。");
				tv_unactivate_data.setMovementMethod(LinkMovementMethod.getInstance());
				break;
			case 20004:
				// 激活链接过期
				tv_unactivate_data.setText("    您的帐号尚未激活，激活链接已过期，请您");
				SpannableString ss4 = new SpannableString("重新发送激活邮件");
				ss4.setSpan(new ClickableUtil(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resendEmail();
					}
				}, getResources().getColor(R.color.blue_text)), 0, ss4.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_unactivate_data.append(ss4);
				tv_unactivate_data.append("。");
				tv_unactivate_data.setMovementMethod(LinkMovementMethod.getInstance());
				break;
			default:
				tv_unactivate_data.setText("    您的帐号尚未激活，激活邮件发送失败，请联系客服人员。");
				break;
		}

		// setText before append resets the field, so repeated fillDatas calls still show a single
		// phone link.
		tv_unactivate_telephone.setText("电话：  ");
		final String phoneNumString = UnActivateAcitivty.this.getResources().getString(
				R.string.phone_num);
		SpannableString sSpannableString = new SpannableString(phoneNumString);
		sSpannableString.setSpan(new ClickableUtil(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ phoneNumString.replace("-", "")));
				startActivity(intent);
			}
		}, getResources().getColor(R.color.blue_text)), 0, sSpannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_unactivate_telephone.append(sSpannableString);
		tv_unactivate_telephone.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ib_unactivate_back:
				finish();
				break;
			default:
				break;
		}
	}

	// ///////////////////////////////////////////////////////////逻辑操作//////////////////////////////////////////////////////////////////////////////////
	// 重发邮件
	private void resendEmail()
	{
		// progressDialog is inherited from the base class. The arguments make it indeterminate and
		// cancelable.
		progressDialog = ProgressDialog.show(this, "", "正在发送邮件，请稍候...", true, true);

		User user = new User();

		user.resendEmail(new EntityBase.RequestCallbackListener()
		{
			@Override
			public void callBack(Object data)
			{
				// The dialog is dismissed before anything else, so it closes for success, failure
				// and a null result alike.
				progressDialog.dismiss();
				Bundle bundle = (Bundle) data;
				if (bundle != null)
				{
					if (bundle.getBoolean("issuccess"))
					{
						// Switching to 20000 before calling fillDatas redraws the text as "mail
						// sent", with both the check-mail and resend links.
						errorcode = 20000;
						// 填充数据
						fillDatas();
						Toast.makeText(UnActivateAcitivty.this, "重发成功。", Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						// Failure bundles are passed to the inherited checkErrorCode rather than
						// handled here.
						checkErrorCode(bundle, UnActivateAcitivty.this);
					}
				}
				else
				{
					Toast.makeText(UnActivateAcitivty.this, "回调失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
