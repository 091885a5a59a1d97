/*
 * Persists per-user, per-file download progress rows in the download_info table through the SQLite
 * database that DBOperHelper opens. Each method opens the database into the shared database field,
 * runs one query or statement, and closes it in a finally block, so no connection stays open
 * between calls. Rows are keyed by the pair of userid and fileid, both stored as lower-case UUID
 * text. hasNoInfo or getInfo checks for a row, saveInfo inserts one, updateInfo rewrites its
 * positions and delete removes it.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.util.Locale;
import java.util.UUID;

/**
 * 数据库数据操作
 */
public class Dao {

    /**
     * Created once per Dao; every method asks it for a writable database on each call.
     */
    private DBOperHelper dbHelper;
    /**
     * Shared by all methods and reassigned on each call, so it holds only the most recently opened
     * database.
     */
    SQLiteDatabase database;

    public Dao(Context context) {
        dbHelper = new DBOperHelper(context);
    }

    /**
     * 判断下载表中是否有数据
     *
     * @return true没有，false有
     */
    public boolean hasNoInfo(UUID userid, UUID fileid) {
        // Stays 0 if the query throws, because the empty catch swallows the error, so a failed
        // lookup also reports that no row exists.
        int count = 0;
        try {
            database = dbHelper.getWritableDatabase();
            String sql = "select count(*)  from download_info where userid=? and fileid=?";
            // Keys are lower-cased with the default locale exactly as saveInfo writes them, since
            // the where clause compares the text exactly; a null userid or fileid throws here and
            // ends in the empty catch.
            Cursor cursor = database.rawQuery(sql, new String[]{userid.toString().toLowerCase(Locale.getDefault()),
                    fileid.toString().toLowerCase(Locale.getDefault())});
            // count(*) yields one row even when nothing matches, so moving to the first row is
            // enough to read the count from column 0.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (Exception ex) {
        } finally {
            if (database != null) {
                database.close();
            }
        }
        // Returns true when no matching row exists, e.g. count 0 gives true and count 1 gives
        // false.
        return count == 0;
    }

    /***
     * 保存下载信息
     *
     * @param downloadInfo
     *     下载info
     *
     * @return true保存成功
     */
    public boolean saveInfo(DownloadInfo downloadInfo) {
        boolean isSuccess = false;
        LogUtil.i("DAO_saveInfo");
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("start_pos", downloadInfo.getStartPos());
            values.put("end_pos", downloadInfo.getEndPos());
            values.put("compelete_size", downloadInfo.getCompeleteSize());
            values.put("url", downloadInfo.getUrl());
            values.put("userid", downloadInfo.getUserid().toString().toLowerCase(Locale.getDefault()));
            values.put("filename", downloadInfo.getFilename());
            values.put("fileid", downloadInfo.getFileid().toString().toLowerCase(Locale.getDefault()));
            // insert returns the new row id, or -1 on failure; the id column is passed as the
            // null-column hack so a row can be inserted even if values were empty.
            long res = database.insert("download_info", "id", values);
            LogUtil.i("res=" + res);
            // Only a positive row id counts as success; a failed insert or any exception leaves
            // isSuccess false.
            if (res > 0) {
                isSuccess = true;
            }
        } catch (Exception e) {
            LogUtil.i("saveInfo=>" + e.toString());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return isSuccess;
    }

    /***
     * 根据fileid得到下载信息
     *
     * @param fileid
     *     文件ID
     *
     * @return 下载信息类
     */
    public DownloadInfo getInfo(UUID userid, UUID fileid) {
        DownloadInfo info = null;
        LogUtil.i("DAO_getInfo");
        LogUtil.i("DAO_userid=" + userid);
        LogUtil.i("DAO_fileid=" + fileid);
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            cursor = database.query("download_info", new String[]{"*"}, "userid=? and fileid=?",
                    new String[]{userid.toString().toLowerCase(Locale.getDefault()),
                            fileid.toString().toLowerCase(Locale.getDefault())},
                    null, null, null);
            // Only the first matching row is read; if several rows share the same userid and
            // fileid, the rest are ignored.
            if (cursor.moveToNext()) {
                info = new DownloadInfo();
                info.setStartPos(cursor.getInt(cursor
                        .getColumnIndex("start_pos")));
                info.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
                info.setCompeleteSize(cursor.getInt(cursor
                        .getColumnIndex("compelete_size")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                // The stored text is parsed back with UUID.fromString, which accepts the
                // lower-case form saveInfo writes; a malformed value throws, and the catch turns
                // the result into null.
                info.setUserid(UUID.fromString(cursor.getString(cursor.getColumnIndex("userid"))));
                info.setFilename(cursor.getString(cursor
                        .getColumnIndex("filename")));
                info.setFileid(UUID.fromString(cursor.getString(cursor
                        .getColumnIndex("fileid"))));
            }
            else {
                LogUtil.i("getInfo未查询到数据");
            }
        } catch (Exception e) {
            LogUtil.i("getInfo=>" + e.toString());
            // Any failure while reading yields null, the same result as when no row matches, so
            // callers cannot tell the two apart.
            info = null;
        } finally {
            if (database != null) {
                database.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.i("getInfo=>end");
        return info;
    }

    /***
     * 更新已下载的大小栏位
     *
     * @param info
     *     下载info
     */
    public void updateInfo(DownloadInfo info) {
        try {
            database = dbHelper.getWritableDatabase();
            // Only the three position columns change; url and filename keep the values saveInfo
            // wrote, and if no row matches the keys the statement changes nothing and reports no
            // error.
            String sql = "update download_info set start_pos=?,end_pos=?,compelete_size=? where userid=? and fileid=?";
            Object[] bindArgs = {info.getStartPos(), info.getEndPos(),
                    info.getCompeleteSize(), info.getUserid().toString().toLowerCase(Locale.getDefault()),
                    info.getFileid().toString().toLowerCase(Locale.getDefault())};
            database.execSQL(sql, bindArgs);
        } catch (Exception ex) {
            LogUtil.i("updateInfo=>" + ex.toString());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /***
     * 删除数据库中该用户该文件的下载数据
     *
     * @param fileid
     *     文件ID
     */
    public void delete(UUID userid, UUID fileid) {
        LogUtil.i("DAO_delete");
        LogUtil.i("DAO_delete=>userid=" + userid);
        LogUtil.i("DAO_delete=>fileid=" + fileid);
        try {
            database = dbHelper.getWritableDatabase();
            // Deletes every row with this userid and fileid pair; when none match, nothing
            // happens.
            database.delete("download_info", "userid=? and fileid=?",
                    new String[]{userid.toString().toLowerCase(Locale.getDefault()),
                            fileid.toString().toLowerCase(Locale.getDefault())});
        } catch (Exception e) {
            LogUtil.i("delete=>" + e.toString());
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
