/*
 * Collects up to six email addresses and sends them as one invitation request. Domain suffixes
 * come from a stored comma-separated setting: initEmailView turns it into the popup's list and a
 * default suffix, the popup writes the user's choice to the shared strEmailDomain, and invite
 * appends that suffix to each input. initEmailView runs inside initView after the label arrays are
 * built, because it writes to them. invite checks every address locally and stops at the first bad
 * or already registered one. Otherwise it sends a comma-joined list through User, shows the result
 * and clears the fields on success.
 */
package cn.jaldavel.android.activity.friend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.SettingUtils;
import cn.jaldavel.android.util.fieldcheck.EmailCheck;

import java.util.ArrayList;

/**
 * 邀请邮箱界面
 *
 */
public class InviteEmailActivity extends BaseBackActivity {

    private ImageButton ib_invite_email_back;

    /**
     * Six address inputs, index-aligned with tv_Items: the user types the local part in
     * et_Items[i], and tv_Items[i] shows the shared suffix that invite appends to it.
     */
    private EditText[] et_Items;

    private TextView[] tv_Items;

    private TextView tv_invite_email_emaildomain;

    private PopupWindow pwInviteEmail;

    private ListView lv_invite_email;

    private TextView tv_invite_email_invite;

    /**
     * Filled once by initEmailView. When it holds at least one domain, a final "其它邮箱" entry is
     * added, which the popup treats as "no suffix".
     */
    private ArrayList<String> emailDomainList = new ArrayList<String>();// 邮箱后缀列表

    /**
     * Either empty or "@" plus a domain. invite appends it to every input, so when it is empty
     * each field must hold a full address.
     */
    private String strEmailDomain = ""; // 当前邮箱后缀

    @Override
    protected int getContentViewID() {
        return R.layout.activity_invite_email;
    }

    @Override
    protected void initView() {
        super.initView();
        ib_invite_email_back = (ImageButton) findViewById(R.id.ib_invite_email_back);
        et_Items = new EditText[6];
        et_Items[0] = (EditText) findViewById(R.id.et_invite_email_item1);
        et_Items[1] = (EditText) findViewById(R.id.et_invite_email_item2);
        et_Items[2] = (EditText) findViewById(R.id.et_invite_email_item3);
        et_Items[3] = (EditText) findViewById(R.id.et_invite_email_item4);
        et_Items[4] = (EditText) findViewById(R.id.et_invite_email_item5);
        et_Items[5] = (EditText) findViewById(R.id.et_invite_email_item6);
        tv_Items = new TextView[6];
        tv_Items[0] = (TextView) findViewById(R.id.tv_invite_email_item1);
        tv_Items[1] = (TextView) findViewById(R.id.tv_invite_email_item2);
        tv_Items[2] = (TextView) findViewById(R.id.tv_invite_email_item3);
        tv_Items[3] = (TextView) findViewById(R.id.tv_invite_email_item4);
        tv_Items[4] = (TextView) findViewById(R.id.tv_invite_email_item5);
        tv_Items[5] = (TextView) findViewById(R.id.tv_invite_email_item6);
        tv_invite_email_emaildomain = (TextView) findViewById(R.id.tv_invite_email_emaildomain);
        initEmailView();
        tv_invite_email_invite = (TextView) findViewById(R.id.tv_invite_email_invite);
    }

    /**
     * 初始化邮箱后缀列表
     */
    private void initEmailView() {
        // This local shadows the field of the same name; the field is written only through
        // this.strEmailDomain below.
        String strEmailDomain = SettingUtils.get(this, getString(R.string.emaildomain), "");
        if (!TextUtils.isEmpty(strEmailDomain)) {
            // With limit 0, split drops trailing empty strings, so "a.com,b.com," gives two items.
            // A setting of only commas, such as ",,", yields a zero-length array and takes the
            // else branch.
            String[] emailDomainArray = strEmailDomain.trim().split(",", 0);
            if (emailDomainArray.length != 0) {
                for (String domain : emailDomainArray) {
                    // Empty items between commas, as in "a.com,,b.com", are skipped.
                    if (!TextUtils.isEmpty(domain)) {
                        emailDomainList.add(domain);
                    }
                }
                // Example: "qq.com,,163.com" gives [qq.com, 163.com] and the default suffix
                // "@qq.com", then the list becomes [qq.com, 163.com, 其它邮箱]. If every item was
                // empty the list stays empty and the labels get "".
                if (emailDomainList.size() > 0) {
                    this.strEmailDomain = "@" + emailDomainList.get(0);
                    emailDomainList.add("其它邮箱");
                }
                for (int i = 0; i < tv_Items.length; i++) {
                    tv_Items[i].setText(this.strEmailDomain);
                }
            }
            else {
                this.strEmailDomain = "";
                // With the selector hidden the popup cannot be opened, so strEmailDomain stays
                // empty and users type full addresses.
                tv_invite_email_emaildomain.setVisibility(View.GONE);
            }
        }
        else {
            tv_invite_email_emaildomain.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        tv_invite_email_emaildomain.setOnClickListener(this);
        tv_invite_email_invite.setOnClickListener(this);
        ib_invite_email_back.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ib_invite_email_back:
                finish();
                break;
            case R.id.tv_invite_email_emaildomain:
                getPopupWindowInstance(view);
                break;
            case R.id.tv_invite_email_invite:
                invite();
                break;
            default:
                break;
        }

    }

    /**
     * 显示邮箱选择窗口
     */
    private void getPopupWindowInstance(View view) {
        // The window is built once and reused. A showing one is dismissed before it is shown again
        // at the new anchor, so repeated taps do not stack windows.
        if (null != pwInviteEmail) {
            pwInviteEmail.dismiss();
        }
        if (null == pwInviteEmail) {
            initEmailPopupWindow();
        }
        // Drops down below the tapped domain label, shifted 10 px to the left.
        pwInviteEmail.showAsDropDown(view, -10, 0);
    }

    /**
     * 初始化邮箱选择窗口
     */
    private void initEmailPopupWindow() {
        View contentView = View.inflate(this, R.layout.layout_invite_email, null);
        lv_invite_email = (ListView) contentView.findViewById(R.id.lv_invite_email);
        lv_invite_email.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are emailDomainList strings without the "@". The choice is written to
                // strEmailDomain and to all six labels, so invite and the screen stay in step.
                String domain = (String) parent.getAdapter().getItem(position);
                if (domain.equals("其它邮箱")) {
                    strEmailDomain = "";
                }
                else {
                    strEmailDomain = "@" + domain;
                }
                for (int i = 0; i < tv_Items.length; i++) {
                    tv_Items[i].setText(strEmailDomain);
                }
                pwInviteEmail.dismiss();
            }
        });
        // The adapter reads emailDomainList, which initView fills before the popup can first be
        // built.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_invite_email_item,
                emailDomainList);
        lv_invite_email.setAdapter(adapter);

        // 创建一个PopuWidow对象
        pwInviteEmail = new PopupWindow(contentView, GlobalUtil.dip2px(this, 150), LayoutParams.WRAP_CONTENT);
        // Width is 150 dp converted to pixels; height wraps the list. With a background set,
        // outside touches and focus let a tap outside or the Back key dismiss the popup.
        pwInviteEmail.setBackgroundDrawable(new ColorDrawable(0x00000000));
        pwInviteEmail.setOutsideTouchable(true);
        pwInviteEmail.setTouchable(true);
        pwInviteEmail.setFocusable(true);
    }

    /**
     * 检查输入邮箱合法性，并发出邀请
     */
    private void invite() {
        StringBuffer strBufferEmail = new StringBuffer(); // 邮箱列表,合法
        StringBuffer strErrorInfo = new StringBuffer(); // 错误信息
        StringBuffer existEmail = new StringBuffer(); // 存在的邮箱
        String strEmail = "";
        for (int i = 0; i < et_Items.length; i++) {
            strEmail = et_Items[i].getText().toString().trim() + strEmailDomain;
            // A blank field yields exactly the suffix, or "" when there is none, so blank fields
            // are skipped rather than rejected.
            if (strEmail.equals("") || strEmail.equals(strEmailDomain)) {
                continue;
            }
            // Validation stops at the first bad address and nothing is sent; EmailCheck fills
            // strErrorInfo, but only the generic toast is shown.
            if (!new EmailCheck(strEmail).Check(strErrorInfo)) {
                Toast.makeText(this, R.string.emailerror, Toast.LENGTH_SHORT).show();
                return;
            }
            // 邮箱长度小于50
            if (strEmail.length() >= 50) {
                Toast.makeText(this, "邮箱长度必须小于50", Toast.LENGTH_SHORT).show();
                return;
            }
            // Addresses for which isExistEmail returns true are collected one per line and still
            // appended below; after the loop, any of them aborts the whole invite.
            if (new User(this).isExistEmail(strEmail)) {
                existEmail.append("\r\n");
                existEmail.append(strEmail);
            }
            strBufferEmail.append("," + strEmail);
        }
        // 没用输入email
        if (TextUtils.isEmpty(strBufferEmail.toString())) {
            Toast.makeText(this, R.string.emailerror, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.isEmpty(existEmail.toString())) {
            Toast.makeText(this, "以下邮箱已注册：" + existEmail.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        // This dialog is cancelable, so the user can dismiss it. The callback still runs and
        // dismisses it if it is still set, but opens no dialog once the user has left the screen.
        progressDialog = ProgressDialog.show(this, "", "正在发送邀请，请稍候...", true, true);
        User.getInstance().inviteUser(strBufferEmail.toString().substring(1),
                new EntityBase.RequestCallbackListener() {
                    @Override
                    public void callBack(Object bundle) {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        // A null result counts as a failed request. Otherwise issuccess chooses
                        // between the success path and the inherited checkErrorCode.
                        Bundle bundleresult = (Bundle) bundle;
                        if (bundleresult == null) {
                            Toast.makeText(InviteEmailActivity.this, "回调失败", Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (bundleresult.getBoolean("issuccess")) {
                                // A non-empty data string is shown in a dialog with one
                                // comma-separated entry per line. The isFinishing check keeps a
                                // dialog from being built for a closing activity.
                                String data = bundleresult.getString("data");
                                if (TextUtils.isEmpty(data)) {
                                    Toast.makeText(InviteEmailActivity.this, R.string.invitesuccess,
                                            Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    if (!isFinishing()) new AlertDialog.Builder(InviteEmailActivity.this)
                                            .setMessage(bundleresult.getString("data").replace(",", "\r\n"))
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                                // 清空已经邀请成功的邮箱
                                for (int i = 0; i < et_Items.length; i++) {
                                    // Fields are cleared on every success, including when the
                                    // server returned data. The chosen suffix is kept for the next
                                    // invite.
                                    et_Items[i].setText("");
                                }
                            }
                            else {
                                checkErrorCode(bundleresult, InviteEmailActivity.this);
                            }
                        }
                    }
                });
    }
}
