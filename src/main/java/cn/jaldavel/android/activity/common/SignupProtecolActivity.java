/*
 * Shows the sign-up agreement by reading a bundled raw text resource as UTF-8 into the content
 * TextView. The back button closes the screen. fillDatas writes into the view that initView looks
 * up, so initView has to run first.
 */
package cn.jaldavel.android.activity.common;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 注册协议界面
 * 
 */
public class SignupProtecolActivity extends BaseBackActivity
{
	ImageButton ib_singupprotecol_back;
	TextView tv_singupprotecol_content;

	@Override
	protected void initView()
	{
		ib_singupprotecol_back = (ImageButton) findViewById(R.id.ib_singupprotecol_back);
		tv_singupprotecol_content = (TextView) findViewById(R.id.tv_singupprotecol_content);
	}

	@Override
	protected void setListener()
	{
		ib_singupprotecol_back.setOnClickListener(this);
	}

	@Override
	protected void fillDatas()
	{
		StringBuffer sBuffer = new StringBuffer();
		InputStream is = null;
		try
		{
			is = SignupProtecolActivity.this.getResources().openRawResource(
					R.raw.signupprotecol);
			// The reader is built on the raw resource stream, so closing that stream in finally
			// also releases what the reader was reading from.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line;
			while ((line = br.readLine()) != null)
			{
				sBuffer.append(line);
				// readLine drops line terminators, so CRLF is added back after each line to keep
				// the agreement's line breaks in the TextView.
				sBuffer.append("\r\n");
			}
		}
		catch (Exception e)
		{
			// Clearing first keeps any partly read text from showing next to the placeholder
			// message.
			sBuffer.setLength(0);
			sBuffer.append("暂无相关内容");
		}
		finally
		{
			// is stays null if openRawResource threw, and then there is nothing to close. Errors
			// from close are ignored because the text has already been built.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		tv_singupprotecol_content.setText(sBuffer);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ib_singupprotecol_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected int getContentViewID()
	{
		return R.layout.activity_signupprotecol;
	}
}
