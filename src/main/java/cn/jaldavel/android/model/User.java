/*
 * Models a user of the service and carries every user-related operation: OAuth-signed asynchronous
 * calls to the remote API, a local SQLite cache of contacts in tb_user, and a current-user
 * singleton backed by a cached JSON file. Async methods check their input first, then turn the
 * transport Bundle into a Bundle with issuccess, data and errorcode for the caller's listener.
 * Parsers read the server's issuccess/data envelope and leave failure details in inherited error
 * fields, which callers read right after a null result. The singleton, the cached file,
 * CommonSource's token pair and the stored update timestamps are shared state that several methods
 * rewrite.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.me.PullTimeSettingActivity;
import cn.jaldavel.android.activity.me.PullTypeSettingActivity;
import cn.jaldavel.android.service.PullDataService;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.SettingUtils;
import cn.jaldavel.android.util.fieldcheck.EmailCheck;
import cn.jaldavel.android.util.http.HttpConnectionAsync;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;
import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class User extends EntityBase{
	private static final long serialVersionUID = 2833011042908601975L;
	/**
	 * Table read and written by add, clear, delete, update and the find methods. Rows are keyed by
	 * the pid column, which holds the id lowercased with the default locale.
	 */
	private static final String TB_USER="tb_user";

	/**
	 * Set only by the Context constructor. getMessage and its process helpers read settings and
	 * resources through it, so it must be non-null when they run.
	 */
	Context context;
	/**
	 * Each database method reassigns this when it opens the database and closes it in its own
	 * finally block, so no connection stays open between calls.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Used lowercased as the pid key of the local table. equals compares users by this value
	 * alone.
	 */
	private UUID id;												//编号
	/**
	 * parseJson2Users appends a marker to the name when this is 5, and findAll(true) keeps only
	 * rows where it is 0.
	 */
	private int status;												//状态：0已加入，5已离职
	private String username="";										//用户名
	private String name="";											//姓名
	private String logo="";											//Logo
	private String email="";										//邮箱
	private UUID eid;												//企业编号
	private UUID edpid;
	private String department="";									//部门
	private String position="";										//职务
	private Boolean sex;											//性别
	private String birthday="";										//生日
	private String phone="";										//座机
	private String cellphone="";									//手机
	private String addr="";											//地址
	private String msn="";											//MSN
	private String qq="";											//QQ
	private String des="";											//描述
	private int attentions;											//关注数
	private int beattentions;										//被关注数
	private String password="";										//密码
	private String confirm="";										//确认密码
	private String initials="";										//首字母
	private String type="";											//类型
	private boolean isChecked;										//是否选中
	private int isattention;										//关注状态 0: 未关注  1：已关注	
	private String en="";											//企业名称
	private int es;													//当前企业的状态，0时拉取消息
	/**
	 * Filled from the top level of the current-user response rather than from its data object,
	 * together with edpid, itid, itn, ise and ecode.
	 */
	private String eden="";
	private boolean ise;
	private int ecode;
	/**
	 * isExistEmail and isExistPhone only count cached rows whose flag is 1, so an address or
	 * number that is not verified never matches.
	 */
	private int emailisuse;											//邮箱是否已验证，0:未验证，1:已验证
	private int phoneisuse;											//手机是否已验证，0:未验证，1:已验证
	private int operatetype;										//操作类型
	private String phonenum="";										//手机号
	private String itn="";
	private UUID itid;
	
	/**
	 * Created from a Context by the Context constructor or by setContext. The no-arg and UUID
	 * constructors leave it null, so database methods on those instances throw inside their try
	 * and return their default value.
	 */
	private DBOperHelper helper;
	/**
	 * Process-wide current user. getInstance fills it lazily, and getUserDetail and refresh
	 * replace it. Only getInstance is synchronized; the other writers assign it directly.
	 */
	private static User user = null;
	public static final String USER_INFO_FILE_PATH="user.txt";
	/**
	 * Static copy of the last error text from parseJson2User, set together with lastErrorMsg, so
	 * the reason stays readable without the instance that failed.
	 */
	public static String ERRORSTRING="";
	
	
	/**
	 * Bare instance with no database helper and no context. It is used for parsed results and for
	 * one-off network calls.
	 */
	public User()
	{
		
	}
	
	/**
	 * Builds a user known only by id, for calls such as changeAttention or getUserDetail that read
	 * this id.
	 */
	public User(UUID pid)
	{
		this.id = pid;
	}
	
	/**
	 * The only constructor that sets context. An instance built this way is needed for database
	 * access and for getMessage.
	 */
	public User(Context context){
    	this.context = context;    	
		helper = new DBOperHelper(context);		
    }
	

	/**
	 * parse data string to Array user objects.
	 */
    private ArrayList<User> parseString2Users(String datas)
    {
    	ArrayList<User> userArray = null;
    	// Empty input returns null without touching the error fields, so a caller then sees
    	// whatever error was recorded earlier.
    	if(TextUtils.isEmpty(datas)){
    		return userArray;
    	}
    	try{
			JSONObject jsonObj = new JSONObject(datas);
			// Expects an envelope {issuccess, data}. When issuccess is true, data must be an array
			// of user objects, and an empty array yields an empty, non-null list.
			if(jsonObj.getBoolean("issuccess")){
				userArray = new ArrayList<User>();
				JSONArray objs=jsonObj.getJSONArray("data");
				if (objs!=null){
					if(objs.length()>0){	
						JSONObject obj=null;
						User user; 
						for (int i=0; i<objs.length(); i++){
							obj=objs.getJSONObject(i);
							user=new User();
							// Unlike parseJson2Users, a missing id gives a null id and a missing
							// isattention gives 0, instead of failing the whole parse.
							user.setId(obj.has("id")?UUID.fromString(obj.getString("id")):null);
							user.setName(obj.has("name")?obj.getString("name"):"");
							user.setLogo(obj.has("logo")?obj.getString("logo"):"");
							user.setEmail(obj.has("email")?obj.getString("email"):"");
							user.setDepartment(obj.has("department")?obj.getString("department"):"");
							user.setPosition(obj.has("position")?obj.getString("position"):"");
							user.setCellphone(obj.has("cellphone")?obj.getString("cellphone"):"");
							// Missing initials default to "#". setInitials also turns any first
							// character other than an ASCII letter into "#".
							user.setInitials(obj.has("initials")?obj.getString("initials"):"#");
							user.setIsattention(obj.has("isattention")?obj.getInt("isattention"):0);
							user.setPhonenum(obj.has("phonenum")?obj.getString("phonenum"):"");
							// The verification flags are read as text and converted only when
							// non-empty, so an absent flag keeps the default 0. A non-numeric
							// value throws, and the whole list becomes null.
							String phoneisuse=obj.has("phoneisuse")?obj.getString("phoneisuse"):"";
							if (!TextUtils.isEmpty(phoneisuse)) {
								user.setPhoneisuse(Integer.valueOf(phoneisuse));
							}
							String emailisuse=obj.has("emailisuse")?obj.getString("emailisuse"):"";
							if (!TextUtils.isEmpty(emailisuse)) {
								user.setEmailisuse(Integer.valueOf(emailisuse));
							}
							userArray.add(user);
						}
					}
				}		
			}			
			else{
				// Server-side failure. The error code and message go into the inherited fields,
				// which callers copy into their result bundle after a null return.
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				userArray = null;
			}
        }catch(Exception e){
        	// Any parse error, such as a missing issuccess or a malformed id, discards the partial
        	// list and stores the exception text.
        	userArray = null;
        	lastErrorMsg = e.toString();
        }
		return userArray;
    }
    
    /**
     * Parses a friend-list response like parseString2Users but more strictly. id, name and
     * isattention must be present or the whole result is null, and status is read so that users
     * who have left can be marked.
     */
    private ArrayList<User> parseJson2Users(String datas)
    {
    	ArrayList<User> userArray = null;
    	if(TextUtils.isEmpty(datas)){
    		return userArray;
    	}
    	try{
			JSONObject jsonObj = new JSONObject(datas);
			if(jsonObj.getBoolean("issuccess")){
				userArray = new ArrayList<User>();
				JSONArray objs=jsonObj.getJSONArray("data");
				if (objs!=null){
					if(objs.length()>0){	
						JSONObject obj=null;
						User user; 
						for (int i=0; i<objs.length(); i++){
							obj=objs.getJSONObject(i);
							user=new User();
							user.setId(UUID.fromString(obj.getString("id")));
							String status = obj.has("status")?obj.getString("status"):"";
							if (!TextUtils.isEmpty(status)) {
								user.setStatus(Integer.valueOf(status));
							}
							// Status 5 appends the (离职) marker to the displayed name: name "Li"
							// with status 5 becomes "Li(离职)". setName HTML-decodes the joined
							// string, so the marker is added before decoding.
							if (user.getStatus() == 5) {
								user.setName(obj.getString("name")+"(离职)");
							}
							else {
								user.setName(obj.getString("name"));
							}
							user.setLogo(obj.has("logo")?obj.getString("logo"):"");
							user.setEmail(obj.has("email")?obj.getString("email"):"");
							user.setDepartment(obj.has("department")?obj.getString("department"):"");
							user.setPosition(obj.has("position")?obj.getString("position"):"");
							user.setCellphone(obj.has("cellphone")?obj.getString("cellphone"):"");
							user.setInitials(obj.has("initials")?obj.getString("initials"):"#");
							user.setIsattention(obj.getInt("isattention"));
							user.setPhonenum(obj.has("phonenum")?obj.getString("phonenum"):"");
							String phoneisuse=obj.has("phoneisuse")?obj.getString("phoneisuse"):"";
							if (!TextUtils.isEmpty(phoneisuse)) {
								user.setPhoneisuse(Integer.valueOf(phoneisuse));
							}
							String emailisuse=obj.has("emailisuse")?obj.getString("emailisuse"):"";
							if (!TextUtils.isEmpty(emailisuse)) {
								user.setEmailisuse(Integer.valueOf(emailisuse));
							}
							userArray.add(user);
						}
					}
				}		
			}			
			else{
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				userArray = null;
			}
        }catch(Exception e){
        	userArray = null;
        	lastErrorMsg = e.toString();
        }
		return userArray;
    }
    
    /**
     * Fetches the members of a project and reports a list of users under data. A project id that
     * GlobalUtil.isUUIDNull rejects fails at once, without a request.
     */
    public void getProjectMembers(UUID projectid,RequestCallbackListener listenerParam)
    {
    	if(GlobalUtil.isUUIDNull(projectid)){
			Bundle bundleMember=new Bundle();
			bundleMember.putBoolean("issuccess", false);
			bundleMember.putString("data", "项目编号为空。");
			listenerParam.callBack(bundleMember);
			return;
		}
    	
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("projectid", String.valueOf(projectid)));
		// Each call builds a fresh signer from the app consumer pair and the access token pair
		// currently held in CommonSource, so a token stored by SignIn or phoneSignUp is used by
		// every later call.
		OauthUtil oauth= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
        		new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauth.requestAPIAsync("https://api.service.example/project/members.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener(){
			public void callBack(Object obj) {
				Bundle bundle=(Bundle)obj;
				Bundle bundleMember=new Bundle();
				// The hand-written callbacks in this class normalise responses the same way. A
				// null Bundle means no response. Null or empty bytes mean no result. A transport
				// failure passes on its errorcode and raw text. Only a transport success is
				// parsed.
				if(bundle==null){
					bundleMember.putBoolean("issuccess", false);
					bundleMember.putString("data", "请求无响应");
				}else{
					byte[] datas=bundle.getByteArray("data");
					if ((datas == null) || (datas.length == 0)){
						bundleMember.putBoolean("issuccess", false);
						bundleMember.putString("data", "请求无返回结果");
					}
					else{
						// Decodes the bytes with the platform default charset.
						String dataString=new String(datas);
						if (bundle.getBoolean("issuccess")){							
							 ArrayList<User> list = User.this.parseString2Users(dataString);
							 if (list == null){
								bundleMember.putBoolean("issuccess", false);
								bundleMember.putInt("errorcode", _errorcode);
								bundleMember.putSerializable("data", lastErrorMsg);
							}
							else{
								bundleMember.putBoolean("issuccess", true);
								bundleMember.putSerializable("data", list);
							}
						}
						else{	
							bundleMember.putInt("errorcode", bundle.getInt("errorcode", 0));
							bundleMember.putBoolean("issuccess", false);
							bundleMember.putString("data", dataString);
						}
					}
				}
				listenerParam.callBack(bundleMember);
			}
		});
    }
    
	/**
	 * Queries the friend list with optional filters. datatype is always sent; initial and keywords
	 * are sent only when non-empty, and userid only when non-null.
	 */
	public void getNewUserList(int datatype,String initial,String keywords,UUID userid,
				final RequestCallbackListener listenerParam)
    {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("datatype", String.valueOf(datatype)));
		if (initial != null && initial.length() > 0){
			parameters.add(new BasicNameValuePair("initial",initial));
		}
		
		if(keywords != null && keywords.length() > 0){
			parameters.add(new BasicNameValuePair("keywords",keywords));
		}
		
		if (userid!=null){
			parameters.add(new BasicNameValuePair("userid",userid.toString()));
		}
		
		OauthUtil oauth= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
        		new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauth.requestAPIAsync("https://api.service.example/friendships/friends.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener(){
			public void callBack(Object obj) {
				Bundle bundle=(Bundle)obj;
				Bundle bundleResponse=new Bundle();
				if(bundle==null){
					bundleResponse.putBoolean("issuccess", false);
					bundleResponse.putString("data", "请求无响应");
				}else{
					byte[] datas=bundle.getByteArray("data");
					if ((datas == null) || (datas.length == 0)){
						bundleResponse.putBoolean("issuccess", false);
						bundleResponse.putString("data", "请求无返回结果");
					}
					else{
						String dataString=new String(datas);
						if (bundle.getBoolean("issuccess")){							
							 ArrayList<User> tempUsers=User.this.parseJson2Users(dataString);
							 if (tempUsers == null){
								bundleResponse.putBoolean("issuccess", false);
								bundleResponse.putInt("errorcode", _errorcode);
								bundleResponse.putSerializable("data", lastErrorMsg);
							}
							else{
								 bundleResponse.putBoolean("issuccess", true);
								 bundleResponse.putSerializable("data", tempUsers);
								 // Only an unfiltered request replaces the local tb_user cache.
								 // For example, datatype 0 with initial "A" returns the A-users to
								 // the listener but leaves the cache untouched, because writing a
								 // partial list would wipe out the other cached contacts. The
								 // cache is rewritten before the listener runs.
								 if (datatype == 0
									 && TextUtils.isEmpty(initial)
									 && TextUtils.isEmpty(keywords)
									 && GlobalUtil.isUUIDNull(userid)) {
											// clear followed by add opens and closes the database
											// once per row, with no enclosing transaction.
											clear();
											for(User u : tempUsers){
												User.this.add(u);
											}
								 }
							}
						}
						else{	
							bundleResponse.putInt("errorcode", bundle.getInt("errorcode", 0));
							bundleResponse.putBoolean("issuccess", false);
							bundleResponse.putString("data", dataString);
						}
					}
				}
				listenerParam.callBack(bundleResponse);
			}
		});
    }

	/**
	 * Full friend-list refresh with isrefresh=1. On success it always replaces the local cache
	 * with the returned list. processFriends calls it on a User built with a context, so the
	 * database helper is set.
	 */
	public void getNewUserList(final RequestCallbackListener listenerParam)
    {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("datatype", "0"));
		parameters.add(new BasicNameValuePair("isrefresh", "1"));
		
		OauthUtil oauth= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
        		new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauth.requestAPIAsync("https://api.service.example/friendships/friends.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener(){
			public void callBack(Object obj) {
				Bundle bundle=(Bundle)obj;
				Bundle bundleResponse=new Bundle();
				if(bundle==null){
					bundleResponse.putBoolean("issuccess", false);
					bundleResponse.putString("data", "请求无响应");
				}else{
					byte[] datas=bundle.getByteArray("data");
					if ((datas == null) || (datas.length == 0)){
						bundleResponse.putBoolean("issuccess", false);
						bundleResponse.putString("data", "请求无返回结果");
					}
					else{
						String dataString=new String(datas);
						if (bundle.getBoolean("issuccess")){							
							 ArrayList<User> tempUsers=User.this.parseJson2Users(dataString);
							 if (tempUsers == null){
								bundleResponse.putBoolean("issuccess", false);
								bundleResponse.putInt("errorcode", _errorcode);
								bundleResponse.putSerializable("data", lastErrorMsg);
							}
							else{
								bundleResponse.putBoolean("issuccess", true);
								bundleResponse.putSerializable("data", tempUsers);
								clear();
								for(User u : tempUsers){
									User.this.add(u);
								}
							}
						}
						else{	
							bundleResponse.putInt("errorcode", bundle.getInt("errorcode", 0));
							bundleResponse.putBoolean("issuccess", false);
							bundleResponse.putString("data", dataString);
						}
					}
				}
				listenerParam.callBack(bundleResponse);
			}
		});
    }
	
	/**
	 * Toggles following this user. isattention 1 posts to the destroy endpoint and 0 posts to
	 * create, with this object's id as friendsid. The raw response goes to the inherited callback
	 * helper, and isattention itself is not changed here.
	 */
	public void changeAttention(final RequestCallbackListener listener)
	{	
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("friendsid", id.toString()));		
		OauthUtil oauthUtil= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
        		new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		String requestUrl = null;
		if (isattention == 1){
			requestUrl = "https://api.service.example/friendships/destroy.ashx";
		}
		else if (isattention == 0){
			requestUrl = "https://api.service.example/friendships/create.ashx";
		}
		
		oauthUtil.requestAPIAsync(requestUrl, HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener(){
			public void callBack(Object obj) {
				callback(obj, listener);
			}
		});
	}
	
	/**
	 * Inserts one row and returns true only when SQLite reports a positive row id. The id is
	 * lowercased so that lookups using the same lowercasing match it. No duplicate check is made,
	 * and errors are logged and return false.
	 */
	public boolean add(User user){
		boolean flag = false;
		try
		{	
			db = helper.getWritableDatabase();	
			ContentValues cv = new ContentValues();	
			cv.put("pid", user.getId().toString().toLowerCase(Locale.getDefault()));
			cv.put("name", user.getName());
			cv.put("logo", user.getLogo());
			cv.put("email", user.getEmail());
			cv.put("department", user.getDepartment());
			cv.put("position", user.getPosition());
			cv.put("cellphone", user.getCellphone());
			cv.put("initials", user.getInitials());
			cv.put("status", user.getStatus());
			cv.put("isattention", user.getIsattention());
			cv.put("phonenum", user.getPhonenum());
			cv.put("phoneisuse", user.getPhoneisuse());
			cv.put("emailisuse", user.getEmailisuse());
			// The second argument is SQLite's null-column hack, which matters only when the
			// ContentValues would otherwise be empty.
			long row = db.insert(TB_USER, "id", cv);
			if (row > 0) {
			flag=true;
			}
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}
		finally
		{
			if (db != null){
				db.close();
			} 
		}
		return flag;
	}
	
	/**
	 * Deletes every row in tb_user. Returns true only if at least one row was removed, so clearing
	 * an empty table reports false.
	 */
	public boolean clear()
	{
	boolean flag = false;
	try
	{
	   db = helper.getWritableDatabase();
	   int i=db.delete(TB_USER, "", null);
	   if (i != 0){
		flag = true;
	   }
	}
	catch (Exception e)
	{
	   LogUtil.i(e.toString());
	}
	finally
	{
		if (db != null) db.close();
	}
	return flag;
	}
	
	/**
	 * Deletes the row whose pid equals the lowercased id. Returns false when nothing matched or on
	 * error; a null id throws inside the try and also gives false.
	 */
	public boolean delete(UUID id)
	{
		boolean flag = false;
		try
		{
		   db = helper.getWritableDatabase();
		   int i=db.delete(TB_USER, "pid = ?", new String[]{id.toString().toLowerCase(Locale.getDefault())});
		   if (i != 0){
			flag = true;
		   }
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}
		finally
		{
			if (db != null) db.close();
		}
		return flag;
	}
	
	/**
	 * True only if a cached contact has this number and its phoneisuse is 1. It opens a writable
	 * database even though it only reads.
	 */
	public boolean isExistPhone(String phonenum)
	{
		boolean flag = false;
		Cursor cursor = null;
		try
		{
		   db = helper.getWritableDatabase();
		   cursor = db.query(TB_USER, new String[] { "phonenum" }, "phoneisuse=? and phonenum=?",
					new String[]{ "1", phonenum }, null, null, null);
		   if(cursor.moveToNext())
		   {
			   flag = true;
		   }
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}
		finally
		{
			if (cursor != null) cursor.close();
			if (db != null) db.close();	
		}
		return flag;
	}
	
	/**
	 * Same rule as isExistPhone, applied to email and emailisuse: the address must be cached and
	 * marked verified to count.
	 */
	public boolean isExistEmail(String email)
	{
		boolean flag = false;
		Cursor cursor = null;
		try
		{
		   db = helper.getWritableDatabase();
		   cursor = db.query(TB_USER, new String[] { "email" }, "emailisuse=? and email=?",
					new String[]{ "1", email }, null, null, null);
		   if(cursor.moveToNext())
		   {
			   flag = true;
		   }
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}
		finally
		{
			if (cursor != null) cursor.close();
			if (db != null) db.close();	
		}
		return flag;
	}
	
	/**
	 * Rewrites every cached column of the row matched by the lowercased id. Returns true when at
	 * least one row changed. The pid value written is user.getId().toString() as it is.
	 */
	public boolean update(User user)
	{
		boolean flag = false;
		try
		{
		   db = helper.getWritableDatabase();	
		   ContentValues cv = new ContentValues();
		   cv.put("pid", user.getId().toString());
		   cv.put("name", user.getName());
		   cv.put("logo", user.getLogo());
		   cv.put("email", user.getEmail());
		   cv.put("department", user.getDepartment());
		   cv.put("position", user.getPosition());
		   cv.put("cellphone", user.getCellphone());
		   cv.put("initials", user.getInitials());
		   cv.put("status", user.getStatus());
		   cv.put("isattention", user.getIsattention());
		   cv.put("phonenum", user.getPhonenum());
		   cv.put("phoneisuse", user.getPhoneisuse());
		   cv.put("emailisuse", user.getEmailisuse());
		   int i = db.update(TB_USER, cv,
				  "pid=?", new String[] { String.valueOf(user.getId()).toLowerCase(Locale.getDefault()) });
		   if (i != 0)
		   {
			  flag = true;
		   }
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}
		finally
		{
			if (db != null) db.close();				
		}
		return flag;
	}
	
	/**
	 * Returns the cached user with this id, or null when there is no such row or an error occurs.
	 * Only the columns that add writes are restored, so fields such as username, eid or sex keep
	 * their defaults.
	 */
	public User findOne(UUID userid)
	{
		User tempUser = null;
		Cursor cursor = null;
		try{
			db = helper.getReadableDatabase();				
			cursor = db.query(TB_USER, new String[]{ "*" }, "pid=?", 
					new String[]{String.valueOf(userid).toLowerCase(Locale.getDefault())},null, null, null); 	
			if (cursor.moveToNext())
			{
				tempUser = new User();
				// The decoding setters HTML-decode values again as they come out of the database.
				tempUser.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("pid"))));
				tempUser.setName(cursor.getString(cursor.getColumnIndex("name")));
				tempUser.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
				tempUser.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				tempUser.setPhonenum(cursor.getString(cursor.getColumnIndex("phonenum")));
				tempUser.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
				tempUser.setPosition(cursor.getString(cursor.getColumnIndex("position")));
				tempUser.setCellphone(cursor.getString(cursor.getColumnIndex("cellphone")));
				tempUser.setInitials(cursor.getString(cursor.getColumnIndex("initials")));
				tempUser.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				tempUser.setIsattention(cursor.getInt(cursor.getColumnIndex("isattention")));
				tempUser.setPhoneisuse(cursor.getInt(cursor.getColumnIndex("phoneisuse")));
				tempUser.setEmailisuse(cursor.getInt(cursor.getColumnIndex("emailisuse")));
			}
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}finally{
			if (cursor != null) cursor.close();
			if (db != null){
				db.close();
			}	
		}
		return tempUser;
	}
	
	/**
	 * Reads cached contacts; passing true keeps only rows with status 0. Never returns null:
	 * errors are logged and the list keeps whatever rows were read before the failure.
	 */
	public ArrayList<User> findAll(boolean isOnlyJoined)
	{
		ArrayList<User> userList = new ArrayList<User>();
		User tempUser;
		Cursor cursor= null;
		try{
			db = helper.getReadableDatabase();	
			if (isOnlyJoined) {
				cursor = db.query(TB_USER, new String[]{ "*" }, "status=?", 
						new String[]{"0"},null, null, null); 
			}
			else {
				cursor = db.query(TB_USER, new String[]{ "*" }, null, 
						null,null, null, null); 
			}
			while (cursor.moveToNext())
			{
				tempUser = new User();
				tempUser.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("pid"))));
				tempUser.setName(cursor.getString(cursor.getColumnIndex("name")));
				tempUser.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
				tempUser.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				tempUser.setPhonenum(cursor.getString(cursor.getColumnIndex("phonenum")));
				tempUser.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
				tempUser.setPosition(cursor.getString(cursor.getColumnIndex("position")));
				tempUser.setCellphone(cursor.getString(cursor.getColumnIndex("cellphone")));
				tempUser.setInitials(cursor.getString(cursor.getColumnIndex("initials")));
				tempUser.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				tempUser.setIsattention(cursor.getInt(cursor.getColumnIndex("isattention")));
				tempUser.setPhoneisuse(cursor.getInt(cursor.getColumnIndex("phoneisuse")));
				tempUser.setEmailisuse(cursor.getInt(cursor.getColumnIndex("emailisuse")));
				userList.add(tempUser);
			}
		}
		catch (Exception e)
		{
		   LogUtil.i(e.toString());
		}finally{
			if (cursor != null) cursor.close();
			if (db != null){
				db.close();
			}	
		}
		return userList;
	}

	/**
	 * Same as findAll(false), returning every cached row.
	 */
	public ArrayList<User> findAll()
	{
		return findAll(false);
	}
	

	/**
	 * 获得用户详情字符串
	 * @param userid 为null时获取当前用户
	 */
	public String getUserDetailString(UUID userid)
	{
		// Runs the request on the calling thread through requestAPI and returns the raw response
		// text. getInstance and update pass that text to parseJson2User. With a null userid the
		// parameter list itself stays null.
		OauthUtil oauthService = new OauthUtil(
									new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
									new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret())	);
		
		List<BasicNameValuePair> parameters = null;
		if (userid != null){
			parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("userid", userid.toString()));
		}
		
		return oauthService.requestAPI("https://api.service.example/user/info.ashx", 
										HttpMethodType.GET, 
										parameters);
	}
	
	/**
	 * Loads details for this object's id, or for the current user when id is null, and reports the
	 * parsed user under data.
	 */
	public void getUserDetail(final RequestCallbackListener listener)
	{
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret())
		);
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		if (!GlobalUtil.isUUIDNull(id)) {
			parameters.add(new BasicNameValuePair("userid", id.toString()));
		}
		oauthService.requestAPIAsync("https://api.service.example/user/info.ashx", 
									HttpMethodType.GET, 
									parameters, 
									new OauthUtil.RequestAPICallbackListener(){
										@Override
										public void callBack(Object obj) {
											Bundle bundle=(Bundle)obj;
											Bundle bundleResponse=new Bundle();
											if(bundle==null){
												bundleResponse.putBoolean("issuccess", false);
												bundleResponse.putString("data", "请求无响应");
											}else{
												byte[] datas=bundle.getByteArray("data");
												if ((datas == null) || (datas.length == 0)){
													bundleResponse.putBoolean("issuccess", false);
													bundleResponse.putString("data", "请求无返回结果");
												}
												else{
													String data = new String(datas);
													if (bundle.getBoolean("issuccess")){							
														User tempUser = parseJson2User(data);
														if (tempUser == null) {
															bundleResponse.putBoolean("issuccess", false);
															bundleResponse.putInt("errorcode", _errorcode);
															bundleResponse.putString("data", lastErrorMsg);
														} else {		
															// When the result is the current user (no id, or an
															// id equal to the singleton's), the singleton is
															// replaced and the raw JSON is saved to the user
															// file for getInstance to read later. The
															// getInstance() call below may itself load the
															// singleton first.
															if (GlobalUtil.isUUIDNull(id)){
																User.user = tempUser;
																FileUtil.write(CommonSource.USER_INFO_FILE_PATH, data, false);//同时更新本地文件
															}
															else{
																if (getInstance() != null &&
																	id.equals(getInstance().getId())){
																	User.user = tempUser;
																	FileUtil.write(CommonSource.USER_INFO_FILE_PATH, data, false);//同时更新本地文件
																}
															}
															bundleResponse.putBoolean("issuccess", true);
															bundleResponse.putSerializable("data", tempUser);
														}
													} else{
														bundleResponse.putInt("errorcode", bundle.getInt("errorcode", 0));
														bundleResponse.putBoolean("issuccess", false);
														bundleResponse.putString("data", data);
													}
												}
											}
											listener.callBack(bundleResponse);
										}
							});		
	}

	/**
	 * Returns the current user and loads it only once: from the cached JSON file when that file
	 * has content, otherwise by a blocking fetch through getUserDetailString. Returns null when
	 * both fail, and the next call tries again. synchronized stops two concurrent first calls from
	 * both loading.
	 */
	public static synchronized User getInstance(){
		if (user == null){
			String userinfoString = FileUtil.read(CommonSource.USER_INFO_FILE_PATH);
			String newUserinfoString = "";
			if (userinfoString == null || userinfoString.length() == 0){
				newUserinfoString = new User().getUserDetailString(null);
				user = new User().parseJson2User(newUserinfoString);
			}
			else{
				user = new User().parseJson2User(userinfoString);
			}
			// Only text fetched from the network and parsed successfully is written back. File
			// empty and fetch parsed: write. File present: userinfoString is non-empty, so no
			// write. Fetch failed to parse: user is null, so no write.
			if (user != null && TextUtils.isEmpty(userinfoString) && !TextUtils.isEmpty(newUserinfoString)) {
				FileUtil.write(CommonSource.USER_INFO_FILE_PATH, newUserinfoString, false);//同时更新本地文件
			}
		}
		return user;
	}
	
	/**
	 * Parses the current-user envelope. Besides data, the top level must carry count with
	 * attentions and beattentions, or the parse fails and returns null. edpid, eden, itid, itn,
	 * ise and ecode are also read from the top level, not from data.
	 */
	private User parseJson2User(String datas)
    {
    	User user = null;
    	if(TextUtils.isEmpty(datas)){
    		return user;
    	}
    	try{
			JSONObject jsonObj = new JSONObject(datas);
			if(jsonObj.getBoolean("issuccess")){
				JSONObject obj=jsonObj.getJSONObject("data");
				user = new User();
				// id, username and name are required. A missing one throws, and the result is
				// null.
				user.setId(UUID.fromString(obj.getString("id")));
				user.setUsername(obj.getString("username"));
				user.setName(obj.getString("name"));
				user.setLogo(obj.has("logo")?obj.getString("logo"):"");
				user.setEmail(obj.has("email")?obj.getString("email"):"");
				// eid stays null when it is absent, empty, or equal to the constant compared
				// below; edpid and itid follow the same rule further down. getMessage tests eid
				// with GlobalUtil.isUUIDNull.
				String eid=obj.has("eid")?obj.getString("eid"):"";
				if (eid != null && eid.length() > 0) {
					if (!eid.equals("00000000-0000-0000-0000-000000000000")) {
						user.setEid(UUID.fromString(eid));
					}
				}
				user.setType(obj.has("type")?obj.getString("type"):"");
				user.setDepartment(obj.has("department")?obj.getString("department"):"");
				user.setPosition(obj.has("position")?obj.getString("position"):"");
				// sex is read as a JSON boolean only when the key exists and its text is
				// non-empty; otherwise it is false, so this parser never leaves sex null.
				user.setSex(obj.has("sex") && !TextUtils.isEmpty(obj.getString("sex"))?obj.getBoolean("sex"):false);
				user.setBirthday(obj.has("birthday")?obj.getString("birthday"):"");
				user.setPhone(obj.has("phone")?obj.getString("phone"):"");
				user.setCellphone(obj.has("cellphone")?obj.getString("cellphone"):"");
				user.setAddr(obj.has("addr")?obj.getString("addr"):"");
				user.setMsn(obj.has("msn")?obj.getString("msn"):"");
				user.setQq(obj.has("qq")?obj.getString("qq"):"");
				user.setDes(obj.has("des")?obj.getString("des"):"");
				user.setInitials(obj.has("initials")?obj.getString("initials"):"");
				user.setAttentions(jsonObj.getJSONObject("count").getInt("attentions"));
				user.setBeattentions(jsonObj.getJSONObject("count").getInt("beattentions"));
				user.setEn(obj.has("en")?obj.getString("en"):"");
				String es=obj.has("es")?obj.getString("es"):"";
				user.setPhonenum(obj.has("phonenum")?obj.getString("phonenum"):"");
				String phoneisuse=obj.has("phoneisuse")?obj.getString("phoneisuse"):"";
				if (!TextUtils.isEmpty(phoneisuse)) {
					user.setPhoneisuse(Integer.valueOf(phoneisuse));
				}
				String emailisuse=obj.has("emailisuse")?obj.getString("emailisuse"):"";
				if (!TextUtils.isEmpty(emailisuse)) {
					user.setEmailisuse(Integer.valueOf(emailisuse));
				}
				// An absent es becomes 0, which getMessage takes as permission to poll.
				user.setEs(TextUtils.isEmpty(es)?0:Integer.valueOf(es));
				
				String edpid=jsonObj.has("edpid")?jsonObj.getString("edpid"):"";
				if (!TextUtils.isEmpty(edpid)) {
					if (!edpid.equals("00000000-0000-0000-0000-000000000000")) {
						user.setEdpid(UUID.fromString(edpid));
					}
				}
				user.setEden(jsonObj.has("eden")?jsonObj.getString("eden"):"");
				
				String itid=jsonObj.has("itid")?jsonObj.getString("itid"):"";
				if (!TextUtils.isEmpty(itid)) {
					if (!itid.equals("00000000-0000-0000-0000-000000000000")) {
						user.setItid(UUID.fromString(itid));
					}
				}
				user.setItn(jsonObj.has("itn")?jsonObj.getString("itn"):"");
				user.setIse(jsonObj.has("ise")?jsonObj.getBoolean("ise"):false);
				String ecode = jsonObj.has("ecode")?jsonObj.getString("ecode"):"";
				if (!TextUtils.isEmpty(ecode)) {
					user.setEcode(Integer.valueOf(ecode));
				}
			}			
			else{
				// The failure is recorded in three places: _errorcode, lastErrorMsg and the static
				// ERRORSTRING.
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				ERRORSTRING = jsonObj.getString("data");
				user = null;
			}
        }catch(Exception e){
        	user = null;
        	lastErrorMsg = e.toString();
        	ERRORSTRING = e.toString();
        }
		return user;
    }
	
	/**
	 * Signs out on the server with no parameters. The local token pair and the singleton are left
	 * unchanged, and the raw response goes to the callback helper.
	 */
	public void SignOut(final RequestCallbackListener listener)
	{
		OauthUtil oauth= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
									   new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.service.example/appsignout.ashx", HttpMethodType.POST,null, new OauthUtil.RequestAPICallbackListener(){
				@Override
				public void callBack(Object obj) {
					callback(obj, listener);
				}
			});
	}
	
	/**
	 * Registers by email. Checks run in order (non-empty, at most 50 characters, then the
	 * pattern), and each failure is reported at once through the listener, without an errorcode.
	 */
	public void Signup(String email,int emailtype,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(email)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "邮箱不能为空。");
			listener.callBack(bundle);	
			return;
		}
		
		if (email.length() > 50) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "邮箱长度不能超过50。");
			listener.callBack(bundle);	
			return;
		}
		
		String reg = "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
		Pattern pattern  = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(email);
		if (!matcher.find()){
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "邮箱格式不正确。");
			listener.callBack(bundle);	
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
									new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
									new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("email",email));	
		parameters.add(new BasicNameValuePair("emailtype",String.valueOf(emailtype)));	
			
		// Uses the public-API request variant instead of the signed user call used elsewhere.
		oauthService.requestPublicAPIAsync("https://api.service.example/v2/signupbyemail", 
									HttpMethodType.POST, 
									parameters, new OauthUtil.RequestAPICallbackListener(){
										@Override
										public void callBack(Object obj) {
											callback(obj, listener);
										}
									});		
	}
	
	/**
	 * Blocking refresh of the cached user file from the server. Returns true only if the response
	 * parses. It rewrites the file but does not replace the singleton, so getInstance keeps
	 * returning the old object until something else resets it.
	 */
	public boolean update()
	{
		boolean issuccess = false;
		try{
			String result = getUserDetailString(null);
			if (parseJson2User(result) != null) {
				FileUtil.write(CommonSource.USER_INFO_FILE_PATH, result, false);
				issuccess = true;
			}
		}
		catch (Exception ex)
	    {
	    	lastErrorMsg = ex.toString();
	    	issuccess = false;
	    }
		return issuccess;
	}
	
	/**
	 * isAttention true unfollows (destroy) and false follows (create). Unlike changeAttention, the
	 * raw transport object goes straight to the listener without normalisation.
	 */
	public void createFriendship(UUID userid,boolean isAttention,final RequestCallbackListener listener)
	{		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("friendsid", userid.toString()));
		
		oauthService.requestAPIAsync(isAttention?"https://api.service.example/friendships/destroy.ashx":"https://api.service.example/friendships/create.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											listener.callBack(obj);
											}
								     });
	}
	
	/**
	 * Sends the emails string as a single friendsemail parameter, leaving the list format to the
	 * caller.
	 */
	public void inviteUser(String emails,final RequestCallbackListener listenerParam)
	{
		OauthUtil oauthService = new OauthUtil(
									new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
									new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("friendsemail", emails));
		
		oauthService.requestAPIAsync("https://api.service.example/friendships/invite.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
												callback(obj, listenerParam);
												
											}
								     });
	}
	
	/**
	 * Invites by phone numbers. On transport success, the JSON's issuccess and data text are
	 * copied into the result, so data is a String in both outcomes.
	 */
	public void invitePhoneUser(String phones,final RequestCallbackListener listener)
	{
		OauthUtil oauthService = new OauthUtil(
									new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
									new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phones", phones));
		
		oauthService.requestAPIAsync("https://api.service.example/friendships/invitephone.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
												Bundle bundle=(Bundle)obj;
												Bundle bundleResponse=new Bundle();
												if(bundle==null){
													bundleResponse.putBoolean("issuccess", false);
													bundleResponse.putString("data", "请求无响应");
												}else{
													byte[] datas=bundle.getByteArray("data");
													if ((datas == null) || (datas.length == 0)){
														bundleResponse.putBoolean("issuccess", false);
														bundleResponse.putString("data", "请求无返回结果");
													}
													else{
														String data = new String(datas);
														if (bundle.getBoolean("issuccess")){	
															try{
																JSONObject jsonObject = new JSONObject(data);
																if (jsonObject.getBoolean("issuccess")){
																	bundleResponse.putBoolean("issuccess", true);
																	bundleResponse.putString("data", jsonObject.getString("data"));
																}else{
																	bundleResponse.putBoolean("issuccess", false);
																	bundleResponse.putString("data", jsonObject.getString("data"));
																}
															}
															catch (Exception e){
																bundleResponse.putBoolean("issuccess", false);
																bundleResponse.putString("data", e.toString());
															}
														} else{
															bundleResponse.putInt("errorcode", bundle.getInt("errorcode", 0));
															bundleResponse.putBoolean("issuccess", false);
															bundleResponse.putString("data", data);
														}
													}
												}
												listener.callBack(bundleResponse);
											}
								     });
	}
	
	/**
	 * Sends this object's edited profile fields. The name is checked trimmed (2 to 50 characters)
	 * and the other fields untrimmed: department up to 50, position 200, birthday 20, phone 50,
	 * address 500, QQ and description 20 each. Every local failure carries errorcode 1001.
	 */
	public void updateDetail(final RequestCallbackListener listener)
	{
		// getName() must be non-null here. Because the name is trimmed, "  a " counts as 1
		// character and fails the minimum of 2.
		if (TextUtils.isEmpty(getName().trim())) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "姓名不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		
		if (getName().trim().length() > 50) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "姓名长度不能超过50。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		
		if (getName().trim().length() < 2) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "姓名长度不能小于2。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		
		if (!TextUtils.isEmpty(getDepartment()) && getDepartment().length() > 50) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "部门长度不能超过50。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getPosition()) && getPosition().length() > 200) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "职务长度不能超过200。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getBirthday()) && getBirthday().length() > 20) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "出生日期长度不能超过20。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getPhone()) && getPhone().length() > 50) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "座机长度不能超过50。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getAddr()) && getAddr().length() > 500) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "地址长度不能超过500。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getQq()) && getQq().length() > 20) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "QQ长度不能超过20。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!TextUtils.isEmpty(getDes()) && getDes().length() > 20) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "关于我长度不能超过20。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Only non-empty fields are sent, so a field cleared to "" is left out instead of being
		// erased. Free-text fields go through OAuthCommonUtil.encoded, while birthday, phone and
		// qq are sent raw.
		if (!TextUtils.isEmpty(getName())){
			parameters.add(new BasicNameValuePair("name",OAuthCommonUtil.encoded(getName())));
		}
		if (!TextUtils.isEmpty(getDepartment())){
			parameters.add(new BasicNameValuePair("department",OAuthCommonUtil.encoded(getDepartment())));
		}
		if (!TextUtils.isEmpty(getPosition())){
			parameters.add(new BasicNameValuePair("position",OAuthCommonUtil.encoded(getPosition())));
		}
		// sex is always sent, as "1" for true and "0" otherwise.
		parameters.add(new BasicNameValuePair("sex",getSex()?"1":"0"));
		if (!TextUtils.isEmpty(getBirthday())){
			parameters.add(new BasicNameValuePair("birthday",getBirthday()));
		}
		if (!TextUtils.isEmpty(getPhone())){
			parameters.add(new BasicNameValuePair("phone",getPhone()));
		}
		if (!TextUtils.isEmpty(getAddr())){
			parameters.add(new BasicNameValuePair("address",OAuthCommonUtil.encoded(getAddr())));
		}
		if (!TextUtils.isEmpty(getQq())){
			parameters.add(new BasicNameValuePair("qq",getQq()));
		}
		if (!TextUtils.isEmpty(getDes())){
			parameters.add(new BasicNameValuePair("description",OAuthCommonUtil.encoded(getDes())));
		}
		
		oauthService.requestAPIAsync("https://api.service.example/user/update.ashx", 
							 HttpMethodType.POST, 
							 parameters, new OauthUtil.RequestAPICallbackListener(){
									@Override
									public void callBack(Object obj) {
										callback(obj,listener);
										// After the listener runs, update() fetches the profile
										// again on the callback's thread and rewrites the user
										// file, whatever the result was.
										update();
									}
		    				});
	}
	
	/**
	 * Changes the password. Old, new and confirm must be non-empty, confirm must equal new, and
	 * new must be 6 to 16 characters, checked in that order. Only digests from GlobalUtil.getMD5
	 * are sent.
	 */
	public void updatePassword(String oldPassword,String newPassword,String confirm,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(oldPassword)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "旧密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}		
		if (TextUtils.isEmpty(newPassword)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "新密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}		
		if (TextUtils.isEmpty(confirm)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "确认密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		if (!confirm.equals(newPassword)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "确认密码与新密码不一致。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		// Length is checked after the match, so "abc12" typed identically in both fields still
		// fails at 5 characters.
		if (newPassword.length() < 6 || newPassword.length() > 16) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "新密码长度应在6-16位。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);	
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("oldPassword",GlobalUtil.getMD5(oldPassword)));
		parameters.add(new BasicNameValuePair("newPassword",GlobalUtil.getMD5(newPassword)));
		
		oauthService.requestAPIAsync("https://api.service.example/user/updatepassword.ashx", 
							 HttpMethodType.POST, 
							 parameters, new OauthUtil.RequestAPICallbackListener(){
									@Override
									public void callBack(Object obj) {
										callback(obj,listener);
									}
		    				});
	}
	
	/**
	 * Loads e-mail notification settings for one enterprise. A null enterpriseid throws before any
	 * request is made.
	 */
	public void loadEmailSetting(UUID enterpriseidParam,final RequestCallbackListener listenerParam)
	{
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("enterpriseid",enterpriseidParam.toString()));
		
		oauthService.requestAPIAsync("https://api.service.example/user/loademailsetting.ashx", 
									 HttpMethodType.POST, 
									 parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
												callback(obj,listenerParam);
											}
				    					 });
	}
	
	public void updateEmailSetting(UUID enterpriseid,String msgType,String msgDate,String todayInfoType,String todayInfoDate,
			   final RequestCallbackListener listenerParam)
	{
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("enterpriseid",enterpriseid.toString()));	
		parameters.add(new BasicNameValuePair("messagetype",msgType));	
		parameters.add(new BasicNameValuePair("messagedate",msgDate));	
		parameters.add(new BasicNameValuePair("todotype",todayInfoType));	
		parameters.add(new BasicNameValuePair("tododate",todayInfoDate));	

		oauthService.requestAPIAsync("https://api.service.example/user/emailsetting.ashx", 
					 HttpMethodType.POST, 
					 parameters, new OauthUtil.RequestAPICallbackListener(){
							@Override
							public void callBack(Object obj) {
							callback(obj,listenerParam);
							}
						 });
	}
	
	/**
	 * Joins an enterprise by id, or by name when the id is empty. The name length check applies
	 * only to that by-name case, and GlobalUtil.getTextCount must lie in 8..50. The id is sent
	 * when present, and the encoded name whenever it is non-empty.
	 */
	public void joinEnterprise(Enterprise enterprise, final RequestCallbackListener listener){
		Bundle bundle=new Bundle();
		if (enterprise == null) {
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "参数enterprise值为空。");
			listener.callBack(bundle);
			return;
		}
		
		if (GlobalUtil.isUUIDNull(enterprise.getPid()) && !TextUtils.isEmpty(enterprise.getName())) {
			int len = GlobalUtil.getTextCount(enterprise.getName());
			if (len < 8 || len > 50) {
				bundle.putBoolean("issuccess", false);
				bundle.putString("data", "企业名称长度限制为中文4~25个或英文8~50个。");
				listener.callBack(bundle);
				return;
			}
		}
		
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		if (!GlobalUtil.isUUIDNull(enterprise.getPid())) {
			parameters.add(new BasicNameValuePair("enterpriseid",enterprise.getPid().toString()));
		}
		
		if (!TextUtils.isEmpty(enterprise.getName())) {
			parameters.add(new BasicNameValuePair("enterprisename",OAuthCommonUtil.encoded(enterprise.getName())));
		}
		
		oauthService.requestAPIAsync(true, "https://api.service.example/user/joinenterprise.ashx", 
									 HttpMethodType.POST, 
									 parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj,listener);
											}
				    					 });
	}
	
	/**
	 * Reloads the current user. The singleton gets the parse result directly, so a failed parse
	 * sets it to null and the next getInstance reloads it from the file or the network. The file
	 * is rewritten only on success.
	 */
	public void refresh(final RequestCallbackListener listener)
	{
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauthService.requestAPIAsync("https://api.service.example/user/info.ashx", 
									 HttpMethodType.GET, 
									 null, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
												Bundle bundle=(Bundle)obj;
												Bundle bundleResponse=new Bundle();
												if(bundle==null){
													bundleResponse.putBoolean("issuccess", false);
													bundleResponse.putString("data", "请求无响应");
												}else{
													byte[] datas=bundle.getByteArray("data");
													if ((datas == null) || (datas.length == 0)){
														bundleResponse.putBoolean("issuccess", false);
														bundleResponse.putString("data", "请求无返回结果");
													}
													else{
														String data = new String(datas);
														if (bundle.getBoolean("issuccess")){							
															User.user = parseJson2User(data);
															if (User.user == null) {
																bundleResponse.putBoolean("issuccess", false);
																bundleResponse.putInt("errorcode", _errorcode);
																bundleResponse.putString("data", lastErrorMsg);
															} else {		
																FileUtil.write(CommonSource.USER_INFO_FILE_PATH, data, false);//同时更新本地文件
																bundleResponse.putBoolean("issuccess", true);
																bundleResponse.putSerializable("data", User.user);
															}
														} else{
															bundleResponse.putInt("errorcode", bundle.getInt("errorcode", 0));
															bundleResponse.putBoolean("issuccess", false);
															bundleResponse.putString("data", data);
														}
													}
												}
												listener.callBack(bundleResponse);
											}
				    					 });
	}
	
	/**
	 * Sends this object's eid as text through String.valueOf.
	 */
	public void cancelJoinEnterprise(final RequestCallbackListener listener)
	{
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("enterpriseid", String.valueOf(eid)));
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));		
		oauthService.requestAPIAsync("https://api.service.example/user/cancel.ashx", 
									 HttpMethodType.POST, 
									 parameters, new OauthUtil.RequestAPICallbackListener(){							
										@Override
										public void callBack(Object obj) {
											callback(obj,listener);
										}
		});
	}
	
	/**
	 * Requests a password reset by email through a plain HttpConnectionAsync post with no OAuth
	 * signing. If post throws, the stack trace is printed and the listener is not called.
	 */
	public void findPassword(String emailParam,final RequestCallbackListener listenerParam)
	{
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("email", emailParam));
		HttpConnectionAsync conn=new HttpConnectionAsync();	
		try {
			conn.post("https://api.service.example/findpassword.ashx", parameters, new HttpConnectionAsync.HttpConnectionCallbackListener(){
				@Override
				public void callBack(Bundle bundle) {
					callback(bundle,listenerParam);
				}
			});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the current user's id, taken from getInstance, and the local image path as parameters.
	 * getInstance may block on its first load.
	 */
	public void uploadLogo(String imgPath,final RequestCallbackListener listenerParam)
	{

		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("userid",getInstance().getId().toString()));
		parameters.add(new BasicNameValuePair("filepath",imgPath));
		
		oauthService.requestAPIAsync("https://api.service.example/user/uploadlogo.ashx", 
							 HttpMethodType.POST, 
							 parameters,new OauthUtil.RequestAPICallbackListener(){
									@Override
									public void callBack(Object obj) {
										callback(obj,listenerParam);
									}
		    				});
	}
	
	/**
	 * Signs with a freshly generated random token and secret instead of the stored pair, and sends
	 * no parameters.
	 */
	public void resendEmail(final RequestCallbackListener listenerParam)
	{
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
		oauthService.requestAPIAsync("https://api.service.example/resendemail.ashx", 
							 HttpMethodType.POST, 
							 null,new OauthUtil.RequestAPICallbackListener(){
									@Override
									public void callBack(Object obj) {
										callback(obj,listenerParam);
									}
		    				});
	}
	
	/**
	 * Polls unread counts for the current user and stores them in PullDataService's static
	 * counters. It returns without calling the listener when there is no current user, no
	 * enterprise, es is not 0, or now falls in a quiet period. getInstance may block on its first
	 * load.
	 */
	public void getMessage(final RequestCallbackListener listenerParam){
		LogUtil.i("getMessage");
		if (getInstance() == null || 
			GlobalUtil.isUUIDNull(getInstance().getEid()) ||
			getInstance().getEs() != 0) {
			return;
		}
		
		// On the first run, the default pull types 0 through 11 are stored joined by #, which
		// enables every counter type.
		if (!SettingUtils.contains(context, PullTypeSettingActivity.getPullTypeKey())){
			SettingUtils.set(context, PullTypeSettingActivity.getPullTypeKey(), "0#1#2#3#4#5#6#7#8#9#10#11");
		}
		
		// 处于免打扰时段内则不拉取
		String timeString = SettingUtils.get(context, PullTimeSettingActivity.getPullTimeKey(), "");
		if (!TextUtils.isEmpty(timeString)) {
			boolean flag = false;
			// Quiet periods are stored as "HH:mm-HH:mm" ranges joined by commas. A range whose
			// start is after its end wraps past midnight. For 22:00-07:00 at 23:30, the end moves
			// to tomorrow 07:00; at 06:00, the start moves to yesterday 22:00. Both times are
			// therefore quiet.
			String[] times = timeString.split(",");
			for(String str:times){
				String[] start_end = str.split("-");
				String[] starts = start_end[0].split(":");
				String[] ends  = start_end[1].split(":");
				int start_hour = Integer.valueOf(starts[0]);
				int start_minute = Integer.valueOf(starts[1]);
				int end_hour = Integer.valueOf(ends[0]);
				int end_minute = Integer.valueOf(ends[1]);
				Calendar now = Calendar.getInstance();
				Calendar start = Calendar.getInstance();
				start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), start_hour, start_minute, 0);
				Calendar end = Calendar.getInstance();
				end.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), end_hour, end_minute, 0);
				if(start.getTime().after(end.getTime())){
					if(now.getTime().before(end.getTime())){
						start.add(Calendar.DAY_OF_MONTH, -1);
					}else{
						end.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
				// A single matching range is enough to skip the poll.
				if(now.getTime().after(start.getTime()) && now.getTime().before(end.getTime())){
					flag = true;
					break;
				}
			}
			
			if (flag) {
				return;
			}
		}
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
       		 new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauth.requestAPIAsync("https://api.service.example/user/messages.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener(){
					
					@Override
					public void callBack(Object obj) {
						Bundle bundle=new Bundle();
						Bundle bundleResponse=(Bundle)obj;
						if(bundleResponse==null){
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						}else{
							byte[] datas=bundleResponse.getByteArray("data");
							if ((datas == null) || (datas.length == 0)){
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							}
							else{
								String resultString=new String(datas);
								if (bundleResponse.getBoolean("issuccess")){
									try {
										JSONObject jsonMessage = new JSONObject(resultString);
										if(jsonMessage.getBoolean("issuccess")){
											JSONObject jsonData = jsonMessage.getJSONObject("data");
											// A missing count key reads as 0.
											int ats_count = jsonData.has("ats")?jsonData.getInt("ats"):0;
											int replies_count = jsonData.has("replies")?jsonData.getInt("replies"):0;
											int works_count = jsonData.has("works")?jsonData.getInt("works"):0;
											int teams_count = jsonData.has("teams")?jsonData.getInt("teams"):0;
											int events_count = jsonData.has("events")?jsonData.getInt("events"):0;
											int syss_count = jsonData.has("syss")?jsonData.getInt("syss"):0;
											int fans_count = jsonData.has("fans")?jsonData.getInt("fans"):0;
											int applynotice_count = jsonData.has("applynotice")?jsonData.getInt("applynotice"):0;
											int ccapplynotice_count = jsonData.has("ccapplynotice")?jsonData.getInt("ccapplynotice"):0;
											int applyresulttime_count = jsonData.has("applyresulttime")?jsonData.getInt("applyresulttime"):0;
											// 只更新已设置拉取的类型
											String type = SettingUtils.get(context, PullTypeSettingActivity.getPullTypeKey(), "");
											if (!TextUtils.isEmpty(type)) {
												String[] types = type.split("#");
												for(String s:types){
													switch(Integer.valueOf(s)){
														case 0:
															PullDataService.ATS_COUNT = ats_count;
															break;
														case 1:
															PullDataService.REPLIES_COUNT = replies_count;
															break;
														case 4:
															PullDataService.WORKS_COUNT = works_count;
															break;
														case 5:
															PullDataService.TEAMS_COUNT = teams_count;
															break;
														case 6:
															PullDataService.EVENTS_COUNT = events_count;
															break;
														case 7:
															PullDataService.SYSS_COUNT = syss_count;
															break;
														case 8:
															PullDataService.FANS_COUNT = fans_count;
															break;
														case 9:
															PullDataService.APPLYNOTICE_COUNT = applynotice_count;
															break;
														case 10:
															PullDataService.CCAPPLYNOTICE_COUNT = ccapplynotice_count;
															break;
														case 11:
															PullDataService.APPLYRESULTTIME_COUNT = applyresulttime_count;
															break;
														default:
															break;
													}
												}
											}
											else {
												// An empty setting updates every counter.
												PullDataService.ATS_COUNT = ats_count;
												PullDataService.REPLIES_COUNT = replies_count;
												PullDataService.WORKS_COUNT = works_count;
												PullDataService.TEAMS_COUNT = teams_count;
												PullDataService.EVENTS_COUNT = events_count;
												PullDataService.FANS_COUNT = fans_count;
												PullDataService.SYSS_COUNT = syss_count;
												PullDataService.APPLYNOTICE_COUNT = applynotice_count;
												PullDataService.CCAPPLYNOTICE_COUNT = ccapplynotice_count;
												PullDataService.APPLYRESULTTIME_COUNT = applyresulttime_count;
											}
											
											ArrayList<RemindInfo> remindInfos = new ArrayList<RemindInfo>();
											// A successful response must include remind. Each
											// entry of its infos array is passed as a string to
											// RemindInfo, and the resulting list becomes data.
											JSONObject remindJsonData = jsonMessage.getJSONObject("remind");
											if (remindJsonData.has("infos")) {
												JSONArray jsonRemind = remindJsonData.getJSONArray("infos");
												for(int i = 0;i<jsonRemind.length();i++){
													RemindInfo remindInfo = new RemindInfo(jsonRemind.getString(i));
													remindInfos.add(remindInfo);
												}
											}
											
											// These three steps compare server timestamps with the
											// stored ones and may start background list reloads.
											// They start before the listener is called but finish
											// later.
											PullDataService.NEWSCOUNT = jsonMessage.has("newscount")?jsonMessage.getInt("newscount"):0;
											String lastfriendsupdatetime_new = jsonMessage.has("lastfriendsupdatetime")?jsonMessage.getString("lastfriendsupdatetime"):"";
											processFriends(lastfriendsupdatetime_new);
											String lastprojectsupdatetime_new = jsonMessage.has("lastprojectsupdatetime")?jsonMessage.getString("lastprojectsupdatetime"):"";
											processProjects(lastprojectsupdatetime_new);
											String lastteamsupdatetime_new = jsonMessage.has("lastteamsupdatetime")?jsonMessage.getString("lastteamsupdatetime"):"";
											processTeams(lastteamsupdatetime_new);
											
											bundle.putBoolean("issuccess", true);
											bundle.putSerializable("data", remindInfos);
										}else{
											bundle.putBoolean("issuccess", false);
											bundle.putInt("errorcode", jsonMessage.getInt("errorcode"));
											bundle.putString("data", jsonMessage.getString("data"));
										}
									}
									catch (Exception e) {										
										bundle.putBoolean("issuccess", false);
										bundle.putString("data", e.toString());
									}		
								}								
								else{	
									bundle.putInt("errorcode", bundleResponse.getInt("errorcode", 0));
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", resultString);
								}
							}
						}
						listenerParam.callBack(bundle);
					}
				});	

	}
	
	/**
	 * Reloads the friend list when the server's friends timestamp is newer than the stored one, or
	 * when nothing is stored yet and the server sent one. The new timestamp is saved only when the
	 * reload's callback runs, whatever its result. Both strings must match yyyy/MM/dd HH:mm:ss; a
	 * ParseException is printed and nothing is reloaded.
	 */
	private void processFriends(String lastfriendsupdatetime_new) {
		String lastfriendsupdatetime_Key = context.getResources().getString(R.string.lastfriendsupdatetime);
		String lastfriendsupdatetime_old = SettingUtils.get(context, lastfriendsupdatetime_Key, "");
		SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
		try {
			boolean isUpdateFriends = false;
			if (TextUtils.isEmpty(lastfriendsupdatetime_old)) {
				isUpdateFriends = !TextUtils.isEmpty(lastfriendsupdatetime_new);
			}
			else{
				if (TextUtils.isEmpty(lastfriendsupdatetime_new)) {
					isUpdateFriends = false;
				}
				else{
					sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
					Date oldDate = sdf.parse(lastfriendsupdatetime_old);
					Date newDate = sdf.parse(lastfriendsupdatetime_new);
					isUpdateFriends = oldDate.before(newDate);
				}
			}
			if (isUpdateFriends) {
				// A fresh User built with the context, so the cache write in getNewUserList has a
				// database helper.
				User u = new User(context);
				u.getNewUserList(new RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						SettingUtils.set(context, lastfriendsupdatetime_Key, lastfriendsupdatetime_new);
					}
				});
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rule as processFriends, applied to the project timestamp; the reload is
	 * Project.getProjectList with the fixed arguments shown.
	 */
	private void processProjects(String lastprojectsupdatetime_new) {
		String lastprojectsupdatetime_Key = context.getResources().getString(R.string.lastprojectsupdatetime);
		String lastprojectsupdatetime_old = SettingUtils.get(context, lastprojectsupdatetime_Key, "");
		SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
		try {
			boolean isUpdateProjects = false;
			if (TextUtils.isEmpty(lastprojectsupdatetime_old)) {
				isUpdateProjects = !TextUtils.isEmpty(lastprojectsupdatetime_new);
			}
			else{
				if (TextUtils.isEmpty(lastprojectsupdatetime_new)) {
					isUpdateProjects = false;
				}
				else{
					sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
					Date oldDate = sdf.parse(lastprojectsupdatetime_old);
					Date newDate = sdf.parse(lastprojectsupdatetime_new);
					isUpdateProjects = oldDate.before(newDate);
				}
			}
			if (isUpdateProjects) {
				Project p = new Project(context);
				p.getProjectList(0,20, 0, 0,-1,"",0,new RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						SettingUtils.set(context, lastprojectsupdatetime_Key, lastprojectsupdatetime_new);
					}
				});
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rule again for the teams timestamp, reloading through Team.getTeamList.
	 */
	private void processTeams(String lastteamsupdatetime_new) {
		String lastteamsupdatetime_Key = context.getResources().getString(R.string.lastteamsupdatetime);
		String lastteamsupdatetime_old = SettingUtils.get(context, lastteamsupdatetime_Key, "");
		SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
		try {
			boolean isUpdateTeams = false;
			if (TextUtils.isEmpty(lastteamsupdatetime_old)) {
				isUpdateTeams = !TextUtils.isEmpty(lastteamsupdatetime_new);
			}
			else{
				if (TextUtils.isEmpty(lastteamsupdatetime_new)) {
					isUpdateTeams = false;
				}
				else{
					sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
					Date oldDate = sdf.parse(lastteamsupdatetime_old);
					Date newDate = sdf.parse(lastteamsupdatetime_new);
					isUpdateTeams = oldDate.before(newDate);
				}
			}
			if (isUpdateTeams) {
				Team t = new Team(context);
				t.getTeamList(0, 20, 0, -1,"",0,new RequestCallbackListener() {
					
					@Override
					public void callBack(Object obj) {
						SettingUtils.set(context, lastteamsupdatetime_Key, lastteamsupdatetime_new);
					}
				});
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Patches only the name in the cached user file and writes the file back; the singleton is not
	 * changed. Nothing happens when the file is empty. If the cached envelope is a failure, the
	 * file is rewritten without the name change. JSON errors are swallowed.
	 */
	public void updateUserInfo(String name)
	{
		String userinfoString = FileUtil.read(CommonSource.USER_INFO_FILE_PATH);
		if (!TextUtils.isEmpty(userinfoString)){
			try{
				JSONObject jsonObj = new JSONObject(userinfoString);
				if(jsonObj.getBoolean("issuccess")){
					JSONObject obj=jsonObj.getJSONObject("data");
					obj.remove("name");
					obj.put("name", name);
				}
				FileUtil.write(CommonSource.USER_INFO_FILE_PATH, jsonObj.toString(), false);//同时更新本地文件
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Loads the current user's superior and subordinates into a Relations object.
	 */
	public void relations(final RequestCallbackListener listener)
	{
		OauthUtil oauth= new OauthUtil(new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		oauth.requestAPIAsync("https://api.service.example/user/relations.ashx", HttpMethodType.GET, null, new OauthUtil.RequestAPICallbackListener(){
			@Override
			public void callBack(Object obj) {
				Bundle bundle=new Bundle();
				Bundle bundleResponse=(Bundle)obj;
				if(bundleResponse==null){
					bundle.putBoolean("issuccess", false);
					bundle.putString("data", "请求无响应");
				}else{
					byte[] datas=bundleResponse.getByteArray("data");
					if ((datas == null) || (datas.length == 0)){
						bundle.putBoolean("issuccess", false);
						bundle.putString("data", "请求无返回结果");
					}
					else{
						String resultString=new String(datas);
						if (bundleResponse.getBoolean("issuccess")){
							try {
								JSONObject json = new JSONObject(resultString);
								if(json.getBoolean("issuccess")){
									Relations relations = new Relations();
									JSONObject jsonData = json.getJSONObject("data");
									// data must contain both superior and subordinate, because
									// getJSONObject and getJSONArray throw otherwise and fail the
									// result. A superior without userid, or an empty subordinate
									// array, leaves that part of Relations unset.
									JSONObject superiorJsonObject = jsonData.getJSONObject("superior");
									if (superiorJsonObject != null && superiorJsonObject.has("userid")) {
										User superior = new User();
										superior.setId(UUID.fromString(superiorJsonObject.getString("userid")));
										superior.setName(superiorJsonObject.getString("username"));
										superior.setLogo(superiorJsonObject.getString("userlogo"));
										relations.setSuperior(superior);
									}
									JSONArray subordinateJsonArray = jsonData.getJSONArray("subordinate");
									if (subordinateJsonArray != null && subordinateJsonArray.length()>0) {
										ArrayList<User> subordinates = new ArrayList<User>();
										for(int i = 0;i<subordinateJsonArray.length();i++){
											User subordinate = new User();
											subordinate.setId(UUID.fromString(subordinateJsonArray.getJSONObject(i).getString("userid")));
											subordinate.setName(subordinateJsonArray.getJSONObject(i).getString("username"));
											subordinates.add(subordinate);
										}
										relations.setSubordinates(subordinates);
									}
									
									bundle.putBoolean("issuccess", true);
									bundle.putSerializable("data", relations);
								}else{
									bundle.putBoolean("issuccess", false);
									bundle.putInt("errorcode", json.getInt("errorcode"));
									bundle.putString("data", json.getString("data"));
								}
							}
							catch (Exception e) {										
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", e.toString());
							}		
						}								
						else{	
							bundle.putInt("errorcode", bundleResponse.getInt("errorcode", 0));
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
	 * Both ids are required; a null one throws before any request is made.
	 */
	public void updateSuperior(UUID enterpriseid,UUID userid,final RequestCallbackListener listener)
	{		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("userid", userid.toString()));
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
		
		oauthService.requestAPIAsync("https://api.service.example/user/add_superior.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj, listener);
											}
								     });
	}
	
	/**
	 * Removes the superior link for userid; a null userid throws before the request.
	 */
	public void deleteSuperior(UUID userid,final RequestCallbackListener listener)
	{		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("userid", userid.toString()));
		
		oauthService.requestAPIAsync("https://api.service.example/user/delete_superior.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj, listener);
											}
								     });
	}
	
	/**
	 * Requests a phone code once GlobalUtil.isPhone accepts the number; type is sent as given.
	 */
	public void getPhoneCode(String phonenum, int type,final RequestCallbackListener listener)
	{
		if (!GlobalUtil.isPhone(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号格式不正确。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phonenum", phonenum));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		
		oauthService.requestPublicAPIAsync("https://api.service.example/phonecode.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj, listener);
											}
								     });
	}
	
	/**
	 * Checks run in the order empty number, empty code, then format, so an empty number is
	 * reported as empty rather than as badly formatted.
	 */
	public void validatePhoneCode(String phonenum, String phonecode,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(phonecode)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "验证码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (!GlobalUtil.isPhone(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号格式不正确。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phonenum", phonenum));
		parameters.add(new BasicNameValuePair("phonecode", phonecode));
		
		oauthService.requestPublicAPIAsync("https://api.service.example/validatephonecode.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj, listener);
											}
								     });
	}
	
	/**
	 * Registers by phone. Checks the name (2 to 50 characters, untrimmed), the password (6 to 16)
	 * and that confirm equals the password; phonenum and signature are not checked here. The
	 * password and the optional invite password are sent as MD5 digests.
	 */
	public void phoneSignUp(String name,String password,String confirm,String phonenum,
							String signature,String invitepassword,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(name)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "姓名不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (name.length()>50) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data","姓名不能超过50个字。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (name.length()<2) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "姓名不能少于2个字。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(password)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (password.length() < 6 || password.length() > 16) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "密码长度不能小于6位或大于16位。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(confirm)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data","确认密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (!confirm.equals(password)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "确认密码和密码不一致。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
				
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phonenum",phonenum));
		parameters.add(new BasicNameValuePair("signature",signature));
		parameters.add(new BasicNameValuePair("name",OAuthCommonUtil.encoded(name)));
		parameters.add(new BasicNameValuePair("password",GlobalUtil.getMD5(password)));
		parameters.add(new BasicNameValuePair("callback","http://www.callback.example"));
		parameters.add(new BasicNameValuePair("consumerkey","YOUR_CONSUMER_KEY"));
		if (!TextUtils.isEmpty(invitepassword)) {
			parameters.add(new BasicNameValuePair("invitepassword",GlobalUtil.getMD5(invitepassword)));
		}
		
		oauthService.requestPublicAPIAsync(true,"https://api.service.example/v2/signup",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
												Bundle bundle=new Bundle();
												try {
													Bundle bundleResponse=(Bundle)obj;
													if(bundleResponse==null){
														bundle.putBoolean("issuccess", false);
														bundle.putString("data", "请求无响应");
													}else{
														byte[] datas=bundleResponse.getByteArray("data");
														if ((datas == null) || (datas.length == 0)){
															bundle.putBoolean("issuccess", false);
															bundle.putString("data", "请求无返回结果");
														}
														else{
															String resultString=new String(datas);
															if (bundleResponse.getBoolean("issuccess")){
																// getResponseEntity is the inherited envelope
																// parser. A null result means it failed, and
																// lastErrorMsg holds the reason.
																EntityBase entityBase = getResponseEntity(resultString);
																if (entityBase != null) {
																	if (entityBase.isIssuccess()) {
																		// On success, data holds key=value pairs joined by
																		// &, and the values of the first two pairs become
																		// the access token and secret: "t=ABC&s=XYZ" stores
																		// ABC and XYZ, which every later signed call then
																		// uses. A piece without = throws and is reported by
																		// the catch below.
																		String[] tokenStrings = entityBase.getData().split("&");
																		if (tokenStrings != null && tokenStrings.length>0) {
																			//获取Token和Secret
																			String token = tokenStrings[0].split("=")[1];
																			String secret= tokenStrings[1].split("=")[1];
																			CommonSource.setAccessToken(token);
																			CommonSource.setAccessSecret(secret);
																		}
																		
																		// A successful sign-up reports empty data, not the
																		// token text.
																		bundle.putBoolean("issuccess", true);
																		bundle.putString("data", "");
																		bundle.putInt("errorcode", 0);
																	}
																	else 
																	{
																		bundle.putBoolean("issuccess", entityBase.isIssuccess());
																		bundle.putString("data", entityBase.getData());
																		bundle.putInt("errorcode", entityBase.getErrorcode());
																	}
																}
																else {
																	bundle.putBoolean("issuccess", false);
																	bundle.putString("data", lastErrorMsg);
																}
															}
															else{	
																bundle.putInt("errorcode", bundleResponse.getInt("errorcode", 0));
																bundle.putBoolean("issuccess", false);
																bundle.putString("data", resultString);
																bundle.putInt("errorcode", bundleResponse.getInt("errorcode", 0));
															}
														}
													}
												}
												catch (Exception e) {										
													// clear drops any keys already set, so the bundle
													// carries only the exception result.
													bundle.clear();
													bundle.putBoolean("issuccess", false);
													bundle.putString("data", e.toString());
												}
												listener.callBack(bundle);
											}
								     });
	}
		
	/**
	 * Resets a password using a phone number and signature. Checks run in the order number format,
	 * signature, password, confirm, match, then length 6 to 16.
	 */
	public void resetPassword(String phonenum, String signature, String password,String confirm,final RequestCallbackListener listener)
	{
		if (!GlobalUtil.isPhone(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号格式不正确。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(signature)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data","签名不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(password)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(confirm)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "确认密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (!confirm.equals(password)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "确认密码和密码不一致。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (password.length() < 6 || password.length() > 16) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "密码长度为6-16位。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
				
		OauthUtil oauthService = new OauthUtil(
								new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
								new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));
		
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phonenum",phonenum));
		parameters.add(new BasicNameValuePair("signature",signature));
		parameters.add(new BasicNameValuePair("password",GlobalUtil.getMD5(password)));
		
		oauthService.requestPublicAPIAsync("https://api.service.example/resetpassword.ashx",
									 HttpMethodType.POST, 
								     parameters, new OauthUtil.RequestAPICallbackListener(){
											@Override
											public void callBack(Object obj) {
											callback(obj, listener);
											}
								     });
	}
	
	/**
	 * Binds an e-mail address to the account once EmailCheck accepts it. errorStr is filled by the
	 * check but not passed on.
	 */
	public void activateEmail(String email,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(email)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "邮箱不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		EmailCheck emailCheck = new EmailCheck(email);
		StringBuffer errorStr = new StringBuffer();
		if (!emailCheck.Check(errorStr)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "邮箱格式不正确。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("email",email));
		
		oauthService.requestAPIAsync("https://api.service.example/user/activate_email.ashx",
				HttpMethodType.POST, 
				parameters, new OauthUtil.RequestAPICallbackListener(){
					@Override
					public void callBack(Object obj) {
					callback(obj, listener);
					}
				});
	}
	
	/**
	 * Binds a phone number after checking that it is non-empty and valid per GlobalUtil.isPhone
	 * and that the code is non-empty.
	 */
	public void activatePhone(String phonenum,String phonecode,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (!GlobalUtil.isPhone(phonenum)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "手机号格式不正确。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(phonecode)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "验证码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("phonenum",phonenum));
		parameters.add(new BasicNameValuePair("phonecode",phonecode));
		
		oauthService.requestAPIAsync("https://api.service.example/user/activate_phone.ashx",
				HttpMethodType.POST, 
				parameters, new OauthUtil.RequestAPICallbackListener(){
					@Override
					public void callBack(Object obj) {
					callback(obj, listener);
					}
				});
	}
	
	public void activateUsername(String username,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(username)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "用户名不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		// A letter, then 4 to 16 letters, digits or underscores, then a letter or digit, giving 6
		// to 18 characters in all. "ab_cd1" passes; "ab_cd_" fails on its last character and
		// "1abcde" on its first.
		String reg = "^[a-zA-Z][a-zA-Z0-9_]{4,16}[a-zA-Z0-9]$";
		Pattern pattern  = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(username);
		if (!matcher.find()){
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "用户名不合法，只能包含字母、数字下划线，且只能以字母开头，字母或数字结尾，长度为6-18位。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("username",username));
		
		oauthService.requestAPIAsync("https://api.service.example/user/updateusername.ashx",
				HttpMethodType.POST, 
				parameters, new OauthUtil.RequestAPICallbackListener(){
					@Override
					public void callBack(Object obj) {
					callback(obj, listener);
					}
				});
	}
	
	/**
	 * Signs in with the username and the password's MD5 digest through the public signed variant.
	 * On success, the token pair is stored in CommonSource and data is passed on to the listener.
	 */
	public void SignIn(String username,String password,final RequestCallbackListener listener)
	{
		if (TextUtils.isEmpty(username)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "用户名不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		if (TextUtils.isEmpty(password)) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "密码不能为空。");
			bundle.putInt("errorcode", 1001);
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthService = new OauthUtil(
				new Consumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET"), 
				new AccessToken(CommonSource.getAccessToken(),CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("username",username));
		parameters.add(new BasicNameValuePair("password",GlobalUtil.getMD5(password)));
		parameters.add(new BasicNameValuePair("callback","YOUR_CONSUMER_KEY"));
		parameters.add(new BasicNameValuePair("consumerkey","YOUR_CONSUMER_KEY"));
		
		oauthService.requestPublicAPIAsync(true,"https://api.service.example/v2/signin",
				HttpMethodType.POST, 
				parameters, new OauthUtil.RequestAPICallbackListener(){
					@Override
					public void callBack(Object obj) {
					Bundle bundle=new Bundle();
					try {
						Bundle bundleResponse=(Bundle)obj;
						if(bundleResponse==null){
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						}else{
							byte[] datas=bundleResponse.getByteArray("data");
							if ((datas == null) || (datas.length == 0)){
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							}
							else{
								String resultString=new String(datas);
								if (bundleResponse.getBoolean("issuccess")){
									EntityBase entityBase = getResponseEntity(resultString);
									if (entityBase != null) {
										if (entityBase.isIssuccess()) {
											String[] tokenStrings = entityBase.getData().split("&");
											// Unlike phoneSignUp, tokens are stored only when data
											// splits into exactly two pieces. Otherwise success is
											// still reported and the stored tokens stay unchanged.
											if (tokenStrings != null && tokenStrings.length==2) {
												//获取Token和Secret
												String token = tokenStrings[0].split("=")[1];
												String secret= tokenStrings[1].split("=")[1];
												CommonSource.setAccessToken(token);
												CommonSource.setAccessSecret(secret);
											}
											
											bundle.putBoolean("issuccess", true);
											bundle.putString("data", entityBase.getData());
											bundle.putInt("errorcode", entityBase.getErrorcode());
										}
										else 
										{
											bundle.putBoolean("issuccess", entityBase.isIssuccess());
											bundle.putString("data", entityBase.getData());
											bundle.putInt("errorcode", entityBase.getErrorcode());
										}
									}
									else {
										bundle.putBoolean("issuccess", false);
										bundle.putString("data", lastErrorMsg);
									}
								}
								else{	
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", resultString);
									bundle.putInt("errorcode", bundleResponse.getInt("errorcode", 0));
								}
							}
						}
					}
					catch (Exception e) {										
						bundle.clear();
						bundle.putBoolean("issuccess", false);
						bundle.putString("data", e.toString());
					}
					listener.callBack(bundle);
					}
				});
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
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		// Every set HTML-decodes the value, so names coming from JSON and from the database both
		// pass through HtmlUtils.htmlDecode.
		this.name = HtmlUtils.htmlDecode(name);
	}

	/**
	 * @return the logo
	 */
	public String getLogo() {
		return logo;
	}

	/**
	 * @param logo the logo to set
	 */
	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the eid
	 */
	public UUID getEid() {
		return eid;
	}

	/**
	 * @param eid the eid to set
	 */
	public void setEid(UUID eid) {
		this.eid = eid;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}

	/**
	 * @param department the department to set
	 */
	public void setDepartment(String department) {
		this.department = HtmlUtils.htmlDecode(department);
	}

	/**
	 * @return the position
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(String position) {
		this.position = HtmlUtils.htmlDecode(position);
	}

	/**
	 * @return the sex
	 */
	public Boolean getSex() {
		return sex;
	}

	/**
	 * @param sex the sex to set
	 */
	public void setSex(Boolean sex) {
		this.sex = sex;
	}

	/**
	 * @return the birthday
	 */
	public String getBirthday() {
		return birthday;
	}

	/**
	 * @param birthday the birthday to set
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = HtmlUtils.htmlDecode(phone);
	}

	/**
	 * @return the cellphone
	 */
	public String getCellphone() {
		return cellphone;
	}

	/**
	 * @param cellphone the cellphone to set
	 */
	public void setCellphone(String cellphone) {
		this.cellphone = HtmlUtils.htmlDecode(cellphone);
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
		this.addr = HtmlUtils.htmlDecode(addr);
	}

	/**
	 * @return the msn
	 */
	public String getMsn() {
		return msn;
	}

	/**
	 * @param msn the msn to set
	 */
	public void setMsn(String msn) {
		this.msn = HtmlUtils.htmlDecode(msn);
	}

	/**
	 * @return the qq
	 */
	public String getQq() {
		return qq;
	}

	/**
	 * @param qq the qq to set
	 */
	public void setQq(String qq) {
		this.qq = HtmlUtils.htmlDecode(qq);
	}
	

	/**
	 * @return the des
	 */
	public String getDes() {
		return des;
	}

	/**
	 * @param des the des to set
	 */
	public void setDes(String des) {
		// Decoded on set. updateDetail limits this to 20 characters before sending.
		this.des = HtmlUtils.htmlDecode(des);
	}

	/**
	 * @return the attentions
	 */
	public int getAttentions() {
		return attentions;
	}

	/**
	 * @param attentions the attentions to set
	 */
	public void setAttentions(int attentions) {
		this.attentions = attentions;
	}

	/**
	 * @return the beattentions
	 */
	public int getBeattentions() {
		return beattentions;
	}

	/**
	 * @param beattentions the beattentions to set
	 */
	public void setBeattentions(int beattentions) {
		this.beattentions = beattentions;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the confirm
	 */
	public String getConfirm() {
		return confirm;
	}

	/**
	 * @param confirm the confirm to set
	 */
	public void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	/**
	 * @return the initials
	 */
	public String getInitials() {
		return initials;
	}

	/**
	 * @param initials the initials to set
	 */
	public void setInitials(String initials) {
		// Keeps initials only when the first character is an ASCII letter; anything else, such as
		// "9" or a non-Latin letter, becomes "#". Empty or null is stored as given, so
		// parseJson2User can leave initials empty while the list parsers default to "#".
		if (!TextUtils.isEmpty(initials)) {
			char c = initials.charAt(0);
			if ((c <= 'Z' && c >= 'A') || (c <= 'z' && c >= 'a')) {
				this.initials = initials;
			}
			else {
				this.initials = "#";
			}
		}
		else {
			this.initials = initials;
		}
	}
	
	/**
	 * @return the isattention
	 */
	public int getIsattention() {
		return isattention;
	}

	/**
	 * @param isattention the isattention to set
	 */
	public void setIsattention(int isattention) {
		this.isattention = isattention;
	}

	/**
	 * @return the isChecked
	 */
	public boolean getIsChecked() {
		return isChecked;
	}

	/**
	 * @param isChecked the isChecked to set
	 */
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean flag = false;
			try {
				// Users are equal when their ids are equal. If o is not a User or this id is null,
				// the exception falls back to Object identity.
				flag = getId().equals((((User)o).getId()));
			} catch (Exception e) {
				flag = super.equals(o);
			}
		return flag;
	}

	public void setContext(Context c)
	{
		// Builds only the database helper and leaves the context field as it was, so getMessage
		// still needs the Context constructor.
		helper = new DBOperHelper(c);
	}

	/**
	 * @return the es
	 */
	public int getEs() {
		return es;
	}

	/**
	 * @param es the es to set
	 */
	public void setEs(int es) {
		this.es = es;
	}

	/**
	 * @return the en
	 */
	public String getEn() {
		return en;
	}

	/**
	 * @param en the en to set
	 */
	public void setEn(String en) {
		this.en = HtmlUtils.htmlDecode(en);
	}

	/**
	 * @return the edpid
	 */
	public UUID getEdpid() {
		return edpid;
	}

	/**
	 * @param edpid the edpid to set
	 */
	public void setEdpid(UUID edpid) {
		this.edpid = edpid;
	}

	/**
	 * @return the eden
	 */
	public String getEden() {
		return eden;
	}

	/**
	 * @param eden the eden to set
	 */
	public void setEden(String eden) {
		this.eden = HtmlUtils.htmlDecode(eden);
	}

	/**
	 * @return the ise
	 */
	public boolean getIse() {
		return ise;
	}

	/**
	 * @param ise the ise to set
	 */
	public void setIse(boolean ise) {
		this.ise = ise;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the ecode
	 */
	public int getEcode() {
		return ecode;
	}

	/**
	 * @param ecode the ecode to set
	 */
	public void setEcode(int ecode) {
		this.ecode = ecode;
	}

	/**
	 * @return the emailisuse
	 */
	public int getEmailisuse() {
		return emailisuse;
	}

	/**
	 * @param emailisuse the emailisuse to set
	 */
	public void setEmailisuse(int emailisuse) {
		this.emailisuse = emailisuse;
	}

	/**
	 * @return the phoneisuse
	 */
	public int getPhoneisuse() {
		return phoneisuse;
	}

	/**
	 * @param phoneisuse the phoneisuse to set
	 */
	public void setPhoneisuse(int phoneisuse) {
		this.phoneisuse = phoneisuse;
	}

	/**
	 * @return the phonenum
	 */
	public String getPhonenum() {
		return phonenum;
	}

	/**
	 * @param phonenum the phonenum to set
	 */
	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	/**
	 * @return the itn
	 */
	public String getItn() {
		return itn;
	}

	/**
	 * @param itn the itn to set
	 */
	public void setItn(String itn) {
		this.itn = itn;
	}

	/**
	 * @return the itid
	 */
	public UUID getItid() {
		return itid;
	}

	/**
	 * @param itid the itid to set
	 */
	public void setItid(UUID itid) {
		this.itid = itid;
	}

	/**
	 * @return the operatetype
	 */
	public int getOperatetype() {
		return operatetype;
	}

	/**
	 * @param operatetype the operatetype to set
	 */
	public void setOperatetype(int operatetype) {
		this.operatetype = operatetype;
	}
}
