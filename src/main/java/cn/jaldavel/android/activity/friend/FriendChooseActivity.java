/*
 * Shows a list of colleagues sorted by initials, lets the user check one or several, and returns
 * the checked users to the caller as a "friends" extra. fillDatas depends on the mode fields set
 * in getIntentInfo and the views bound in initView. It loads all users, drops those with status 5,
 * removes excluded users for the current operation, sorts what is left into friends and builds the
 * letter index. Item clicks toggle isChecked on the same User objects the adapter draws. OK
 * collects the checked ones from friends, and back returns FAIL. The side letter bar reads
 * alphaIndexer to scroll the list.
 */
package cn.jaldavel.android.activity.friend;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.FriendChooseAdapter;
import cn.jaldavel.android.activity.base.BaseBackActivity;
import cn.jaldavel.android.activity.view.SideLetterBar;
import cn.jaldavel.android.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 通用成员列表选择
 */
public class FriendChooseActivity extends BaseBackActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Result codes passed to setResult; the TEAM_INVITE and TEAM_CHANGE_ADMIN branches in onClick
     * use their own operation constant as the result code instead of SUCCESS.
     */
    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    /**
     * Values of the "choosetype" extra; CHOOSE_SINGLE makes onItemClick uncheck the previous row,
     * any other value lets rows toggle independently, and the value is also handed to the adapter.
     */
    public static final int CHOOSE_SINGLE = 1;
    public static final int CHOOSE_MULTI = 2;


    /**
     * Values of the "operatetype" extra; each one picks a title and an exclusion rule in
     * filterData and a result branch in onClick, and a value matching none leaves the title unset,
     * excludes nobody and makes OK do nothing.
     */
    public static final int PROJECT_CHANGE_ADMIN = 1;
    public static final int PROJECT_INVITE_MEMEBER = 2;
    public static final int PROJECT_ADD_MEMBER = 4;
    public static final int SHARE_AT = 5;
    public static final int TASK_ADMIN = 6;
    public static final int TASK_JOINER = 7;
    public static final int EVENT_JOINER = 8;
    public static final int TEAM_INVITE = 9;
    public static final int TEAM_CHANGE_ADMIN = 10;
    public static final int RELATION_SUPERIOR = 11;
    public static final int RELATION_ADD_SUPERIOR = 12;
    public static final int APPLY_APPROVER = 13;
    public static final int APPLY_ADD_CCUSER = 14;
    public static final int APPLY_ADD_APPROVER = 15;
    public static final int APPLY_APPROVE_APPROVER = 16;
    public static final int APPLY_APPROVE_CCUSER = 17;
    private ImageView iv_friend_choose_back;
    private TextView tv_friend_choose_title;
    private TextView tv_friend_choose_ok;
    private TextView tv_friend_choose_letter;
    private SideLetterBar slb_friend_choose_list;
    private ListView lv_friend_choose_list;

    /**
     * allUsers is the loaded list that removeQuit and deleteUser shrink in place; friends is the
     * sorted list given to the adapter, so checks made in the list are read back from it in
     * getUsers.
     */
    private ArrayList<User> allUsers;
    private ArrayList<User> friends = new ArrayList<User>();
    private String[] sections;// 存放存在的汉语拼音首字母
    /**
     * Maps the first character of a user's initials to the position in friends of the first user
     * starting with it; it is rebuilt by getLetterPosition and read by the side bar listener.
     */
    private HashMap<String, Integer> alphaIndexer;
    private FriendChooseAdapter adapter;
    /**
     * Users passed in by the caller who must not be offered again; deleteUser may replace it with
     * an empty list and appends the current user to it.
     */
    private ArrayList<User> tempUsers;

    private int choosetype = 0;
    private int operatetype = 0;
    /**
     * Position of the last clicked row in single-choice mode, -1 until the first click.
     */
    private int lastPosition = -1;

    @Override
    protected int getContentViewID() {
        return R.layout.activity_friend_choose;
    }

    @Override
    protected void getIntentInfo() {
        Intent intent = getIntent();
        choosetype = intent.getIntExtra("choosetype", 0);
        operatetype = intent.getIntExtra("operatetype", 0);

        // Without a "friends" extra tempUsers stays null, which deleteUser handles by starting an
        // empty list.
        if (intent.hasExtra("friends"))
            this.tempUsers = (ArrayList<User>) intent
                    .getSerializableExtra("friends");
    }

    @Override
    protected void initView() {
        iv_friend_choose_back = (ImageView) findViewById(R.id.iv_friend_choose_back);
        tv_friend_choose_title = (TextView) findViewById(R.id.tv_friend_choose_title);
        tv_friend_choose_ok = (TextView) findViewById(R.id.tv_friend_choose_ok);
        tv_friend_choose_letter = (TextView) findViewById(R.id.tv_friend_choose_letter);
        lv_friend_choose_list = (ListView) findViewById(R.id.lv_friend_choose_list);
        slb_friend_choose_list = (SideLetterBar) findViewById(R.id.slb_friend_choose_list);
    }

    @Override
    protected void setListener() {
        iv_friend_choose_back.setOnClickListener(this);
        tv_friend_choose_ok.setOnClickListener(this);
        this.lv_friend_choose_list.setOnItemClickListener(this);

        // The bar shows the touched letter in tv_friend_choose_letter while the listener scrolls
        // the list.
        this.slb_friend_choose_list
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
        slb_friend_choose_list.setTextView(tv_friend_choose_letter);
    }

    /**
     * 得到同事的首字母 通过存放每个字母第一次出现的位置索引，用于点击时快捷索引
     */
    private void getLetterPosition() {
        // Because friends is already sorted, a new group starts wherever a user's first character
        // differs from the previous user's, and the first user is compared with "#"; for initials
        // "a", "ab", "b" the index becomes {a=0, b=2} and sections holds "a" at 0 and "b" at 2
        // with nulls elsewhere. substring(0, 1) needs non-empty initials, which sortUserList
        // guarantees by setting "#".
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[friends.size()];
        for (int i = 0; i < friends.size(); i++) {
            String currentStr = friends.get(i).getInitials().substring(0, 1);
            String previewStr = (i - 1) >= 0 ? friends.get(i - 1)
                    .getInitials().substring(0, 1) : "#";
            if (!previewStr.equals(currentStr)) {
                String name = friends.get(i).getInitials().substring(0, 1);
                alphaIndexer.put(name, i);
                sections[i] = name;
            }
        }
    }

    @Override
    protected void fillDatas() {
        // On a null or empty result the letter bar is hidden and a toast is shown, and no adapter
        // is ever set on the list.
        allUsers = new User(this).findAll(true);
        if (null == allUsers || allUsers.size() == 0) {
            slb_friend_choose_list.setVisibility(View.GONE);
            Toast.makeText(
                    this,
                    "未查找到同事列表，请刷新同事列表后重新操作。",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            // Departed users are removed before filtering and sorting so they are neither shown
            // nor counted in the letter index.
            removeQuit();
            initData();
        }
    }

    private void initData() {
        // Order matters: filterData removes excluded users from allUsers, sortUserList then copies
        // what is left into friends, and only then is the adapter built over friends.
        filterData();
        sortUserList();
        adapter = new FriendChooseAdapter(this, friends, choosetype);
        lv_friend_choose_list.setAdapter(adapter);
    }

    /**
     * 针对特定的页面过滤数据（比如不选择自己、不能重复选择等逻辑）
     */
    private void filterData() {
        // Sets the title and, for most operations, removes users from allUsers; deleteUser(true)
        // also excludes the signed-in user, while PROJECT_INVITE_MEMEBER and SHARE_AT remove
        // nobody, not even the users passed in.
        switch (operatetype) {
        case PROJECT_CHANGE_ADMIN:
            tv_friend_choose_title.setText("选择负责人");
            deleteUser(true);
            break;
        case PROJECT_INVITE_MEMEBER:
            tv_friend_choose_title.setText("选择关注者");
            break;
        case SHARE_AT:
            tv_friend_choose_title.setText("选择同事");
            break;
        case TASK_ADMIN:
            tv_friend_choose_title.setText("选择负责人");
            deleteUser(false);
            break;
        case TASK_JOINER:
            tv_friend_choose_title.setText("选择参与者");
            deleteUser(true);
            break;
        case EVENT_JOINER:
            tv_friend_choose_title.setText("选择参与者");
            deleteUser(false);
            break;
        case TEAM_INVITE:
            tv_friend_choose_title.setText("邀请成员");
            deleteUser(true);
            break;
        case TEAM_CHANGE_ADMIN:
            tv_friend_choose_title.setText("选择负责人");
            deleteUser(true);
            break;
        case PROJECT_ADD_MEMBER:
            tv_friend_choose_title.setText("选择参与者");
            this.deleteUser(true);
            break;
        case RELATION_SUPERIOR:
            tv_friend_choose_title.setText("选择上级");
            this.deleteUser(true);
            break;
        case RELATION_ADD_SUPERIOR:
            tv_friend_choose_title.setText("选择要提醒的下级");
            this.deleteUser(true);
            break;
        case APPLY_APPROVER:
            tv_friend_choose_title.setText("选择审批人");
            this.deleteUser(true);
            break;
        case APPLY_ADD_CCUSER:
            tv_friend_choose_title.setText("选择抄送人");
            this.deleteUser(false);
            break;
        case APPLY_ADD_APPROVER:
            tv_friend_choose_title.setText("选择审批人");
            this.deleteUser(false);
            break;
        case APPLY_APPROVE_APPROVER:
            tv_friend_choose_title.setText("选择审批人");
            this.deleteUser(false);
            break;
        case APPLY_APPROVE_CCUSER:
            tv_friend_choose_title.setText("选择抄送人");
            this.deleteUser(false);
            break;
        }
    }

    /**
     * For each user in tempUsers, scans allUsers from the end and removes the first id match
     * found, so at most one entry per excluded user is removed; ids are compared with equals, so
     * getId on the excluded users must not return null.
     */
    private void deleteUser(boolean isDeleteCurrent) {
        // A null or empty list is replaced so the current user can be added below.
        if (tempUsers == null || tempUsers.size() == 0) {
            tempUsers = new ArrayList<User>();
        }
        if (isDeleteCurrent)
            tempUsers.add(User.getInstance());
        for (User user : tempUsers) {
            for (int i = allUsers.size() - 1; i >= 0; i--) {
                if (allUsers.get(i).getId().equals(user.getId())) {
                    allUsers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Bubble-sorts a copy of allUsers by initials ignoring case, then walks it from the back:
     * entries whose first character is A–Z are inserted at the front, the rest appended at the
     * end. With sorted initials "#", "1x", "b", "c" the walk gives [c], [b, c], [b, c, 1x], [b, c,
     * 1x, #], so letters keep ascending order and non-letters follow in reverse order.
     */
    private void sortUserList() {
        if (null == allUsers || allUsers.size() <= 0) {
            slb_friend_choose_list.setVisibility(View.GONE);
            return;
        }
        friends.clear();
        // This local list shadows the field of the same name; sorting a copy leaves allUsers in
        // its loaded order.
        ArrayList<User> tempUsers = new ArrayList<User>();
        for (User user : allUsers) {
            // Empty initials become "#" so every user has a first character to sort and group by.
            if (TextUtils.isEmpty(user.getInitials())) {
                user.setInitials("#");
            }
        }
        tempUsers.addAll(allUsers);
        for (int i = 0; i < tempUsers.size(); i++)
            for (int j = 0; j < tempUsers.size() - i - 1; j++) {
                if (tempUsers.get(j).getInitials()
                        .compareToIgnoreCase(tempUsers.get(j + 1).getInitials()) > 0) {
                    User tempUser = tempUsers.get(j);
                    tempUsers.set(j, tempUsers.get(j + 1));
                    tempUsers.set(j + 1, tempUser);
                }
            }
        for (int z = tempUsers.size() - 1; z >= 0; z--) {
            String firstLetter = tempUsers.get(z).getInitials().substring(0, 1);
            if (firstLetter.toUpperCase(Locale.getDefault()).toCharArray()[0] >= 'A'
                    && firstLetter.toUpperCase(Locale.getDefault())
                            .toCharArray()[0] <= 'Z') {
                friends.add(0, tempUsers.get(z));
            } else {
                friends.add(friends.size(), tempUsers.get(z));
            }
        }
        // The index is built only after friends is final because it stores positions in friends.
        getLetterPosition();
    }

    /**
     * @Title: removeQuit
     * @Description: 移除已退出的成员
     */
    private void removeQuit() {
        // Iterating backwards keeps indices of unvisited entries valid after a removal; users
        // whose status equals 5 are dropped.
        for (int i = allUsers.size() - 1; i >= 0; i--) {
            if (allUsers.get(i).getStatus() == 5) {
                allUsers.remove(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back returns FAIL with an empty intent; OK checks operatetype and, in every branch,
        // returns the checked users under "friends".
        Intent intent = new Intent();
        super.onClick(v);
        ArrayList<User> lists = new ArrayList<User>();

        switch (v.getId()) {
        case R.id.iv_friend_choose_back:
            setResult(FriendChooseActivity.FAIL, intent);
            finish();
            break;
        case R.id.tv_friend_choose_ok:
            switch (operatetype) {
            case PROJECT_CHANGE_ADMIN:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case PROJECT_INVITE_MEMEBER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case SHARE_AT:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case TASK_ADMIN:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case TASK_JOINER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case EVENT_JOINER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case TEAM_INVITE:
                lists = getUsers(true);
                // Up to six checked users are accepted; with seven or more a hint is shown and the
                // screen stays open so the user can uncheck some.
                if (lists.size() > 6)
                    Toast.makeText(this,
                            this.getString(R.string.invite_member_maxhint),
                            Toast.LENGTH_SHORT).show();
                else {
                    intent.putExtra("friends", lists);
                    setResult(TEAM_INVITE, intent);
                    finish();
                }
                break;
            case TEAM_CHANGE_ADMIN:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(TEAM_CHANGE_ADMIN, intent);
                finish();
                break;
            case PROJECT_ADD_MEMBER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case RELATION_SUPERIOR:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case RELATION_ADD_SUPERIOR:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case APPLY_APPROVER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case APPLY_ADD_CCUSER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case APPLY_ADD_APPROVER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case APPLY_APPROVE_APPROVER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            case APPLY_APPROVE_CCUSER:
                lists = getUsers(true);
                intent.putExtra("friends", lists);
                setResult(FriendChooseActivity.SUCCESS, intent);
                finish();
                break;
            }

            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        // The clicked user comes from the view's adapter, while the previous pick is looked up in
        // adapter.getList(), so both must index the same list.
        User user = (User) adapterView.getAdapter().getItem(position);
        // In single mode a click on a different row unchecks the user at lastPosition before
        // toggling the new one, so at most one user stays checked: click 3 checks row 3, then
        // click 5 unchecks row 3, sets lastPosition to 5 and checks row 5; clicking row 5 again
        // just unchecks it.
        if (choosetype == CHOOSE_SINGLE) {
            if (lastPosition == -1) {
                lastPosition = position;
            } else if (lastPosition != position) {
                User tempUser = adapter.getList().get(
                        lastPosition);
                tempUser.setIsChecked(false);
                adapter.notifyDataSetChanged();
                lastPosition = position;
            }
            if (user.getIsChecked()) {
                user.setIsChecked(false);
            } else
                user.setIsChecked(true);
        } else {
            if (user.getIsChecked()) {
                user.setIsChecked(false);
            } else
                user.setIsChecked(true);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns, in friends order, the checked users when isChecked is true and the unchecked ones
     * otherwise; every call in this class passes true.
     */
    private ArrayList<User> getUsers(boolean isChecked) {
        ArrayList<User> lists = new ArrayList<User>();
        for (User f: friends) {
            if (isChecked) {
                if (f.getIsChecked()) {
                    lists.add(f);
                }
            } else {
                if (!f.getIsChecked()) {
                    lists.add(f);
                }
            }
        }
        return lists;
    }

    /**
     * 侧边字母栏的触摸监听，跳转到对应字母的位置
     */
    private class LetterListViewListener implements
            SideLetterBar.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no users have no entry and are ignored; setSelection is posted so it
            // runs on the list's UI thread after any pending work.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                lv_friend_choose_list.post(new Runnable() {
                    @Override
                    public void run() {
                        lv_friend_choose_list.setSelection(position);
                    }
                });
            }
        }
    }

}
