/*
 * Shows the user's teams in a pull-to-refresh list. Data is loaded first from the local store on a
 * background thread, and the code falls back to a web request when that returns nothing. Each
 * reload clears teams and puts a blank Team at index 0 ahead of the real entries. A popup, built
 * on first use, edits three filter fields (initial, isImportant, ordertype) that getTeamFromWeb
 * sends with its request. A broadcast receiver, registered in getIntentInfo and unregistered in
 * onDestroy, patches the list for rename, delete and add events, or starts a full reload.
 */
package cn.jaldavel.android.activity.friend.team;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.TeamListAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.friend.TeamGroupDataActivity;
import cn.jaldavel.android.model.EntityBase;
import cn.jaldavel.android.model.Team;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 群组
 */
public class TeamListActivity extends BaseBackActivity implements AdapterView.OnItemClickListener {
    /**
     * Built once, on the first tap of the filter icon, and then reused. It is null until that tap,
     * which is why the cancel and sure cases check it before dismissing.
     */
    PopupWindow popupWindow;// 弹出窗口
    private ImageView iv_team_list_add;
    private ImageButton ib_team_list_back;
    private ImageView iv_team_list_condition;
    /**
     * Kept in a field so that onDestroy unregisters the same instance that getIntentInfo
     * registered.
     */
    UpdateTeamBroadcastReceiver updateTeamBroadcastReceiver;
    // 弹出窗口内部控件
    private ImageView iv_teams_letter, iv_teams_star_checkbox;
    /**
     * Tapping this row flips isImportant. It is shown only when type is 0.
     */
    private LinearLayout ll_teams_star;
    private RadioButton rb_teams_orderby_default;
    private RadioButton rb_teams_createtime_desc;
    private RadioButton rb_teams_createtime_asc;
    private TextView tv_teams_orderbyinitial;

    private TextView tv_teams_condition_cancel;// 条件取消
    private TextView tv_teams_condition_sure;// 条件确定
    private RefreshListView rlv_team_list;
    private TextView tv_team_list_nodata;
    private GridView gv_teams_list_letter;

    /**
     * Action the receiver filters on. Senders add an int "broadcasttype" extra (1 to 5) plus the
     * extras that the matching case reads.
     */
    public static final String Action_UpdateTeamBroadcastReceiver = "TeamListActivity_UpdateTeamBroadcastReceiver";

    private TeamListAdapter adapter;
    /**
     * Backing list given to each TeamListAdapter created here. The screen updates by changing this
     * list and then recreating or notifying the adapter.
     */
    private List<Team> teams = new ArrayList<Team>();
    /**
     * Choices for the popup letter grid. The array is filled in getContentViewID and read by
     * initPopwindowCondition. Choosing "所有*" clears the letter filter; every other entry is stored
     * as it is.
     */
    private String[] lettersArray;

    /**
     * Never reassigned in this class, so it stays 0. It is passed to the adapter for web results
     * and decides whether the star row is shown.
     */
    private int type = 0;// 查询类型

    // 查询条件变量
    private String initial = "";
    /**
     * Sent to the server as 1 when true and -1 when false. The initial field above is left empty
     * when "所有*" is chosen.
     */
    private boolean isImportant = false;
    /**
     * Set directly by the radio button clicks. showPopwindow maps any value other than 1 or 2 to
     * the default button.
     */
    private int ordertype = 0;// 排序条件 0默认 1，createTime降序 2，createTime升序

    @Override
    protected int getContentViewID() {
        lettersArray = new String[]{"所有*", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
                "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "其它"};
        return R.layout.activity_team_list;
    }

    @Override
    protected void initView() {
        ib_team_list_back = (ImageButton) findViewById(R.id.ib_team_list_back);
        iv_team_list_condition = (ImageView) findViewById(R.id.iv_team_list_condition);
        iv_team_list_add = (ImageView) findViewById(R.id.iv_team_list_add);
        rlv_team_list = (RefreshListView) findViewById(R.id.rlv_team_list);
        tv_team_list_nodata = (TextView) findViewById(R.id.tv_team_list_nodata);
    }

    @Override
    protected void setListener() {
        ib_team_list_back.setOnClickListener(this);
        iv_team_list_condition.setOnClickListener(this);
        iv_team_list_add.setOnClickListener(this);

        rlv_team_list.setOnItemClickListener(this);
        // Only ACTION_REFRESH is handled; other tags are ignored. A pull-down drops the current
        // rows, re-adds the placeholder and fetches from the web.
        rlv_team_list.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(int actionTag) {
                switch (actionTag) {
                    case RefreshListView.ACTION_REFRESH:// 下拉刷新
                        teams.clear();
                        addTeamMenuItem();
                        getTeamFromWeb();
                        break;
                }
            }
        }, teams.size());
        // Load-more is off, so the list reloads only by pull-down, by the filter confirm button,
        // or by broadcasts 4 and 5.
        rlv_team_list.setIsLoadMore(false);
    }

    @Override
    protected void getIntentInfo() {
        // The receiver is registered with the highest filter priority through GlobalUtil.
        updateTeamBroadcastReceiver = new UpdateTeamBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action_UpdateTeamBroadcastReceiver);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        GlobalUtil.registerAppReceiver(this, updateTeamBroadcastReceiver, filter);
    }

    @Override
    protected void fillDatas() {
        // Resets the list and empty-text visibility before the first load, which starts from the
        // local store.
        rlv_team_list.setVisibility(View.VISIBLE);
        tv_team_list_nodata.setVisibility(View.GONE);
        getTeamFromDB();
    }

    /**
     * Inserts a blank Team at the head of the list. The broadcast loops check ids with isUUIDNull
     * before calling equals, so entries without an id are skipped there.
     */
    private void addTeamMenuItem() {
        Team t = new Team();
        teams.add(0, t);
    }

    private void getTeamFromDB() {
        // The dialog is shown here whatever isProgressShowing says, unlike in getTeamFromWeb. The
        // last argument makes it cancelable.
        progressDialog = ProgressDialog.show(TeamListActivity.this, "", "正在加载...", true, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // findAll(true) runs off the main thread, and its result reaches the handler as
                // msg.obj. A null or empty result sends what=0, which the handler turns into a web
                // fetch.
                ArrayList<Team> tempTeams = new Team(TeamListActivity.this).findAll(true);
                if (tempTeams != null && tempTeams.size() != 0) {
                    msg.what = 1;
                    msg.obj = tempTeams;
                } else {
                    msg.what = 0;
                }
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Created as a field on the main thread, so handleMessage runs on the UI thread, where the
     * views can be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tv_team_list_nodata.setVisibility(View.GONE);
                    teams.clear();
                    // The local teams are appended first and the placeholder is inserted afterward
                    // at index 0, so the placeholder still ends up ahead of them.
                    @SuppressWarnings("unchecked")
                    ArrayList<Team> tempTeams = (ArrayList<Team>) msg.obj;
                    teams.addAll(tempTeams);
                    addTeamMenuItem();
                    adapter = new TeamListAdapter(TeamListActivity.this, teams, 0);
                    rlv_team_list.setAdapter(adapter);
                    break;
                case 0:
                // An empty local store, or any unexpected what value, falls back to the web.
                default:
                    teams.clear();
                    addTeamMenuItem();
                    getTeamFromWeb();
                    break;
            }
        }
    };

    private void getTeamFromWeb() {
        tv_team_list_nodata.setVisibility(View.GONE);
        // The dialog appears only when isProgressShowing is set. The sure button sets it to true;
        // broadcasts 4 and 5 set it to false.
        if (isProgressShowing) {
            progressDialog = ProgressDialog.show(TeamListActivity.this, "", "正在加载...", true, true);
        }
        // The current filters are sent as request arguments: importance as 1 or -1, the letter or
        // an empty string, and ordertype 0 to 2. The other numeric arguments are fixed.
        new Team(TeamListActivity.this).getTeamList(0, 20, 0, isImportant ? 1 : -1, initial, ordertype, new EntityBase.RequestCallbackListener() {

            @Override
            public void callBack(Object obj) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The refresh indicator is stopped on every callback, before the result is
                // checked.
                rlv_team_list.onRefreshComplete();
                Bundle bundle = (Bundle) obj;
                // A null bundle only raises a toast, and the list is left as it was.
                if (bundle == null) {
                    Toast.makeText(TeamListActivity.this, "回调失败", Toast.LENGTH_LONG).show();
                } else {
                    boolean issuccess = bundle.getBoolean("issuccess");
                    if (issuccess) {
                        @SuppressWarnings("unchecked")
                        ArrayList<Team> list = (ArrayList<Team>) bundle.getSerializable("data");
                        if (list == null) {
                            Toast.makeText(TeamListActivity.this, "数据异常", Toast.LENGTH_LONG).show();
                        } else {
                            // An empty result shows the no-data message, but an adapter is still
                            // set over teams, so the rows already there, such as the placeholder,
                            // stay visible.
                            if (list.size() == 0) {
                                tv_team_list_nodata.setVisibility(View.VISIBLE);
                                adapter = new TeamListAdapter(TeamListActivity.this, teams, type);
                                rlv_team_list.setAdapter(adapter);
                                tv_team_list_nodata.setText("还在单枪匹马的埋头苦干？你out啦…同事之间无障碍的交流协作和经验共享才能保持最高效的进步，赶快邀请志同道合的同事一起组团吧！");
                            } else {
                                teams.addAll(list);
                                adapter = new TeamListAdapter(TeamListActivity.this, teams, type);
                                rlv_team_list.setAdapter(adapter);
                                // Scrolls to the first newly appended row. For example, a list
                                // holding only the placeholder plus 5 results has size 6, so 6 - 5
                                // selects position 1.
                                rlv_team_list.setSelection((teams.size() - list.size()));
                            }
                        }
                    } else {
                        // A failed request hands the bundle to checkErrorCode and leaves the list
                        // unchanged.
                        checkErrorCode(bundle, TeamListActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_team_list_back:
                finish();
                break;
            // The popup views must exist before showPopwindow touches them, so they are built here
            // on first use.
            case R.id.iv_team_list_condition: {
                if (popupWindow == null) {
                    initPopwindowCondition();
                }
                showPopwindow();
                break;
            }
            case R.id.iv_team_list_add: {
                Intent intent = new Intent(TeamListActivity.this, TeamAddActivity.class);
                startActivity(intent);
                break;
            }
            // Cancel only closes the window. Filter values already changed by taps stay in the
            // fields, and the next fetch uses them.
            case R.id.tv_teams_condition_cancel:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.tv_teams_condition_sure:// 确定
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Confirming shows a dialog, drops the current rows and fetches with whatever
                // filters are set now.
                isProgressShowing = true;
                teams.clear();
                addTeamMenuItem();
                getTeamFromWeb();
                break;
            // Shows or hides the letter grid. The icon switches to expand when the grid is hidden
            // and to stowed when it is shown.
            case R.id.iv_teams_letter:
                if (gv_teams_list_letter.getVisibility() == View.VISIBLE) {
                    gv_teams_list_letter.setVisibility(View.GONE);
                    iv_teams_letter.setBackgroundResource(R.drawable.expand);
                } else {
                    gv_teams_list_letter.setVisibility(View.VISIBLE);
                    iv_teams_letter.setBackgroundResource(R.drawable.stowed);
                }
                break;
            // The flag and its checkbox image change at once; no request is sent until the sure
            // button is tapped.
            case R.id.ll_teams_star:
                if (isImportant) {
                    isImportant = false;
                    iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou);
                } else {
                    isImportant = true;
                    iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou_press);
                }
                break;
            // Each radio click writes ordertype immediately: 0 is default, 1 is newest first, 2 is
            // oldest first.
            case R.id.rb_teams_orderby_default:
                ordertype = 0;
                break;
            case R.id.rb_teams_createtime_desc:
                ordertype = 1;
                break;
            case R.id.rb_teams_createtime_asc:
                ordertype = 2;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // Position 1 opens TeamListOtherActivity. Any other position takes the Team at that
        // position from the parent's adapter.
        if (position == 1) {
            //其它
            intent = new Intent(TeamListActivity.this, TeamListOtherActivity.class);
        } else {
            //非其它
            Team team = (Team) ((Adapter) (parent.getAdapter())).getItem(position);
            intent = new Intent(TeamListActivity.this, TeamGroupDataActivity.class);
            // Extras read by TeamGroupDataActivity; teamgrouptype is always 1 from this screen.
            intent.putExtra("teamgroupid", team.getId());
            intent.putExtra("teamgrouptype", 1);
            intent.putExtra("teamgroupname", team.getName());
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    // 初始化弹出窗口
    private void initPopwindowCondition() {
        // Inflates the popup and keeps its controls in fields that onClick and showPopwindow use
        // later. All popup clicks go to this activity's onClick.
        View view = View.inflate(this, R.layout.layout_condition_teams, null);
        tv_teams_condition_cancel = (TextView) view.findViewById(R.id.tv_teams_condition_cancel);
        tv_teams_condition_sure = (TextView) view.findViewById(R.id.tv_teams_condition_sure);
        tv_teams_orderbyinitial = (TextView) view.findViewById(R.id.tv_teams_orderbyinitial);
        iv_teams_letter = (ImageView) view.findViewById(R.id.iv_teams_letter);
        gv_teams_list_letter = (GridView) view.findViewById(R.id.gv_team_list_letter);
        ll_teams_star = (LinearLayout) view.findViewById(R.id.ll_teams_star);
        iv_teams_star_checkbox = (ImageView) view.findViewById(R.id.iv_teams_star_checkbox);

        rb_teams_orderby_default = (RadioButton) view.findViewById(R.id.rb_teams_orderby_default);
        rb_teams_createtime_desc = (RadioButton) view.findViewById(R.id.rb_teams_createtime_desc);
        rb_teams_createtime_asc = (RadioButton) view.findViewById(R.id.rb_teams_createtime_asc);

        tv_teams_condition_cancel.setOnClickListener(this);
        tv_teams_condition_sure.setOnClickListener(this);
        iv_teams_letter.setOnClickListener(this);
        ll_teams_star.setOnClickListener(this);
        rb_teams_orderby_default.setOnClickListener(this);
        rb_teams_createtime_desc.setOnClickListener(this);
        rb_teams_createtime_asc.setOnClickListener(this);

        // The grid shows lettersArray, and a tap sets initial at once, without closing the popup.
        ArrayAdapter<String> localArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_project_letter, lettersArray);
        gv_teams_list_letter.setAdapter(localArrayAdapter);
        gv_teams_list_letter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String letter = (String) parent.getAdapter().getItem(position);
                // For example, tapping "B" stores "B" and sets the label to 按首字母查询（B）, while "所有*"
                // stores an empty string.
                if ("所有*".equals(letter)) {
                    initial = "";
                    tv_teams_orderbyinitial.setText("按首字母查询（所有*）");
                } else {
                    initial = letter;
                    tv_teams_orderbyinitial.setText("按首字母查询（" + initial + "）");
                }
            }
        });
        // A full-size window. The transparent background together with outside touchability lets a
        // touch outside the content close it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
    }

    // 显示弹出窗口
    private void showPopwindow() {
        // Each time the popup opens, its controls are re-synced from the fields. Because cancel
        // never reverts them, they show the values currently in force.
        if (TextUtils.isEmpty(initial)) {
            tv_teams_orderbyinitial.setText("按首字母查询（所有*）");
        } else {
            tv_teams_orderbyinitial.setText("按首字母查询（" + initial + "）");
        }
        if (isImportant) {
            iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou_press);
        } else {
            iv_teams_star_checkbox.setBackgroundResource(R.drawable.duigou);
        }
        if (type == 0) {
            ll_teams_star.setVisibility(View.VISIBLE);
        } else {
            ll_teams_star.setVisibility(View.GONE);
        }
        // Maps ordertype onto the three radio buttons. For example, 2 checks only the ascending
        // button.
        switch (ordertype) {
            case 1:
                rb_teams_orderby_default.setChecked(false);
                rb_teams_createtime_asc.setChecked(false);
                rb_teams_createtime_desc.setChecked(true);
                break;
            case 2:
                rb_teams_orderby_default.setChecked(false);
                rb_teams_createtime_asc.setChecked(true);
                rb_teams_createtime_desc.setChecked(false);
                break;
            case 0:
            default:
                rb_teams_orderby_default.setChecked(true);
                rb_teams_createtime_asc.setChecked(false);
                rb_teams_createtime_desc.setChecked(false);
                break;
        }
        // Made focusable before showing so the popup receives touches and the back key.
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(iv_team_list_condition, 0, 0);
    }

    // 更新团队广播接收
    class UpdateTeamBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing type defaults to -1, which matches no case, so the intent is ignored.
                int broadcasttype = intent.getIntExtra("broadcasttype", -1);
                UUID teamid = (UUID) intent.getSerializableExtra("teamid");
                switch (broadcasttype) {
                    case 1:// 更改团队名称
                        String name = intent.getStringExtra("name");
                        // Renames every team whose id matches, then rebuilds the adapter over
                        // teams with type 0.
                        for (Team t : teams) {
                            if (!GlobalUtil.isUUIDNull(t.getId())) {
                                if (t.getId().equals(teamid)) {
                                    t.setName(name);
                                }
                            }
                        }
                        adapter = new TeamListAdapter(TeamListActivity.this, teams, 0);
                        rlv_team_list.setAdapter(adapter);
                        break;
                    case 2:// 删除团队
                        // Nothing to delete from before the first load has created an adapter.
                        if (adapter == null) {
                            break;
                        }
                        // Walks backward so that remove(i) never shifts entries that are still to
                        // be checked. Removing index 3, for example, leaves indices 0 to 2 in
                        // place.
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (!GlobalUtil.isUUIDNull(adapter.getList().get(i).getId())) {
                                if (adapter.getList().get(i).getId().equals(teamid)) {
                                    adapter.getList().remove(i);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // One remaining row is treated as only the placeholder being left, so the
                        // empty message is shown.
                        if (adapter.getList().size() == 1) {
                            tv_team_list_nodata.setVisibility(View.VISIBLE);
                            tv_team_list_nodata.setText("还在单枪匹马的埋头苦干？你out啦…同事之间无障碍的交流协作和经验共享才能保持最高效的进步，赶快邀请志同道合的同事一起组团吧！");
                        }
                        break;
                    case 3:// 添加团队
                        tv_team_list_nodata.setVisibility(View.GONE);
                        Team tempTeam = (Team) intent.getSerializableExtra("team");
                        // Index 1 places the new team right after the placeholder. teams must
                        // already hold at least one element for this insert.
                        teams.add(1, tempTeam);
                        adapter = new TeamListAdapter(TeamListActivity.this, teams, 0);
                        rlv_team_list.setAdapter(adapter);
                        break;
                    case 4: {// 直接从数据库中获取最新数据
                        // Broadcasts 4 and 5 reload without the web dialog, although getTeamFromDB
                        // still shows its own.
                        isProgressShowing = false;
                        teams.clear();
                        addTeamMenuItem();
                        getTeamFromDB();
                        break;
                    }
                    case 5: {// 调接口重新获取一次数据
                        LogUtil.i("调接口更新");
                        isProgressShowing = false;
                        teams.clear();
                        addTeamMenuItem();
                        getTeamFromWeb();
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in getIntentInfo.
        unregisterReceiver(updateTeamBroadcastReceiver);
    }
}
