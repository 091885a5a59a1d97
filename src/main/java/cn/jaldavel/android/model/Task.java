/*
 * Keeps a task record in step with a remote task service and with a local SQLite table named
 * tb_task. Each network method builds name/value parameters and sends them through an OAuth-signed
 * asynchronous request. The raw reply Bundle is turned into a result Bundle holding "issuccess",
 * "data" and sometimes "errorcode", which goes to the caller's listener. List replies are parsed
 * by parseString2TaskList and single-task replies by parseString2TaskInfo; these report failures
 * through _errorcode and lastErrorMsg, which the callbacks read right after parsing. getTaskDetail
 * also caches the fetched task with save, which uses the table methods; those need the helper that
 * only the Task(Context) constructor creates.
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
import cn.jaldavel.android.util.oauth.OauthUtil.RequestAPICallbackListener;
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
 * 协作任务
 *
 */
public class Task extends EntityBase
{   
	/**
	 * Task objects are put into result Bundles with putSerializable, both singly and inside an
	 * ArrayList, so this fixed id belongs to their serialized form.
	 */
	private static final long serialVersionUID = -4011453712570677184L;
	
	/**
     * 数据库操作SQLite对象
     */
    private SQLiteDatabase db;
    
    /**
     * 数据库操作辅助对象
     */
    private DBOperHelper helper;
    
	/**
	 * 主键
	 */
	private UUID id;
	
	/**
	 * 标题
	 */
	private String title = "";

	/**
	 * 开始时间
	 */
	private Date start;
	
	/**
	 * 结束时间
	 */
	private Date end;
	
	/**
	 * 创建时间
	 */
	private Date ctime;
	
    /**
     * 任务状态
     */
    private int status;

	/**
	 * 创建任务的用户
	 */
	private UUID uid;
	
    /**
     * 用户名称
     */
    private String un = "";
    
    /**
     * 用户头像
     */
    private String ul = "";
    
    /**
     * 描写
     */
    private String text = "";
    
    /**
     * 任务的提醒时间
     */
    private Date time;
    
    /**
     * 所在的分组id
	 */
	private UUID gid;
	
	/**
	 * 分组类型
	 */
	private int gt;
	
	/**
	 * 分组名称
	 */
	private String gn = "";
	
	/**
	 * 是否公开
	 */
	private Boolean ispublic;
	
	/**
	 * 是否重要
	 */
	private boolean isimportant;
	
	/**
	 * 回复时间
	 */
	private Date lasttime;
	
	/**
	 * 文件的id
	 */
	private UUID fid;

	/**
	 * 文件名称
	 */
	private String fn = "";

	/**
	 * 文件路径
	 */
	private String fp = "";

	/**
	 * 上传时间
	 */
	private String ft = "";

	/**
	 * 文件大小
	 */
	private String fs = "";

    /**
     * 任务的接收者UUID
     */
    private UUID tuid;
    
    /**
     * 任务的接收者名称
     */
    private String tun = "";
    
    /**
     * 任务的接收者头像
     */
    private String tul = "";

	/**
	 * 总回复数
	 */
	private int replies;
	
	/**
	 * 提醒
	 */
	private RemindInfo remind;
	
	/**
	 * 完成度
	 */
	private int progress = 0;
	/**
	 * 重复提醒周期
	 */
	private RepeatType repeattype = RepeatType.No;
	
	/**
	 * 重复提醒截止日期
	 */
	private Date repeattime;
	
	
    /**
     * 重复任务的删除方式
     */
	private RepeatDeleteType repeatDeleteType = RepeatDeleteType.OnlyThis;
	
    /**
     * 重复任务id
     */
	private UUID repeatid;
	
	/**
	 * @人员
	 */
	private String atuids = "";
	
	/**
	 * 任务的最后浏览时间
	 */
	private Date lastbrowsetime;
	/**
	 * 总数
	 */
	private int totalnum;
    
    /**
     * Leaves helper null. The table methods then fail inside their try blocks and return false or
     * null; the parsers build their results with this constructor.
     */
    public Task() {
    	
    }
    
    /**
     * The only constructor that creates a DBOperHelper. Only instances built with a Context can
     * use add(Task), delete(UUID), isExist, findOne, clear, updateByField and the caching step of
     * getTaskDetail.
     */
    public Task(Context context) {
    	helper = new DBOperHelper(context);
    }
    
    /**
     * Sets only the id, which delete, getTaskDetail, updateStatus and update send as "taskid".
     * helper stays null, so getTaskDetail's caching step fails on such an instance and the failure
     * is only logged.
     */
    public Task(UUID pid) {
    	this.id = pid;
    }
    
    /**
     * 获取个人任务列表
     * @param thispage 当前页
     * @param pagesize 页面大小
     * @param enterpriseid 企业id
     * @param taskstatus 任务状态
     * @param userid 用户id
     * @param ordertype 排序类型
     * @param listener 回调的监听器
     */
    public void getTaskList(int thispage, int pagesize, UUID enterpriseid,
    		int taskstatus, UUID userid, int ordertype, final RequestCallbackListener listener) {
    	// Paging, status and order values go out as decimal strings. enterpriseid is required
    	// because toString is called on it directly; userid is added only when
    	// GlobalUtil.isUUIDNull returns false for it.
    	List<BasicNameValuePair> parmeters = new ArrayList<BasicNameValuePair>();
    	parmeters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
    	parmeters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
    	parmeters.add(new BasicNameValuePair("taskstatus", String.valueOf(taskstatus)));
    	parmeters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype)));
    	parmeters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
    	if (!GlobalUtil.isUUIDNull(userid)) {
    		parmeters.add(new BasicNameValuePair("userid", userid.toString()));
    	}
    	
		// Each request builds a fresh OauthUtil from the consumer key pair and the access token
		// and secret that CommonSource holds at call time, so a changed token is used from the
		// next request on.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	// The request runs asynchronously: this method returns at once, and the listener is called
    	// later from the callback below.
    	oauth.requestAPIAsync("https://api.taskhub.example/user/tasks.ashx", HttpMethodType.GET, parmeters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				// Maps the raw reply to the caller's Bundle in four cases. No reply Bundle gives a
				// "no response" message; an empty or missing body gives a "no result" message. A
				// reply flagged as failed passes its text and its "errorcode" (0 when absent)
				// through. A successful reply is parsed and gives either the task list or the
				// parser's error code and message.
				Bundle bundle = (Bundle) obj;
				Bundle callbackbBundle = new Bundle();
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false);
					callbackbBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0 ) {
						// The body bytes are decoded with the platform default charset.
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							// Besides returning the list, parseString2TaskList sets totalnum on
							// this instance, so the caller can read getTotalnum from the same
							// object that made the request.
							ArrayList<Task> tasks = parseString2TaskList(data);
							// A null list means parsing failed. When the cause was an exception,
							// the parser updates only lastErrorMsg, so the code sent here is
							// whatever _errorcode last held.
							if (tasks == null) {
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putInt("errorcode", _errorcode);
								callbackbBundle.putString("data", lastErrorMsg);
							}
							else {
								callbackbBundle.putBoolean("issuccess", true);
								// On success "data" holds an ArrayList<Task>, which is empty when
								// the server sent an empty array.
								callbackbBundle.putSerializable("data", tasks);
							}
						}
						else {
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackbBundle.putString("data", data);
						}
					}
					else {
						callbackbBundle.putBoolean("issuccess", false);
						callbackbBundle.putString("data", "请求无返回结果");
					}	
				}
				// Every branch above falls through to this single call, so the listener hears once
				// for each reply the request layer delivers.
				listener.callBack(callbackbBundle);
			}
		});
    }
    
    /**
     * 获取项目任务列表
     * @param thispage 当前页
     * @param pagesize 分页大小
     * @param type 任务类型
     * @param projectid 项目id
     * @param ordertype 排序类型
     * @param listener 回调监听器
     */
    public void getProjectTaskList(int thispage, int pagesize, int type,
    		UUID projectid, int ordertype, final RequestCallbackListener listener) {
    	// Same flow as getTaskList, scoped to a project. "type" takes the place of the status
    	// filter, and projectid is required because toString is called on it directly.
    	List<BasicNameValuePair> parmeters = new ArrayList<BasicNameValuePair>();
    	parmeters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
    	parmeters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
    	parmeters.add(new BasicNameValuePair("type", String.valueOf(type)));
    	parmeters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype)));
    	parmeters.add(new BasicNameValuePair("projectid", projectid.toString()));
    	
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	// Reply handling matches getTaskList, including parseString2TaskList setting totalnum on
    	// this instance.
    	oauth.requestAPIAsync("https://api.taskhub.example/project/tasks.ashx", HttpMethodType.GET, parmeters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				Bundle callbackbBundle = new Bundle();
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false);
					callbackbBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0) {
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Task> tasks = parseString2TaskList(data);
							if (tasks == null) {
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putInt("errorcode", _errorcode);
								callbackbBundle.putString("data", lastErrorMsg);
							}
							else {
								callbackbBundle.putBoolean("issuccess", true);
								callbackbBundle.putSerializable("data", tasks);
							}
						}
						else {
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putString("data", data);
						}
					}
					else {
						callbackbBundle.putBoolean("issuccess", false);
						callbackbBundle.putString("data", "请求无返回结果");
					}
				}
				listener.callBack(callbackbBundle);
			}
		});
    }
    
    /**
     * 获取用户某个团队的工作内容
     * @param thispage 当前页
     * @param pagesize 页面大小
     * @param type 类型
     * @param teamid 团队id
     * @param ordertype 排序类型
     * @param listener 回调监听器
     */
    public void getTeamTaskList(int thispage, int pagesize, int type, UUID teamid,
    		int ordertype, final RequestCallbackListener listener) {
    	// Team-scoped variant: teamid is required and "type" filters the content. The request and
    	// the four reply cases match getProjectTaskList.
    	List<BasicNameValuePair> parmeters = new ArrayList<BasicNameValuePair>();
    	parmeters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
    	parmeters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
    	parmeters.add(new BasicNameValuePair("type", String.valueOf(type)));
    	parmeters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype)));
    	parmeters.add(new BasicNameValuePair("teamid", teamid.toString()));
    	
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	// Successful replies go through parseString2TaskList, so the team endpoint must return
    	// items with the same required "id" and "uid" keys.
    	oauth.requestAPIAsync("https://api.taskhub.example/team/tasks.ashx", HttpMethodType.GET, parmeters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				Bundle callbackbBundle = new Bundle();
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false);
					callbackbBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0) {
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Task> tasks = parseString2TaskList(data);
							if (tasks == null) {
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putInt("errorcode", _errorcode);
								callbackbBundle.putString("data", lastErrorMsg);
							}
							else {
								callbackbBundle.putBoolean("issuccess", true);
								callbackbBundle.putSerializable("data", tasks);
							}
						}
						else {
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putString("data", data);
						}
					}
					else {
						callbackbBundle.putBoolean("issuccess", false);
						callbackbBundle.putString("data", "请求无返回结果");
					}
				}
				listener.callBack(callbackbBundle);
			}
		});
    }
    
    /**
     * 获取重复任务列表
     * @param userid 用户id
     * @param projectid 项目id
     * @param listener 回调监听器
     */
    public void getRepeatTaskList(UUID userid, UUID projectid, final RequestCallbackListener listener) {
    	// Both filters are optional; projectid goes out under the key "teamgroupid". With neither
    	// set, the request carries no parameters at all.
    	List<BasicNameValuePair> parmeters = new ArrayList<BasicNameValuePair>();
		if (!GlobalUtil.isUUIDNull(userid)) {
			parmeters.add(new BasicNameValuePair("userid", userid.toString()));
		}
		if (!GlobalUtil.isUUIDNull(projectid)) {
			parmeters.add(new BasicNameValuePair("teamgroupid", projectid.toString()));
		}
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	// Repeat tasks are parsed by the same list parser, so any item with a repeattype other
    	// than No must carry "repeattime" or the whole list fails.
    	oauth.requestAPIAsync("https://api.taskhub.example/user/repeattask.ashx", HttpMethodType.GET, parmeters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				Bundle callbackbBundle = new Bundle();
				if (bundle == null) {
					callbackbBundle.putBoolean("issuccess", false);
					callbackbBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0) {
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							ArrayList<Task> tasks = parseString2TaskList(data);
							if (tasks == null) {
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putInt("errorcode", _errorcode);
								callbackbBundle.putString("data", lastErrorMsg);
							}
							else {
								callbackbBundle.putBoolean("issuccess", true);
								callbackbBundle.putSerializable("data", tasks);
							}
						}
						else {
							callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putString("data", data);
						}
					}
					else {
						callbackbBundle.putBoolean("issuccess", false);
						callbackbBundle.putString("data", "请求无返回结果");
					}
				}
				listener.callBack(callbackbBundle);
			}
		});
    }
    
   /**
    * Parses a list reply of the form {"issuccess", "data": [...], "totalnum"}. Returns null on
    * empty input and on a reply flagged unsuccessful, where _errorcode and lastErrorMsg come from
    * its "errorcode" and "data". Also returns null on any exception, where lastErrorMsg becomes
    * the exception text, so one bad item discards the whole list.
    */
   private ArrayList<Task> parseString2TaskList(final String jsonString) {
	   ArrayList<Task> taskList = null;
	   if (TextUtils.isEmpty(jsonString)) {
		   return taskList;
	   }
	   try {
		  JSONObject jsonObj = new JSONObject(jsonString);
		  if (jsonObj.getBoolean("issuccess")) {
			  taskList = new ArrayList<Task>();
			  JSONArray taskArray = jsonObj.getJSONArray("data");
			  if (taskArray != null) {
				  // The DateFormat from getDateInstance is cast to SimpleDateFormat and given an
				  // explicit pattern below, so the pattern decides the accepted text while the
				  // default locale still applies.
				  SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
				  String totalnumstr;
				  // totalnum is read as text and converted with Integer.valueOf: a missing key
				  // gives 0, and a non-numeric value throws and fails the whole parse. The count
				  // is stored on this instance, not on the items.
				  if(jsonObj.has("totalnum")){
					  totalnumstr =  jsonObj.getString("totalnum");
				  }else{
					  totalnumstr = "0";
				  }
				  this.totalnum = Integer.valueOf(totalnumstr);
				  for (int i = 0; i < taskArray.length(); i++) {
					  Task task = new Task();
					  JSONObject jo = taskArray.getJSONObject(i);
					  // "id" is required in every item: getString throws when it is absent and
					  // UUID.fromString throws on malformed text, and either failure drops the
					  // list.
					  task.setId(UUID.fromString(jo.getString("id")));
					  task.setTitle(jo.has("title") ? jo.getString("title") : "");
					  task.setStatus(jo.has("status") ? jo.getInt("status") : 0);
					  
					  String gid = jo.has("gid") ? jo.getString("gid") : "";
					  // An empty gid, or one equal to the all-zero UUID text, leaves the item's
					  // group id null.
					  if (!TextUtils.isEmpty(gid) && !gid.equals("00000000-0000-0000-0000-000000000000")) {
						  task.setGid(UUID.fromString(gid));
					  }
					  
					  task.setGn(jo.has("gn") ? jo.getString("gn") : "");
					  
					  // gt is first read as text to test for presence and emptiness, then read
					  // again as an int; a non-numeric gt throws and fails the parse.
					  String gt = jo.has("gt") ? jo.getString("gt") : "";
					  if (!TextUtils.isEmpty(gt)) {
						  task.setGt(jo.getInt("gt"));
					  }
					  
					  // Item dates must use the slash-separated pattern with seconds. The
					  // dash-separated form that add sends would fail to parse here and drop the
					  // list.
					  sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
					  if (jo.has("start") && !TextUtils.isEmpty(jo.getString("start"))) {
						  task.setStart(sdf.parse(jo.getString("start")));
					  }
					  
					  if (jo.has("end") && !TextUtils.isEmpty(jo.getString("end"))) {
						  task.setEnd(sdf.parse(jo.getString("end")));
					  }
					  
					  // ctime is optional: a missing or empty value leaves the creation time null.
					  String ctime = jo.has("ctime") ? jo.getString("ctime") : "";
					  if (ctime != null && ctime.length() > 0) {
					      task.setCtime(sdf.parse(ctime));
					  }
					  if (jo.has("time") && !TextUtils.isEmpty(jo.getString("time"))) {
						  task.setTime(sdf.parse(jo.getString("time")));
					  }
					  
					  //解析重复性任务
					  RepeatType tempRepeatType = RepeatType.valueOf(jo.has("repeattype") ? jo.getInt("repeattype") : 0);
					  task.setRepeattype(tempRepeatType);
					  // Any repeattype other than No makes "repeattime" mandatory here, since
					  // getString throws when it is absent. Unlike parseString2TaskInfo, list
					  // items never read repeatid.
					  if (tempRepeatType != RepeatType.No) {
						  task.setRepeattime(sdf.parse(jo.getString("repeattime")));
					  }
					  
					  // A missing ispublic defaults to false, so items built here never carry a
					  // null ispublic.
					  task.setIspublic(jo.has("ispublic") ? jo.getBoolean("ispublic") : false);
					  // "uid" is required in list items, with the same failure rule as "id".
					  task.setUid(UUID.fromString(jo.getString("uid")));
					  
					  task.setUn(jo.has("un") ? jo.getString("un") : "");
					  task.setUl(jo.has("ul") ? jo.getString("ul") : "");
					  
					  // The receiver's name and avatar are copied only when tuid is present and
					  // not the all-zero UUID text. Otherwise tuid, tun and tul keep their
					  // defaults: null, "" and "".
					  String tuid = jo.has("tuid") ? jo.getString("tuid") : "";
					  if (tuid != null && tuid.length() > 0
							  && !tuid.equals("00000000-0000-0000-0000-000000000000")) {
						  task.setTuid(UUID.fromString(tuid));
						  task.setTun(jo.has("tun") ? jo.getString("tun") : "");
						  task.setTul(jo.has("tul") ? jo.getString("tul") : "");
					  }
					  
					  // progress is read as text and converted with Integer.valueOf. For example
					  // "75" gives 75, while "75.5" throws and drops the list.
					  String progress = jo.has("progress") ? jo.getString("progress") : "";
					  if (!TextUtils.isEmpty(progress)) {
						  task.setProgress(Integer.valueOf(progress));
					  }
					  
					  // Fields not read for list items, such as text, the file fields, replies,
					  // lasttime, remind, repeatid, isimportant, atuids and lastbrowsetime, keep
					  // their defaults; parseString2TaskInfo reads them.
					  taskList.add(task);
				  }
			  }
			  else {
				  // Reached only when taskArray is null. The empty list made above is still
				  // returned, so the caller sees success with no items even though lastErrorMsg is
				  // set.
				  lastErrorMsg = "未能解析出data";
			  }
		}
		else {
			  // A missing "errorcode" makes getInt throw, and the catch below records that
			  // exception instead of the server's message.
			  _errorcode = jsonObj.getInt("errorcode");
			  lastErrorMsg = jsonObj.getString("data");
		}
	} catch (Exception e) {
		// Every failure lands here, whether from JSON, date or number parsing. _errorcode is left
		// unchanged.
		lastErrorMsg = e.toString();
		taskList = null;
	}
	   return taskList;
   }
   
   /**
    * Parses a single-task reply whose "data" is an object and returns null in the same cases as
    * parseString2TaskList. It is more lenient: id, uid and the repeat fields are optional. It also
    * reads the description, file, reply-count, importance, mention and last-browse fields and the
    * reminder.
    */
   private Task parseString2TaskInfo(final String jsonString) {
	   Task task = null;
	   if (TextUtils.isEmpty(jsonString)) {
		   return task;
	   }
	   try {
		JSONObject jsonObj = new JSONObject(jsonString);
		// A reply flagged unsuccessful sets _errorcode and lastErrorMsg from its "errorcode" and
		// "data" and leaves task null.
		if (jsonObj.getBoolean("issuccess")) {
			JSONObject jo =	jsonObj.getJSONObject("data");
			if (jo != null) {
				SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
				task = new Task();
				
				String id = jo.has("id") ? jo.getString("id") : "";
				if (!TextUtils.isEmpty(id)) {
					task.setId(UUID.fromString(id));
				}

				task.setTitle(jo.has("title") ? jo.getString("title") : "");
				task.setStatus(jo.has("status") ? jo.getInt("status") : 0);
				
				String gid = jo.has("gid") ? jo.getString("gid") : "";
				if (!TextUtils.isEmpty(gid) && !gid.equals("00000000-0000-0000-0000-000000000000")) {
					task.setGid(UUID.fromString(gid));
				}
				
				task.setGn(jo.has("gn") ? jo.getString("gn") : "");
				
				String gt = jo.has("gt") ? jo.getString("gt") : "";
				if (!TextUtils.isEmpty(gt)) {
					task.setGt(jo.getInt("gt"));
				}
				
				// The same slash-separated pattern with seconds applies to start, end, ctime,
				// time, lastbrowsetime, lasttime and repeattime below.
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				if (jo.has("start") && !TextUtils.isEmpty(jo.getString("start"))) {
					task.setStart(sdf.parse(jo.getString("start")));
				}
				
				if (jo.has("end") && !TextUtils.isEmpty(jo.getString("end"))) {
					task.setEnd(sdf.parse(jo.getString("end")));
				}
				
				String ctime = jo.has("ctime") ? jo.getString("ctime") : "";
				if (!TextUtils.isEmpty(ctime)) {
					task.setCtime(sdf.parse(ctime));
				}
				
				String timeString = jo.has("time") ? jo.getString("time") : "";
				if (!TextUtils.isEmpty(timeString)) {
					task.setTime(sdf.parse(jo.getString("time")));
				}
				
				// lastbrowsetime is read only by this parser and by findOne; list items never
				// carry it.
				String lastbrowsetimeString = jo.has("lastbrowsetime") ? jo.getString("lastbrowsetime") : "";
				if (TextUtils.isEmpty(lastbrowsetimeString)) {
					task.setLastbrowsetime(null);
				}else{
					task.setLastbrowsetime(sdf.parse(lastbrowsetimeString));
				}
				
				task.setIspublic(jo.has("ispublic") ? jo.getBoolean("ispublic") : false);

				String uid = jo.has("uid") ? jo.getString("uid") : "";
				if (!TextUtils.isEmpty(uid)) {
					task.setUid(UUID.fromString(uid));
				}
				
				task.setUn(jo.has("un") ? jo.getString("un") : "");
				task.setUl(jo.has("ul") ? jo.getString("ul") : "");
				
				// tun and tul are copied whatever tuid holds, unlike the list parser, which ties
				// them to a usable tuid.
				String tuid = jo.has("tuid") ? jo.getString("tuid") : "";
				if (tuid != null && tuid.length() > 0
						&& !tuid.equals("00000000-0000-0000-0000-000000000000")) {
					task.setTuid(UUID.fromString(tuid));
				}
				task.setTun(jo.has("tun") ? jo.getString("tun") : "");
				task.setTul(jo.has("tul") ? jo.getString("tul") : "");
				task.setText(jo.has("text") ? jo.getString("text") : "");
				
				task.setIsimportant(jo.has("isimportant") ? jo.getBoolean("isimportant") : false);
				
				String lasttime = jo.has("lasttime") ? jo.getString("lasttime") : "";
				if (lasttime != null && lasttime.length() > 0) {
					task.setLasttime(sdf.parse(lasttime));
				}
				
				// The fid rule matches gid's. The file name, path, upload time and size are kept
				// as plain strings without conversion.
				String fid = jo.has("fid") ? jo.getString("fid") : "";
				if (fid != null && fid.length() > 0
						&& !fid.equals("00000000-0000-0000-0000-000000000000")) {
					task.setFid(UUID.fromString(fid));
				}
				task.setFn(jo.has("fn") ? jo.getString("fn") : "");
				task.setFp(jo.has("fp") ? jo.getString("fp") : "");
				task.setFt(jo.has("ft") ? jo.getString("ft") : "");
				task.setFs(jo.has("fs") ? jo.getString("fs") : "");
				// replies must be an integer when present, since getInt throws otherwise and the
				// task is discarded.
				task.setReplies(jo.has("replies") ? jo.getInt("replies") : 0);
				task.setAtuids(jo.has("atuids") ? jo.getString("atuids") : "");
				
				String progress = jo.has("progress") ? jo.getString("progress") : "";
				if (!TextUtils.isEmpty(progress)) {
					task.setProgress(Integer.valueOf(progress));
				}
				
				//解析重复性任务
				RepeatType tempRepeatType = RepeatType.valueOf(jo.has("repeattype") ? jo.getInt("repeattype") : 0);
				task.setRepeattype(tempRepeatType);
				// For a repeating task, repeatid and repeattime are both optional here, whereas
				// the list parser requires repeattime.
				if (tempRepeatType != RepeatType.No) {
					String repeatid = jo.has("repeatid") ? jo.getString("repeatid") : "";
					if (!TextUtils.isEmpty(repeatid)) {
						task.setRepeatid(UUID.fromString(repeatid));
					}
					
					String repeattime = jo.has("repeattime") ? jo.getString("repeattime") : "";
					if (!TextUtils.isEmpty(repeattime)) {
						task.setRepeattime(sdf.parse(repeattime));
					}
				}
				
                // The reminder is read from the top-level reply object, beside "data", not from
                // inside the task object. It is built only when it has a non-empty "id".
                JSONObject remindObj = jsonObj.has("remind") ? jsonObj.getJSONObject("remind") : null;			
			    if (remindObj != null && remindObj.has("id") && remindObj.getString("id") != null && remindObj.getString("id").length() != 0)
		        {
			        RemindInfo remindInfo = new RemindInfo();
			        remindInfo.setId(UUID.fromString(remindObj.getString("id")));
			        // Reminder times use a dash-separated pattern without seconds. The switch
			        // happens only after every task date has been parsed, so moving it earlier
			        // would make those parses fail.
			        sdf.applyPattern("yyyy-MM-dd HH:mm");
			        // A reminder with an id but no "time" throws here, and the whole task is
			        // discarded.
			        remindInfo.setTime(sdf.parse(remindObj.getString("time")));
			        task.setRemind(remindInfo);
		        }
			}
			else {
				lastErrorMsg = "未能解析出data";
			}
		}
		else {
			_errorcode = jsonObj.getInt("errorcode");
			lastErrorMsg = jsonObj.getString("data");
		}
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			task = null;
		}
	   return task;
   }
    
    /**
     * 添加任务
     * @param enterpriseid 企业id
     * @param listener 回调的监听器
     */
    public void add(UUID enterpriseid, final RequestCallbackListener listener) {
    	// Runs the checks below in order and stops at the first failure. On failure it calls the
    	// listener at once with issuccess false and a message, and sends no request. When all
    	// checks pass the task is posted, and the listener later receives the created task parsed
    	// by parseString2TaskInfo.
    	Bundle callbackBundle;
    	if (title == null || title.trim().length() == 0) {
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "任务名称不能为空。");
			listener.callBack(callbackBundle);
		}else if (title.trim().length() > 50){
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "任务名称不能超过50字。");
			listener.callBack(callbackBundle);
		} else if (end.before(start)) { //用户选择的结束时间不能小于开始时间
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "结束时间不能小于开始时间。");
			listener.callBack(callbackBundle);
		} else if (GlobalUtil.getTextCount(text.trim()) > 600){
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "任务描述不能超过300个汉字。");
			listener.callBack(callbackBundle);
		} else if (remind != null && remind.getTime().before(new Date())){
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "提醒时间不能小于当前时间。");
			listener.callBack(callbackBundle);
		}else if (repeattype != RepeatType.No && repeattime == null) {
			callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", "请选择周期截止日期。");
			listener.callBack(callbackBundle);
		} else {
	    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			// Outgoing dates use the dash-separated pattern with seconds, unlike the slash form
			// the parsers expect in replies. This one formatter serves repeattime, start, end and
			// the reminder time.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
			sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
	    	parameters.add(new BasicNameValuePair("repeattype", String.valueOf(repeattype.value())));
	    	if (repeattype != RepeatType.No) {
				parameters.add(new BasicNameValuePair("repeattime", sdf.format(repeattime)));
			}
			// ispublic is sent as 1 or 0 and must be set before calling, because the Boolean is
			// unboxed here.
			parameters.add(new BasicNameValuePair("ispublic", String.valueOf(ispublic ? 1 : 0)));
			parameters.add(new BasicNameValuePair("title", title));
			parameters.add(new BasicNameValuePair("start", sdf.format(start)));
			parameters.add(new BasicNameValuePair("end", sdf.format(end)));
			// atuids is sent as one string only when non-empty. The receiver that follows is tuid,
			// or the current user's id from User.getInstance() when GlobalUtil.isUUIDNull(tuid) is
			// true.
			if (!TextUtils.isEmpty(atuids)) {
				parameters.add(new BasicNameValuePair("atuids", atuids.toString()));
			}
			//添加接收人
			parameters.add(new BasicNameValuePair("receiveid", (GlobalUtil.isUUIDNull(tuid) ? User.getInstance().getId() : tuid).toString()));
			//添加上传文件
			if (!GlobalUtil.isUUIDNull(fid)) {
				// The file id, name and size go together only when a file id is present; fp and ft
				// are not sent.
				parameters.add(new BasicNameValuePair("fileid", fid.toString()));
				parameters.add(new BasicNameValuePair("filename", fn));
				parameters.add(new BasicNameValuePair("filesize", fs));
			}
			
			// The group type is sent only alongside a group id, so gt alone has no effect.
			if (!GlobalUtil.isUUIDNull(gid)) {
				parameters.add(new BasicNameValuePair("groupid", gid.toString()));
				parameters.add(new BasicNameValuePair("grouptype", String.valueOf(gt)));
			}
			if (text != null && text.length() >0 )
			{
				parameters.add(new BasicNameValuePair("description", text));
			}
			// Only the reminder's time is sent, formatted with the same pattern; its id is not.
			if (remind != null && remind.getTime() != null) {
				parameters.add(new BasicNameValuePair("time", sdf.format(remind.getTime())));
			}
			
			OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
					new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
			// The reply is a single task, handled like getTaskDetail's reply except that nothing
			// is cached locally.
			oauth.requestAPIAsync("https://api.taskhub.example/task/add.ashx", HttpMethodType.POST, parameters, new RequestAPICallbackListener() {
				
				@Override
				public void callBack(Object obj) {
					Bundle bundle = (Bundle) obj;
					Bundle callbackBundle = new Bundle();
					if (bundle == null) {
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无响应");
					}
					else {
						byte[] datas = bundle.getByteArray("data");
						if (datas != null && datas.length != 0) {
							String data = new String(datas);
							if (bundle.getBoolean("issuccess")) {
								Task task = parseString2TaskInfo(data);
								if (task == null) {
									callbackBundle.putBoolean("issuccess", false);
									callbackBundle.putInt("errorcode", _errorcode);
									callbackBundle.putString("data", lastErrorMsg);
								}
								else {
									callbackBundle.putBoolean("issuccess", true);
									callbackBundle.putSerializable("data", task);
								}
							}
							else {
								callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", data);
							}
						}
						else {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无返回结果");
						}
					}
					listener.callBack(callbackBundle);
				}
			});
		}
    }
    
    /**
     * 删除任务
     * @param listener 回调监听器
     */
    public void delete(final RequestCallbackListener listener) {
    	// Deletes this task on the server by id. "type" carries repeatDeleteType's value, which is
    	// OnlyThis unless setRepeatDeleteType was called first.
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("taskid", id.toString()));
    	parameters.add(new BasicNameValuePair("type", String.valueOf(repeatDeleteType.value())));
    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	oauth.requestAPIAsync("https://api.taskhub.example/task/delete.ashx", HttpMethodType.POST, parameters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				// Task.this names the enclosing task explicitly from inside the anonymous
				// listener. The reply handling is shared with updateStatus through callback(obj,
				// listener).
				Task.this.callback(obj, listener);
			}
		});
    }
    
    /**
     * 获取某个任务详细信息
     * @param listener 回调监听器
     */
    public void getTaskDetail(final RequestCallbackListener listener) {
    	// Requires id. This is the only network method whose success also writes to the local
    	// table.
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("taskid", id.toString()));
    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	oauth.requestAPIAsync("https://api.taskhub.example/task/info.ashx", HttpMethodType.GET, parameters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();
				if (bundle == null) {
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0) {
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							Task task = parseString2TaskInfo(data);
							if (task == null) {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", lastErrorMsg);
							}
							else {
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", task);
								// The task is cached through save after the result Bundle is
								// filled and before the listener runs. A caching failure is only
								// logged by the table methods and does not change the reported
								// success.
								save(task);
							}
						}
						else {
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", data);
						}
					}
					else {
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					}
				}
				listener.callBack(callbackBundle);
			}
		});
    }
    
    /**
     * 更新某个任务的状态
     * @param status 任务状态
     * @param listener 回调监听器
     */
    public void updateStatus(int status, final RequestCallbackListener listener) {
    	// Sends the given status without touching this object's status field, so the local copy
    	// changes only if the caller sets it.
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("taskid", id.toString()));
    	parameters.add(new BasicNameValuePair("status", String.valueOf(status)));
    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	oauth.requestAPIAsync("https://api.taskhub.example/task/status.ashx", HttpMethodType.POST, parameters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Task.this.callback(obj, listener);
			}
		});
    }
    
    /**
     * 更新某个任务的信息
     * @param type 更新任务的类型
     * @param value 更新任务的新值
     * @param isrepeat 是否同时操作所属重复任务
     * @param lastreplytime 阅读的回复明细截止回复时间, 用于查询返回最后的更新回复列表
     * @param listener 回调监听器
     */
    public void update(int type, String value,
			int isrepeat, Date lastreplytime, final RequestCallbackListener listener) {
    	// Changes the aspect of the task selected by type and sends isrepeat as given. The reply
    	// is parsed as a list of replies, not as a task.
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("taskid", id.toString()));
    	parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
    	parameters.add(new BasicNameValuePair("isrepeat", String.valueOf(isrepeat)));
		if (!TextUtils.isEmpty(value)) {
			// value 先编码一次再作为参数传递
			parameters.add(new BasicNameValuePair("value",OAuthCommonUtil.encoded(value)));
		}
		// lastreplytime must be non-null, since format is called on it directly. It uses the
		// slash-separated pattern like the parsers, not the dash form used by add.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
    	parameters.add(new BasicNameValuePair("lastreplytime", sdf.format(lastreplytime)));
		
    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	oauth.requestAPIAsync("https://api.taskhub.example/task/update.ashx", HttpMethodType.POST, parameters, new RequestAPICallbackListener() {
			
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();
				if (bundle == null) {
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
				}
				else {
					byte[] datas = bundle.getByteArray("data");
					if (datas != null && datas.length != 0) {
						String data = new String(datas);
						if (bundle.getBoolean("issuccess")) {
							Reply tempReply = new Reply();
							// Reply.parseString2ReplyList receives this task's id. On failure the
							// message comes from tempReply, while the error code still comes from
							// this task's _errorcode.
							ArrayList<Reply> lists = tempReply.parseString2ReplyList(data, id);
							if (lists == null) {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", tempReply.lastErrorMsg);
							}
							else {
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", lists);
							}
						}
						else {
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", data);
						}
					}
					else {
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					}
				}
				listener.callBack(callbackBundle);
			}
		});
	}
    
    //---------------------------------下面是tb_task表中数据库操作的函数------------------------------/
    
    private void save(Task task){
    	// Replaces any cached row for the task's id by deleting and then inserting, which leaves
    	// one row for that id when both steps succeed. Each step opens and closes the database on
    	// its own, so the pair is not one transaction.
    	if(this.isExist(task.getId())){
    		this.delete(task.getId());
    	}
    	this.add(task);
    }
    
    /**
     * Inserts one row into tb_task and returns true only when insert yields a positive row id.
     * UUIDs become lower-case strings and null ones empty strings, dates become whole seconds with
     * 0 for null, and booleans become 1 or 0. For example, a start of 1,234,567 ms is stored as
     * 1234, and findOne turns it back into 1,234,000 ms, dropping the sub-second part.
     */
    public boolean add(Task task) {
    	boolean flag = false;
        try {
        	// db is an instance field that every table method reassigns and closes in finally
        	// together with helper, so each call works on a freshly opened database.
        	db = helper.getWritableDatabase();
        	ContentValues args = new ContentValues();
        	args.put("pid", GlobalUtil.isUUIDNull(task.getId()) ? "" : String.valueOf(task.getId()).toLowerCase(Locale.getDefault()));
			args.put("title", TextUtils.isEmpty(task.getTitle()) ? "" : task.getTitle());
			args.put("status", task.getStatus());
			args.put("gid", GlobalUtil.isUUIDNull(task.getGid()) ? "" : String.valueOf(task.getGid()).toLowerCase(Locale.getDefault()));
			args.put("gt", task.getGt());
			args.put("gn", TextUtils.isEmpty(task.getGn()) ? "" : task.getGn());
			args.put("start", task.getStart() == null ? 0 : task.getStart().getTime() / 1000);
			args.put("end", task.getEnd() == null ? 0 : task.getEnd().getTime() / 1000);
			args.put("ctime", task.getCtime() == null ? 0 : task.getCtime().getTime() / 1000);
			args.put("time", task.getTime() == null ? 0 : task.getTime().getTime() / 1000);
			// A null ispublic throws on unboxing, and the catch below turns that into a false
			// result.
			args.put("ispublic", task.getIspublic() ? 1 : 0);
			args.put("uid", GlobalUtil.isUUIDNull(task.getUid()) ? "" : String.valueOf(task.getUid()).toLowerCase(Locale.getDefault()));
			args.put("tuid", GlobalUtil.isUUIDNull(task.getTuid()) ? "" : String.valueOf(task.getTuid()).toLowerCase(Locale.getDefault()));
			args.put("text", TextUtils.isEmpty(task.getText()) ? "" : task.getText());
			args.put("fid", GlobalUtil.isUUIDNull(task.getFid()) ? "" : String.valueOf(task.getFid()).toLowerCase(Locale.getDefault()));
			args.put("fn", TextUtils.isEmpty(task.getFn()) ? "" : task.getFn());
			args.put("ft", TextUtils.isEmpty(task.getFt()) ? "" : task.getFt());
			args.put("fs", TextUtils.isEmpty(task.getFs()) ? "" : task.getFs());
			args.put("replies", task.getReplies());
			// Only the reminder's time is stored, in seconds. A reminder without a time is stored
			// as 0, the same as no reminder.
			args.put("remind", task.getRemind() == null ? 0 : (task.getRemind().getTime() == null ? 0 : (task.getRemind().getTime().getTime() / 1000)));
			args.put("lasttime", task.getLasttime() == null ? 0 : task.getLasttime().getTime() / 1000);
			args.put("lastbrowsetime", task.getLastbrowsetime() == null ? 0 : task.getLastbrowsetime().getTime() / 1000);
			args.put("progress", task.getProgress());
			args.put("repeattype", task.getRepeattype().value());
			args.put("repeattime", task.getRepeattime() == null ? 0 : task.getRepeattime().getTime() / 1000);
			args.put("repeatid", GlobalUtil.isUUIDNull(task.getRepeatid()) ? "" : String.valueOf(task.getRepeatid()).toLowerCase(Locale.getDefault()));
			// The row has no columns for fp, un, ul, tun, tul, isimportant or totalnum, so findOne
			// returns those at their defaults.
			args.put("atuids", TextUtils.isEmpty(task.getAtuids()) ? "" : task.getAtuids());
			
			// "pid" is passed as the null-column hack. insert returns -1 on failure, which leaves
			// flag false.
			if(db.insert("tb_task", "pid", args)>0){
				flag = true;
			}
		} catch (Exception e) {
			LogUtil.i("Task_add：" + e.toString());
			flag = false;
		}finally{
			if(db != null){
	    		db.close();
	    	}
		    if(helper != null){
	    		helper.close();
	    	}
		}
        return flag;
    }
    
    /**
     * An empty where clause makes SQLiteDatabase.delete remove every row. The result is true only
     * when at least one row went, so clearing an empty table returns false.
     */
    public boolean clear() {
    	boolean flag = false;
        try {
        	db = helper.getWritableDatabase();
        	if(db.delete("tb_task", "", null)>0){
				flag = true;
			}
		} catch (Exception e) {
			LogUtil.i("Task_clear：" + e.toString());
		}finally{
			if(db != null){
	    		db.close();
	    	}
		    if(helper != null){
	    		helper.close();
	    	}
		}
        return flag;
    }
    
    /**
     * Removes rows whose pid equals the lower-cased id, matching how add(Task) writes it. Returns
     * false when no row matched or on error; a null taskid becomes the text "null" and matches no
     * row written by add(Task), which stores "" for a null id.
     */
    public boolean delete(UUID taskid) {
    	boolean flag = false;
        try {
        	db = helper.getWritableDatabase();
        	String where = "pid=?";
			String[] whereValue ={ String.valueOf(taskid).toLowerCase(Locale.getDefault())}; 
			if(db.delete("tb_task", where, whereValue)>0){
				flag = true;
			}
		} catch (Exception e) {
			LogUtil.i("Task_delete" + e.toString());
			flag = false;
		}finally{
			if(db != null){
	    		db.close();
	    	}
		    if(helper != null){
	    		helper.close();
	    	}
		}
        return flag;
    }
    
    /**
     * Returns true when at least one row has this pid, and false on any exception, including a
     * null helper. Returning from inside try still runs finally, which closes cursor, db and
     * helper.
     */
    public boolean isExist(UUID taskid) {
    	Cursor cursor = null;
    	try {
        	db = helper.getReadableDatabase();
        	cursor = db.query("tb_task", 
    				new String[] { "*" }, "pid=?",
    				new String[] { String.valueOf(taskid).toLowerCase(Locale.getDefault()) }, null, null, null);
        	if(cursor.moveToNext()){
        		return true;
    		}else{
    			return false;
    		}
		} catch (Exception e) {
			LogUtil.i("Task_isExist：" + e.toString());
			return false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
	    		db.close();
	    	}
		    if(helper != null){
	    		helper.close();
	    	}
		}
    }
    
    /**
     * Rebuilds a Task from the first row whose pid matches. Returns null when no row matches or
     * when reading fails. A stored 0 means unset, mirroring how add(Task) writes null dates.
     */
    public Task findOne(UUID taskid) {
    	Task task = null;
    	Cursor cursor = null;
    	try {
        	db = helper.getReadableDatabase();
        	cursor = db.query("tb_task", 
    				new String[] { "*" }, "pid=?",
    				new String[] { String.valueOf(taskid).toLowerCase(Locale.getDefault()) }, null, null, null);
        	if(cursor.moveToNext()){
        		task = new Task();
        		
    			String pid = cursor.getString(cursor.getColumnIndex("pid"));
    			task.setId(TextUtils.isEmpty(pid) ? null : UUID.fromString(pid));
    			task.setTitle(cursor.getString(cursor.getColumnIndex("title")));
    			task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
    			
    			String gid = cursor.getString(cursor.getColumnIndex("gid"));
    			task.setGid(TextUtils.isEmpty(gid) ? null : UUID.fromString(gid));
    			task.setGt(cursor.getInt(cursor.getColumnIndex("gt")));
    			task.setGn(cursor.getString(cursor.getColumnIndex("gn")));
    			
    			// Seconds are read with getInt and multiplied by 1000L; the L keeps the product in
    			// long arithmetic. For example, 3,000,000 seconds gives 3,000,000,000 ms, which
    			// int arithmetic would overflow past 2,147,483,647.
    			int start = cursor.getInt(cursor.getColumnIndex("start"));
    			if(start == 0){
    				task.setStart(null);
    			}else{
    				task.setStart(new Date(start * 1000L));
    			}
    			
    			int end = cursor.getInt(cursor.getColumnIndex("end"));
    			if(end == 0){
    				task.setEnd(null);
    			}else{
    				task.setEnd(new Date(end * 1000L));
    			}
    			
    			int ctime = cursor.getInt(cursor.getColumnIndex("ctime"));
    			if(ctime == 0){
    				task.setCtime(null);
    			}else{
    				task.setCtime(new Date(ctime * 1000L));
    			}
    			
    			int lasttime = cursor.getInt(cursor.getColumnIndex("lasttime"));
    			if(lasttime == 0){
    				task.setLasttime(null);
    			}else{
    				task.setLasttime(new Date(lasttime * 1000L));
    			}
    			
    			int lastbrowsetime = cursor.getInt(cursor.getColumnIndex("lastbrowsetime"));
    			if(lastbrowsetime == 0){
    				task.setLastbrowsetime(null);
    			}else{
    				task.setLastbrowsetime(new Date(lastbrowsetime * 1000L));
    			}
    			
    			int time = cursor.getInt(cursor.getColumnIndex("time"));
    			if(time == 0){
    				task.setTime(null);
    			}else{
    				task.setTime(new Date(time * 1000L));
    			}
    			
    			// Only a stored 1 reads back as public; 0 or any other value gives false.
    			task.setIspublic(cursor.getInt(cursor.getColumnIndex("ispublic")) == 1);
    			
    			String uid = cursor.getString(cursor.getColumnIndex("uid"));
    			task.setUid(TextUtils.isEmpty(uid) ? null : UUID.fromString(uid));
    			
    			String tuid = cursor.getString(cursor.getColumnIndex("tuid"));
    			task.setTuid(TextUtils.isEmpty(tuid) ? null : UUID.fromString(tuid));
    			
    			task.setText(cursor.getString(cursor.getColumnIndex("text")));
    			
    			String fid = cursor.getString(cursor.getColumnIndex("fid"));
    			task.setFid(TextUtils.isEmpty(fid) ? null : UUID.fromString(fid));
    			
    			task.setFn(cursor.getString(cursor.getColumnIndex("fn")));
    			task.setFt(cursor.getString(cursor.getColumnIndex("ft")));
    			task.setFs(cursor.getString(cursor.getColumnIndex("fs")));
    			
    			task.setReplies(cursor.getInt(cursor.getColumnIndex("replies")));
    			
    			// Only a reminder time is restored. The reminder's id was never stored, so it
    			// stays unset.
    			int remind = cursor.getInt(cursor.getColumnIndex("remind"));
    			if(remind == 0){
    				task.setRemind(null);
    			}else{
    				RemindInfo remindInfo = new RemindInfo();
    				remindInfo.setTime(new Date(remind * 1000L));
    				task.setRemind(remindInfo);
    			}
    			
    			task.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
    			
    			// The stored number is the RepeatType's value(), as written by add(Task), and
    			// RepeatType.valueOf maps it back.
    			task.setRepeattype(RepeatType.valueOf(cursor.getInt(cursor.getColumnIndex("repeattype"))));
    			int repeattime = cursor.getInt(cursor.getColumnIndex("repeattime"));
    			if(repeattime == 0){
    				task.setRepeattime(null);
    			}else{
    				task.setRepeattime(new Date(repeattime * 1000L));
    			}
    			
    			String repeatid = cursor.getString(cursor.getColumnIndex("repeatid"));
    			task.setRepeatid(TextUtils.isEmpty(repeatid) ? null : UUID.fromString(repeatid));
    			task.setAtuids(cursor.getString(cursor.getColumnIndex("atuids")));
    		}
		} catch (Exception e) {
			LogUtil.i("Task_findOne：" + e.toString());
			task = null;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
	    		db.close();
	    	}
		    if(helper != null){
	    		helper.close();
	    	}
		}
    	return task;
    }
    
    /**
     * Writes one column, named by filedName, as text for the row with this pid, and returns true
     * when at least one row changed. filedName goes into the statement as a column name, so it
     * must be an existing tb_task column such as "title" or "progress"; otherwise the exception is
     * caught and false returned.
     */
    public boolean updateByField(UUID taskid, String filedName, String value){
    	boolean flag = false;
		try {
			db = helper.getWritableDatabase();
			ContentValues updateValues = new ContentValues();
			updateValues.put(filedName, value);
			String where = "pid=?";
			// A null taskid throws here, and the catch returns false.
			String[] whereValue = new String[] { taskid.toString().toLowerCase(Locale.getDefault()) };
			if(db.update("tb_task", updateValues, where, whereValue) != 0){
				flag = true;
			}
		} catch (Exception e) {
			LogUtil.i("update："+e.toString());
			flag = false;
		} finally {
			if(db != null){
				db.close();
			}
		}
		return flag;
    }
    
    public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// title, un, text, gn and tun pass through HtmlUtils.htmlDecode on every set, whether from
		// a reply or from findOne. ul, tul and the file fields are stored as given.
		this.title = HtmlUtils.htmlDecode(title);
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getCtime() {
		return ctime;
	}

	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public void setUn(String un) {
		// Decoded like title.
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
		// Decoded like title. add measures and sends the decoded text.
		this.text = HtmlUtils.htmlDecode(text);
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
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
		// Decoded like title.
		this.gn = HtmlUtils.htmlDecode(gn);
	}

	/**
	 * Returns the Boolean as held, which is null until set. add and add(Task) both unbox it.
	 */
	public Boolean getIspublic() {
		return ispublic;
	}

	public void setIspublic(Boolean ispublic) {
		this.ispublic = ispublic;
	}

	public boolean getIsimportant() {
		return isimportant;
	}

	public void setIsimportant(boolean isimportant) {
		this.isimportant = isimportant;
	}

	public Date getLasttime() {
		return lasttime;
	}

	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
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

	public String getFs() {
		return fs;
	}

	public void setFs(String fs) {
		this.fs = fs;
	}

	public UUID getTuid() {
		return tuid;
	}

	public void setTuid(UUID tuid) {
		this.tuid = tuid;
	}

	public String getTun() {
		return tun;
	}

	public void setTun(String tun) {
		// Decoded like title.
		this.tun = HtmlUtils.htmlDecode(tun);
	}

	public String getTul() {
		return tul;
	}

	public void setTul(String tul) {
		this.tul = tul;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public RemindInfo getRemind() {
		return remind;
	}

	public void setRemind(RemindInfo remind) {
		this.remind = remind;
	}
	
	/**
	 * Filled by parseString2TaskList on the instance that made the list request, not on the
	 * returned items.
	 */
	public int getTotalnum() {
		return totalnum;
	}

	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}

	/**
	 * Defaults to RepeatType.No. Any other value makes add require repeattime and send it.
	 */
	public RepeatType getRepeattype() {
		return repeattype;
	}

	public void setRepeattype(RepeatType repeattype) {
		this.repeattype = repeattype;
	}
	
	public UUID getRepeatid() {
		return repeatid;
	}

	public void setRepeatid(UUID repeatid) {
		this.repeatid = repeatid;
	}

	public Date getRepeattime() {
		return repeattime;
	}

	public void setRepeattime(Date repeattime) {
		this.repeattime = repeattime;
	}
	
	public RepeatDeleteType getRepeatDeleteType() {
		return repeatDeleteType;
	}

	/**
	 * Must be set before delete for it to change the "type" that delete sends.
	 */
	public void setRepeatDeleteType(RepeatDeleteType repeatDeleteType) {
		this.repeatDeleteType = repeatDeleteType;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Replies supply this through Integer.valueOf on the "progress" text, and add(Task) stores it
	 * as an integer column.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getAtuids() {
		return atuids;
	}

	public void setAtuids(String atuids) {
		// Kept as one string and sent unchanged by add when non-empty.
		this.atuids = atuids;
	}

	public Date getLastbrowsetime() {
		return lastbrowsetime;
	}

	/**
	 * Set only by parseString2TaskInfo and findOne, which leaves it null for a stored 0.
	 */
	public void setLastbrowsetime(Date lastbrowsetime) {
		this.lastbrowsetime = lastbrowsetime;
	}
    
}
