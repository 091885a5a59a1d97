/*
 * Activity where the user records a decision on an Apply that arrives as the "apply" intent extra.
 * The user types a result text with a live length counter, can pick one next approver and any
 * number of copy recipients through FriendChooseActivity, then submits with apply.approve. The
 * fields apply, ccusers and nextapprover are the shared state: onActivityResult fills the last
 * two, and approve reads all three and passes them back to the calling screen on success. The
 * request codes 16 and 17 link each picker launch in onClick to its branch in onActivityResult.
 */
package cn.jaldavel.android.activity.application.attendance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.JoinerListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.FriendChooseActivity;
import cn.jaldavel.android.model.Apply;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;

/**
 * 审批
 *
 */
public class ApproveActvity extends BaseBackActivity {

    private TextView tv_apply_approve_cancel;

    private TextView tv_apply_approve_sure;

    private RadioButton rb_apply_approve_agree;

    private RadioButton rb_apply_approve_disagree;

    private EditText et_apply_approve_result;

    private RelativeLayout rl_apply_approve_cleartext;

    private TextView tv_apply_approve_descount;

    private LinearLayout ll_apply_approve_approver;

    private TextView tv_apply_approve_nextapprover;

    private TextView tv_apply_approve_addapprover;

    private TextView tv_apply_approve_ccuser;

    private TextView tv_apply_approve_addccuser;

    /**
     * Set from the intent extra in getIntentInfo; while it is null, onClick ignores every view
     * except the cancel button.
     */
    Apply apply;

    /**
     * Copy recipients picked during this session, appended by request 17 and shrunk by the popup's
     * delete callback; approve sends their ids and returns the list to the caller.
     */
    ArrayList<User> ccusers = new ArrayList<User>();

    /**
     * Stays null until request 16 returns a user; approve then sends null as the next approver id
     * and leaves the "nextapprover" extra out of the result.
     */
    User nextapprover = null;

    @Override
    protected int getContentViewID() {
        return R.layout.layout_apply_approve;
    }

    @Override
    protected void initView() {
        tv_apply_approve_cancel = (TextView) findViewById(R.id.tv_apply_approve_cancel);
        tv_apply_approve_sure = (TextView) findViewById(R.id.tv_apply_approve_sure);
        rb_apply_approve_agree = (RadioButton) findViewById(R.id.rb_apply_approve_agree);
        rb_apply_approve_disagree = (RadioButton) findViewById(R.id.rb_apply_approve_disagree);
        et_apply_approve_result = (EditText) findViewById(R.id.et_apply_approve_result);
        rl_apply_approve_cleartext = (RelativeLayout) findViewById(R.id.rl_apply_approve_cleartext);
        tv_apply_approve_descount = (TextView) findViewById(R.id.tv_apply_approve_descount);

        ll_apply_approve_approver = (LinearLayout) findViewById(R.id.ll_apply_approve_approver);
        tv_apply_approve_nextapprover = (TextView) findViewById(R.id.tv_apply_approve_nextapprover);
        tv_apply_approve_addapprover = (TextView) findViewById(R.id.tv_apply_approve_addapprover);

        tv_apply_approve_ccuser = (TextView) findViewById(R.id.tv_apply_approve_ccuser);
        tv_apply_approve_addccuser = (TextView) findViewById(R.id.tv_apply_approve_addccuser);
    }

    @Override
    protected void getIntentInfo() {
        apply = (Apply) getIntent().getSerializableExtra("apply");
    }

    @Override
    protected void setListener() {
        tv_apply_approve_cancel.setOnClickListener(this);
        tv_apply_approve_sure.setOnClickListener(this);
        rb_apply_approve_agree.setOnClickListener(this);
        rb_apply_approve_disagree.setOnClickListener(this);
        rl_apply_approve_cleartext.setOnClickListener(this);
        tv_apply_approve_nextapprover.setOnClickListener(this);
        tv_apply_approve_addapprover.setOnClickListener(this);
        tv_apply_approve_ccuser.setOnClickListener(this);
        tv_apply_approve_addccuser.setOnClickListener(this);

        et_apply_approve_result.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // The field's height is set back to WRAP_CONTENT before each edit so it sizes to
                // the text it holds; the cast assumes the field sits inside a LinearLayout.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) et_apply_approve_result.getLayoutParams();
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                et_apply_approve_result.setLayoutParams(param);
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The counter shows half the count from GlobalUtil.getTextCount, rounded up, out
                // of 300, and turns red above 600. For example, a count of 7 gives 3.5, which
                // rounds up to "4/300"; a count of 601 gives "301/300" in red.
                int len = GlobalUtil.getTextCount(arg0.toString());

                tv_apply_approve_descount.setText((int) Math.ceil((float) (len / 2.0)) + "/300");
                if (len > 600) {
                    tv_apply_approve_descount.setTextColor(getResources().getColor(R.color.red));
                } else {
                    tv_apply_approve_descount.setTextColor(getResources().getColor(R.color.taskName_black));
                }
            }
        });
    }

    @Override
    protected void fillDatas() {
        // This preset text is the same string the agree and disagree handlers compare against, so
        // the radio buttons can swap it.
        et_apply_approve_result.setText("\u540c\u610f");
    }

    @Override
    public void onClick(View v) {
        // Every action except cancel reads or changes apply, so those actions do nothing when no
        // Apply was passed in.
        if (apply == null && v.getId() != R.id.tv_apply_approve_cancel) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_apply_approve_cancel:
                finish();
                break;
            case R.id.tv_apply_approve_sure:
                approve();
                break;

            // Choosing agree shows the next-approver section. The text is replaced only while it
            // still equals the other preset, so text the user typed is kept.
            case R.id.rb_apply_approve_agree:
                ll_apply_approve_approver.setVisibility(View.VISIBLE);
                if (et_apply_approve_result.getText().toString().equals("\u4e0d\u540c\u610f")) {
                    et_apply_approve_result.setText("\u540c\u610f");
                }
                break;
            case R.id.rb_apply_approve_disagree:
                // Choosing disagree hides the next-approver section, but a next approver picked
                // earlier stays in nextapprover and is still sent by approve.
                ll_apply_approve_approver.setVisibility(View.GONE);
                if (et_apply_approve_result.getText().toString().equals("\u540c\u610f")) {
                    et_apply_approve_result.setText("\u4e0d\u540c\u610f");
                }
                break;
            case R.id.rl_apply_approve_cleartext:
                // The confirm dialog appears only when there is text; an empty field makes this
                // click do nothing.
                if (!TextUtils.isEmpty(et_apply_approve_result.getText())) {
                    new AlertDialog.Builder(this).setTitle("\u63d0\u793a").setMessage("\u786e\u5b9a\u6e05\u7a7a\u5df2\u8f93\u5165\u5185\u5bb9\u4e48\uff1f").setPositiveButton("\u6e05\u7a7a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            et_apply_approve_result.setText("");
                            dialog.dismiss();
                        }
                    }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                break;
            case R.id.tv_apply_approve_nextapprover:
            case R.id.tv_apply_approve_addapprover:
                Intent nextapproverIntent = new Intent(this, FriendChooseActivity.class);
                nextapproverIntent.putExtra("choosetype", FriendChooseActivity.CHOOSE_SINGLE);
                nextapproverIntent.putExtra("operatetype", FriendChooseActivity.APPLY_APPROVE_APPROVER);
                // Request code 16 must match the next-approver branch in onActivityResult.
                startActivityForResult(nextapproverIntent, 16);
                break;
            case R.id.tv_apply_approve_ccuser:
                // The recipients popup opens only when at least one recipient has been chosen.
                if (ccusers.size() == 0) {
                    return;
                }
                showMenu(tv_apply_approve_ccuser);
                break;

            case R.id.tv_apply_approve_addccuser:
                Intent ccuserIntent = new Intent(this, FriendChooseActivity.class);
                ccuserIntent.putExtra("choosetype", FriendChooseActivity.CHOOSE_MULTI);
                ccuserIntent.putExtra("operatetype", FriendChooseActivity.APPLY_APPROVE_CCUSER);
                // The picker receives the recipients chosen here plus those the Apply already has
                // from getCCUsers, combined in a new list so ccusers itself is not changed.
                ArrayList<User> tempCCUsers = new ArrayList<User>();
                tempCCUsers.addAll(ccusers);
                tempCCUsers.addAll(apply.getCCUsers(this));
                ccuserIntent.putExtra("friends", tempCCUsers);
                // Request code 17 must match the copy-recipient branch in onActivityResult.
                startActivityForResult(ccuserIntent, 17);
                break;
            default:
                break;
        }
    }

    /**
     * 审批提交
     */
    private void approve() {
        // Each id is written with a comma before it, so ids 5 and 9 give ",5,9", and an empty list
        // gives "".
        StringBuffer sBuffer = new StringBuffer();
        for (User user : ccusers) {
            sBuffer.append(",").append(user.getId().toString());
        }
        progressDialog = ProgressDialog.show(this, "", "\u6b63\u5728\u63d0\u4ea4\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u5019...", true, true);
        // The agree button gives the result flag: 1 when it is checked, 0 otherwise. The progress
        // dialog uses the progressDialog field from the base class and is dismissed first in the
        // callback.
        apply.approve(et_apply_approve_result.getText().toString(), rb_apply_approve_agree.isChecked() ? 1 : 0, nextapprover == null ? null : nextapprover.getId(), sBuffer.toString(), new EntityBase.RequestCallbackListener() {

            @Override
            public void callBack(Object obj) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A null bundle gets a failure toast and leaves the screen open. A bundle whose
                // "issuccess" is false goes to checkErrorCode.
                Bundle bundle = (Bundle) obj;
                if (bundle == null) {
                    Toast.makeText(ApproveActvity.this, "\u56de\u8c03\u5931\u8d25", Toast.LENGTH_LONG).show();
                } else {
                    if (bundle.getBoolean("issuccess")) {
                        Toast.makeText(ApproveActvity.this, "\u64cd\u4f5c\u6210\u529f", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.putExtra("result", rb_apply_approve_agree.isChecked() ? 1 : 0);
                        if (nextapprover != null) {
                            intent.putExtra("nextapprover", nextapprover);
                        }
                        intent.putExtra("ccusers", ccusers);
                        // Result code 1 with "result", an optional "nextapprover" and "ccusers"
                        // lets the calling screen update itself without reloading.
                        setResult(1, intent);
                        finish();
                    } else {
                        checkErrorCode(bundle, ApproveActvity.this);
                    }
                }
            }
        });
    }

    /**
     * Rebuilt by initCCUserPopupWindow each time showMenu runs, so no earlier instance is reused.
     */
    protected PopupWindow ccuserPopupWindow;

    /**
     * Points at the list inside the newest popup and is replaced together with it.
     */
    private ListView lv_ccusers;

    /**
     * 显示抄送人选择
     * 
     * @param v
     */
    public void showMenu(View v) {
        // The popup is built first because lv_ccusers, which gets the adapter below, is created
        // inside initCCUserPopupWindow.
        initCCUserPopupWindow();

        ccuserPopupWindow.showAsDropDown(v, 0, 0);

        // The adapter is backed by ccusers itself, so a delete through it changes the data approve
        // will send.
        JoinerListAdapter adapter = new JoinerListAdapter(this, ccusers, new JoinerListAdapter.IDeleteJoinerListener() {

            @Override
            public void deleteJoiner(User user) {
                if (user != null) {
                    // The scan runs from the end and removes only the last entry whose id matches.
                    // Other entries with the same id, for example ones added by two picker
                    // results, stay in the list.
                    for (int j = ccusers.size() - 1; j >= 0; j--) {
                        if (ccusers.get(j).getId().equals(user.getId())) {
                            ccusers.remove(j);
                            break;
                        }
                    }

                    // When the last recipient is removed, the popup is closed and the label is
                    // reset in grey, and the early return skips the count text.
                    if (ccusers.size() == 0) {
                        ccuserPopupWindow.dismiss();
                        tv_apply_approve_ccuser.setText("\u5df2\u9009\u62e90\u4f4d\u53c2\u4e0e\u8005");
                        tv_apply_approve_ccuser.setTextColor(getResources().getColor(R.color.grey_replycolor));
                        return;
                    }
                    tv_apply_approve_ccuser.setText("\u5df2\u9009\u62e9" + ccusers.size() + "\u4f4d\u6284\u9001\u8005\uff08\u70b9\u51fb\u67e5\u770b\uff09");

                }
            }
        });
        lv_ccusers.setAdapter(adapter);
    }

    /*
     * 初始化ccuserPopupWindow
     */
    private void initCCUserPopupWindow() {
        // The popup is 20 pixels narrower than the screen width reported by the default display.
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow, null, false);
        lv_ccusers = (ListView) popupWindow_view.findViewById(R.id.lv_popwindow);
        lv_ccusers.setBackgroundColor(getResources().getColor(R.color.grey_replycolor));
        ccuserPopupWindow = new PopupWindow(popupWindow_view, mScreenWidth - 20, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being focusable and touchable outside, with a background drawable set, lets a touch
        // outside the popup or the back key close it.
        ccuserPopupWindow.setFocusable(true);
        ccuserPopupWindow.setOutsideTouchable(true);
        ccuserPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.grey_replycolor)));
        ccuserPopupWindow.update();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "friends" list is read before resultCode is checked, but it is used only when the
        // result is not RESULT_CANCELED.
        ArrayList<User> tempUsers = null;
        if (data != null && data.hasExtra("friends")) {
            tempUsers = (ArrayList<User>) data.getSerializableExtra("friends");
        }

        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            // 下一审批人
                case 16:
                    if (data != null && tempUsers != null && tempUsers.size() > 0) {
                        // Only the first returned user is used, since the picker was opened in
                        // single-choice mode. The id is also written into apply.
                        nextapprover = tempUsers.get(0);
                        apply.setApprovaluserid(nextapprover.getId());

                        // The label shows the phone number when the email is empty or emailisuse
                        // is 0, and the email otherwise.
                        if (TextUtils.isEmpty(nextapprover.getEmail()) || nextapprover.getEmailisuse() == 0) {
                            tv_apply_approve_nextapprover.setText(nextapprover.getName() + "[" + nextapprover.getPhonenum() + "]");
                        } else {
                            tv_apply_approve_nextapprover.setText(nextapprover.getName() + "[" + nextapprover.getEmail() + "]");
                        }
                    }

                    break;
                case 17:
                    if (tempUsers != null && tempUsers.size() > 0) {
                        // The returned users are appended without comparing ids against entries
                        // already in ccusers, and the label changes to blue with the new total.
                        ccusers.addAll(tempUsers);

                        tv_apply_approve_ccuser.setText("\u5df2\u9009\u62e9" + ccusers.size() + "\u4f4d\u6284\u9001\u8005\uff08\u70b9\u51fb\u67e5\u770b\uff09");
                        tv_apply_approve_ccuser.setTextColor(getResources().getColor(R.color.blue_text));
                    }

                    break;

                default:
                    break;
            }
        }
    }

}
