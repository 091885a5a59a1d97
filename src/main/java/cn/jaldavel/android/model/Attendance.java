/*
 * Holds one attendance record (ip, time, type, befrom) and requests attendance data from the
 * remote API. getDetail posts with no parameters, parses the JSON array reply into Attendance
 * objects, and gives the listener a Bundle with issuccess, an optional errorcode and data. add
 * posts a type and a coordinate and hands the reply to the inherited callback helper. Both methods
 * sign requests through OauthUtil with CommonSource's current access token and secret. Parse
 * failures land in the inherited _errorcode and lastErrorMsg fields, which getDetail's callback
 * reads right after parsing.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Attendance extends EntityBase {
	private static final long serialVersionUID = 1439916679136821428L;
	
	private String ip;
	/**
	 * Kept as the raw string from the reply and never parsed into a date.
	 */
	private String time;
	private int type;
	private int befrom;
	
	/**
	 * Fetches the attendance list with a parameterless POST. On failure, data is a String message.
	 * On success, data is an ArrayList of Attendance put as Serializable, so readers must fetch it
	 * accordingly.
	 */
	public void getDetail(final RequestCallbackListener listener) {
    	String url = "https://api.checkin.example/attendance/detail.ashx";
    	OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
    	oauth.requestAPIAsync(url, HttpMethodType.POST, null, new OauthUtil.RequestAPICallbackListener() {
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
		            	// A true transport flag still depends on the JSON issuccess flag inside
		            	// the body, checked by parseString2Attendance.
		            	if (bundle.getBoolean("issuccess")) {
		            		ArrayList<Attendance> attendances = parseString2Attendance(data);
		            		if (attendances == null) {
		            			bundlereturn.putBoolean("issuccess", false);
		            			bundlereturn.putInt("errorcode", _errorcode);
		            			bundlereturn.putString("data", lastErrorMsg);
		            		}else{
		            			bundlereturn.putBoolean("issuccess", true);
		            			bundlereturn.putSerializable("data", attendances);
		            		}
		            	}else{
		            		// Transport failure passes the raw body on as the message, with
		            		// errorcode 0 when absent.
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
     * Returns null for empty input, for a false issuccess (setting _errorcode and lastErrorMsg
     * from the reply), or for any JSON error. Every array element becomes an Attendance, with
     * missing keys giving empty strings or 0. A non-object element throws and discards the whole
     * list, unlike the ApplyDiscuss list parser, which skips bad entries.
     */
    private ArrayList<Attendance> parseString2Attendance(String data) {
    	ArrayList<Attendance> list = null;
		if(TextUtils.isEmpty(data)) {
			return list;
		}
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.getBoolean("issuccess")) {
				list = new ArrayList<Attendance>();
				JSONArray eventJsonArray = jsonObject.getJSONArray("data");
		        if (eventJsonArray != null) {
		        	for (int i = 0; i < eventJsonArray.length(); i++) {
		        		Attendance attendance = new Attendance();
	                    JSONObject jo = eventJsonArray.getJSONObject(i);
	                    attendance.setIp(jo.has("ip") ? jo.getString("ip") : "");
	                    attendance.setTime(jo.has("time") ? jo.getString("time") : "");
	                    attendance.setBefrom(jo.has("befrom") ? jo.getInt("befrom") : 0);    
	                    attendance.setType(jo.has("type") ? jo.getInt("type") : 0);    

	                    list.add(attendance);
	                }
		        }else{
		        	lastErrorMsg = "未能解析出data";
		        }
			}else{
				_errorcode = jsonObject.getInt("errorcode");
				lastErrorMsg = jsonObject.getString("data");
				list = null;
			}
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			list = null;
		}
		return list;
    }
    
    /**
     * Sends type, latitude and longitude as strings from String.valueOf. For example, 31.5 becomes
     * "31.5", but very small or very large doubles come out in exponent form such as "1.0E-5".
     */
    public void add(int type, double latitude, double longitude, final RequestCallbackListener listener) {
		String url = "https://api.checkin.example/attendance/add.ashx";
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		parameters.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(url, HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener() {
			@Override
			public void callBack(Object obj) {
				// The reply is interpreted by the inherited helper, not by a local parser as in
				// getDetail.
				callback(obj, listener);
			}
		});
    }
    
    public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getBefrom() {
		return befrom;
	}
	public void setBefrom(int befrom) {
		this.befrom = befrom;
	} 
}
