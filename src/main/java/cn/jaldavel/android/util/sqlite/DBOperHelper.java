/*
 * Creates and versions the app's local SQLite cache through the SQLiteOpenHelper callbacks. The
 * framework calls onCreate on a first open and onUpgrade when VERSION is above the stored version,
 * and both end in initTable, which runs one create statement per table. The public name constants
 * feed the drop statements, the create strings and other code's queries, so each table name is
 * written in one place. Adding a table takes four matching edits: a name constant, a create
 * string, a line in initTable and a guarded drop in onUpgrade, plus a VERSION bump so existing
 * installs rebuild.
 */
package cn.jaldavel.android.util.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jaldavel.android.util.LogUtil;

/**
 * Local cache database "jaldavel.db" at schema version 19. The first open runs onCreate to build
 * every table. An open with a higher VERSION runs onUpgrade, which drops and rebuilds everything,
 * so upgrades keep no local rows.
 */
public class DBOperHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open a new, empty file
     * rather than upgrade the existing one.
     */
    private final static String DBNAME = "jaldavel.db";
    /**
     * Stored in the database file after a successful create or upgrade. Raising it makes the next
     * open run onUpgrade; lowering it makes SQLiteOpenHelper call onDowngrade, which this class
     * does not override and which by default throws.
     */
    private final static int VERSION = 19;

    /**
     * Table names used here and by callers building queries; onUpgrade drops and initTable
     * recreates all 14 of them, so each constant has to appear in both places.
     */
    public final static String tb_user = "tb_user";
    public final static String tb_project = "tb_project";
    public final static String tb_project_info = "tb_project_info";
    public final static String tb_team = "tb_team";
    public final static String tb_team_info = "tb_team_info";
    public final static String tb_teamdiscuss = "tb_teamdiscuss";
    public final static String tb_reply = "tb_reply";
    public final static String tb_error_reply = "tb_error_reply";
    public final static String tb_task = "tb_task";
    public final static String tb_event = "tb_event";
    /***
     * 下载表
     */
    public final static String download_info = "download_info";
    /**
     * 文档表
     */
    public final static String tb_document = "tb_document";
    /**
     * 邀请号码表
     */
    public final static String tb_invitephone = "tb_invitephone";

    /**
     * 我的分享
     */
    public final static String tb_share = "tb_share";


    /**
     * Only records name and version; the file is created or upgraded lazily on the first
     * getReadableDatabase or getWritableDatabase call. The create strings below are instance
     * fields filled in during construction, so they are ready before any callback reaches
     * initTable.
     */
    public DBOperHelper(Context context) {
        super(context, DBNAME, null, VERSION);

    }

    /**
     * Adds nothing to the default; it runs on every open, after any create or upgrade step has
     * finished.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /*
     * 加载时建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet, so the plain create statements cannot collide
        // with existing tables.
        initTable(db);
    }


    /*
     * 更新时删除旧表并重建
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are never consulted: an upgrade from 12 to 19 and one from 18
        // to 19 take the same path, dropping all 14 tables and recreating them empty.
        LogUtil.i("数据库有升级");
        // Each drop sits in its own try so one failure does not stop the rest. DROP without IF
        // EXISTS throws when a table is absent, as for any table newer than the installed schema;
        // the exception is only logged and the next drop runs.
        try {
            String sql = "DROP Table " + tb_user;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_user + "：" + em.toString());

        }
        try {
            String sql = "DROP Table " + tb_project;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_project + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_project_info;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_project_info + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_team;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_team + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_team_info;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_team_info + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_teamdiscuss;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_teamdiscuss + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_reply;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_reply + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_error_reply;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_error_reply + "：" + em.toString());
        }

        try {
            String sql = "DROP Table " + download_info;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.download_info + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_document;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_document + "：" + em.toString());
        }

        try {
            String sql = "DROP Table " + tb_invitephone;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_invitephone + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_share;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_share + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_task;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_task + "：" + em.toString());
        }
        try {
            String sql = "DROP Table " + tb_event;
            db.execSQL(sql);
        } catch (Exception em) {
            LogUtil.i(DBOperHelper.tb_event + "：" + em.toString());
        }

        // The create strings use plain create table, so this step needs every table gone; if a
        // table survived a failed drop above, its create throws here. SQLiteOpenHelper runs the
        // upgrade inside a transaction, so such a throw rolls back the drops too and the stored
        // version stays at oldVersion.
        initTable(db);
    }

    /**
     * Shared by onCreate and onUpgrade. The statements are independent, so their order only
     * decides which one fails first; none is caught, so any error aborts the whole create or
     * upgrade.
     */
    private void initTable(SQLiteDatabase db) {
        // tb_user is built from friendTableSql; its flag columns such as phoneisuse and
        // isattention have no default, so rows inserted without them read back as NULL.
        db.execSQL(friendTableSql);
        db.execSQL(projectTableSql);
        db.execSQL(projectInfoTableSql);
        db.execSQL(teamTableSql);
        // tb_team_info stores time as varchar(30) while tb_team stores it as integer, so code
        // copying rows between them has to convert the value.
        db.execSQL(teamInfoTableSql);
        // tb_teamdiscuss keys rows on an autoincrement _id, so pid is not unique and a plain
        // insert can store the same discussion twice.
        db.execSQL(teamdiscussTableSql);
        // tb_reply and tb_error_reply have identical columns and key on the text pid, so a second
        // plain insert with the same pid fails with a constraint error; overwriting needs a
        // replace or conflict strategy.
        db.execSQL(replyTableSql);
        db.execSQL(errorReplyTableSql);
        // download_info tracks start_pos, end_pos and compelete_size per row; queries must use
        // that column spelling exactly as created.
        db.execSQL(downloadTableSql);
        // tb_document keeps the server id in a separate id column beside the autoincrement _id and
        // stores size and time as varchar, so ordering on them compares text: "9" sorts after
        // "10".
        db.execSQL(documentTableSql);
        db.execSQL(invitePhoneTableSql);
        db.execSQL(shareTableSql);
        // tb_task and tb_event share the group, file, repeat and browse columns; only tb_task adds
        // status, ctime, tuid and progress, and only tb_event adds addr.
        db.execSQL(taskTableSql);
        db.execSQL(eventTableSql);
    }

    /**
     * 用户表
     */
    String friendTableSql =
            "create table " + tb_user
                    + "(id  integer primary key autoincrement,pid varchar(50),name nvarchar(50),logo nvarchar(200),"
                    + "email nvarchar(50),department nvarchar(50),position nvarchar(200),cellphone nvarchar(50)," +
                    "initials nvarchar(300)," + "status integer,"
                    + "phonenum nvarchar(50),phoneisuse integer,emailisuse integer,isattention integer" + ")";
    /**
     * 项目表
     */
    String projectTableSql = "create table " + tb_project + "("
            + "id  integer primary key autoincrement,pid varchar(50),"
            + "name nvarchar(50),initials nvarchar(100),orderbyname nvarchar(50)," + "time integer,"
            + "ispublic integer,start integer,end integer,isimportant integer,uid varchar(50),news integer" + ")";

    /**
     * 项目详情表
     */
    String projectInfoTableSql = "create table " + tb_project_info + "("
            + "id  integer primary key autoincrement,pid varchar(50),"
            + "name nvarchar(50),orderbyname nvarchar(50),"
            + "des nvarchar(100),initials nvarchar(100)," + "time integer," + "remind integer,ispublic integer,"
            + "start integer," + "end integer," + "status integer," + "isadmin varchar(5),"
            + "uid varchar(50),joinerids text,"
            + "attentionerids text" + ")";
    /**
     * 团队表
     */
    String teamTableSql = "create table " + tb_team + "("
            + "id  integer primary key autoincrement,pid varchar(50),uid varchar(50),"
            + "name nvarchar(50),orderbyname nvarchar(50),"
            + "time integer," + "members integer," + "status integer,"
            + "isimportant integer" + ")";
    /**
     * 团队详情表
     */
    String teamInfoTableSql = "create table " + tb_team_info + "("
            + "id  integer primary key autoincrement,pid varchar(50),uid varchar(50),"
            + "name nvarchar(50),orderbyname nvarchar(50),"
            + "des nvarchar(100),time varchar(30),"
            + "discuss integer," + "members integer," + "status integer,"
            + "isjoined integer," + "isimportant integer" + ")";
    /**
     * teamdiscuss
     */
    String teamdiscussTableSql = "create table " + tb_teamdiscuss + "("
            + "_id integer primary key autoincrement,pid nvarchar(50),content text,"
            + "title nvarchar(50),datatype integer," + "createtime integer,ispublic integer,userid  nvarchar(50),"
            + "receiveid  nvarchar(50),atuserid  text,replycontent  text," + "replyatuserid  text,"
            + "replyid nvarchar(50),replyuserid nvarchar(50),repeatid nvarchar(50)," + "lasttime  integer,"
            + "lastbrowsetime integer,listtype integer" + ")";
    /**
     * 回复表
     */
    String replyTableSql = "create table " + tb_reply + "("
            + "pid nvarchar(50) primary key,themeid nvarchar(50),text text,time integer,"
            + "uid nvarchar(50),fid nvarchar(50),fn nvarchar(230),ft nvarchar(50),fs nvarchar(50),tuid nvarchar(50),"
            + "parentid nvarchar(50),ptext text,ptype integer,patuids text,atuids text,dtype integer"
            + ")";
    /**
     * 错误回复表
     */
    String errorReplyTableSql = "create table " + tb_error_reply + "("
            + "pid nvarchar(50) primary key,themeid nvarchar(50),text text,time integer,"
            + "uid nvarchar(50),fid nvarchar(50),fn nvarchar(230),ft nvarchar(50),fs nvarchar(50),tuid nvarchar(50),"
            + "parentid nvarchar(50),ptext text,ptype integer,patuids text,atuids text,dtype integer"
            + ")";

    /**
     * 下载表
     * download_info
     */
    String downloadTableSql = "create table " + download_info + "("
            + "_id integer PRIMARY KEY AUTOINCREMENT, start_pos integer, end_pos integer,"
            + " compelete_size integer,url varchar(600),userid varchar(50),"
            + "filename nvarchar(300),fileid varchar(50)"
            + ")";
    /**
     * tb_document
     */
    String documentTableSql = "create table " + tb_document + "("
            + "_id  integer primary key autoincrement,id  varchar(50),name  varchar(300),"
            + "type  varchar(50),size  varchar(50),time  varchar(50)," + "uid  varchar(50),un  nvarchar(200),"
            + "isimportant  varchar(10),themeid  varchar(50),title  varchar(400),"
            + "gid  varchar(50),gn  varchar(50),gt  integer,"
            + "fromtype  integer,datatype  integer,ispublic  varchar(10),count  integer,listtype  integer" + ")";
    /**
     * tb_invitephone
     */
    String invitePhoneTableSql = "create table " + tb_invitephone + "("
            + "id  integer primary key autoincrement,userid varchar(50),phonenum nvarchar(50)" + ")";
    /**
     * tb_share
     */
    String shareTableSql = "create table " + tb_share + "("
            + "_id integer primary key autoincrement,pid nvarchar(50),uid nvarchar(50),text text," +
            "time integer,gid nvarchar(50),"
            + "gt integer,gn nvarchar(50),ispublic integer,fid nvarchar(50)," +
            "fn nvarchar(300),ft nvarchar(50),fs nvarchar(50),"
            + "replies integer,lasttime integer,lastbrowsetime integer,atuids text" + ")";

    /**
     * tb_task
     */
    String taskTableSql = "create table " + tb_task + "("
            + "_id integer primary key autoincrement,pid nvarchar(50),title nvarchar(50),status integer,"
            + "gid nvarchar(50),gt integer,gn nvarchar(50),start integer,end integer,ctime integer,time integer,"
            + "ispublic integer,uid nvarchar(50),tuid nvarchar(50),text nvarchar(600)," + "fid nvarchar(50),fn " +
            "nvarchar(300),ft nvarchar(50),fs nvarchar(50),replies integer,"
            + "remind integer,progress integer,repeattype integer,repeattime integer," +
            "repeatid nvarchar(50),lastbrowsetime integer,lasttime integer,atuids text" + ")";

    /**
     * tb_event
     */
    String eventTableSql = "create table " + tb_event + "("
            + "_id integer primary key autoincrement,pid nvarchar(50),title nvarchar(50),addr nvarchar(50)," +
            "gid nvarchar(50),gt integer,gn nvarchar(50),start integer,end integer,"
            + "time integer,ispublic integer,uid nvarchar(50),text nvarchar(600),fid nvarchar(50),"
            + "fn nvarchar(300),ft nvarchar(50),fs nvarchar(50),replies integer,remind integer,"
            + "repeattype integer,repeattime integer,repeatid nvarchar(50),"
            + "lastbrowsetime integer,lasttime integer,atuids text" + ")";
}
