/*
 * Models one calendar event and moves it between three places: a remote OAuth-signed HTTP API,
 * JSON replies, and a local SQLite table named tb_event. Each remote method builds a parameter
 * list from its arguments or fields and sends it asynchronously through OauthUtil. Its callback
 * turns the reply into a Bundle whose "issuccess" key says whether "data" holds parsed Event
 * objects or an error string, with "errorcode" added on some failures. Parsing goes through
 * parseString2EventList or parseString2Event, which leave failure details in the inherited
 * _errorcode and lastErrorMsg for the callback to copy out. getEventDetail also caches the fetched
 * event through save, which deletes and then inserts by pid. The database methods need an instance
 * built with a Context, and each one opens and closes its own connection.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件（日程）信息实体
 * 
 */
public class Event extends EntityBase {
	private static final long serialVersionUID = 830544418417383162L;
	
	/**
	 * Server-side event ID. delete(listener), getEventDetail and update send it as "eventid" and
	 * call toString on it, so it must be set first, for example through the Event(UUID)
	 * constructor.
	 */
	private UUID id;
	private UUID uid;  // 用户ID
	private String un; // 用户名
	private String ul;
	private String text;  // 事件内容
	private Date time;  // 创建时间
	private Boolean ispublic; // 是否公开 
	private String title; // 事件标题
	private Date start; // 事件开始时间
	private Date end; // 事件结束时间
	/**
	 * Starts as an empty string so that add's trim() length check works on an event whose address
	 * was never set.
	 */
	private String addr = ""; // 事件地点
	/**
	 * Filled only by parseString2Event and findOne; add(Event) stores it as whole epoch seconds.
	 */
	private Date lasttime;
	private Date lastbrowsetime;
	private UUID gid; // 事件所属组ID
	private int gt; // 事件所属组类型
	private String gn; // 事件所属组名称
	private UUID fid; // 附件ID
	private String fn; // 附件名称
	private String fp; // 附件地址
	private String ft; // 附件类型
	private String fs; // 附件大小
	private int replies; // 回复条数
	/**
	 * Reminder whose time add checks against the current clock and sends as "time"; the local
	 * table keeps only this time, not the reminder's ID.
	 */
	private RemindInfo remind; // 提醒
	/**
	 * Total count reported by the list endpoints. parseString2EventList writes it on the instance
	 * doing the parsing, not on the events it returns, and uses 0 when the reply has no
	 * "totalnum".
	 */
	private int totalnum;
	
	/**
	 * Defaults to RepeatType.No. Any other value makes add require repeattime and makes both
	 * parsers require "repeattime" in the JSON.
	 */
	private RepeatType repeattype = RepeatType.No; // 重复类型
	/**
	 * Read from JSON only by parseString2Event, and only for repeating events; add never sends it.
	 */
	private UUID repeatid; // 重复事件ID
	private Date repeattime; // 周期截止时间
	
	/**
	 * Sent as "type" by delete(listener); the default OnlyThis applies unless setRepeatDeleteType
	 * is called first.
	 */
	private RepeatDeleteType repeatDeleteType = RepeatDeleteType.OnlyThis; // 要删除的事件类型
	
	/**
	 * Starts empty, so add refuses the event until participants are set; the string is sent
	 * unchanged as "atuids".
	 */
	private String atuids = "";
	
	/**
	 * Created only by the Event(Context) constructor. Without it, every database method fails
	 * inside its try block, logs the error and returns false or null.
	 */
	private DBOperHelper helper;  
	/**
	 * Shared connection field that each database method reassigns and then closes in its finally
	 * block, so it never stays open between calls.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Builds an event with no database helper, as the parsers do; such instances can use the
	 * remote methods but not the database ones.
	 */
	public Event() {
	}
	
	/**
	 * The only constructor that creates a DBOperHelper. Use it when the instance will call
	 * getEventDetail (which caches through save), clear, isExist, add(Event), delete(UUID),
	 * findOne or updateByField.
	 */
	public Event(Context context) {
	    helper = new DBOperHelper(context);
	}
	
	/**
	 * Sets only the event ID, which is all that delete(listener), getEventDetail and update need.
	 * No helper is created, so the cache write inside getEventDetail fails and is only logged.
	 */
	public Event(UUID pid) {
		this.id = pid;
	}
	
	/**
	 * 获取用户加入的事件（日程）列表
	 * @param thispage 页码
	 * @param pagesize 每页容量
	 * @param enterpriseid 所属企业ID
	 * @param keywords 关键词
	 * @param isall 范围
	 * @param status 状态
	 * @param ordertype 排序类型
	 * @param listener
	 */
	public void getEventList(int thispage, int pagesize, UUID enterpriseid, String keywords, int isall, int status, int ordertype,final RequestCallbackListener listener) {
		// enterpriseid must be non-null because toString is called on it. keywords is added as
		// given, even when it is null or empty.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString())) ;
		parameters.add(new BasicNameValuePair("isall", String.valueOf(isall))) ;
		parameters.add(new BasicNameValuePair("status", String.valueOf(status))) ;
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage))) ;
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize))) ;
		parameters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype))) ;
		parameters.add(new BasicNameValuePair("keywords", keywords)) ;
		
		// A new OauthUtil is built for each request, with the access token and secret read from
		// CommonSource at this moment, so a later token change does not affect a request already
		// built.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		// The callback gets a Bundle or null from OauthUtil and ends with exactly one call to
		// listener. It reports one of five outcomes: no response, empty body, parse failure,
		// parsed list, or a failure reported by the transport.
		oauth.requestAPIAsync("https://api.teamwork.example/user/events.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackbBundle = new Bundle() ;
				// A null result means no response at all. Only "issuccess" false and a fixed
				// message are sent, with no "errorcode".
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false) ;
					callbackbBundle.putString("data", "请求无响应") ;
				} else { 
					byte[] datas = bundle.getByteArray("data") ;
					// A missing or empty body is handled like no response, again without an error
					// code.
					if (datas == null || datas.length == 0) {
						callbackbBundle.putBoolean("issuccess", false) ;
						callbackbBundle.putString("data", "请求无返回结果") ;
					} else {
						// Decodes the body with the platform default charset before it is parsed
						// as JSON.
						String data = new String(datas) ;
						// The transport's own "issuccess" flag decides whether the body is parsed.
						// When the request failed, the raw body text is forwarded as the error.
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Event> events = Event.this.parseString2EventList(data) ;
							// A null list means either the JSON said issuccess false or an
							// exception was caught. Only the first case sets _errorcode, so after
							// an exception it still holds whatever value it had before.
							if (events == null ) {
								callbackbBundle.putBoolean("issuccess", false) ;
								callbackbBundle.putInt("errorcode", _errorcode) ;
								callbackbBundle.putString("data", lastErrorMsg) ;
							} else { 
								callbackbBundle.putBoolean("issuccess", true) ;
								// The list is stored as a Serializable, so readers call
								// getSerializable("data") and cast it back to ArrayList<Event>. An
								// empty array still counts as success.
								callbackbBundle.putSerializable("data", events) ;
							}
						} else {
							callbackbBundle.putBoolean("issuccess", false) ;
							// Falls back to 0 when the transport gave no error code.
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
							callbackbBundle.putString("data", data) ;
						}
					}	
					
				}
				listener.callBack(callbackbBundle) ;
			}
		}) ;
	}
	
	/**
	 * 获取某个项目的事件（日程）列表
	 * @param thispage 页码
	 * @param pagesize 每页容量
	 * @param enterpriseid 所属企业ID
	 * @param projectid 项目ID
	 * @param type 时间段类型
	 * @param ordertype 排序类型
	 * @param listener
	 */
	public void getProjectEventList(int thispage, int pagesize, UUID enterpriseid, UUID projectid, int type, int ordertype,final RequestCallbackListener listener) {
		// Same request and reply handling as getEventList, sent to the project endpoint.
		// enterpriseid and projectid must be non-null, and type is the time-span code passed to
		// the server.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage))) ;
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize))) ;
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString())) ;
		parameters.add(new BasicNameValuePair("projectid", projectid.toString())) ;
		parameters.add(new BasicNameValuePair("type", String.valueOf(type))) ;
		parameters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype))) ;
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		// The reply handling matches getEventList: "issuccess", then either the parsed list or an
		// error text under "data".
		oauth.requestAPIAsync("https://api.teamwork.example/project/events.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackBundle = new Bundle() ;
				if (bundle == null) {
					callbackBundle.putBoolean("issuccess", false) ;
					callbackBundle.putString("data", "请求无响应") ;
				} else { 
					byte[] datas = bundle.getByteArray("data") ;
					if (datas == null || datas.length == 0) {
						callbackBundle.putBoolean("issuccess", false) ;
						callbackBundle.putString("data", "请求无返回结果") ;
					} else {
						String data = new String(datas) ;
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Event> events = Event.this.parseString2EventList(data) ;
							if (events == null ) {
								callbackBundle.putBoolean("issuccess", false) ;
								callbackBundle.putInt("errorcode", _errorcode) ;
								callbackBundle.putString("data", lastErrorMsg) ;
							} else { 
								callbackBundle.putBoolean("issuccess", true) ;
								callbackBundle.putSerializable("data", events) ;
							}
						} else {
							callbackBundle.putBoolean("issuccess", false) ;
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
							callbackBundle.putString("data", data) ;
						}
					}	
					
				}
				listener.callBack(callbackBundle) ;
			}
		}) ;
	}
	
	/**
	 * 根据组ID及时间段获取组相关事件(日程)列表
	 * @param thispage 页码
	 * @param pagesize 每页容量
	 * @param enterpriseid 所属企业ID
	 * @param teamid 组ID
	 * @param type 时间段类型
	 * @param ordertype 排序类型
	 * @param listener
	 */
	public void getTeamEventList(int thispage, int pagesize, UUID enterpriseid, UUID teamid, int type, int ordertype,final RequestCallbackListener listener) {
		// Logs every request argument before the call; these lines do not affect the request.
		LogUtil.i("thispage=" + thispage);
		LogUtil.i("pagesize=" + pagesize);
		LogUtil.i("enterpriseid=" + enterpriseid);
		LogUtil.i("teamid=" + teamid);
		LogUtil.i("type=" + type);
		LogUtil.i("ordertype=" + ordertype);
		
		// Same parameters as getProjectEventList, with teamid in place of projectid; both UUIDs
		// must be non-null.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage))) ;
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize))) ;
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString())) ;
		parameters.add(new BasicNameValuePair("teamid", teamid.toString())) ;
		parameters.add(new BasicNameValuePair("type", String.valueOf(type))) ;
		parameters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype))) ;
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/team/events.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackbBundle = new Bundle() ;
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false) ;
					callbackbBundle.putString("data", "请求无响应") ;
				} else { 
					byte[] datas = bundle.getByteArray("data") ;
					if (datas == null || datas.length == 0) {
						callbackbBundle.putBoolean("issuccess", false) ;
						callbackbBundle.putString("data", "请求无返回结果") ;
					} else {
						String data = new String(datas) ;
						// Logs the full response body before it is parsed.
						LogUtil.i(data);
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Event> events = Event.this.parseString2EventList(data) ;
							if (events == null ) {
								callbackbBundle.putBoolean("issuccess", false) ;
								callbackbBundle.putInt("errorcode", _errorcode) ;
								callbackbBundle.putString("data", lastErrorMsg) ;
							} else { 
								callbackbBundle.putBoolean("issuccess", true) ;
								callbackbBundle.putSerializable("data", events) ;
							}
						} else {
							callbackbBundle.putBoolean("issuccess", false) ;
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
							callbackbBundle.putString("data", data) ;
						}
					}	
					
				}
				listener.callBack(callbackbBundle) ;
			}
		}) ;
	}
	
	/**
	 * 获取重复事件列表
	 * @param userid 用户ID
	 * @param teamgroupid 组ID
	 * @param listener
	 */
	public void getRepeatEventList(UUID userid, UUID teamgroupid,final RequestCallbackListener listener) {
		// Each ID is added only when GlobalUtil.isUUIDNull returns false for it, so either filter
		// can be left out; with both left out, the request carries no parameters.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		if (!GlobalUtil.isUUIDNull(userid)) {
			parameters.add(new BasicNameValuePair("userid", userid.toString())) ;
		}
		if (!GlobalUtil.isUUIDNull(teamgroupid)) {
			parameters.add(new BasicNameValuePair("teamgroupid", teamgroupid.toString())) ;
		}
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/user/repeatevent.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackbBundle = new Bundle() ;
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false) ;
					callbackbBundle.putString("data", "请求无响应") ;
				} else { 
					byte[] datas = bundle.getByteArray("data") ;
					if (datas == null || datas.length == 0) {
						callbackbBundle.putBoolean("issuccess", false) ;
						callbackbBundle.putString("data", "请求无返回结果") ;
					} else {
						String data = new String(datas) ;
						if (bundle.getBoolean("issuccess")) {
							// Uses the same list parser, so repeat entries follow the same field
							// rules as ordinary events.
							ArrayList<Event> events = Event.this.parseString2EventList(data) ;
							if (events == null ) {
								callbackbBundle.putBoolean("issuccess", false) ;
								callbackbBundle.putInt("errorcode", _errorcode) ;
								callbackbBundle.putString("data", lastErrorMsg) ;
							} else { 
								callbackbBundle.putBoolean("issuccess", true) ;
								callbackbBundle.putSerializable("data", events) ;
							}
						} else {
							// Same outcome as the other list requests; only the order of the put
							// calls differs, and that does not change the Bundle.
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
							callbackbBundle.putBoolean("issuccess", false) ;
							callbackbBundle.putString("data", data) ;
						}
					}	
					
				}
				listener.callBack(callbackbBundle) ;
			}
		}) ;
	}
	
	/**
	 * 解析返回的事件列表信息
	 * @param jsonString
	 * @return
	 */
	private ArrayList<Event> parseString2EventList(String jsonString) {
		// Stays null on every failure path, so callers test for null rather than for an empty
		// list. A successful reply with an empty array gives an empty list.
		ArrayList<Event> tempEventList = null ;
		if (TextUtils.isEmpty(jsonString)) {
			return tempEventList ;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(jsonString) ;
			// getBoolean throws when "issuccess" is absent; that lands in the catch below and the
			// method returns null.
			if (jsonObject.getBoolean("issuccess")) { 
				// One formatter serves all items. Its pattern is set inside the loop before any
				// date is parsed, so every item uses yyyy/MM/dd HH:mm:ss.
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance() ;
				
				tempEventList = new ArrayList<Event>() ;
				JSONArray eventJsonArray = jsonObject.getJSONArray("data") ;
				
				if (eventJsonArray != null) {
				    // totalnum is read as a string and converted with Integer.valueOf. A value
				    // such as "25" gives 25, while a non-numeric value throws and makes the whole
				    // parse return null.
				    String totalnumString = jsonObject.has("totalnum") ? jsonObject.getString("totalnum") : "0";
				    totalnum = Integer.valueOf(totalnumString);
					for (int i = 0; i < eventJsonArray.length(); i++) { 
						Event tempEvent = new Event() ;
						JSONObject jo = eventJsonArray.getJSONObject(i) ;
						// A missing id or uid gets a fresh random UUID instead of null, so every
						// parsed event has non-null IDs. A present but malformed value throws and
						// fails the whole list.
						tempEvent.setId(jo.has("id") ? UUID.fromString(jo.getString("id")) : UUID.randomUUID()) ;
						tempEvent.setUid(jo.has("uid") ? UUID.fromString(jo.getString("uid")) : UUID.randomUUID()) ;
						tempEvent.setUn(jo.has("un") ? jo.getString("un") : "") ;
						tempEvent.setUl(jo.has("ul") ? jo.getString("ul") : "") ;
						
						// gid stays null when it is absent, empty, or the zero-filled UUID string;
						// that is how an event with no group is represented.
						String gidString = jo.has("gid") ? jo.getString("gid") : "";
						if (!TextUtils.isEmpty(gidString) && !gidString.equals("00000000-0000-0000-0000-000000000000")) {
							tempEvent.setGid(UUID.fromString(gidString)) ;
						}
						tempEvent.setGn(jo.has("gn") ? jo.getString("gn") : "") ;
						
						// getInt runs only after the key is found present and non-empty; otherwise
						// gt stays 0.
						String gtString = jo.has("gt") ? jo.getString("gt") : "" ;
						if (!TextUtils.isEmpty(gtString)) {
							tempEvent.setGt(jo.getInt("gt")) ;
						}
						
						tempEvent.setTitle(jo.has("title") ? jo.getString("title") : "") ;
						tempEvent.setAddr(jo.has("addr") ? jo.getString("addr") : "") ;
						
						sdf.applyPattern("yyyy/MM/dd HH:mm:ss") ;
						
						// end is read only when start is present, and it is then required. A start
						// without an end throws, and the whole list comes back null.
						String startString = jo.has("start") ? jo.getString("start") : "" ;
						if (!TextUtils.isEmpty(startString)) {
							tempEvent.setStart(sdf.parse(jo.getString("start"))) ;
							tempEvent.setEnd(sdf.parse(jo.getString("end"))) ;
						}
						
						String timeString = jo.has("time") ? jo.getString("time") : "" ;
						if (!TextUtils.isEmpty(timeString)) {
							tempEvent.setTime(sdf.parse(jo.getString("time"))) ;
						}
						
						// A missing "ispublic" becomes false, so getIspublic is never null on
						// parsed events.
						tempEvent.setIspublic(jo.has("ispublic") ? jo.getBoolean("ispublic") : false) ;
						
						// A missing repeattype goes through RepeatType.valueOf(0). For any type
						// other than No, "repeattime" must be present and parse, or the whole list
						// fails.
						RepeatType tempRepeatType = RepeatType.valueOf(jo.has("repeattype") ? jo.getInt("repeattype") : 0);
						tempEvent.setRepeattype(tempRepeatType);
						if (tempRepeatType != RepeatType.No) {
						    tempEvent.setRepeattime(sdf.parse(jo.getString("repeattime")));
						}
						
						// text, attachment fields, replies, lasttime and remind are not read here,
						// so list items carry only the summary fields.
						tempEventList.add(tempEvent) ;
					}
				} else {
					lastErrorMsg = "未能解析出data" ;
				}
			} else {
				// Records the server's code and message; the list stays null, so the callback
				// reports failure with these values.
				_errorcode = jsonObject.getInt("errorcode") ;
				lastErrorMsg = jsonObject.getString("data") ;
			}
		} catch (Exception e) {
			// Any exception, such as a bad UUID or date, turns the whole result into null and
			// stores the exception text as the message; items parsed before it are dropped.
			lastErrorMsg = e.toString() ;
			tempEventList = null ;
		}
		return tempEventList ;
	}
	
	/**
	 * 解析返回的事件信息
	 * @param data
	 * @return
	 */
	private Event parseString2Event(String data) {
		// Same contract as parseString2EventList, but for the single object under "data": the
		// result is null on empty input, when issuccess is false, and on any exception.
		Event tempEvent = null ;
		if (TextUtils.isEmpty(data)) {
			return tempEvent ;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(data) ;
			
			if (jsonObject.getBoolean("issuccess")) { 
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance() ;
				
				// getJSONObject throws when "data" is missing or is not an object; that ends in
				// the catch and a null result.
				JSONObject eventJsonObject = jsonObject.getJSONObject("data") ;
				if (eventJsonObject != null) {
					tempEvent = new Event() ;
					
					tempEvent.setId(eventJsonObject.has("id") ? UUID.fromString(eventJsonObject.getString("id")) : UUID.randomUUID()) ;
					tempEvent.setUid(eventJsonObject.has("uid") ? UUID.fromString(eventJsonObject.getString("uid")) : UUID.randomUUID()) ;
					tempEvent.setUn(eventJsonObject.has("un") ? eventJsonObject.getString("un") : "") ;
					tempEvent.setUl(eventJsonObject.has("ul") ? eventJsonObject.getString("ul") : "") ;
					
					String gidString = eventJsonObject.has("gid") ? eventJsonObject.getString("gid") : "";
					if (!TextUtils.isEmpty(gidString) && !gidString.equals("00000000-0000-0000-0000-000000000000")) {
						tempEvent.setGid(UUID.fromString(gidString)) ;
					}
					tempEvent.setGn(eventJsonObject.has("gn") ? eventJsonObject.getString("gn") : "") ;
					
					String gtString = eventJsonObject.has("gt") ? eventJsonObject.getString("gt") : "" ;
					if (!TextUtils.isEmpty(gtString)) {
						tempEvent.setGt(eventJsonObject.getInt("gt")) ;
					}
					
					tempEvent.setTitle(eventJsonObject.has("title") ? eventJsonObject.getString("title") : "") ;
					tempEvent.setAddr(eventJsonObject.has("addr") ? eventJsonObject.getString("addr") : "") ;
					
					sdf.applyPattern("yyyy/MM/dd HH:mm:ss") ;
					// Unlike the list parser, a missing start or time sets the field to null
					// explicitly. A present start still requires end.
					String startString = eventJsonObject.has("start") ? eventJsonObject.getString("start") : "" ;
					if (TextUtils.isEmpty(startString)) {
						tempEvent.setStart(null) ;
						tempEvent.setEnd(null) ;
					} else {
						tempEvent.setStart(sdf.parse(eventJsonObject.getString("start"))) ;
						tempEvent.setEnd(sdf.parse(eventJsonObject.getString("end"))) ;
					}
					
					String timeString = eventJsonObject.has("time") ? eventJsonObject.getString("time") : "" ;
					if (TextUtils.isEmpty(timeString)) {
						tempEvent.setTime(null) ;
					} else {
						tempEvent.setTime(sdf.parse(timeString)) ;
					}
					
					// lastbrowsetime is parsed only here, with the same pattern as start and end.
					String lastbrowsetimeString = eventJsonObject.has("lastbrowsetime") ? eventJsonObject.getString("lastbrowsetime") : "" ;
					if (TextUtils.isEmpty(lastbrowsetimeString)) {
						tempEvent.setLastbrowsetime(null) ;
					} else {
						tempEvent.setLastbrowsetime(sdf.parse(lastbrowsetimeString)) ;
					}
					
					tempEvent.setIspublic(eventJsonObject.has("ispublic") ? eventJsonObject.getBoolean("ispublic") : false) ;
					tempEvent.setText(eventJsonObject.has("text") ? eventJsonObject.getString("text") : "") ;
					// atuids is copied as the raw string the server sent.
					tempEvent.setAtuids(eventJsonObject.has("atuids") ? eventJsonObject.getString("atuids") : "") ;
					
					String lasttime = eventJsonObject.has("lasttime") ? eventJsonObject.getString("lasttime") : "" ;
					// lasttime stays null unless the value is present and non-empty.
					if (lasttime != null && lasttime.length() > 0) {
						tempEvent.setLasttime(sdf.parse(lasttime)) ;
					}
					String fid = eventJsonObject.has("fid") ? eventJsonObject.getString("fid") : "" ;
					// Attachment fields are copied only when fid is present, non-empty and not the
					// zero-filled UUID; otherwise fn, ft, fp and fs stay null too.
					if (fid != null && fid.length() > 0 && !fid.equals("00000000-0000-0000-0000-000000000000")) {
						tempEvent.setFid(UUID.fromString(fid)) ;
						tempEvent.setFn(eventJsonObject.has("fn") ? eventJsonObject.getString("fn") : "") ;
						tempEvent.setFt(eventJsonObject.has("ft") ? eventJsonObject.getString("ft") : "") ;
						tempEvent.setFp(eventJsonObject.has("fp") ? eventJsonObject.getString("fp") : "") ;
						tempEvent.setFs(eventJsonObject.has("fs") ? eventJsonObject.getString("fs") : "") ;
					}
					
					tempEvent.setReplies(eventJsonObject.has("replies") ? eventJsonObject.getInt("replies") : 0) ;
					
					RepeatType tempRepeatType = RepeatType.valueOf(eventJsonObject.has("repeattype") ? eventJsonObject.getInt("repeattype") : 0);
					tempEvent.setRepeattype(tempRepeatType);
					if (tempRepeatType != RepeatType.No) {
					    // A repeating event must carry both repeatid and repeattime. If either is
					    // missing, an exception is thrown and the result is null.
					    tempEvent.setRepeatid(UUID.fromString(eventJsonObject.getString("repeatid")));
					    tempEvent.setRepeattime(sdf.parse(eventJsonObject.getString("repeattime")));
					}
					
					// The reminder is read from the outer response object beside "data", not from
					// inside the event object.
					JSONObject remindJsonObject = jsonObject.has("remind") ? jsonObject.getJSONObject("remind") : null ;
					// A reminder is attached only when it has a non-empty id. If "time" is absent,
					// the reminder time defaults to the current moment.
					if (remindJsonObject != null  && remindJsonObject.has("id")) {
						String idString = remindJsonObject.getString("id") ;
						if (!TextUtils.isEmpty(idString)) {
							RemindInfo remindInfo = new RemindInfo() ;
							remindInfo.setId(remindJsonObject.has("id") ? UUID.fromString(remindJsonObject.getString("id")) : UUID.randomUUID()) ;
							// The pattern changes to yyyy-MM-dd HH:mm only here, after all event
							// dates are parsed, so it affects the reminder time alone.
							sdf.applyPattern("yyyy-MM-dd HH:mm") ;
							remindInfo.setTime(remindJsonObject.has("time") ? sdf.parse(remindJsonObject.getString("time")) : new Date()) ;
							tempEvent.setRemind(remindInfo) ;
						}
					}
				} else {
					lastErrorMsg = "未能解析出data" ;
				}
			} else {
				_errorcode = jsonObject.getInt("errorcode") ;
				lastErrorMsg = jsonObject.getString("data") ;
			}
		} catch (Exception e) {
			lastErrorMsg = e.toString() ;
			tempEvent = null ;
		}
		return tempEvent ;
	}
	
	/**
	 * 增加事件
	 * @param enterpriseid 企业ID
	 * @param listener
	 */
	public void add(UUID enterpriseid,final RequestCallbackListener listener) {
		// The checks run in this order. The first one that fails calls listener synchronously,
		// before any request is made, and returns; none of them sets "errorcode".
		if (title == null || title.trim().length() == 0) {
			Bundle callbackBundle = new Bundle() ;
			callbackBundle.putBoolean("issuccess", false) ;
			callbackBundle.putString("data", "活动名称不能为空。") ;
			listener.callBack(callbackBundle) ;
			
			return ;
		}
		// Length is counted after trimming, so a title of 50 characters with spaces around it
		// still passes, while 51 characters fail.
		if (title.trim().length() > 50) {
			Bundle callbackBundle = new Bundle() ;
			callbackBundle.putBoolean("issuccess", false) ;
			callbackBundle.putString("data", "活动名称不能超过50字。") ;
			listener.callBack(callbackBundle) ;
			
			return ;
		}
		
		// addr must be non-null here. Its initial empty string passes.
		if (addr.trim().length() > 50) {
			Bundle callbackBundle = new Bundle() ;
			callbackBundle.putBoolean("issuccess", false) ;
			callbackBundle.putString("data", "活动地点不能超过50字。") ;
			listener.callBack(callbackBundle) ;
			
			return ;
		}
		
		// The limit is 600 as counted by GlobalUtil.getTextCount, not by String.length.
		if (GlobalUtil.getTextCount(text) > 600) {
			Bundle callbackBundle = new Bundle() ;
			callbackBundle.putBoolean("issuccess", false) ;
			callbackBundle.putString("data", "活动描述不能超过300个汉字。") ;
			listener.callBack(callbackBundle) ;
			
			return ;
		}
		
		// An event must list at least one participant; null and empty both fail.
		if (TextUtils.isEmpty(atuids)) {
            Bundle callbackBundle = new Bundle() ;
            callbackBundle.putBoolean("issuccess", false) ;
            callbackBundle.putString("data", "活动不能没有参与者。") ;
            listener.callBack(callbackBundle) ;
            
            return ;
        }
		
		// A set reminder must have a time, and that time must not be earlier than the moment of
		// this call.
		if (remind != null && remind.getTime().before(new Date())) {
		    Bundle callbackBundle = new Bundle() ;
            callbackBundle.putBoolean("issuccess", false) ;
            callbackBundle.putString("data", "提醒时间不能小于当前时间。") ;
            listener.callBack(callbackBundle) ;
            
            return ;
		}
		
		// A repeating event needs an end date for the series before anything is sent.
		if (repeattype!= RepeatType.No && repeattime == null) {
		    Bundle callbackBundle = new Bundle() ;
            callbackBundle.putBoolean("issuccess", false) ;
            callbackBundle.putString("data", "请选择周期截止日期。") ;
            listener.callBack(callbackBundle) ;
            
            return ;
		}
		
		// Outgoing dates use yyyy-MM-dd HH:mm:ss, which differs from the yyyy/MM/dd HH:mm:ss the
		// parsers read.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance() ;
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss") ;
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		// repeattype is always sent as its numeric code; repeattime is sent only for repeating
		// events.
		parameters.add(new BasicNameValuePair("repeattype", String.valueOf(repeattype.value()))) ;
		if (repeattype != RepeatType.No) {
		    parameters.add(new BasicNameValuePair("repeattime", sdf.format(repeattime))) ;
		}
		parameters.add(new BasicNameValuePair("name", title));
		// start and end are formatted without a null check, so both must be set before add is
		// called.
		parameters.add(new BasicNameValuePair("start", sdf.format(start))) ;
		parameters.add(new BasicNameValuePair("end", sdf.format(end))) ;
		// address and description are sent only when non-empty; name and atuids are always sent.
		if (addr != null && addr.length() > 0) {
			parameters.add(new BasicNameValuePair("address", addr)) ;
		}
		parameters.add(new BasicNameValuePair("atuids", atuids.toString())) ;
		if (text != null && text.length() > 0) {
			parameters.add(new BasicNameValuePair("description", text)) ;
		}
		// The attachment parameters go together, and fn and fs are sent as they are whenever fid
		// is set.
		if (!GlobalUtil.isUUIDNull(fid)) {
		    parameters.add(new BasicNameValuePair("fileid", fid.toString())) ;
            parameters.add(new BasicNameValuePair("filename", fn));
            parameters.add(new BasicNameValuePair("filesize", fs));
		}
		
		// ispublic is unboxed here, so it must be set before calling add.
		parameters.add(new BasicNameValuePair("ispublic", ispublic ? "1" : "0")) ;
		
		// gt is sent only together with a group ID.
		if (!GlobalUtil.isUUIDNull(gid)) {
			parameters.add(new BasicNameValuePair("groupid", gid.toString())) ;
			parameters.add(new BasicNameValuePair("grouptype", String.valueOf(gt))) ;
		}
		
		// The reminder time is sent as "time" in the same pattern as start and end.
		if (remind != null && remind.getTime() != null) {
		    parameters.add(new BasicNameValuePair("time", sdf.format(remind.getTime()))) ;
		}
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/event/add.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackBundle = new Bundle() ;
				if (bundle == null) {
					callbackBundle.putBoolean("issuccess", false) ;
					callbackBundle.putString("data", "请求无响应") ;
				} else {
					byte[] datas = bundle.getByteArray("data") ;
					if (datas == null || datas.length == 0) {
						callbackBundle.putBoolean("issuccess", false) ;
						callbackBundle.putString("data", "请求无返回结果") ;
					} else {
						String data = new String(datas) ;
						if (bundle.getBoolean("issuccess")) {
							// The reply is parsed into a new Event that is returned through the
							// listener; this instance's own fields are not updated.
							Event event = Event.this.parseString2Event(data) ;
							if (event == null) {
								callbackBundle.putBoolean("issuccess", false) ;
								callbackBundle.putInt("errorcode", _errorcode) ;
								callbackBundle.putString("data", lastErrorMsg) ;
							} else {
								callbackBundle.putBoolean("issuccess", true) ;
								callbackBundle.putSerializable("data", event) ;
							}
						} else {
							callbackBundle.putBoolean("issuccess", false) ;
							callbackBundle.putString("data", data) ;
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
						}
					}
					
				}
				listener.callBack(callbackBundle) ;
			}
		}) ;
	}
	
	/**
	 * 删除事件
	 * @param listener
	 */
	public void delete(final RequestCallbackListener listener) {
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		// id must be set. The scope of the deletion comes from repeatDeleteType, which defaults to
		// OnlyThis.
		parameters.add(new BasicNameValuePair("eventid", id.toString())) ;
		
		parameters.add(new BasicNameValuePair("type", String.valueOf(repeatDeleteType.value()))) ;
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/event/delete.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				// The raw result goes to the inherited callback, so that method, not the event
				// parsers, decides the reply format.
				Event.this.callback(result, listener) ;
			}
		}) ;
	}
	
	/**
	 * 获取事件详细信息
	 * @param listener
	 */
	public void getEventDetail(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		// Only the event ID is sent; every other field of this instance is ignored.
		parameters.add(new BasicNameValuePair("eventid", id.toString())) ;
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/event/info.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				Bundle bundle = (Bundle)result ;
				Bundle callbackBundle = new Bundle() ;
				if (bundle == null) {
					callbackBundle.putBoolean("issuccess", false) ;
					callbackBundle.putString("data", "请求无响应") ;
				} else {
					byte[] datas = bundle.getByteArray("data") ;
					if (datas == null || datas.length == 0) {
						callbackBundle.putBoolean("issuccess", false) ;
						callbackBundle.putString("data", "请求无返回结果") ;
					} else {
						String data = new String(datas) ;
						if (bundle.getBoolean("issuccess")) {
							Event event = Event.this.parseString2Event(data) ;
							if (event == null) {
								callbackBundle.putBoolean("issuccess", false) ;
								callbackBundle.putInt("errorcode", _errorcode) ;
								callbackBundle.putString("data", lastErrorMsg) ;
							} else {
								callbackBundle.putBoolean("issuccess", true) ;
								// The cache write runs before listener is called and uses this
								// instance's helper. Its result is not checked, so a failed save
								// still reports success to the caller.
								callbackBundle.putSerializable("data", event) ;
								
								// 将事件保存到数据库
								Event.this.save(event) ;
							}
						} else {
							callbackBundle.putBoolean("issuccess", false) ;
							callbackBundle.putString("data", data) ;
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0)) ;
						}
					}
					
				}
				listener.callBack(callbackBundle) ;
			}
		}) ;
	}
	
	/**
	 * 修改事件
	 * @param type 要修改的属性
	 * @param value
	 * @param isrepeat 是否修改周期事件
	 * @param listener
	 */
	public void update(int type,String value,int isrepeat,final RequestCallbackListener listener) {
		// type selects the property and isrepeat whether the change reaches the repeating series.
		// value is passed through OAuthCommonUtil.encoded first, and is left out when null or
		// empty.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>() ;
		parameters.add(new BasicNameValuePair("eventid", id.toString())) ;
		parameters.add(new BasicNameValuePair("type", String.valueOf(type))) ;
		parameters.add(new BasicNameValuePair("isrepeat", String.valueOf(isrepeat))) ;
		if (!TextUtils.isEmpty(value))
			parameters.add(new BasicNameValuePair("value", OAuthCommonUtil.encoded(value))) ;
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret())); 
		oauth.requestAPIAsync("https://api.teamwork.example/event/update.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object result) {
				// Like delete(listener), the reply is handled by the inherited callback.
				Event.this.callback(result, listener) ;
			}
		}) ;
	}
	
	/**
	 * 保存信息到数据库
	 * @param event
	 */
	private void save(Event event) {
		// Replaces any cached row with the same pid by deleting it and then inserting a new one.
		// Each step opens and closes the database itself, so no transaction covers the pair.
		if (isExist(event.getId())) {
			delete(event.getId()) ;
		}
		// This resolves to add(Event), which writes to the local table; it runs whether or not the
		// delete succeeded.
		add(event) ;
	}
	
	/** 
     * @Title: clear 
     * @Description: 清空表
     * @return boolean
     */
    public boolean clear() {
        boolean result = false ;
        try {
            db = helper.getWritableDatabase();  
            // An empty where clause makes SQLiteDatabase.delete remove every row. The method
            // returns true only when at least one row was removed, so clearing an empty table
            // reports false.
            int rows = db.delete("tb_event", "", null);  
            if (rows > 0) 
                result = true ;
        } catch (Exception e) {
            LogUtil.i("Event_clear：" + e.toString()) ;
            result = false ;
        } finally{
            // Both db and helper are closed after every call, whether or not it succeeded.
            if(db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close() ;
            }
        }
        return result ;
    }
    
    /** 
     * @Title: isExist 
     * @Description: 判断记录是否存在
     * @param pid
     * @return boolean
     */
    public boolean isExist(UUID pid) {
        Cursor cursor = null ;
        try {
            // IDs are compared as lower-case strings, which matches how add(Event) stores pid. A
            // null pid becomes the string "null" and matches nothing.
            db = helper.getReadableDatabase() ;  
            cursor = db.query("tb_event", new String []{"*"}, "pid=?",
                    new String[] {String.valueOf(pid).toLowerCase(Locale.getDefault())}, null, null, null);
            // Returning inside try still runs finally, so the cursor and database are closed
            // before true reaches the caller.
            if (cursor.moveToNext()) {
                return true ;
            } 
        } catch (Exception e) {
           // A query failure is logged and treated as no record.
           LogUtil.i("Event_isExist：" + e.toString()) ;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close() ;
            }
        }
        return false ;
    }
    
    /** 
     * @Title: add 
     * @Description: 添加记录
     * @param event
     * @return boolean
     */
    public boolean add(Event event) {
        // Writes one row per call. Null strings and UUIDs become "", null dates become 0, and
        // dates are stored as whole epoch seconds.
        boolean result = false ;
        try {
            db = helper.getWritableDatabase() ;  
            
            ContentValues values = new ContentValues();
            values.put("pid", GlobalUtil.isUUIDNull(event.getId()) ? "" : String.valueOf(event.getId()).toLowerCase(Locale.getDefault()));
            values.put("title", TextUtils.isEmpty(event.getTitle()) ? "" : event.getTitle());
            values.put("addr", TextUtils.isEmpty(event.getAddr()) ? "" : event.getAddr());
            values.put("gid", GlobalUtil.isUUIDNull(event.getGid()) ? "" : String.valueOf(event.getGid()).toLowerCase(Locale.getDefault()));
            values.put("gt", event.getGt());
            values.put("gn", TextUtils.isEmpty(event.getGn()) ? "" : event.getGn());
            // Dividing milliseconds by 1000 drops the sub-second part: getTime() of 90,061,500 is
            // stored as 90,061, which findOne turns back into 90,061,000 ms.
            values.put("start", event.getStart() == null ? 0 : event.getStart().getTime() / 1000);
            values.put("end", event.getEnd() == null ? 0 : event.getEnd().getTime() / 1000);
            values.put("time", event.getTime() == null ? 0 : event.getTime().getTime() / 1000);
            // getIspublic is unboxed, so a null value throws; the exception is caught below and no
            // row is written.
            values.put("ispublic", event.getIspublic() ? 1 : 0);
            values.put("uid", GlobalUtil.isUUIDNull(event.getUid()) ? "" : String.valueOf(event.getUid()).toLowerCase(Locale.getDefault()));
            values.put("text", TextUtils.isEmpty(event.getText()) ? "" : event.getText());
            values.put("fid", GlobalUtil.isUUIDNull(event.getFid()) ? "" : String.valueOf(event.getFid()).toLowerCase(Locale.getDefault()));
            values.put("fn", TextUtils.isEmpty(event.getFn()) ? "" : event.getFn());
            values.put("ft", TextUtils.isEmpty(event.getFt()) ? "" : event.getFt());
            values.put("fs", TextUtils.isEmpty(event.getFs()) ? "" : event.getFs());
            values.put("replies", event.getReplies());
            values.put("lasttime", event.getLasttime() == null ? 0 : event.getLasttime().getTime() / 1000);
            values.put("lastbrowsetime", event.getLastbrowsetime() == null ? 0 : event.getLastbrowsetime().getTime() / 1000);
            // Only the reminder time is stored. A reminder without a time is stored as 0, the same
            // as no reminder.
            values.put("remind", event.getRemind() == null ? 0 : (event.getRemind().getTime() == null ? 0 : event.getRemind().getTime().getTime() / 1000));
            // getRepeattype must be non-null; its numeric code is stored.
            values.put("repeattype", event.getRepeattype().value());
            values.put("repeattime", event.getRepeattime() == null ? 0 : event.getRepeattime().getTime() / 1000);
            values.put("repeatid", GlobalUtil.isUUIDNull(event.getRepeatid()) ? "" : String.valueOf(event.getRepeatid()).toLowerCase(Locale.getDefault()));
            values.put("atuids", TextUtils.isEmpty(event.getAtuids()) ? "" : event.getAtuids());
            
            // "pid" is the null-column hack, used only if values were empty. insert returns -1 on
            // failure, which gives false.
            long rowid = db.insert("tb_event", "pid", values) ;  
            if (rowid > 0)
                result = true ;
        } catch (Exception e) {
            LogUtil.i("Event_add：" + e.toString()) ;
            result = false ;
        } finally {
            if(db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close() ;
            }
        }
        return result ;
    }
    
    /** 
     * @Title: delete 
     * @Description: 删除记录
     * @param pid
     * @return boolean
     */
    public boolean delete(UUID pid) {
        boolean result = false ;
        try {
            db = helper.getWritableDatabase() ;  
            
            // Deletes every row whose pid equals the lower-cased ID, and reports true when at
            // least one row was removed.
            int rows = db.delete("tb_event", "pid=?",
                    new String[] {String.valueOf(pid).toLowerCase(Locale.getDefault())});
            
            if (rows > 0)
                result = true ;
        } catch (Exception e) {
            LogUtil.i("Event_delete：" + e.toString()) ;
            result = false ;
        } finally {
            if(db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close() ;
            }
        }
        return result ;
    }
    
    /** 
     * @Title: findOne 
     * @Description: 查询记录
     * @param pid
     * @return Event
     */
    public Event findOne(UUID pid) {
        Cursor cursor = null ;
        Event tempEvent = null ;
        try {
            db = helper.getReadableDatabase();  
            
            // Only the first matching row is read. No match returns null, and so does any
            // exception.
            cursor = db.query("tb_event", new String[]{"*"}, "pid=?",
                    new String[]{String.valueOf(pid).toLowerCase(Locale.getDefault())}, null, null, null);
            
            if (cursor.moveToNext()) {     
                // un, ul, fp and totalnum have no columns, so they keep their defaults on the
                // restored event.
                tempEvent = new Event() ;
                
                // A pid stored as "" comes back as a null ID, mirroring the empty-string rule in
                // add(Event); the other UUID columns below work the same way.
                String pidString = cursor.getString(cursor.getColumnIndex("pid"));
                tempEvent.setId(TextUtils.isEmpty(pidString) ? null : UUID.fromString(pidString));
                
                tempEvent.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                tempEvent.setAddr(cursor.getString(cursor.getColumnIndex("addr")));
                
                String gidString = cursor.getString(cursor.getColumnIndex("gid"));
                tempEvent.setGid(TextUtils.isEmpty(gidString) ? null : UUID.fromString(gidString));
                
                tempEvent.setGt(cursor.getInt(cursor.getColumnIndex("gt")));
                tempEvent.setGn(cursor.getString(cursor.getColumnIndex("gn")));
                
                // Seconds are read as int. The cast to long before multiplying keeps the product
                // from overflowing: 1,000,000,000 s becomes 1,000,000,000,000 ms, far above
                // Integer.MAX_VALUE.
                int startInt = cursor.getInt(cursor.getColumnIndex("start"));
                // A stored 0 means no value, so it maps back to null rather than to the epoch; the
                // same rule applies to the other time columns.
                if (startInt == 0) tempEvent.setStart(null) ;
                else tempEvent.setStart(new Date((long)startInt * 1000)) ;
                
                int endInt = cursor.getInt(cursor.getColumnIndex("end"));
                if (endInt == 0) tempEvent.setEnd(null) ;
                else tempEvent.setEnd(new Date((long)endInt * 1000)) ;
                
                int timeInt = cursor.getInt(cursor.getColumnIndex("time"));
                if (timeInt == 0) tempEvent.setTime(null) ;
                else tempEvent.setTime(new Date((long)timeInt * 1000)) ;
                
                int lasttimeInt = cursor.getInt(cursor.getColumnIndex("lasttime"));
                if (lasttimeInt == 0) tempEvent.setLasttime(null) ;
                else tempEvent.setLasttime(new Date((long)lasttimeInt * 1000)) ;
                
                int lastbrowsetimeInt = cursor.getInt(cursor.getColumnIndex("lastbrowsetime"));
                if (lastbrowsetimeInt == 0) tempEvent.setLastbrowsetime(null) ;
                else tempEvent.setLastbrowsetime(new Date((long)lastbrowsetimeInt * 1000)) ;
                
                // Only a stored 1 counts as public; add(Event) writes 1 or 0.
                tempEvent.setIspublic(cursor.getInt(cursor.getColumnIndex("ispublic")) == 1);
                
                String uidString = cursor.getString(cursor.getColumnIndex("uid"));
                tempEvent.setUid(TextUtils.isEmpty(uidString) ? null : UUID.fromString(uidString));
                tempEvent.setText(cursor.getString(cursor.getColumnIndex("text")));
                
                String fidString = cursor.getString(cursor.getColumnIndex("fid"));
                tempEvent.setFid(TextUtils.isEmpty(fidString) ? null : UUID.fromString(fidString));
                
                tempEvent.setFn(cursor.getString(cursor.getColumnIndex("fn")));
                tempEvent.setFt(cursor.getString(cursor.getColumnIndex("ft")));
                tempEvent.setFs(cursor.getString(cursor.getColumnIndex("fs")));
                
                tempEvent.setReplies(cursor.getInt(cursor.getColumnIndex("replies")));
                
                // The restored reminder has only a time, because its ID was never stored.
                int remindInt = cursor.getInt(cursor.getColumnIndex("remind")) ;
                if (remindInt == 0) tempEvent.setRemind(null) ;
                else {
                    RemindInfo remindInfo = new RemindInfo() ;
                    remindInfo.setTime(new Date((long)remindInt * 1000)) ;
                    tempEvent.setRemind(remindInfo) ;
                }
                
                // The stored numeric code is turned back through RepeatType.valueOf.
                tempEvent.setRepeattype(RepeatType.valueOf(cursor.getInt(cursor.getColumnIndex("repeattype"))));
                
                int repeattimeInt = cursor.getInt(cursor.getColumnIndex("repeattime"));
                if (repeattimeInt == 0) tempEvent.setRepeattime(null) ;
                else tempEvent.setRepeattime(new Date((long)repeattimeInt * 1000)) ;
                
                String repeatidString = cursor.getString(cursor.getColumnIndex("repeatid"));
                tempEvent.setRepeatid(TextUtils.isEmpty(repeatidString) ? null : UUID.fromString(repeatidString));
                
                tempEvent.setAtuids(cursor.getString(cursor.getColumnIndex("atuids"))) ;
            }
        } catch (Exception e) {
            LogUtil.i("Event_findOne：" + e.toString()) ;
            tempEvent = null ;
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
            if (helper != null) {
                helper.close() ;
            }
        }
        return tempEvent ;
    } 
    
    /** 
     * @Title: updateByField 
     * @Description: 根据字段更新某条记录
     * @param pid
     * @param filedName
     * @param value
     * @return boolean
     */
    public boolean updateByField(UUID pid, String filedName, String value) {
        // filedName is used directly as the column name, and value is stored as text in that
        // column of every row whose pid matches.
        boolean result = false ;
        try {
            db = helper.getWritableDatabase() ; 
            
            ContentValues values = new ContentValues();
            values.put(filedName, value);
            
            // pid must be non-null because toString is called on it directly; a null throws, is
            // caught, and the method returns false.
            int rows = db.update("tb_event", values, "pid=?" ,
                    new String[]{pid.toString().toLowerCase(Locale.getDefault())});
            
            if (rows > 0)
                result = true ;
        } catch (Exception e) {
            LogUtil.i("Event_update：" + e.toString()) ;
            result = false ;
        } finally{
            if (db != null) {
                db.close() ;
            }
        }
        
        return result ;
    }
	
	/**
	 * @return the id
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * @return the uid
	 */
	public UUID getUid() {
		return uid;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(UUID uid) {
		this.uid = uid;
	}

	/**
	 * @return the un
	 */
	public String getUn() {
		return un;
	}

	/**
	 * @param un the un to set
	 */
	public void setUn(String un) {
		// The name goes through HtmlUtils.htmlDecode before it is stored, so the getter returns
		// the converted text. The same holds for text, title, addr and gn, while ul, fn, fp, ft
		// and fs are stored as given.
		this.un = HtmlUtils.htmlDecode(un);
	}

	/**
	 * @return the ul
	 */
	public String getUl() {
		return ul;
	}

	/**
	 * @param ul the ul to set
	 */
	public void setUl(String ul) {
		this.ul = ul;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		// Also decoded when findOne restores text from the local table, because findOne goes
		// through this setter.
		this.text = HtmlUtils.htmlDecode(text);
	}

	/**
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @return the ispublic
	 */
	public Boolean getIspublic() {
		// Returns null until set; add and add(Event) unbox this value.
		return ispublic;
	}

	/**
	 * @param ispublic the ispublic to set
	 */
	public void setIspublic(Boolean ispublic) {
		this.ispublic = ispublic;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		// The decoded value is what add measures against its blank and 50-character checks.
		this.title = HtmlUtils.htmlDecode(title);
	}

	/**
	 * @return the start
	 */
	public Date getStart() {
		return start;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(Date start) {
		this.start = start;
	}

	/**
	 * @return the end
	 */
	public Date getEnd() {
		return end;
	}

	/**
	 * @param end the end to set
	 */
	public void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * @return the addr
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * @param addr the addr to set
	 */
	public void setAddr(String addr) {
		// add calls trim on the stored value, so it must not end up null.
		this.addr = HtmlUtils.htmlDecode(addr);
	}

	/**
	 * @return the lasttime
	 */
	public Date getLasttime() {
		return lasttime;
	}

	/**
	 * @param lasttime the lasttime to set
	 */
	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
	}

	/**
	 * @return the gid
	 */
	public UUID getGid() {
		return gid;
	}

	/**
	 * @param gid the gid to set
	 */
	public void setGid(UUID gid) {
		this.gid = gid;
	}

	/**
	 * @return the gt
	 */
	public int getGt() {
		return gt;
	}

	/**
	 * @param gt the gt to set
	 */
	public void setGt(int gt) {
		this.gt = gt;
	}

	/**
	 * @return the gn
	 */
	public String getGn() {
		return gn;
	}

	/**
	 * @param gn the gn to set
	 */
	public void setGn(String gn) {
		// Decoded the same way whether it comes from the server or from the local table.
		this.gn = HtmlUtils.htmlDecode(gn);
	}

	/**
	 * @return the fid
	 */
	public UUID getFid() {
		return fid;
	}

	/**
	 * @param fid the fid to set
	 */
	public void setFid(UUID fid) {
		// fid controls whether add sends the attachment parameters, and whether parseString2Event
		// reads the other attachment fields.
		this.fid = fid;
	}

	/**
	 * @return the fn
	 */
	public String getFn() {
		return fn;
	}

	/**
	 * @param fn the fn to set
	 */
	public void setFn(String fn) {
		this.fn = fn;
	}

	/**
	 * @return the fp
	 */
	public String getFp() {
		return fp;
	}

	/**
	 * @param fp the fp to set
	 */
	public void setFp(String fp) {
		this.fp = fp;
	}

	/**
	 * @return the ft
	 */
	public String getFt() {
		return ft;
	}

	/**
	 * @param ft the ft to set
	 */
	public void setFt(String ft) {
		this.ft = ft;
	}

	/**
	 * @return the fs
	 */
	public String getFs() {
		return fs;
	}

	/**
	 * @param fs the fs to set
	 */
	public void setFs(String fs) {
		// add sends this as "filesize" exactly as stored.
		this.fs = fs;
	}

	/**
	 * @return the replies
	 */
	public int getReplies() {
		return replies;
	}

	/**
	 * @param replies the replies to set
	 */
	public void setReplies(int replies) {
		this.replies = replies;
	}

	/**
	 * @return the remind
	 */
	public RemindInfo getRemind() {
		return remind;
	}

	/**
	 * @param remind the remind to set
	 */
	public void setRemind(RemindInfo remind) {
		// add rejects a reminder whose time is earlier than the current moment, and the local
		// table keeps only that time.
		this.remind = remind;
	}

	/**
	 * @return the totalnum
	 */
	public int getTotalnum() {
		return totalnum;
	}

	/**
	 * @param totalnum the totalnum to set
	 */
	public void setTotalnum(int totalnum) {
		// Holds the server's total only on the instance that ran parseString2EventList, not on the
		// listed events.
		this.totalnum = totalnum;
	}
	
	/**
     * @return the repeattype
     */
    public RepeatType getRepeattype() {
        return repeattype;
    }

    /**
     * @param repeattype the repeattype to set
     */
    public void setRepeattype(RepeatType repeattype) {
        // Must not be null when add or add(Event) runs, since both call value() on it.
        this.repeattype = repeattype;
    }

    /**
     * @return the repeatid
     */
    public UUID getRepeatid() {
        return repeatid;
    }

    /**
     * @param repeatid the repeatid to set
     */
    public void setRepeatid(UUID repeatid) {
        this.repeatid = repeatid;
    }

    /**
     * @return the repeattime
     */
    public Date getRepeattime() {
        return repeattime;
    }

    /**
     * @param repeattime the repeattime to set
     */
    public void setRepeattime(Date repeattime) {
        // Required by add whenever repeattype is not No.
        this.repeattime = repeattime;
    }
    
    /**
     * @return the repeatDeleteType
     */
    public RepeatDeleteType getRepeatDeleteType() {
        return repeatDeleteType;
    }

    /**
     * @param repeatDeleteType the repeatDeleteType to set
     */
    public void setRepeatDeleteType(RepeatDeleteType repeatDeleteType) {
        // Only delete(listener) reads this; set it before that call to change the scope of the
        // deletion.
        this.repeatDeleteType = repeatDeleteType;
    }

    /**
     * @return the atuids
     */
    public String getAtuids() {
        return atuids;
    }

    /**
     * @param atuids the atuids to set
     */
    public void setAtuids(String atuids) {
        // add refuses the event while this is null or empty.
        this.atuids = atuids;
    }

    /**
     * @return the lastbrowsetime
     */
    public Date getLastbrowsetime() {
        return lastbrowsetime;
    }

    /**
     * @param lastbrowsetime the lastbrowsetime to set
     */
    public void setLastbrowsetime(Date lastbrowsetime) {
        // Filled by parseString2Event and findOne, and stored by add(Event) as epoch seconds.
        this.lastbrowsetime = lastbrowsetime;
    }
}
