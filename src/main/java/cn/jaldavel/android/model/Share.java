/*
 * Share model that posts, deletes and fetches shares through OAuth-signed asynchronous calls,
 * caches shares in the local SQLite table tb_share, and keeps one draft in a file. The network
 * methods report through a RequestCallbackListener with a Bundle whose "issuccess" flag says how
 * to read "data": a message string, a Share, or the raw response text, plus "errorcode" on some
 * failures. Parsing failures leave their details in the inherited _errorcode and lastErrorMsg,
 * which the callbacks copy out. Database methods need the Context constructor, since only it
 * creates the helper, and each opens and closes the shared db field itself.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.JSONHelper;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;
import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields start as empty strings, zero or false so that drafts and parsed objects never hand null
 * text to the setters and writers below; id, uid, gid, fid and the three dates stay null until
 * set.
 */
public class Share extends EntityBase {
	private UUID id;
	private UUID uid;
	private String un = "";
	private String ul = "";
	private String text = "";
	private Date time;
	private Date lastbrowsetime;
	private Date lasttime;
	private String url = "";
	private UUID gid;
	private int gt;
	private String gn = "";
	private Boolean ispublic = false;
	private UUID fid;
	private String fn = "";
	private String fp = "";
	private String ft = "";
	private String fs = "";
	private int replies;
	private String atuids = "";

	/**
	 * Created only by the Context constructor; with the other constructors it stays null, so any
	 * database method throws inside its try, logs, and returns null or false.
	 */
	private DBOperHelper helper;
	/**
	 * Shared by all database methods: each one reassigns it from the helper and closes it in its
	 * finally block, so none leaves it open.
	 */
	private SQLiteDatabase db;

	public Share() {
	}

	public Share(Context context) {
		helper = new DBOperHelper(context);
	}

	public Share(UUID pid) {
		this.id = pid;
	}

	/**
	 * @功能：发表分享
	 * @param listener
	 */
	public void save(final RequestCallbackListener listener) {
		// Validation answers synchronously through the listener and returns before any request is
		// built, so an empty or whitespace-only text never reaches the server.
		if (text == null || text.trim().length() == 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "分享内容不能为空。");

			listener.callBack(bundle);
			return;
		}
		// The limit is checked against GlobalUtil.getShareCount, not text.length(); a count of 600
		// passes and 601 is rejected.
		int count = GlobalUtil.getShareCount(text);
		if (count > 600) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "分享内容不能超过300字。");

			listener.callBack(bundle);
			return;
		}
		// Optional parameters are added only when their ids are set, so the server never receives
		// a file or group entry without its companion fields.
		List<BasicNameValuePair> lstNameValuePairs = new ArrayList<BasicNameValuePair>();
		lstNameValuePairs.add(new BasicNameValuePair("ispublic", String
				.valueOf(ispublic ? 1 : 0)));
		// File id, name and size travel together; fp and ft are not sent on posting.
		if (!GlobalUtil.isUUIDNull(fid)) {
			lstNameValuePairs.add(new BasicNameValuePair("fileid", fid
					.toString()));
			lstNameValuePairs.add(new BasicNameValuePair("filename", fn));
			lstNameValuePairs.add(new BasicNameValuePair("filesize", fs));
		}
		// Group id and type are sent only when gid is non-null and its text differs from the
		// all-zero UUID string.
		if (gid != null
				&& !gid.toString().equals("00000000-0000-0000-0000-000000000000")) {
			lstNameValuePairs
					.add(new BasicNameValuePair("groupid", gid.toString()));
			lstNameValuePairs.add(new BasicNameValuePair("grouptype", String
					.valueOf(gt)));
		}
		// The text is run through OAuthCommonUtil.encoded before being placed in the pair list,
		// while the other values go in unchanged.
		lstNameValuePairs.add(new BasicNameValuePair("text", OAuthCommonUtil
				.encoded(text)));
		// The request is signed with the consumer pair and the access token and secret currently
		// held by CommonSource, so it must be made after those are set.
		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauthUtil.requestAPIAsync("https://api.host.example/share/add.ashx",
				HttpMethodType.POST, lstNameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						// A null result means no response at all; an empty byte array means a
						// response with no body; each becomes its own failure message.
						Bundle result = (Bundle) obj;

						Bundle bundle = new Bundle();
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] data = result.getByteArray("data");
							if (data == null || data.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String resultString = new String(data);
								// The transport flag only says the request succeeded; the body
								// still carries its own issuccess, which parseString2Share checks,
								// so a transport success can still end as a failure here.
								if (result.getBoolean("issuccess")) {
									Share share = Share.this
											.parseString2Share(resultString);
									// A null parse result means either a server-side failure or
									// malformed JSON; both leave their detail in _errorcode and
									// lastErrorMsg.
									if (share == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode",
												_errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", share);
									}
								} else {
									// On transport failure the raw response text is passed back as
									// data, with errorcode defaulting to 0 if absent.
									int errorcode = result.getInt("errorcode",
											0);
									bundle.putInt("errorcode", errorcode);
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", resultString);
								}
							}

						}

						listener.callBack(bundle);
					}

				});
	}

	/**
	 * Deletes the share on the server by this object's id and the current user's id; id must be
	 * set, or id.toString() throws before any request.
	 */
	public void delete(final RequestCallbackListener listener) {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("themeid", id.toString()));
		nameValuePairs.add(new BasicNameValuePair("userid", User.getInstance()
				.getId().toString()));

		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauthUtil.requestAPIAsync("https://api.host.example/share/delete.ashx",
				HttpMethodType.POST, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						// Unlike save and getDetail, the raw response goes to the inherited
						// callback helper, which builds the Bundle for the listener.
						Share.this.callback(obj, listener);
					}
				});
	}

	/**
	 * @功能：获取当前分享的详细信息。
	 * @param listener
	 */
	public void getDetail(final RequestCallbackListener listener) {
		// Fetches one share by this object's id with a GET request; the reply is handled like the
		// one in save, plus a local cache write.
		List<BasicNameValuePair> lstNameValuePairs = new ArrayList<BasicNameValuePair>();
		lstNameValuePairs.add(new BasicNameValuePair("themeid", id.toString()));

		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauthUtil.requestAPIAsync("https://api.host.example/share/info.ashx",
				HttpMethodType.GET, lstNameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {
					@Override
					public void callBack(Object obj) {
						Bundle result = (Bundle) obj;

						Bundle bundle = new Bundle();
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] data = result.getByteArray("data");
							if (data == null || data.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String resultString = new String(data);
								if (result.getBoolean("issuccess")) {
									Share share = Share.this
											.parseString2Share(resultString);
									if (share == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode",
												_errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										// The parsed share is written to tb_share before the
										// listener runs, so a later findOne on the same id can
										// read it offline.
										Share.this.save(share);
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", share);
									}
								} else {
									int errorcode = result.getInt("errorcode",
											0);
									bundle.putInt("errorcode", errorcode);
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", resultString);
								}
							}

						}

						listener.callBack(bundle);
					}
				});
	}

	/**
	 * Builds a new Share from the server body; on any failure it returns null and records why in
	 * lastErrorMsg, and for a server-reported failure also in _errorcode.
	 */
	private Share parseString2Share(String jsonString) {
		if (TextUtils.isEmpty(jsonString))
			return null;

		try {
			JSONObject json = new JSONObject(jsonString);

			// The body's own issuccess is checked before data, so a failed reply fills errorcode
			// and the message from its "data" string.
			if (!json.getBoolean("issuccess")) {
				_errorcode = json.getInt("errorcode");
				lastErrorMsg = json.getString("data");
				return null;
			}

			JSONObject data = json.getJSONObject("data");
			if (data == null) {
				lastErrorMsg = "未能解析出data";
				return null;
			}
			// One formatter is reused for all three timestamps after its pattern is replaced with
			// the server's fixed layout.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			Share share = new Share();
			// A missing id or uid becomes a fresh random UUID rather than null, so later calls
			// such as add never write a null id.
			share.setId(data.has("id") ? UUID.fromString(data.getString("id"))
					: UUID.randomUUID());
			share.setUid(data.has("uid") ? UUID.fromString(data
					.getString("uid")) : UUID.randomUUID());
			share.setUn(data.has("un") ? data.getString("un") : "");
			share.setUl(data.has("ul") ? data.getString("ul") : "");
			share.setText(data.has("text") ? data.getString("text") : "");

			// A time string that does not match the pattern throws ParseException, which ends the
			// whole parse with null; a missing time becomes the current moment.
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			share.setTime(data.has("time") ? sdf.parse(data.getString("time"))
					: new Date());
			String lastbrowsetime = data.has("lastbrowsetime") ? data
					.getString("lastbrowsetime") : "";
			// An empty or absent lastbrowsetime gives null; a missing lasttime also leaves that
			// field null, through the untouched default.
			if (TextUtils.isEmpty(lastbrowsetime))
				share.setLastbrowsetime(null);
			else
				share.setLastbrowsetime(sdf.parse(lastbrowsetime));
			String lasttime = data.has("lasttime") ? data
					.getString("lasttime") : "";
			if (lasttime != null && lasttime.length() > 0) {
				share.setLasttime(sdf.parse(lasttime));
			}
			share.setUrl(data.has("url") ? data.getString("url") : "");
			String gid = data.has("gid") ? data.getString("gid") : "";
			if (!TextUtils.isEmpty(gid)
					&& !gid.equals("00000000-0000-0000-0000-000000000000"))
				share.setGid(UUID.fromString(gid));
			share.setGn(data.has("gn") ? data.getString("gn") : "");
			// gt is first read as a string only to test for emptiness, then read again as an int;
			// a non-numeric value throws JSONException and fails the parse.
			String gt = data.has("gt") ? data.getString("gt") : "";
			if (!TextUtils.isEmpty(gt))
				share.setGt(data.getInt("gt"));
			share.setIspublic(data.has("ispublic") ? data
					.getBoolean("ispublic") : false);
			// File fields are read only when fid is present and not the all-zero string; otherwise
			// fn, ft, fp and fs keep their empty defaults.
			String fid = data.has("fid") ? data.getString("fid") : "";
			if (!TextUtils.isEmpty(fid)
					&& !fid.equals("00000000-0000-0000-0000-000000000000")) {
				share.setFid(UUID.fromString(fid));
				share.setFn(data.has("fn") ? data.getString("fn") : "");
				share.setFt(data.has("ft") ? data.getString("ft") : "");
				share.setFp(data.has("fp") ? data.getString("fp") : "");
				share.setFs(data.has("fs") ? data.getString("fs") : "");
			}
			share.setReplies(data.has("replies") ? data.getInt("replies") : 0);
			share.setAtuids(data.has("atuids") ? data.getString("atuids") : "");
			return share;
		} catch (JSONException e) {
			lastErrorMsg = e.toString();
			return null;
		} catch (ParseException e) {
			lastErrorMsg = e.toString();
			return null;
		}
	}

	/**
	 * Replaces the cached row: insert when this object's id is absent, otherwise delete it first
	 * and insert only if that delete removed a row.
	 */
	private void save(Share share) {
		if (!isExist(id) || delete(id))
			add(share);
	}

	/**
	 * 查询一条分享信息
	 * */
	public Share findOne(UUID shareid) {
		// Opens a writable connection for a read; the query below caps rows with SQLite's LIMIT
		// "0,2", meaning offset 0 and at most two rows.
		Share share = null;
		try {
			// 获得一个可写的数据库
			db = helper.getWritableDatabase();
			Cursor cursor = db.query("tb_share", new String[] { "*" },
					"pid=? ",
					new String[] { String.valueOf(shareid) }, null, // groupBy
					null, // having
					null, // orderBy
					"0,2");
			// Each matching row overwrites share, so if two rows share a pid the last one read is
			// returned; with no rows the result stays null.
			while (cursor.moveToNext()) {
				share = new Share();

				String pid = cursor.getString(cursor.getColumnIndex("pid"));
				share.setId(TextUtils.isEmpty(pid) ? null : UUID
						.fromString(pid));
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				share.setUid(TextUtils.isEmpty(uid) ? null : UUID
						.fromString(uid));
				share.setText(cursor.getString(cursor.getColumnIndex("text")));
				// Times are stored as whole seconds and scaled back to milliseconds, so a stored
				// 1500000000 becomes a Date of 1500000000000 ms; a stored 0 becomes null.
				long timenum = cursor.getInt(cursor.getColumnIndex("time"));
				if (timenum == 0) {
					share.setTime(null);
				} else {
					share.setTime(new Date(timenum * 1000));
				}
				long lasttimenum = cursor
						.getInt(cursor.getColumnIndex("lasttime"));
				if (lasttimenum == 0) {
					share.setLasttime(null);
				} else {
					share.setLasttime(new Date(lasttimenum * 1000));
				}
				long lastbrowsetimenum = cursor.getInt(cursor
						.getColumnIndex("lastbrowsetime"));
				if (lastbrowsetimenum == 0) {
					share.setLastbrowsetime(null);
				} else {
					share.setLastbrowsetime(new Date(lastbrowsetimenum * 1000));
				}

				String gid = cursor.getString(cursor.getColumnIndex("gid"));
				share.setGid(TextUtils.isEmpty(gid) ? null : UUID
						.fromString(gid));
				share.setGt(cursor.getInt(cursor.getColumnIndex("gt")));
				share.setGn(cursor.getString(cursor.getColumnIndex("gn")));
				share.setIspublic(cursor.getInt(cursor.getColumnIndex("ispublic")) == 1 ? true
						: false);
				String fileid = cursor.getString(cursor.getColumnIndex("fid"));
				share.setFid(TextUtils.isEmpty(fileid) ? null : UUID
						.fromString(fileid));
				share.setFn(cursor.getString(cursor.getColumnIndex("fn")));
				share.setFt(cursor.getString(cursor.getColumnIndex("ft")));
				share.setFs(cursor.getString(cursor.getColumnIndex("fs")));
				share.setReplies(cursor.getInt(cursor.getColumnIndex("replies")));
				share.setAtuids(cursor.getString(cursor
						.getColumnIndex("atuids")));
			}
			cursor.close();
		} catch (Exception e) {
			share = null;
			LogUtil.i("Share_findOne：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return share;
	}

	/**
	 * Deletes every cached row with this pid; returns true only when at least one row was removed,
	 * so deleting an absent id gives false.
	 */
	public boolean delete(UUID shareid) {
		boolean isSucess = false;
		try {
			db = helper.getWritableDatabase();
			long result = db.delete("tb_share", "pid=?",
					new String[] { String.valueOf(shareid) });
			if (result != 0)
				isSucess = true;
		} catch (Exception e) {
			isSucess = false;
			LogUtil.i("Share_delete：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return isSucess;
	}

	/**
	 * Inserts one row built from the given share; any exception, for example from a null time, is
	 * logged and returns false.
	 */
	public boolean add(Share share) {
		boolean isSucess = false;
		try {

			db = helper.getWritableDatabase();
			// 申明ContentValues对象
			ContentValues values = new ContentValues();
			values.put("pid", String.valueOf(share.getId()));
			values.put("uid", String.valueOf(share.getUid()));
			values.put("text", share.getText());
			// Dates become seconds by integer division, so sub-second precision is lost; the
			// null-safe lasttime and lastbrowsetime below store 0, which findOne reads back as
			// null.
			values.put("time", share.getTime().getTime() / 1000);
			values.put("gid", GlobalUtil.isUUIDNull(share.getGid()) ? ""
					: String.valueOf(share.getGid()));
			values.put("gt", share.getGt());
			values.put("gn", share.getGn());
			values.put("ispublic", share.getIspublic() ? 1 : 0);
			values.put("fid", GlobalUtil.isUUIDNull(share.getFid()) ? ""
					: String.valueOf(share.getFid()));
			values.put("fn", share.getFn());
			values.put("ft", share.getFt());
			values.put("fs", share.getFs());
			values.put("replies", share.getReplies());
			values.put("atuids", share.getAtuids());
			values.put("lasttime", share.getLasttime() == null ? 0
					: share.getLasttime().getTime() / 1000);
			values.put("lastbrowsetime",
					share.getLastbrowsetime() == null ? 0 : share
							.getLastbrowsetime().getTime() / 1000);
			// SQLiteDatabase.insert returns -1 on failure; the "pid" argument is only the
			// null-column hack for an otherwise empty row.
			long result = db.insert("tb_share", "pid", values);
			if (result != -1)
				isSucess = true;
		} catch (Exception e) {
			isSucess = false;
			LogUtil.i("Share_add：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return isSucess;
	}

	/**
	 * @功能：更新分享属性
	 */
	public boolean updateByField(UUID shareid, String filedName, String content) {
		// Sets a single column, named by the caller, to a string value on the row whose pid
		// matches the lowercased id; returns true when at least one row changed.
		boolean isSucess = false;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(filedName, content);
			// The id is lowercased with the default locale before matching, while add stores
			// String.valueOf(getId()) as is, so matching relies on that text already being
			// lowercase.
			long result = db.update("tb_share", values, "pid=?",
					new String[] { shareid.toString().toLowerCase(
							Locale.getDefault()) });
			if (result != 0)
				isSucess = true;
		} catch (Exception e) {
			isSucess = false;
			LogUtil.i("Share_updateByField：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return isSucess;
	}

	/**
	 * 判断本地是否已存在该分享
	 * */
	public boolean isExist(UUID shareid) {
		// Returns true as soon as one matching row is found; any exception, including a missing
		// helper, is logged and yields false.
		try {
			// 获得一个可读的数据库
			db = helper.getReadableDatabase();
			Cursor cursor = db.query("tb_share", new String[] { "*" },
					"pid=? ",
					new String[] { String.valueOf(shareid) }, null, // groupBy
					null, // having
					null, // orderBy
					"0,2");
			boolean found = cursor.moveToNext();
			cursor.close();
			if (found) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.i("Share_isExist：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return false;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public String getUn() {
		return un;
	}

	/**
	 * The user name, text and group name setters HTML-decode their input through HtmlUtils, so
	 * parsed and cached values are held decoded.
	 */
	public void setUn(String un) {
		this.un = HtmlUtils.htmlDecode(un);
	}

	public String getUl() {
		return ul;
	}

	public void setUl(String ul) {
		this.ul = ul;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = HtmlUtils.htmlDecode(text);
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public UUID getGid() {
		return gid;
	}

	public void setGid(UUID gid) {
		this.gid = gid;
	}

	public int getGt() {
		return gt;
	}

	public void setGt(int gt) {
		this.gt = gt;
	}

	public String getGn() {
		return gn;
	}

	public void setGn(String gn) {
		this.gn = HtmlUtils.htmlDecode(gn);
	}

	public Boolean getIspublic() {
		return ispublic;
	}

	public void setIspublic(Boolean ispublic) {
		this.ispublic = ispublic;
	}

	public UUID getFid() {
		return fid;
	}

	public void setFid(UUID fid) {
		this.fid = fid;
	}

	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getFp() {
		return fp;
	}

	public void setFp(String fp) {
		this.fp = fp;
	}

	public String getFt() {
		return ft;
	}

	public void setFt(String ft) {
		this.ft = ft;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public String getFs() {
		return fs;
	}

	public void setFs(String fs) {
		this.fs = fs;
	}

	public String getAtuids() {
		return atuids;
	}

	public void setAtuids(String atuids) {
		this.atuids = atuids;
	}

	/**
	 * @功能：清空草稿箱
	 */
	public void clearShare() {
		// Overwrites the draft file with an empty string, not deleting it, so readFromSD then sees
		// empty content and returns null.
		FileUtil.write(CommonSource.SHARE_FILE_PATH, "", false);
	}

	/**
	 * 将Share对象写入草稿箱文件中
	 */
	public void writeToSD() {
		// A draft with no text, group name or file name counts as empty and clears the file
		// instead of saving an object with nothing to restore.
		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(gn)
				&& TextUtils.isEmpty(fn)) {
			clearShare();
			return;
		}

		String json = JSONHelper.toJSON(this);
		FileUtil.write(CommonSource.SHARE_FILE_PATH, json, false);
	}

	/**
	 * 读取草稿箱中的数据
	 */
	public Share readFromSD() {
		// Returns null when the file is empty or holds invalid JSON; the JSONException is
		// swallowed, so the caller cannot tell these apart.
		String shareString = FileUtil.read(CommonSource.SHARE_FILE_PATH);
		Share share = null;
		if (!TextUtils.isEmpty(shareString)) {
			try {
				JSONObject json = new JSONObject(shareString);
				share = parseJsonToShare(json);
			} catch (JSONException e) {

			}
		}
		return share;
	}

	/**
	 * @功能：程序读取之前保存的草稿箱
	 * @param data
	 * @return
	 */
	private Share parseJsonToShare(JSONObject data) {
		// Rebuilds a draft from its saved JSON; text and ispublic are required, and a missing one
		// throws and returns null with lastErrorMsg set.
		if (data == null) {
			lastErrorMsg = "未能解析出data";
			return null;
		}

		try {
			Share share = new Share();
			share.setText(data.getString("text"));

			String gid = data.has("gid") ? data.getString("gid") : "";
			String gn = data.has("gn") ? data.getString("gn") : "";
			// The group is restored only when gid is non-empty, not the all-zero string, not the
			// literal "null", and gn is non-empty; gt is then required.
			if (!TextUtils.isEmpty(gid)
					&& !gid.equals("00000000-0000-0000-0000-000000000000")
					&& !TextUtils.isEmpty(gn)
					&& !gid.equalsIgnoreCase("null")) {
				share.setGid(UUID.fromString(gid));
				share.setGn(gn);
				share.setGt(data.getInt("gt"));
			}

			share.setIspublic(data.getBoolean("ispublic"));
			// A file is restored under the same gid-style rules; fn and fs are then required while
			// ft and fp may be absent.
			String fid = data.has("fid") ? data.getString("fid") : "";
			if (!TextUtils.isEmpty(fid)
					&& !fid.equals("00000000-0000-0000-0000-000000000000")
					&& !fid.equalsIgnoreCase("null")) {
				share.setFid(UUID.fromString(fid));
				share.setFn(data.getString("fn"));
				share.setFt(data.has("ft") ? data.getString("ft") : "");
				share.setFp(data.has("fp") ? data.getString("fp") : "");
				share.setFs(data.getString("fs"));
			}
			return share;
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			return null;
		}
	}

	public Date getLastbrowsetime() {
		return lastbrowsetime;
	}

	public void setLastbrowsetime(Date lastbrowsetime) {
		this.lastbrowsetime = lastbrowsetime;
	}

	public Date getLasttime() {
		return lasttime;
	}

	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
	}

	/**
	 * Fixed so serialized Share objects, as passed in result Bundles, keep a stable stream
	 * identity across builds.
	 */
	private static final long serialVersionUID = 774967761372096767L;
}
