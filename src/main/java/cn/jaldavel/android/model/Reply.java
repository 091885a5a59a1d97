/*
 * Models a reply inside a theme, and moves replies between an OAuth-signed remote API and two
 * local SQLite tables: tb_reply for cached replies and tb_error_reply for replies that failed to
 * send. getReplyList and the three-argument add each send a request asynchronously, parse the JSON
 * body with parseString2ReplyList and report through a Bundle that holds issuccess, data and
 * sometimes errorcode. getReplyList also writes each fetched reply into tb_reply. The database
 * methods share the db field, and each one opens and closes it within a single call. Parse
 * failures are passed back through lastErrorMsg and _errorcode, which this class does not declare.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复
 */
public class Reply extends EntityBase
{
	private static final long serialVersionUID = 3594423759317464442L;
	/**
	 * Set only by the Context constructor. On instances built any other way, every database method
	 * fails at this null, logs the exception and returns its default value.
	 */
	private DBOperHelper helper;
	/**
	 * Shared by all database methods: each one assigns it, uses it and closes it in its own
	 * finally block, so no handle stays open between calls.
	 */
	private SQLiteDatabase db;
	/**
	 * Used by the parser and by find to build plain value objects. These objects have no helper,
	 * so their own database methods cannot work.
	 */
	public Reply()
	{

	}
	
	public Reply(Context context)
	{
		helper = new DBOperHelper(context);
	}
	
	public Reply(UUID pid)
	{
		this.pid = pid;
	}
	
	/**
	 * 回帖id
	 */
	private UUID pid;
	
	/**
	 * 主题id
	 */
	private UUID themeid;
	
	/**
	 * 父级id
	 */
	private UUID parentid;
	
	/**
	 * 内容
	 */
	private String text = "";
	
	/**
	 * 回复时间
	 */
	private Date time;
	
	/**
	 * 回复人id
	 */
	private UUID uid;	
	
	/**
	 * 附件id
	 */
    private UUID fid;
    
    /**
     * 文件名称
     */
    private String fn = "";
    
    /**
     * 文件类型
     */
    private String ft = "";
    
    /**
     * 文件大小
     */
    private String fs = "";
    
    /**
     * 对象id
     */
    private UUID tuid;
    
    /**
     * 父级内容
     */
    private String ptext = "";
    
    /**
     * 父级内容类型
     */
    private int ptype;
    
    /**
     * 父级内容@用户id
     */
    private String patuids = "";
    
    /**
     * 文件路径
     */
    private String fp = "";
    
    /**
     * 回帖内@用户id
     */
    private String atuids = "";
    
    /**
     * 动态类型
     */
    private int dtype;
    
    /**
     * 回帖发送状态：2 发送失败，其它：发送成功
     */
    private int status = 0;
    
    private HashMap<String,String> atMap;
    
    private int datatype = 3;
    
    /**
     * 产品id
     */
    private UUID gid;
    
    /**
     * 产品类型
     */
    private int gt;
    
    /**
     * 产品名称
     */
    private String gn = "";
    
    /**
     * 获取回复列表
     * @param themeid
     * @param lastreplytime
     * @param listener
     */
    public void getReplyList(final UUID themeid, final int isrefresh, Date lastreplytime, final int type, final RequestCallbackListener listener) {

		// Both guards call the listener at once and return, so the listener runs exactly once on
		// every path, including rejected input.
		if (GlobalUtil.isUUIDNull(themeid)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "主题编号不能为空。");
			listener.callBack(callbackBundle);
			return;
		}

		if (lastreplytime == null) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "lastreplytime不能为空。");
			listener.callBack(callbackBundle);
			return;
		}
		
		// The pattern gives a four-digit year, then two-digit month and day, then 24-hour time.
		// The parser reads the server's time strings with the same pattern. The default time zone
		// applies.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");

		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("themeid", themeid.toString()));// 主题id
		// A value of 1 is also what makes the response handler clear the cached rows for this
		// theme before inserting.
		parameters.add(new BasicNameValuePair("isrefresh", String.valueOf(isrefresh)));// 是否刷新
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));// 获取类型
		parameters.add(new BasicNameValuePair("lastreplytime", sdf.format(lastreplytime)));// 最新回复时间

		String urlstr = "https://api.app.example/replies.ashx";
		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		// Everything inside this callback runs later, when the response arrives. Parsing, caching
		// and the listener call all happen there, in that order.
		oauthUtil.requestAPIAsync(urlstr,HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj)
			{
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();
				if (bundle == null) 
				{
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
				}
				else 
				{
					byte[] datas = bundle.getByteArray("data");
					if (datas == null || datas.length == 0) 
					{
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					}
					else 
					{
						// The bytes are decoded with the platform default charset.
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) 
						{
							// Returns null on failure and leaves the message in lastErrorMsg.
							// These are fields of this instance, so two overlapping requests on
							// the same object share them.
							ArrayList<Reply> lists = parseString2ReplyList(data,themeid);
							if (lists != null) 
							{
								// The clear runs before the inserts, so a refresh replaces the
								// theme's cached rows instead of wiping the rows just added. clear
								// touches only tb_reply, so rows in tb_error_reply survive a
								// refresh.
								if (isrefresh == 1)
								{
									//如果是刷新动态则清除数据库
									clear(themeid);
								}
								for (Reply reply : lists) 
								{
									// Each add opens and closes the database on its own. If the
									// list is empty and isrefresh is 1, the theme's cache is
									// simply left empty.
									add(reply,false);
								}
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", lists);
							}
							else
							{
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", lastErrorMsg);
							}
						}
						else 
						{
							// The transport reported failure: the raw body is passed on as the
							// message, and errorcode falls back to 0 when the response has none.
							callbackBundle.putInt("errorcode",bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", data);
						}
					}
				}					
				listener.callBack(callbackBundle);
			}
		});
	}
	
    /**
     * 解析回复列表
     * @param result
     * @return
     */
	public ArrayList<Reply> parseString2ReplyList(String result,UUID themeid) {
		// Returns null for empty input, for a body whose issuccess is false, and for a JSON or
		// date error raised before the list exists. If the error comes after the list is created,
		// the items parsed so far are returned and lastErrorMsg is still set.
		ArrayList<Reply> replyLists = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				Boolean issuccess = jsonObject.getBoolean("issuccess");
				if (issuccess) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					if (jsonArray != null) {
						// The pattern is re-applied to this formatter for every item. It matches
						// the format used for lastreplytime in requests.
						SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
						replyLists = new ArrayList<Reply>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject replyJsonObect = jsonArray.getJSONObject(i);
							Reply reply = new Reply();

							String pid = replyJsonObect.has("id")? replyJsonObect.getString("id"):"";
							// A missing or empty id gives a null pid. A malformed id makes
							// UUID.fromString throw IllegalArgumentException, which neither catch
							// below handles, so it reaches the caller.
							reply.setPid(TextUtils.isEmpty(pid)? null:UUID.fromString(pid));
							// themeid comes from the argument, not from the JSON. parentid is
							// never read here, so parsed replies keep a null parent.
							reply.setThemeid(themeid);
							// setText HTML-decodes the value; setPtext below does the same.
							reply.setText(replyJsonObect.has("text")? replyJsonObect.getString("text"):"");
							
							sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
							String time = replyJsonObect.has("time")? replyJsonObect.getString("time"):"";							
							reply.setTime(TextUtils.isEmpty(time)? null:sdf.parse(time));
							
							String uid = replyJsonObect.has("uid")? replyJsonObect.getString("uid"):"";
							reply.setUid(TextUtils.isEmpty(uid)? null:UUID.fromString(uid));
							String fid = replyJsonObect.has("fid")? replyJsonObect.getString("fid"):"";
							String fn = replyJsonObect.has("fn")? replyJsonObect.getString("fn"):"";
							// All four attachment fields are set together, and only when fid is
							// non-empty, differs from the literal compared here, and a file name
							// is present. Otherwise fid stays null and fn, ft and fs keep their
							// empty defaults.
							if (!TextUtils.isEmpty(fid)&& !fid.equals("00000000-0000-0000-0000-000000000000") && !TextUtils.isEmpty(fn)) {
								reply.setFid(UUID.fromString(fid));
								reply.setFn(fn);
								reply.setFt(replyJsonObect.has("ft")? replyJsonObect.getString("ft"):"");
								reply.setFs(replyJsonObect.has("fs")? replyJsonObect.getString("fs"):"");
							}
							
							String tuid = replyJsonObect.has("tuid")? replyJsonObect.getString("tuid"):"";
							// A tuid equal to that same literal is ignored, which leaves tuid
							// null.
							if (!TextUtils.isEmpty(tuid)&& !tuid.equals("00000000-0000-0000-0000-000000000000")) {
								reply.setTuid(UUID.fromString(tuid));
							}
							
							reply.setPtext(replyJsonObect.has("ptext")? replyJsonObect.getString("ptext"):"");
							reply.setPtype(replyJsonObect.has("ptype")? replyJsonObect.getInt("ptype"):0);
							reply.setPatuids(replyJsonObect.has("patuids")? replyJsonObect.getString("patuids"):"");
							reply.setAtuids(replyJsonObect.has("atuids")? replyJsonObect.getString("atuids"):"");
							reply.setDtype(replyJsonObect.has("dtype")? replyJsonObect.getInt("dtype"):0);

							replyLists.add(reply);
						}
					} else {
						lastErrorMsg = "未能解析出data";
					}
				} else {
					// The server refused the request. getInt throws JSONException when errorcode
					// is missing, and then only lastErrorMsg is set, by the catch block.
					_errorcode = jsonObject.getInt("errorcode");
					lastErrorMsg = jsonObject.getString("data");
				}
			} catch (JSONException e) {
				lastErrorMsg = e.toString();
			} catch (ParseException e) {
				lastErrorMsg = e.toString();
			}
		}
		return replyLists;
	}
	
	
    /**
     * 添加回复方法
     * @param themeid 主题id
     * @param lastreplytime 最新回复时间
     * @param listener 请求回调接口
     */
    public void add(UUID themeid,Date lastreplytime,final RequestCallbackListener listener) {
    	
		// Reads this instance's text, parentid, fid, fn and fs rather than taking them as
		// arguments. A null parentid or a null lastreplytime throws before any request is sent, so
		// run validateReplyFileds first and pass a date.
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Only the text goes through OAuthCommonUtil.encoded; every other parameter is sent as it
		// is.
		parameters.add(new BasicNameValuePair("text", OAuthCommonUtil.encoded(text)));
		parameters.add(new BasicNameValuePair("parentid", parentid.toString()));
		// File parameters are sent only when fid passes GlobalUtil.isUUIDNull. The file type ft is
		// never sent.
		if (GlobalUtil.isUUIDNull(fid) == false)
		{
			//如果文件id为空，则不上传文件
			parameters.add(new BasicNameValuePair("fileid", fid.toString()));//fid
			parameters.add(new BasicNameValuePair("filename", fn));//fn
			parameters.add(new BasicNameValuePair("filesize", fs));	
		}
		
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		parameters.add(new BasicNameValuePair("lastreplytime", sdf.format(lastreplytime)));
		String urlstr = "https://api.app.example/reply.ashx";
		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauthUtil.requestAPIAsync(urlstr,HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj)
			{
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();
				if (bundle == null) 
				{
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
					
				}
				else
				{
					byte[] datas = bundle.getByteArray("data");
					if (datas == null || datas.length == 0) 
					{
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					}
					else 
					{
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) 
						{
							// The response body is parsed as a reply list. Each reply is stamped
							// with the themeid passed in.
							ArrayList<Reply> lists = parseString2ReplyList(data,themeid);
							if (lists == null)
							{
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", lastErrorMsg);
							}
							else
							{
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", lists);
								// Returning pid lets the listener match the result to this
								// particular reply object.
								if (GlobalUtil.isUUIDNull(pid) == false)
								{
									//回传本回帖id
									callbackBundle.putSerializable("pid", pid);
								}
							}
						}
						else 
						{
							callbackBundle.putInt("errorcode",bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", data);
						}							
					}
				}					
				listener.callBack(callbackBundle);
			}
		});
	}
    
    /**
     * 验证回复字段
     * @return
     */
    public String validateReplyFileds() {
    	  	
		//处理验证
		if (TextUtils.isEmpty(text) || text.trim().length() == 0)
		{
			// The checks run in order: blank text, then length, then parent id. The first
			// failure's message is returned.
			return "回复内容不能为空";
		} 
		else if (GlobalUtil.getShareCount(text) > 600)
		{
			// The limit applies to the count from GlobalUtil.getShareCount, not to text.length().
			// That count's unit is defined by GlobalUtil.
			return "回复内容不能超过300字";
		} 
		else if (GlobalUtil.isUUIDNull(parentid))
		{
			return "父级编号不能为空";
		}
		// An empty string means every check passed.
		return "";
    }
    
 
    
    /** 
     * 删除一条回帖
     * @param pid
     * @param isError
     * @return 
     * 
     */
    public boolean delete(UUID pid,boolean isError) {
		boolean result = false;
		try {
			// A null pid returns false without opening the database.
			if (GlobalUtil.isUUIDNull(pid)) {
				return result;
			}
			db = helper.getWritableDatabase();
			if (isError) {
				// The pid is lowercased to match how add stores ids. The result is true only if at
				// least one row was removed.
				result = db.delete("tb_error_reply", "pid=?", new String[] {pid.toString().toLowerCase(Locale.getDefault())}) != 0;
			} else {
				result = db.delete("tb_reply", "pid=?", new String[] {pid.toString().toLowerCase(Locale.getDefault())}) != 0;
			}
		} catch (Exception e) {
			LogUtil.i("Reply_delete：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
    
    /** 
	 * 回帖是否存在
	 * @param pid
	 * @return 
	 * 
	 */
    public boolean isExist(UUID pid,boolean isError) {
		// Only the first row of the result is looked at. UUID.toString already produces lowercase
		// hex, so it matches ids stored by add.
		boolean result = false;
		if (!GlobalUtil.isUUIDNull(pid)) 
		{
			Cursor cur = null;
			try {
				db = helper.getReadableDatabase();
				String orderBy = "time asc";
				if (isError) {
					cur = db.query("tb_error_reply", new String[] { "*" },"pid=? ", new String[] { String.valueOf(pid) }, null,null, orderBy, "0,2000");
				} else {
					cur = db.query("tb_reply", new String[] { "*" }, "pid=? ",new String[] { String.valueOf(pid) }, null, null, orderBy, "0,2000");
				}
				if (cur.moveToNext()) {
					// Returning from inside try still runs the finally block, which closes the
					// cursor and the database.
					return true;
				}
			} catch (Exception e) {
				LogUtil.i("Reply_isExist：" + e.toString());
			} finally {
				if (cur != null) {
					cur.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return result;
	}
    
    
    /** 
	 * 删除跟主题相关的所有回复
	 * @param themeid
	 * @return 
	 * 
	 */
    public boolean deleteByThemeID(UUID themeid) {
		boolean result = false;
		try 
		{
    		// Both tables are cleared for the theme. The method returns true even when no rows
    		// matched. A null themeid throws inside try, is logged, and the method returns false.
    		db = helper.getWritableDatabase();
    		db.delete("tb_error_reply","themeid=?", new String[] { themeid.toString().toLowerCase(Locale.getDefault()) });
    		db.delete("tb_reply","themeid=?", new String[] { themeid.toString().toLowerCase(Locale.getDefault()) });
			result = true;
		} 
		catch (Exception e) 
		{
			LogUtil.i("Reply_deleteByThemeID：" + e.toString());
		} 
		finally 
		{
			if (db != null) 
			{
    			db.close();
    		}
		}
		return result;
	}
	
	/** 
	 * 清除回复表
	 * @param themeid
	 * @return 
	 * 
	 */
	public boolean clear(UUID themeid) {
		boolean result = false;
		try
		{
			db = helper.getWritableDatabase();
			// Only tb_reply is touched. A theme with no cached rows returns false, because false
			// here means nothing was deleted.
			result = db.delete("tb_reply","themeid=?", new String[] { String.valueOf(themeid) }) != 0;
		} 
		catch (Exception e) 
		{
			LogUtil.i("Reply_clear：" + e.toString());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	 /** 
	 * 清除所有回复表
	 * @return 
	 * 
	 */
	public boolean clearAll() {
		boolean result = false;
		try 
		{
			db = helper.getWritableDatabase();
			// Both tables are emptied completely. Any exception leaves result false.
			db.delete("tb_reply", null, null);
			db.delete("tb_error_reply", null, null);
			result = true;
		} 
		catch (Exception e) 
		{
			LogUtil.i("Reply_clearAll：" + e.toString());
		} 
		finally 
		{
			if (db != null) 
			{
				db.close();
			}
		}
		return result;
	}
	
    /** 
	 * 查询
	 * @param themeid
	 * @param isError
	 * @return 
	 * 
	 */
	public ArrayList<Reply> find(UUID themeid,boolean isError) {
		// Never returns null: a failure logs the error and returns whatever rows were read before
		// it, possibly none. At most 2000 rows come back, oldest time first.
		ArrayList<Reply> replies = new ArrayList<Reply>();
		Cursor cur = null;
		try {
			db = helper.getReadableDatabase();
			String orderBy = "time asc";
			if (isError) {
				cur = db.query("tb_error_reply", new String[] { "*" }, "themeid=? ", new String[] { String.valueOf(themeid) }, null, null,orderBy, "0,2000");
			} else {
				cur = db.query("tb_reply", new String[] { "*" }, "themeid=? ",new String[] { String.valueOf(themeid) }, null, null, orderBy,"0,2000");
			}
			while (cur.moveToNext()) {
				Reply reply = new Reply();
				String pid = cur.getString(cur.getColumnIndex("pid"));
				reply.setPid(TextUtils.isEmpty(pid) ? null: UUID.fromString(pid));
				String themeid_str = cur.getString(cur.getColumnIndex("themeid"));
				reply.setThemeid(TextUtils.isEmpty(themeid_str) ? null: UUID.fromString(themeid_str));
				reply.setText(cur.getString(cur.getColumnIndex("text")));
				
				// Time is stored in seconds and 0 means unset. The 1000L factor forces long
				// arithmetic: 3,000,000 seconds times int 1000 would overflow, while as a long it
				// gives 3,000,000,000 ms.
				int time = cur.getInt(cur.getColumnIndex("time"));
				if (time == 0) {
					reply.setTime(null);
				} else {
					reply.setTime(new Date(time * 1000L));
				}
				
				String uid = cur.getString(cur.getColumnIndex("uid"));
				reply.setUid(TextUtils.isEmpty(uid) ? null: UUID.fromString(uid));
				String fid = cur.getString(cur.getColumnIndex("fid"));
				reply.setFid(TextUtils.isEmpty(fid) ? null: UUID.fromString(fid));
				reply.setFn(cur.getString(cur.getColumnIndex("fn")));
				reply.setFt(cur.getString(cur.getColumnIndex("ft")));
				reply.setFs(cur.getString(cur.getColumnIndex("fs")));
				String tuid = cur.getString(cur.getColumnIndex("tuid"));
				reply.setTuid(TextUtils.isEmpty(tuid) ? null: UUID.fromString(tuid));
				String parentid = cur.getString(cur.getColumnIndex("parentid"));
				reply.setparentid(TextUtils.isEmpty(parentid) ? null: UUID.fromString(parentid));
				reply.setPtext(cur.getString(cur.getColumnIndex("ptext")));
				reply.setPtype(cur.getInt(cur.getColumnIndex("ptype")));
				reply.setPatuids(cur.getString(cur.getColumnIndex("patuids")));
				reply.setAtuids(cur.getString(cur.getColumnIndex("atuids")));
				reply.setDtype(cur.getInt(cur.getColumnIndex("dtype")));
				// Rows from the failed-send table get status 2, the failure marker described on
				// the status field.
				if (isError) {
					reply.setStatus(2);
				}
				replies.add(reply);
			}
		} catch (Exception e) {
			LogUtil.i("Reply_find：" + e.toString());
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return replies;
	}
	
	/**
	 * 按时间升序取该主题下的第一条回复
	 * @param themeid
	 * @return
	 */
	public Reply findLastReply(UUID themeid)
	{
		// With no matching row this returns an empty Reply whose ids and time are null. An
		// exception returns null instead, so callers must handle both outcomes.
		Reply tempReply = new Reply();
		Cursor cur = null;
		try
		{
			db = helper.getReadableDatabase();
			String orderBy = "time asc";
			// Ascending time with limit 0,1 returns the earliest cached reply for the theme.
			cur = db.query("tb_reply", new String[] { "*" }, "themeid=? ",new String[] { String.valueOf(themeid) }, null, null, orderBy,"0,1");
			if (cur.moveToNext()) 
			{
				String pid = cur.getString(cur.getColumnIndex("pid"));
				tempReply.setPid(TextUtils.isEmpty(pid) ? null: UUID.fromString(pid));
				String themeid_str = cur.getString(cur.getColumnIndex("themeid"));
				tempReply.setThemeid(TextUtils.isEmpty(themeid_str) ? null: UUID.fromString(themeid_str));
				tempReply.setText(cur.getString(cur.getColumnIndex("text")));
				
				int time = cur.getInt(cur.getColumnIndex("time"));
				if (time == 0) {
					tempReply.setTime(null);
				} else {
					tempReply.setTime(new Date(time * 1000L));
				}
				
				String uid = cur.getString(cur.getColumnIndex("uid"));
				tempReply.setUid(TextUtils.isEmpty(uid) ? null: UUID.fromString(uid));
				String fid = cur.getString(cur.getColumnIndex("fid"));
				tempReply.setFid(TextUtils.isEmpty(fid) ? null: UUID.fromString(fid));
				tempReply.setFn(cur.getString(cur.getColumnIndex("fn")));
				tempReply.setFt(cur.getString(cur.getColumnIndex("ft")));
				tempReply.setFs(cur.getString(cur.getColumnIndex("fs")));
				String tuid = cur.getString(cur.getColumnIndex("tuid"));
				tempReply.setTuid(TextUtils.isEmpty(tuid) ? null: UUID.fromString(tuid));
				String parentid = cur.getString(cur.getColumnIndex("parentid"));
				tempReply.setparentid(TextUtils.isEmpty(parentid) ? null: UUID.fromString(parentid));
				tempReply.setPtext(cur.getString(cur.getColumnIndex("ptext")));
				tempReply.setPtype(cur.getInt(cur.getColumnIndex("ptype")));
				tempReply.setPatuids(cur.getString(cur.getColumnIndex("patuids")));
				tempReply.setAtuids(cur.getString(cur.getColumnIndex("atuids")));
				tempReply.setDtype(cur.getInt(cur.getColumnIndex("dtype")));
			}
		} 
		catch (Exception e) 
		{
			LogUtil.i("Reply_find：" + e.toString());
			return null;
		}
		finally 
		{
			if (cur != null) 
			{
				cur.close();
			}
			if (db != null) 
			{
				db.close();
			}
		}
		return tempReply;
	}

	/** 
	 * 添加一条回帖信息
	 * @param reply
	 * @param isError
	 * @return 
	 * 
	 */
	public boolean add(Reply reply,boolean isError) 
	{
		boolean result = false;
		try 
		{
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Ids are stored in lowercase, and null ids are stored as empty strings. find and
			// findLastReply turn empty strings back into null.
			values.put("pid", GlobalUtil.isUUIDNull(reply.getPid())? "": reply.getPid().toString().toLowerCase(Locale.getDefault()));
			values.put("themeid", GlobalUtil.isUUIDNull(reply.getThemeid())? "": reply.getThemeid().toString().toLowerCase(Locale.getDefault()));
			values.put("text", reply.getText());
			// Milliseconds are cut down to whole seconds: 1,234,567 ms is stored as 1,234. A null
			// time is stored as 0, which readers treat as unset.
			values.put("time",reply.getTime() == null? 0: (reply.getTime().getTime()/ 1000));
			values.put("uid", GlobalUtil.isUUIDNull(reply.getUid())? "": reply.getUid().toString().toLowerCase(Locale.getDefault()));
			values.put("fid", GlobalUtil.isUUIDNull(reply.getFid())? "": reply.getFid().toString().toLowerCase(Locale.getDefault()));
			values.put("fn", reply.getFn());
			values.put("ft", reply.getFt());
			values.put("fs", reply.getFs());
			values.put("tuid", GlobalUtil.isUUIDNull(reply.getTuid())? "": reply.getTuid().toString().toLowerCase(Locale.getDefault()));
			values.put("parentid", GlobalUtil.isUUIDNull(reply.getParentid())? "": reply.getParentid().toString().toLowerCase(Locale.getDefault()));
			values.put("ptext", reply.getPtext());
			values.put("ptype", reply.getPtype());
			values.put("patuids", reply.getPatuids());
			values.put("atuids", reply.getAtuids());
			// status, fp, atMap, datatype and the g-fields are not stored, so they are lost once a
			// reply has been cached.
			values.put("dtype", reply.getDtype());
			if (isError) 
			{
				// insert returns -1 on failure. The pid column is the null-column hack.
				result = db.insert("tb_error_reply", "pid", values) != -1;
			} 
			else 
			{
				result = db.insert("tb_reply", "pid", values) != -1;
			}
		} 
		catch (Exception e) 
		{
			LogUtil.i("Reply_add：" + e.toString());
		} 
		finally 
		{
			if (db != null) 
			{
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * 回帖编号
	 */
	public UUID getPid() 
	{
		return pid;
	}

	public void setPid(UUID pid) 
	{
		this.pid = pid;
	}

	/**
	 * 回复内容
	 */
	public String getText() 
	{
		return text;
	}

	public void setText(String text) 
	{
		// Every value set here is HTML-decoded, including text read back from the database, so
		// stored text is decoded again each time it is loaded.
		this.text = HtmlUtils.htmlDecode(text);
	}

	/**
	 * 父级内容
	 */
	public String getPtext() 
	{
		return ptext;
	}

	public void setPtext(String ptext) 
	{
		this.ptext = HtmlUtils.htmlDecode(ptext);
	}

	/**
	 * 父级内容类型
	 */	
	public int getPtype() 
	{
		return ptype;
	}

	public void setPtype(int ptype) 
	{
		this.ptype = ptype;
	}

	/**
	 * 回复时间
	 */
	public Date getTime() 
	{
		return time;
	}

	public void setTime(Date time) 
	{
		this.time = time;
	}

	/**
	 * 回复人编号
	 */
	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	/**
	 * 附件编号
	 */
	public UUID getFid() {
		return fid;
	}

	public void setFid(UUID fid) {
		this.fid = fid;
	}

	/**
	 * 文件名字
	 */
	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	/**
	 * 文件类型
	 */
	public String getFt() {
		return ft;
	}

	public void setFt(String ft) {
		this.ft = ft;
	}
	
	/**
	 * 文件路径
	 */
	public String getFp() {
		return fp;
	}

	public void setFp(String fp) {
		this.fp = fp;
	}
	
	/**
	 * 对象id
	 */
	public UUID getTuid() {
		return tuid;
	}

	public void setTuid(UUID tuid) {
		this.tuid = tuid;
	}

	/**
	 * 文件大小
	 */
	public String getFs() {
		return fs;
	}

	public void setFs(String fs) {
		this.fs = fs;
	}

	/**
	 * 回复者@其他人的ID
	 */
	public String getAtuids() {
		return atuids;
	}

	public void setAtuids(String atuids) {
		this.atuids = atuids;
	}

	/**
	 * 父级编号
	 */
	public UUID getParentid() {
		return parentid;
	}

	public void setparentid(UUID parentid) {
		this.parentid = parentid;
	}

	/**
	 * 主题编号
	 */
	public UUID getThemeid() {
		return themeid;
	}

	public void setThemeid(UUID themeid) {
		this.themeid = themeid;
	}

	/**
	 *  父级内的@人ID
	 */
	public String getPatuids() {
		return patuids;
	}

	public void setPatuids(String patuids) {
		this.patuids = patuids;
	}

	/**
	 * 动态类型
	 */	
	public int getDtype() {
		return dtype;
	}

	public void setDtype(int dtype) {
		this.dtype = dtype;
	}

	/**
	 * 发送状态
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @人Map
	 */
	public HashMap<String, String> getAtMap() {
		return atMap;
	}

	public void setAtMap(HashMap<String, String> atMap) {
		this.atMap = atMap;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}
	
	/**
	 * 产品id
	 */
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
		this.gn = gn;
	}

}
