/*
 * Edits one text value of a project or team (name, goal or description, or announcement), chosen
 * by the type extra. fillDatas maps type to the server's updatetype and sets the title, length
 * hint and prefill. On confirm, update checks emptiness and length, then updateProject or
 * upateTeam sends the change. On success the callback writes the field to the local store, sends
 * broadcasts so other screens refresh, and returns the editor text with result code 1. On failure
 * checkErrorCode handles the bundle and the screen stays open.
 */
package cn.jaldavel.android.activity.friend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.util.UUID;

/**
 * 
 * 创建项目/小组的名称、目标、描述、公告 更改的界面
 * 
 */
public class TeamGroupUpdateTextActivity extends BaseBackActivity {

    private TextView tv_teamdiscuss_update_title;

    private EditText et_teamdiscuss_update_content;

    private TextView tv_teamdiscuss_update_validate;

    private TextView tv_teamdiscuss_update_sure;

    private TextView tv_teamdiscuss_update_cancel;

    /**
     * Values below 2 are routed to Project, the rest to Team, both in update and in the toast
     * wording.
     */
    private int type = 0; // 0项目名称,1项目目标,2小组名称,3小组描述,4小组公告

    /**
     * The current value from the caller. It prefills the editor; for the optional fields an empty
     * value shows the hint instead.
     */
    private String text;

    /**
     * Id of the project or team. It is passed to the server update, to the local updateByField and
     * to the project broadcasts.
     */
    private UUID teamgroupid = null;

    /**
     * Set in fillDatas from type: 0 and 2 give 0, 1 and 3 give 1, 4 gives 8. It is sent to the
     * server and also picks the local field and the broadcasts to send.
     */
    private int updatetype = 0; // 0表示更新名称,1表示更新描述,8表示公告

    @Override
    protected int getContentViewID() {
        return R.layout.layout_task_update;
    }

    @Override
    protected void initView() {
        tv_teamdiscuss_update_title = (TextView) findViewById(R.id.tv_teamdiscuss_update_title);
        et_teamdiscuss_update_content = (EditText) findViewById(R.id.et_teamdiscuss_update_content);
        tv_teamdiscuss_update_validate = (TextView) findViewById(R.id.tv_teamdiscuss_update_validate);
        tv_teamdiscuss_update_sure = (TextView) findViewById(R.id.tv_teamdiscuss_update_sure);
        tv_teamdiscuss_update_cancel = (TextView) findViewById(R.id.tv_teamdiscuss_update_cancel);
    }

    @Override
    protected void getIntentInfo() {
        Intent intent = getIntent();
        // When the extra is missing, type defaults to 0, the project name.
        type = intent.getIntExtra("type", 0);
        text = intent.getStringExtra("text");
        teamgroupid = (UUID) intent.getSerializableExtra("teamgroupid");
    }

    @Override
    protected void setListener() {
        tv_teamdiscuss_update_sure.setOnClickListener(this);
        tv_teamdiscuss_update_cancel.setOnClickListener(this);
    }

    @Override
    protected void fillDatas() {
        LogUtil.i("text=" + text);
        // Each case sets the title, the length hint and the prefill. A type outside 0..4 changes
        // nothing here and leaves updatetype at 0.
        switch (type) {
            case 0:// 更新项目名称
                updatetype = 0;
                tv_teamdiscuss_update_title.setText("项目名称");
                tv_teamdiscuss_update_validate.setText(getResources().getString(R.string.length_15));
                // Names are always prefilled, even with null text; goal, description and
                // announcement fall back to a hint when empty.
                et_teamdiscuss_update_content.setText(text);
                break;
            case 1: // 更新项目目标
                updatetype = 1;
                tv_teamdiscuss_update_title.setText("项目目标");
                tv_teamdiscuss_update_validate.setText(getResources().getString(R.string.length_40));
                if (TextUtils.isEmpty(text)) {
                    et_teamdiscuss_update_content.setHint(getResources().getString(R.string.hint_teamdiscuss_des));
                }
                else {
                    et_teamdiscuss_update_content.setText(text);
                }
                break;
            case 2:// 更新小组名称
                updatetype = 0;
                tv_teamdiscuss_update_title.setText("小组名称");
                tv_teamdiscuss_update_validate.setText(getResources().getString(R.string.length_15));
                et_teamdiscuss_update_content.setText(text);
                break;
            case 3: // 更新小组描述
                updatetype = 1;
                tv_teamdiscuss_update_title.setText("小组描述");
                tv_teamdiscuss_update_validate.setText(getResources().getString(R.string.length_20));
                if (TextUtils.isEmpty(text)) {
                    et_teamdiscuss_update_content.setHint(getResources().getString(R.string.hint_teamdiscuss_des));
                }
                else {
                    et_teamdiscuss_update_content.setText(text);
                }
                break;
            case 4: // 更新小组公告
                updatetype = 8;
                tv_teamdiscuss_update_title.setText("小组公告");
                tv_teamdiscuss_update_validate.setText(getResources().getString(R.string.length_50));
                if (TextUtils.isEmpty(text)) {
                    et_teamdiscuss_update_content.setHint(getResources().getString(
                            R.string.hint_teamdiscuss_announcement));
                }
                else {
                    et_teamdiscuss_update_content.setText(text);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_teamdiscuss_update_sure:
                update(et_teamdiscuss_update_content.getText().toString());
                break;
            case R.id.tv_teamdiscuss_update_cancel:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 执行修改操作
     * 
     * @param value
     *            输入文字
     */
    private void update(String value) {
        // Used only as the prefix of the toast messages.
        String name = "";
        if (type < 2) {
            name = "项目";
        }
        else {
            name = "小组";
        }
        switch (type) {
            case 0:// 项目名称
                // Names are required. Goal, description and announcement may be left empty and
                // skip the length check.
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(this, name + "名称不能为空。", Toast.LENGTH_LONG).show();
                    return;
                }
                // The check uses getShareCount on the trimmed text, with a limit twice the number
                // in the message: 30 for 15 here, then 80 for 40, 20 for 10, 40 for 20 and 100 for
                // 50. The untrimmed value is what gets sent.
                if (GlobalUtil.getShareCount(value.trim()) > 30) {
                    Toast.makeText(this, name + "名称长度不能大于15个字。", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case 1: // 项目目标
                if (!TextUtils.isEmpty(value) && GlobalUtil.getShareCount(value.trim()) > 80) {
                    Toast.makeText(this, name + "描述长度不能大于40个字。", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case 2:// 小组名称
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(this, name + "名称不能为空。", Toast.LENGTH_LONG).show();
                    return;
                }
                if (GlobalUtil.getShareCount(value.trim()) > 20) {
                    Toast.makeText(this, name + "名称长度不能大于10个字。", Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case 3: // 小组描述
                if (!TextUtils.isEmpty(value) && GlobalUtil.getShareCount(value.trim()) > 40) {
                    Toast.makeText(this, name + "描述长度不能大于20个字。", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case 4: // 小组公告
                if (!TextUtils.isEmpty(value) && GlobalUtil.getShareCount(value.trim()) > 100) {
                    Toast.makeText(this, name + "公告长度不能大于50个字。", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            default:
                break;
        }

        // Types 0 and 1 update a project and 2 to 4 a team. A type outside 0..4 skips validation
        // and reaches upateTeam.
        if (type < 2) {
            updateProject(value);
        }
        else {
            upateTeam(value);
        }
    }

    /**
     * 更新项目信息
     * 
     * @param value
     *            输入文字
     */
    private void updateProject(final String value) {
        // progressDialog is inherited and is dismissed in the callback. This dialog is not
        // cancelable, so it blocks the screen until the request answers.
        progressDialog = ProgressDialog.show(this, "", "正在修改，请稍候...");
        new Project().update(teamgroupid, updatetype, value, new EntityBase.RequestCallbackListener() {
            @Override
            public void callBack(Object obj) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                // A null result means the request failed; otherwise issuccess picks the success
                // path or checkErrorCode.
                Bundle bundle = (Bundle) obj;
                if (bundle == null) {
                    Toast.makeText(TeamGroupUpdateTextActivity.this, "回调失败", Toast.LENGTH_LONG).show();
                }
                else {
                    if (bundle.getBoolean("issuccess")) {
                        Toast.makeText(TeamGroupUpdateTextActivity.this, "修改成功。", Toast.LENGTH_LONG).show();
                        String filedName = "";

                        // Only a name (0) or a description (1) maps to a local field name. An
                        // announcement (8) leaves filedName empty, and that empty name is still
                        // passed to updateByField.
                        switch (updatetype) {
                            case 0:// 名称
                                filedName = "name";

                                // 修改小组详情名称
                                Intent tempIntent = new Intent();
                                // Sent for every successful name change, so the detail screen
                                // shows the new name without reloading.
                                tempIntent.setAction(TeamGroupDataActivity.Action_UpdateTeamGroupNameReceiver);
                                tempIntent.putExtra("text", value);
                                sendBroadcast(tempIntent);
                                break;
                            case 1: // 描述
                                filedName = "des";
                                break;

                            default:
                                break;
                        }

                        // 更新本地项目信息
                        new Project(TeamGroupUpdateTextActivity.this).updateByField(teamgroupid, filedName, value);

                        Intent tempIntent = new Intent();

                        // 通知项目目录界面刷新项目信息
                        tempIntent.setAction("ProjectListActivity_UpdateProjectBroadcastReceiver");
                        tempIntent.putExtra("projectid", teamgroupid);
                        // "name" carries value and broadcasttype is 1; these broadcasts are
                        // sent only when the name was updated.
                        tempIntent.putExtra("name", value);
                        tempIntent.putExtra("broadcasttype", 1);
                        if (updatetype == 0) {
                            sendBroadcast(tempIntent);
                        }

                        // 通知项目公共的activity(任务列表、文档列表)设置项目名称
                        tempIntent = new Intent();
                        // Carries the same extras as the broadcast above and is sent to the
                        // project's other screens under the same name-only rule.
                        tempIntent.setAction("Action_ProjectOtherActivtiy_UpdateProjectBroadcastReceiver");
                        tempIntent.putExtra("projectid", teamgroupid);
                        tempIntent.putExtra("name", value);
                        tempIntent.putExtra("broadcasttype", 1);
                        if (updatetype == 0) {
                            sendBroadcast(tempIntent);
                        }

                        // 返回修改后的文字
                        Intent resultIntent = new Intent();
                        // The text is read from the editor when the callback runs, untrimmed, and
                        // returned with result code 1 so the caller can display it.
                        resultIntent.putExtra("text", et_teamdiscuss_update_content.getText().toString());
                        setResult(1, resultIntent);
                        finish();

                    }
                    else {
                        checkErrorCode(bundle, TeamGroupUpdateTextActivity.this);
                    }
                }

            }
        });
    }

    /**
     * 更新小组信息
     * 
     * @param value
     */
    private void upateTeam(final String value) {
        progressDialog = ProgressDialog.show(this, "", "正在修改，请稍候...");
        // Follows the same flow as updateProject, but uses Team for the server call and the local
        // store.
        new Team().update(teamgroupid, updatetype, value, new EntityBase.RequestCallbackListener() {
            @Override
            public void callBack(Object obj) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                Bundle bundle = (Bundle) obj;
                if (bundle == null) {
                    Toast.makeText(TeamGroupUpdateTextActivity.this, "回调失败", Toast.LENGTH_LONG).show();
                }
                else {
                    if (bundle.getBoolean("issuccess")) {
                        Toast.makeText(TeamGroupUpdateTextActivity.this, "修改成功。", Toast.LENGTH_LONG)
                                .show();
                        String filedName = "";

                        switch (updatetype) {
                            case 0:// 名称
                                filedName = "name";

                                // 修改小组详情名称
                                Intent tempIntent = new Intent();
                                // Sent for a team name change, just as for a project, so the
                                // detail screen updates its title.
                                tempIntent.setAction(TeamGroupDataActivity.Action_UpdateTeamGroupNameReceiver);
                                tempIntent.putExtra("text", value);
                                sendBroadcast(tempIntent);
                                break;
                            case 1: // 描述
                                filedName = "des";
                                break;

                            default:
                                break;
                        }

                        // 更新本地小组信息
                        new Team(TeamGroupUpdateTextActivity.this).updateByField(teamgroupid, filedName, value);

                        Intent tempIntent = new Intent();
                        // 通知个人小组列表界面刷新
                        tempIntent.setAction("TeamListActivity_UpdateTeamBroadcastReceiver");
                        // The team list is told to refresh with broadcasttype 4 after every
                        // successful team update, whatever updatetype was.
                        tempIntent.putExtra("broadcasttype", 4);
                        sendBroadcast(tempIntent);

                        // 返回修改后的文字
                        Intent resultIntent = new Intent();
                        // As for projects, the caller receives the current editor text with result
                        // code 1.
                        resultIntent.putExtra("text", et_teamdiscuss_update_content.getText().toString());
                        setResult(1, resultIntent);
                        finish();

                    }
                    else {
                        // No finish here, so the user can correct the text and confirm again.
                        checkErrorCode(bundle, TeamGroupUpdateTextActivity.this);
                    }
                }

            }
        });
    }
}
