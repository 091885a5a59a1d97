/*
 * Models one discussion entry attached to an apply record, and talks to the remote attendance API
 * to list, add and delete such entries. Each network method builds name/value parameters and signs
 * the request through OauthUtil, using a consumer pair and the access token and secret that
 * CommonSource holds at call time. It then sends the request asynchronously. The raw response
 * Bundle is rebuilt into a new Bundle with an "issuccess" key, an optional "errorcode" key and a
 * "data" key before the caller's listener receives it. The parse helpers turn JSON replies into
 * ApplyDiscuss objects and record failures in the inherited _errorcode and lastErrorMsg fields,
 * which the callbacks read right after parsing.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyDiscuss extends EntityBase {
	private static final long serialVersionUID = 4241661568795087868L;

	/**
	 * Identifier of this entry; delete sends it as discussid, so it must be set before delete is
	 * called.
	 */
	private UUID pid;
    private UUID applyid;
    private UUID userid;
    /**
     * Sent by save as parentid, so it must be non-null before save reaches the network call.
     */
    private UUID parentid;
    private int dtype;
    /**
     * Defaults to empty, so a new instance fails save's emptiness check until content is set.
     */
    private String content = "";
    private int dresult;
    private Date createtime;
    private String username = "";
    private String userlogo = "";
    private String parentcontent = "";
    private UUID parentuserid;
    private String parentusername = "";
    private String parentuserlogo = "";
    /**
     * parseApplyDiscuss never fills this, so parsed entries keep 0.
     */
    private int status = 0;

    /**
     * Fetches one page of entries for applyid with a GET; thispage and pagesize are passed to the
     * server unchanged as decimal strings. The listener gets exactly one Bundle per call, on
     * whatever thread OauthUtil calls back on. On success, issuccess is true and data holds an
     * ArrayList of ApplyDiscuss. On failure, issuccess is false and data holds a message.
     */
    public void getApplyDiscusses(UUID applyid, int thispage, int pagesize, final RequestCallbackListener listener) {
    	String url = "https://api.checkin.example/attendance/apply/discusses.ashx";
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("applyid", applyid.toString()));
    	parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
    	parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));

    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(url, HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object obj) {
				Bundle bundle = (Bundle)obj;
		        Bundle bundlereturn = new Bundle();
		        // A null Bundle means no response; no errorcode is put in this case.
		        if (bundle == null) {
		        	bundlereturn.putBoolean("issuccess", false);
		        	bundlereturn.putString("data", "请求无响应");
		        }else{
		        	byte[] datas = bundle.getByteArray("data");
		            // A response without body bytes is also treated as a failure with no
		            // errorcode.
		            if (datas == null || datas.length == 0) {
		            	bundlereturn.putBoolean("issuccess", false);
		            	bundlereturn.putString("data", "请求无返回结果");
		            }
		            else {
		            	// Decodes the body with the platform default charset.
		            	String data = new String(datas);
		            	// Transport success still depends on the JSON issuccess flag: the parser
		            	// returns null when that flag is false or parsing throws, leaving the
		            	// reason in _errorcode and lastErrorMsg.
		            	if (bundle.getBoolean("issuccess")) {
		            		ArrayList<ApplyDiscuss> applyDiscusses = parseToApplyDiscussList(data);
		            		if (applyDiscusses == null) {
		            			bundlereturn.putBoolean("issuccess", false);
		            			bundlereturn.putInt("errorcode", _errorcode);
		            			bundlereturn.putSerializable("data", lastErrorMsg);
		            		}else{
		            			bundlereturn.putBoolean("issuccess", true);
		            			bundlereturn.putSerializable("data", applyDiscusses);
		            		}
		            	}else{
		            		// The transport reported failure, so the raw body is passed on as the
		            		// message, with errorcode defaulting to 0 when absent.
		            		bundlereturn.putBoolean("issuccess", false);
		                	bundlereturn.putInt("errorcode", bundle.getInt("errorcode", 0));
		                	bundlereturn.putString("data", data);
		            	}
		            }
		        }
		        listener.callBack(bundlereturn);
			}
		});
    }
    
    /**
     * Parses a reply shaped as issuccess plus a single data object into one entry. It returns null
     * for empty input and for a false issuccess, in which case errorcode and data are copied into
     * _errorcode and lastErrorMsg. It also returns null for any JSON error, where only
     * lastErrorMsg changes, so _errorcode keeps its earlier value.
     */
    private ApplyDiscuss parseToApplyDiscuss(String jsonString) {
    	ApplyDiscuss applyDiscuss = null;
		if(TextUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			// getBoolean throws when issuccess is missing or not a boolean, which lands in the
			// catch below.
			if (jsonObj.getBoolean("issuccess")) {
				JSONObject obj = jsonObj.getJSONObject("data");
				if (obj != null) {
					applyDiscuss = parseApplyDiscuss(obj);
				}else{
					lastErrorMsg = "未能解析出data";
				}
			}else{
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				applyDiscuss = null;
			}
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			applyDiscuss = null;
		}
		return applyDiscuss;
	}
    
    /**
     * Builds a new ApplyDiscuss from one JSON object. Missing string or int keys become empty
     * strings or 0, and missing or empty id strings leave the matching UUID fields null. A
     * malformed UUID or date string throws, so the whole entry comes back null rather than partly
     * filled.
     */
    private ApplyDiscuss parseApplyDiscuss(JSONObject obj) {
		ApplyDiscuss applyDiscuss = null;
    	if (obj != null) {
    		try {
    			// Dates must follow year/month/day with a 24-hour clock time and seconds, parsed
    			// in the default time zone.
    			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
    			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
    			applyDiscuss = new ApplyDiscuss();
    			String pidString = obj.has("pid") ? obj.getString("pid") : "";
    			if (!TextUtils.isEmpty(pidString))
    				applyDiscuss.setPid(UUID.fromString(pidString));
    			String applyidString = obj.has("applyid") ? obj.getString("applyid") : "";
    			if (!TextUtils.isEmpty(applyidString))
    				applyDiscuss.setApplyid(UUID.fromString(applyidString));
    			String useridString = obj.has("userid") ? obj.getString("userid") : "";
    			if (!TextUtils.isEmpty(useridString))
    				applyDiscuss.setUserid(UUID.fromString(useridString));
    			String parentidString = obj.has("parentid") ? obj.getString("parentid") : "";
    			if (!TextUtils.isEmpty(parentidString))
    				applyDiscuss.setParentid(UUID.fromString(parentidString));
    			applyDiscuss.setDtype(obj.has("dtype") ? obj.getInt("dtype") : 0);
    			applyDiscuss.setContent(obj.has("content") ? obj.getString("content") : "");
    			applyDiscuss.setDresult(obj.has("dresult") ? obj.getInt("dresult") : 0);
    			String createtimeString = obj.has("createtime") ? obj.getString("createtime") : "";
    			if (!TextUtils.isEmpty(createtimeString))
    				applyDiscuss.setCreatetime(sdf.parse(createtimeString));
    			applyDiscuss.setUsername(obj.has("username") ? obj.getString("username") : "");
    			applyDiscuss.setUserlogo(obj.has("userlogo") ? obj.getString("userlogo") : "");
    			applyDiscuss.setParentcontent(obj.has("parentcontent") ? obj.getString("parentcontent") : "");
    			String parentuseridString = obj.has("parentuserid") ? obj.getString("parentuserid") : "";
    			if (!TextUtils.isEmpty(parentuseridString))
    				applyDiscuss.setParentuserid(UUID.fromString(parentuseridString));
    			applyDiscuss.setParentusername(obj.has("parentusername") ? obj.getString("parentusername") : "");
    			applyDiscuss.setParentuserlogo(obj.has("parentuserlogo") ? obj.getString("parentuserlogo") : "");
    		}catch (Exception e) {
    			lastErrorMsg = e.toString();
    			// Also logs the failure, since the list parser silently skips entries that return
    			// null here.
    			LogUtil.i("parseApplyDiscuss：" + e.toString());
        		applyDiscuss = null;
        	}
		}
		return applyDiscuss;
    }
    
    /**
     * Works like parseToApplyDiscuss but expects data to be an array. Entries whose parse returns
     * null are skipped, so one bad entry shrinks the list instead of failing it. An empty array
     * gives an empty non-null list, which getApplyDiscusses reports as success.
     */
    private ArrayList<ApplyDiscuss> parseToApplyDiscussList(String jsonString) {
    	ArrayList<ApplyDiscuss> list = null;
		if(TextUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.getBoolean("issuccess")) {
				JSONArray objs = jsonObj.getJSONArray("data");
				if (objs != null) {
					list = new ArrayList<ApplyDiscuss>();
					for (int i = 0; i < objs.length(); i++) {
						JSONObject obj = objs.getJSONObject(i);
						ApplyDiscuss applyDiscuss = parseApplyDiscuss(obj);
						if (applyDiscuss != null) 
							list.add(applyDiscuss);
					}
				}else{
					lastErrorMsg = "未能解析出data";
				}
			}else{
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				list = null;
			}
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			list = null;
		}
		return list;
	}
    
    /**
     * Validates content before any network call. Empty content reports errorcode 10001, and a
     * GlobalUtil.getTextCount result above 600 reports 10002; both are delivered synchronously on
     * the calling thread. Otherwise it posts applyid, parentid and content. The reply is parsed as
     * a single entry, so on success data holds the ApplyDiscuss built from the server's reply.
     */
    public void save(final RequestCallbackListener listener) {
    	if(TextUtils.isEmpty(this.content)){
    		Bundle bundlereturn = new Bundle();
        	bundlereturn.putBoolean("issuccess", false);
        	bundlereturn.putInt("errorcode", 10001);
        	bundlereturn.putString("data", "内容不能为空。");
        	listener.callBack(bundlereturn);
    	}else if (GlobalUtil.getTextCount(this.content) > 600){
    		Bundle bundlereturn = new Bundle();
        	bundlereturn.putBoolean("issuccess", false);
        	bundlereturn.putInt("errorcode", 10002);
        	bundlereturn.putString("data", "内容不能大于300字。");
        	listener.callBack(bundlereturn);
    	}else{
    		String url = "https://api.checkin.example/attendance/apply/adddiscuss.ashx";
    		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    		// toString is called on applyid and parentid here, so both must be non-null.
    		parameters.add(new BasicNameValuePair("applyid", applyid.toString()));
    		parameters.add(new BasicNameValuePair("parentid", parentid.toString()));
    		parameters.add(new BasicNameValuePair("content", content));
    		
    		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    		oauth.requestAPIAsync(url, HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
    			@Override
    			public void callBack(Object obj) {
    				Bundle bundle = (Bundle)obj;
    		        Bundle bundlereturn = new Bundle();
    		        if (bundle == null) {
    		        	bundlereturn.putBoolean("issuccess", false);
    		        	bundlereturn.putString("data", "请求无响应");
    		        }else{
    		        	byte[] datas = bundle.getByteArray("data");
    		            if (datas == null || datas.length == 0) {
    		            	bundlereturn.putBoolean("issuccess", false);
    		            	bundlereturn.putString("data", "请求无返回结果");
    		            }
    		            else {
    		            	String data = new String(datas);
    		            	if (bundle.getBoolean("issuccess")) {
    		            		ApplyDiscuss applyDiscuss = parseToApplyDiscuss(data);
    		            		if (applyDiscuss == null) {
    		            			bundlereturn.putBoolean("issuccess", false);
    		            			bundlereturn.putInt("errorcode", _errorcode);
    		            			bundlereturn.putSerializable("data", lastErrorMsg);
    		            		}else{
    		            			bundlereturn.putBoolean("issuccess", true);
    		            			bundlereturn.putSerializable("data", applyDiscuss);
    		            		}
    		            	}else{
    		            		bundlereturn.putBoolean("issuccess", false);
    		                	bundlereturn.putInt("errorcode", bundle.getInt("errorcode", 0));
    		                	bundlereturn.putString("data", data);
    		            	}
    		            }
    		        }
    		        listener.callBack(bundlereturn);
    			}
    		});	
    	}
    }
    
    /**
     * Posts this entry's pid as discussid. The reply goes to the inherited callback helper
     * together with the listener, so the shape of the resulting Bundle is decided there.
     */
    public void delete(final RequestCallbackListener listener) {
    	String url = "https://api.checkin.example/attendance/apply/deletediscuss.ashx";
    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
    	parameters.add(new BasicNameValuePair("discussid", pid.toString()));

    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(url, HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object obj) {
				callback(obj, listener);
			}
		});
    }
    
    public UUID getPid() {
		return pid;
	}
	public void setPid(UUID pid) {
		this.pid = pid;
	}
	public UUID getApplyid() {
		return applyid;
	}
	public void setApplyid(UUID applyid) {
		this.applyid = applyid;
	}
	public UUID getUserid() {
		return userid;
	}
	public void setUserid(UUID userid) {
		this.userid = userid;
	}
	public UUID getParentid() {
		return parentid;
	}
	public void setParentid(UUID parentid) {
		this.parentid = parentid;
	}
	public int getDtype() {
		return dtype;
	}
	public void setDtype(int dtype) {
		this.dtype = dtype;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getDresult() {
		return dresult;
	}
	public void setDresult(int dresult) {
		this.dresult = dresult;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserlogo() {
		return userlogo;
	}
	public void setUserlogo(String userlogo) {
		this.userlogo = userlogo;
	}
	public String getParentcontent() {
		return parentcontent;
	}
	public void setParentcontent(String parentcontent) {
		this.parentcontent = parentcontent;
	}
	public UUID getParentuserid() {
		return parentuserid;
	}
	public void setParentuserid(UUID parentuserid) {
		this.parentuserid = parentuserid;
	}
	public String getParentusername() {
		return parentusername;
	}
	public void setParentusername(String parentusername) {
		this.parentusername = parentusername;
	}
	public String getParentuserlogo() {
		return parentuserlogo;
	}
	public void setParentuserlogo(String parentuserlogo) {
		this.parentuserlogo = parentuserlogo;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
