/*
 * Lets the signed-in user create a project. The user types a name and goal, picks public or
 * private, and chooses start and end dates and an optional reminder before saving. The date and
 * reminder dialogs share one picker layout, and the whichView field tells the dialog click handler
 * which field to fill. One SimpleDateFormat is shared by all the date code, and each caller
 * switches its pattern before formatting or parsing. Saving sends the Project through its save
 * callback, stores it locally, broadcasts it to the project list and opens the group data screen;
 * the back button and back key go through exit, which asks before discarding changes.
 */
package cn.jaldavel.android.activity.friend.project;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Project;
import cn.jaldavel.android.model.RemindInfo;
import cn.jaldavel.android.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * The activity is its own listener for view clicks, dialog buttons and date changes, so the two
 * onClick overloads route either by view id or by dialog button index.
 */
public class ProjectAddActivity extends BaseBackActivity implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

    private ImageView iv_project_createnew_deletenotify;
    private ImageButton ib_project_createnew_back;
    private EditText et_project_createnew_projectname;
    private EditText et_project_createnew_projecttarget;
    private RadioButton rb_project_createnew_private;
    private RadioButton rb_project_createnew_public;
    private TextView tv_project_createnew_start;
    private TextView tv_project_createnew_end;
    private TextView tv_project_createnew_creatername;
    private AsyncImageView aiv_project_createnew_createrlogo;
    private TextView tv_project_createnew_notify;
    private TextView tvTimePickerTitle;
    private TextView tv_project_createnew_ok;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Records which dialog is open (1 for the start date, 2 for the end date, 3 for the reminder);
     * showDatePick sets it and the positive-button handler reads it.
     */
    private int whichView = 0;
    /**
     * Shared formatter whose pattern is replaced in place by getStarttime, save and the reminder
     * branch, so its current pattern depends on which of them ran last.
     */
    private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
    /**
     * Holds the date strings first shown in the start and end fields; exit compares the fields
     * against them to detect edits.
     */
    private String initStart = "";
    private String initEnd = "";

    /**
     * Created in fillDatas and filled step by step by the visibility buttons, the reminder dialog
     * and save.
     */
    private Project project;

    @Override
    protected void getIntentInfo() {

    }

    @Override
    protected void fillDatas() {
        // A fresh Project for each screen; exit checks its visibility and remind values to detect
        // unsaved changes.
        project = new Project();
        tv_project_createnew_creatername.setText(User.getInstance().getName());
        // The creator logo is fetched from a URL built from the user id, with the same id string
        // also passed as the second argument.
        aiv_project_createnew_createrlogo.asyncLoadBitmapFromUrl("https://res.example/thumbnail.aspx?t=ulogo&id="
                + User.getInstance().getId().toString(), User.getInstance().getId().toString(), true);
    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_project_add;
    }

    @Override
    protected void initView() {
        iv_project_createnew_deletenotify = (ImageView) findViewById(R.id.iv_project_createnew_deletenotify);
        et_project_createnew_projectname = (EditText) findViewById(R.id.et_project_createnew_projectname);
        et_project_createnew_projecttarget = (EditText) findViewById(R.id.et_project_createnew_projecttarget);
        tv_project_createnew_start = (TextView) findViewById(R.id.tv_project_createnew_start);
        tv_project_createnew_end = (TextView) findViewById(R.id.tv_project_createnew_end);
        aiv_project_createnew_createrlogo = (AsyncImageView) findViewById(R.id.aiv_project_createnew_createrlogo);
        tv_project_createnew_creatername = (TextView) findViewById(R.id.tv_project_createnew_creatername);
        tv_project_createnew_ok = (TextView) findViewById(R.id.tv_project_createnew_ok);

        tv_project_createnew_notify = (TextView) findViewById(R.id.tv_project_createnew_notify);
        // Must run before getEndtime. It sets the shared formatter's pattern to yyyy-MM-dd, which
        // getEndtime reuses and showDatePick later splits on "-".
        tv_project_createnew_start.setText(getStarttime());
        tv_project_createnew_end.setText(getEndtime());
        ib_project_createnew_back = (ImageButton) findViewById(R.id.ib_project_createnew_back);
        rb_project_createnew_private = (RadioButton) findViewById(R.id.rb_project_createnew_private);
        rb_project_createnew_public = (RadioButton) findViewById(R.id.rb_project_createnew_public);


        super.initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 获取结束时间初值
     */
    public String getEndtime() {
        Calendar calendar = Calendar.getInstance();
        // Six days are added to today, so the default range covers seven calendar days counting
        // today; Calendar handles month and year rollovers.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        initEnd = sdf.format(calendar.getTime());
        return initEnd;
    }

    /**
     * 获取起始时间初值
     */
    public String getStarttime() {
        // 获取当前日期
        Date date = new Date();
        // 日期和时间的具体格式
        sdf.applyPattern("yyyy-MM-dd");
        // Stored so exit can tell whether the user changed the start date.
        initStart = sdf.format(date);
        return initStart;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_project_createnew_back:
                exit();
                break;
            case R.id.tv_project_createnew_ok:
                save();
                break;
            case R.id.tv_project_createnew_start:
                showDatePick(1);
                break;
            case R.id.tv_project_createnew_end:
                showDatePick(2);
                break;
            // Public stores 0 and private stores 1; exit treats any value other than 1 as
            // untouched.
            case R.id.rb_project_createnew_public:
                project.setIspublic(0);
                break;
            case R.id.rb_project_createnew_private:
                project.setIspublic(1);
                break;
            case R.id.tv_project_createnew_notify:
                showDatePick(3);
                break;
            // Clearing the reminder hides the delete icon, drops the RemindInfo, sets isremind to
            // 2 and resets the label text.
            case R.id.iv_project_createnew_deletenotify:
                iv_project_createnew_deletenotify.setVisibility(View.INVISIBLE);
                if (project != null) {
                    project.setRemind(null);
                }
                project.setIsremind(2);
                tv_project_createnew_notify.setText("不提醒");
                break;
        }

    }

    /**
     * 编辑界面退出确认
     */
    private void exit() {
        // Finishes at once only when nothing differs from the opening state: both text fields
        // empty, both dates at their initial values, private not chosen and no reminder set.
        // Otherwise a dialog asks before discarding.
        if (TextUtils.isEmpty(et_project_createnew_projectname.getText()) && TextUtils.isEmpty(et_project_createnew_projecttarget.getText())
                && initStart.equals(tv_project_createnew_start.getText().toString())
                && initEnd.equals(tv_project_createnew_end.getText().toString())
                && project.getIspublic() != 1
                && project.getRemind() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("数据未保存，确定要退出编辑吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    private void save() {
        // Stays disabled until the callback runs, so a second tap cannot send another save while
        // one is pending.
        tv_project_createnew_ok.setEnabled(false);
        project.setName(et_project_createnew_projectname.getText().toString());
        project.setDes(et_project_createnew_projecttarget.getText().toString());
        try {
            // The day-only field text is widened to cover whole days: the start gets midnight and
            // the end gets 23:59:59, so a project from a date to the same date spans that full
            // day. If parsing fails, the exception is printed and the save request still goes out
            // with whatever start and end the project held.
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            project.setStart(sdf.parse(tv_project_createnew_start.getText().toString() + " 00:00:00"));
            project.setEnd(sdf.parse(tv_project_createnew_end.getText().toString() + " 23:59:59"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        project.setUid(User.getInstance().getId());
        project.setTime(new Date());
        project.setIsadmin(true);
        // Cancelable progress dialog; the callback dismisses it first, whatever the result.
        progressDialog = ProgressDialog.show(this, "", "正在保存，请稍候...", true, true);
        project.save(new EntityBase.RequestCallbackListener() {

            @Override
            public void callBack(Object object) {
                progressDialog.dismiss();
                tv_project_createnew_ok.setEnabled(true);
                Bundle result = (Bundle) object;
                // A null Bundle means no result came back; the button is already re-enabled, so
                // the user can retry.
                if (result == null) {
                    Toast.makeText(ProjectAddActivity.this, "回调失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result.getBoolean("issuccess")) {
                    Toast.makeText(ProjectAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    // On success the Bundle's "data" string is the new project id; UUID.fromString
                    // throws if it is not in UUID form.
                    UUID tempProjectid = UUID.fromString(result.getString("data"));
                    project.setId(tempProjectid);
                    Intent intent = new Intent(ProjectAddActivity.this, TeamGroupDataActivity.class);
                    intent.putExtra("teamgroupid", tempProjectid);
                    intent.putExtra("teamgrouptype", 0);
                    intent.putExtra("teamgroupname", project.getName());
                    // The project is written locally twice, once through add and once through
                    // addList with a one-element list, before the list screen is told.
                    new Project(ProjectAddActivity.this).add(project);

                    ArrayList<Project> tempProjects = new ArrayList<Project>();
                    tempProjects.add(project);
                    new Project(ProjectAddActivity.this).addList(tempProjects);

                    // 更新列表
                    Intent tempIntent = new Intent();
                    // Broadcast type 4 carries the full project so the project list can update
                    // without reloading; the group data screen then opens for the new id and this
                    // screen closes.
                    tempIntent.setAction("ProjectListActivity_UpdateProjectBroadcastReceiver");
                    tempIntent.putExtra("project",project);
                    tempIntent.putExtra("broadcasttype", 4);
                    sendBroadcast(tempIntent);
                    startActivity(intent);
                    finish();
                } else {
                    // A failed save is handed to checkErrorCode with the result Bundle; the screen
                    // stays open with the button enabled.
                    checkErrorCode(result, ProjectAddActivity.this);
                }
            }
        });
    }

    @Override
    protected void setListener() {
        // All eight interactive views point at this activity's onClick(View), which switches on
        // the view id.
        iv_project_createnew_deletenotify.setOnClickListener(this);
        ib_project_createnew_back.setOnClickListener(this);
        tv_project_createnew_ok.setOnClickListener(this);
        tv_project_createnew_start.setOnClickListener(this);
        tv_project_createnew_end.setOnClickListener(this);
        tv_project_createnew_notify.setOnClickListener(this);
        rb_project_createnew_private.setOnClickListener(this);
        rb_project_createnew_public.setOnClickListener(this);
        super.setListener();
    }

    /**
     * 日期选择对话框
     */
    public void showDatePick(int type) {
        // Stored before the dialog is built so the shared onClick(DialogInterface) knows which
        // field the chosen value belongs to.
        whichView = type;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dateView = View.inflate(this, R.layout.datepicker, null);
        tvTimePickerTitle = (TextView) dateView.findViewById(R.id.tv_timepicker_title);
        datePicker = (DatePicker) dateView.findViewById(R.id.date_picker);
        timePicker = (TimePicker) dateView.findViewById(R.id.time_picker);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        builder.setView(dateView);
        // Sets both pickers to the current moment by default; the start and end branches then
        // re-initialise the date picker from the field text.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        if (type == 1) {
            builder.setTitle("选取项目开始日期");
            String dataString = tv_project_createnew_start.getText().toString();
            // The field text must be yyyy-MM-dd. Splitting it gives year, month and day, and the
            // month is lowered by one because DatePicker months start at 0, so "-03-" becomes
            // index 2.
            datePicker.init(Integer.valueOf(dataString.split("-")[0]), Integer.valueOf(dataString.split("-")[1]) - 1,
                    Integer.valueOf(dataString.split("-")[2]), this);
            // Date fields carry no time, so the time picker and its title are hidden; the reminder
            // branch keeps both visible.
            tvTimePickerTitle.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
            builder.setPositiveButton("确  定", this);
            builder.setNegativeButton("取消", this);
        } else if (type == 2) {
            builder.setTitle("选取项目结束日期");
            String dataString = tv_project_createnew_end.getText().toString();
            datePicker.init(Integer.valueOf(dataString.split("-")[0]), Integer.valueOf(dataString.split("-")[1]) - 1,
                    Integer.valueOf(dataString.split("-")[2]), this);
            tvTimePickerTitle.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
            builder.setPositiveButton("确  定", this);
            builder.setNegativeButton("取消", this);
        } else {
            builder.setTitle("选取项目提醒时间");
            builder.setPositiveButton("确  定", this);
            builder.setNegativeButton("取消", this);
        }

        AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StringBuffer sbDateTime = new StringBuffer();
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
        if (which == -1) {
            // The picker month is zero-based, so one is added back; month index 2 and day 7 give a
            // string ending in -03-07, which showDatePick can split again later.
            Object[] dates = {datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()};
            sbDateTime.append(String.format("%d-%02d-%02d", dates));
            switch (whichView) {
                case 1:
                    tv_project_createnew_start.setText(sbDateTime);
                    break;
                case 2:
                    tv_project_createnew_end.setText(sbDateTime);
                    break;
                case 3:
                    // The reminder text appends hour and minute, so hour 9 and minute 5 give "
                    // 9:05"; the HH:mm pattern below parses it back into the RemindInfo time.
                    Object[] objs = {timePicker.getCurrentHour(), timePicker.getCurrentMinute()};
                    sbDateTime.append(" " + String.format("%d:%02d", objs));
                    tv_project_createnew_notify.setText(sbDateTime);
                    iv_project_createnew_deletenotify.setVisibility(View.VISIBLE);
                    try {
                        sdf.applyPattern("yyyy-MM-dd HH:mm");
                        RemindInfo remind = new RemindInfo();
                        remind.setTime(sdf.parse(tv_project_createnew_notify.getText().toString()));
                        project.setRemind(remind);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (which == -2) {
            dialog.cancel();
        }
    }

    /**
     * Registered on the start and end pickers but does nothing; the chosen date is read only when
     * the positive button is pressed.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs exit, which either finishes or shows the confirm dialog; the method returns
        // false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return false;
    }
}
