/*
 * Offers ways to invite people: opening the phone book, phone-number entry or email screens, or
 * sharing a text with the company code through WeChat or QQ. initView creates the QQ and WeChat
 * SDK handles the share methods use. fillDatas reads the stored code and shows each share entry
 * only when the code is nonzero and the matching app package is installed. onClick starts an
 * activity for the three screen entries and calls the share method for the other two.
 */
package cn.jaldavel.android.activity.friend;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.application.PhoneBookListActivity;
import cn.jaldavel.android.activity.application.PhoneInviteInputActivity;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.SettingUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

/**
 * 加人页面
 */
public class InviteActivity extends BaseBackActivity {

    private ImageButton ib_invite_back;
    private RelativeLayout rl_invite_phonebook;
    private RelativeLayout rl_invite_phoneinput;
    private RelativeLayout rl_invite_weixin;
    private RelativeLayout rl_invite_qq;
    private RelativeLayout rl_invite_email;
    private TextView tv_invite_weixin_hint, tv_invite_qq_hint;
    private View v_invite_weixin, v_invite_qq;
    /**
     * Company code read from SettingUtils under the R.string.code key; 0 means none is stored and
     * hides both share entries.
     */
    private int code;
    
    /**
     * Static, so each initView replaces the instance shared by every InviteActivity.
     */
    public static Tencent mTencent;
    private IWXAPI api;

    @Override
    protected int getContentViewID() {
        return R.layout.activity_invite;
    }

    @Override
    protected void initView() {
    	// 一定要注册到微信
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
        // The WeChat handle is registered with the same app id it was created with before
        // sharetoweixin sends any request through it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    	
        ib_invite_back = (ImageButton) findViewById(R.id.ib_invite_back);
        rl_invite_phonebook = (RelativeLayout) findViewById(R.id.rl_invite_phonebook);
        rl_invite_phoneinput = (RelativeLayout) findViewById(R.id.rl_invite_phoneinput);
        rl_invite_weixin = (RelativeLayout) findViewById(R.id.rl_invite_weixin);
        rl_invite_qq = (RelativeLayout) findViewById(R.id.rl_invite_qq);
        rl_invite_email = (RelativeLayout) findViewById(R.id.rl_invite_email);
        tv_invite_weixin_hint = (TextView) findViewById(R.id.tv_invite_weixin_hint);
        tv_invite_qq_hint = (TextView) findViewById(R.id.tv_invite_qq_hint);
        v_invite_weixin = findViewById(R.id.v_invite_weixin);
        v_invite_qq = findViewById(R.id.v_invite_qq);
    }

    @Override
    protected void getIntentInfo() {
    }

    @Override
    protected void setListener() {
        ib_invite_back.setOnClickListener(this);
        rl_invite_phonebook.setOnClickListener(this);
        rl_invite_phoneinput.setOnClickListener(this);
        rl_invite_weixin.setOnClickListener(this);
        rl_invite_qq.setOnClickListener(this);
        rl_invite_email.setOnClickListener(this);
    }

    @Override
    protected void fillDatas() {
        // Defaults to 0 when no code has been saved.
        code =  SettingUtils.get(this, getResources().getString(R.string.code), 0);
        if (code == 0) {
            rl_invite_weixin.setVisibility(View.GONE);
            rl_invite_qq.setVisibility(View.GONE);
        }
        else {
            // Both hints read as the share hint text followed directly by the code number.
            tv_invite_weixin_hint.setText(getResources().getString(R.string.phoneinvite_share_hint) + code);
            tv_invite_qq_hint.setText(getResources().getString(R.string.phoneinvite_share_hint) + code);
        }
        
        // Scans installed package names for the QQ and WeChat packages, logging each one; any
        // exception leaves both flags false, which hides both share entries.
        boolean hasQQ = false, hasWX = false;
        try {
            List<PackageInfo> packageInfoList = this.getPackageManager().getInstalledPackages(0);  
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.packageName.equalsIgnoreCase("com.tencent.mobileqq"))
                    hasQQ= true;
                if (packageInfo.packageName.equalsIgnoreCase("com.tencent.mm"))
                    hasWX= true;
                LogUtil.i(packageInfo.packageName);
            }  
        } catch (Exception ex) {}
        // 没有企业代码时不显示分享入口
        if (hasQQ && code != 0) {
            rl_invite_qq.setVisibility(View.VISIBLE);
            v_invite_qq.setVisibility(View.VISIBLE);
        } else {
            rl_invite_qq.setVisibility(View.GONE);
            v_invite_qq.setVisibility(View.GONE);
        }
        if (hasWX && code != 0) {
            rl_invite_weixin.setVisibility(View.VISIBLE);
            v_invite_weixin.setVisibility(View.VISIBLE);
        } else {
            rl_invite_weixin.setVisibility(View.GONE);
            v_invite_weixin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // intent stays null for back and the two share rows, so only the phone book, phone input
        // and email rows start an activity here.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ib_invite_back:
                finish();
                break;
            case R.id.rl_invite_phonebook:
                intent = new Intent(this, PhoneBookListActivity.class);
                break;
            case R.id.rl_invite_phoneinput:
                intent = new Intent(this, PhoneInviteInputActivity.class);
                break;
            case R.id.rl_invite_weixin:
                sharetoweixin();
                break;
            case R.id.rl_invite_qq:
                sharetoqq();
                break;
            case R.id.rl_invite_email:
                intent = new Intent(this, InviteEmailActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
    
    private void sharetoweixin() {
    	// The shared text embeds the company code and ends with the current user's name.
    	String text = "请大家下载【WorkHub】手机客户端，下载地址 https://api.example/download 。安装后使用手机号注册，加入企业时使用企业代码加入，企业代码为 " + code + "。--" + User.getInstance().getName();
    	WXTextObject textObj = new WXTextObject();
    	textObj.text = text;
    	
    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = textObj;
    	msg.description = text;
    	
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "text" followed by the current time in milliseconds, giving each
        // request a distinct id.
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene =  0;
        
        api.sendReq(req);
    }
    
    private String buildTransaction(final String type) {
    	// A null type yields just the millisecond count.
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
    			+ System.currentTimeMillis();
    }

    private void sharetoqq() {
    	Bundle params = new Bundle();
    	params.putInt("req_type", 1);
    	params.putString("title", "请下载安装 WorkHub 手机客户端");
    	params.putString("summary",  "企业代码 " +  code);
    	params.putString("targetUrl",  "https://api.example/download");
    	params.putString("imageUrl", "http://res.example/image/applogo.png");
    	// The result of the QQ share goes to BaseUiListener, whose callbacks do nothing, so
    	// success, failure and cancel all look the same to this screen.
    	mTencent.shareToQQ(this, params, new BaseUiListener());
    }
    
    /**
     * Implements the QQ SDK callback with empty bodies; doComplete is the only place a completion
     * response would be handled.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            doComplete(response);
        }

        protected void doComplete(Object values) {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }
}
