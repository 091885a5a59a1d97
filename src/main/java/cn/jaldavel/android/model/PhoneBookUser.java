/*
 * Phone book contact model that also records invitations in the local SQLite table tb_invitephone
 * as userid/phonenum pairs. insert and isExist each open a database through the helper, hold it in
 * the shared db field for that call and close it in finally. Only the Context constructor creates
 * a helper, so only such instances can use them. isChecked, isInvited and initial are in-memory
 * values with no database backing.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.util.Locale;
import java.util.UUID;

public class PhoneBookUser extends EntityBase {

	private static final long serialVersionUID = -5630141843048833165L;
	private String name;
	private String phoneNum;
	private UUID userid;
	private boolean isChecked = false;
	private boolean isInvited = false;
	private String initial;

	String TB_INVITEPHONE = "tb_invitephone";
	DBOperHelper helper;
	SQLiteDatabase db;

	public PhoneBookUser() {
	}

	public PhoneBookUser(Context context) {
		helper = new DBOperHelper(context);
	}

	public PhoneBookUser(UUID userid, String phonenum) {
		this.userid = userid;
		this.phoneNum = phonenum;
	}

	/**
	 * Returns true only when SQLite reports a new row id. Any exception, including one from a null
	 * userid, is swallowed and gives false.
	 */
	public boolean insert(PhoneBookUser phoneBookUser) {
		boolean flag = false;
		try {
			db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// The UUID is stored lowercased with the default locale, the same conversion isExist
			// applies, so lookups match stored rows.
			cv.put("userid", phoneBookUser.getUserid().toString().toLowerCase(Locale.getDefault()));
			cv.put("phonenum", phoneBookUser.getPhoneNum());
			long row = -1;
			row = db.insert(TB_INVITEPHONE, "id", cv);
			if (row != -1) {
				flag = true;
			}
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return flag;
	}

	/**
	 * True when at least one row matches both values. A null userId becomes the text null before
	 * lowercasing, and any exception yields false.
	 */
	public boolean isExist(UUID userId, String phoneNum) {
		boolean flag = false;
		Cursor c = null;
		try {
			db = helper.getWritableDatabase();
			c = db.query(TB_INVITEPHONE, new String[] { "userid", "phonenum" },
					"userid=? and phonenum=?",
					new String[] { String.valueOf(userId).toLowerCase(Locale.getDefault()), phoneNum }, null,
					null, null);
			if (c.moveToNext()) {
				flag = true;
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return flag;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public boolean isInvited() {
		return isInvited;
	}

	public void setInvited(boolean isInvited) {
		this.isInvited = isInvited;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getUserid() {
		return userid;
	}

	public void setUserid(UUID userid) {
		this.userid = userid;
	}
}
