/*
 * Screen for creating a team. It binds the name and description fields and shows the signed-in
 * user as creator. On confirm it builds a Team, saves it asynchronously, and on success opens the
 * team's group page, stores the team locally, broadcasts a list refresh and closes. Back
 * navigation, by button or hardware key, goes through exit(), which asks before discarding typed
 * text. setListener uses the views bound in initView, so initView must run first.
 */
package cn.jaldavel.android.activity.friend.team;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * 添加团队Activity
 */
public class TeamAddActivity extends BaseBackActivity {
    private ImageButton ib_team_add_back;// 返回
    private TextView tv_team_add_ok;// 完成
    private EditText et_team_add_teamname;// 团队名称
    private AsyncImageView aiv_team_add_createrlogo;// 创建者头像
    private TextView tv_team_add_creatername;// 创建者名称
    private EditText et_team_add_teamdes;// 团队说明
    /**
     * Built anew on every save() and read again inside its callback, both for the name passed on
     * and to record the id the server returns.
     */
    Team team; // 团队

    @Override
    protected int getContentViewID() {
        return R.layout.activity_team_add;
    }

    @Override
    protected void initView() {
        ib_team_add_back = (ImageButton) findViewById(R.id.ib_team_add_back);
        tv_team_add_ok = (TextView) findViewById(R.id.tv_team_add_ok);
        et_team_add_teamname = (EditText) findViewById(R.id.et_team_add_teamname);
        aiv_team_add_createrlogo = (AsyncImageView) findViewById(R.id.aiv_team_add_createrlogo);
        tv_team_add_creatername = (TextView) findViewById(R.id.tv_team_add_creatername);
        et_team_add_teamdes = (EditText) findViewById(R.id.et_team_add_teamdes);
        super.initView();
    }

    @Override
    protected void setListener() {
        // Both views report to this activity, and onClick dispatches on their ids.
        tv_team_add_ok.setOnClickListener(this);
        ib_team_add_back.setOnClickListener(this);
        super.setListener();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; only the back and confirm ids are handled here,
        // and any other id falls through.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_team_add_back:// 返回
                exit();
                break;
            case R.id.tv_team_add_ok:// 确定
                save();
                break;
            default:
                break;
        }
    }

    @Override
    protected void fillDatas() {
        tv_team_add_creatername.setText(User.getInstance().getName());
        // The avatar URL ends with the current user's id, and the same id as a string is passed as
        // the second argument.
        aiv_team_add_createrlogo.asyncLoadBitmapFromUrl("https://res.example/thumbnail.aspx?t=ulogo&id="
                        + User.getInstance().getId(),
                User.getInstance().getId().toString(), true);
    }

    /**
     * 保存
     */
    private void save() {
        team = new Team();
        // Disabled so a pending save cannot be sent twice; the callback enables it again whatever
        // the outcome.
        tv_team_add_ok.setEnabled(false);
        team.setName(et_team_add_teamname.getText().toString());
        team.setDes(et_team_add_teamdes.getText().toString());
        // The creator is recorded as owner, admin and joined member, so the new team starts with a
        // member count of 1.
        team.setUid(User.getInstance().getId());// 设置uid
        team.setStatus(0);// 设置团队状态
        team.setIsadmin(1);
        team.setIsjoined(1); // 加入标志位
        team.setTime(new Date());
        team.setMembers(1);

        // The dialog is indeterminate and cancelable, per the last two true arguments, and the
        // callback dismisses it first.
        progressDialog = ProgressDialog.show(this, "", "正在保存，请稍候...", true,
                true);
        team.save(new EntityBase.RequestCallbackListener() {
            @Override
            public void callBack(Object result) {
                progressDialog.dismiss();

                tv_team_add_ok.setEnabled(true);

                Bundle data = null;

                if (result != null)
                    data = (Bundle) result;
                // A null result gets the callback-failure toast and leaves the screen open.
                if (data == null)
                    Toast.makeText(TeamAddActivity.this, "回调失败",
                            Toast.LENGTH_SHORT).show();
                else {
                    // Bundle.getBoolean returns false for a missing key, so an answer without
                    // "issuccess" takes the error branch.
                    boolean issuccess = data.getBoolean("issuccess");
                    if (issuccess) {
                        Toast.makeText(TeamAddActivity.this,
                                getString(R.string.operatesuccess),
                                Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(TeamAddActivity.this,
                                TeamGroupDataActivity.class);
                        try {
                            // If "data" is missing or not a UUID, the exception is swallowed: the
                            // intent starts without team extras and team keeps no id.
                            UUID tid = UUID.fromString(data
                                    .getString("data"));
                            intent.putExtra("teamgroupid", tid);
                            intent.putExtra("teamgrouptype", 1);
                            intent.putExtra("teamgroupname", team.getName());
                            team.setId(tid);
                        } catch (Exception e) {
                        }
                        startActivity(intent);

                        new Team(TeamAddActivity.this).add(team);

                        ArrayList<Team> array = new ArrayList<Team>();
                        array.add(team);
                        new Team(TeamAddActivity.this).add(array);
                        Intent intent2 = new Intent();
                        // Tells the receiver registered under this action string to refresh the
                        // team list, with broadcasttype 4.
                        intent2.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
                        intent2.putExtra("broadcasttype", 4);
                        sendBroadcast(intent2);
                        // Closing after the broadcast means a successful save never returns to
                        // this form.
                        finish();
                    } else {
                        checkErrorCode(data, TeamAddActivity.this);
                    }
                }
            }
        });
    }

    /**
     * 退出
     */
    private void exit() {
        // The dialog appears when either field has text; for example, an empty name with
        // description "abc" still asks before leaving.
        if (TextUtils.isEmpty(et_team_add_teamname.getText()) &&
                TextUtils.isEmpty(et_team_add_teamdes.getText())) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("数据未保存，确定要退出编辑吗？")
                    .setPositiveButton("退出",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Leaves without saving; the cancel button only closes the
                                    // dialog and keeps the edits.
                                    finish();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 覆写onKeyDown
        // super.onKeyDown is never called, so for the back key exit() alone decides whether the
        // screen closes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                return false;
        }
        return false;
    }

}
