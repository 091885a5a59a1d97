/*
 * Holds one system notice and loads a page of notices from the server. getSystemNoticeList sends
 * an OAuth-signed asynchronous GET and turns the raw response bundle into a callback bundle with
 * the keys issuccess, data and errorcode. When the transport succeeds it runs parseJosn2List. On
 * failure, that parser leaves its reason in the _errorcode and lastErrorMsg fields, which the
 * callback reads straight after it returns.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNotice extends EntityBase {
	private static final long serialVersionUID = -2140809003941223088L;
	private UUID id;
	private String name;
	private Date time;
	private String des;
	private String path;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Name and description are HTML-decoded as they are set, so the getters return decoded
		// text.
		this.name = HtmlUtils.htmlDecode(name);
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = HtmlUtils.htmlDecode(des);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SystemNotice() {
	}

	/**
	 * enterpriseid must be non-null because toString is called on it. Each response produces one
	 * bundle for listenerParam. A null response or an empty body gives issuccess false with a
	 * fixed message.
	 */
	public void getSystemNoticeList(int thispage, int pagesize, UUID enterpriseid,
			final RequestCallbackListener listenerParam) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.teamwork.example/user/systemnotices.ashx", HttpMethodType.GET, parameters,
				new OauthUtil.RequestAPICallbackListener() {
					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						Bundle callbackbBundle = new Bundle();
						if (bundle == null) {
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas == null || datas.length == 0) {
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putString("data", "请求无返回结果");
							} else {
								String resultString = new String(datas);
								// The transport succeeded, but the body carries its own issuccess
								// flag. A null list therefore means either a server-reported error
								// or an exception during parsing.
								if (bundle.getBoolean("issuccess")) {
									ArrayList<SystemNotice> notices = parseJosn2List(resultString);
									if (notices == null) {
										callbackbBundle.putBoolean("issuccess", false);
										// _errorcode changes only on a server-reported error.
										// After a JSON or argument exception it keeps whatever
										// value it held before.
										callbackbBundle.putInt("errorcode", _errorcode);
										callbackbBundle.putSerializable("data", lastErrorMsg);
									} else {
										callbackbBundle.putBoolean("issuccess", true);
										callbackbBundle.putSerializable("data", notices);
									}
								} else {
									// The transport failed, so the raw body text is passed on,
									// with errorcode 0 when the response has none.
									callbackbBundle.putBoolean("issuccess", false);
									callbackbBundle.putString("data", resultString);
									callbackbBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
								}
							}
						}
						listenerParam.callBack(callbackbBundle);
					}
				});
	}

	/**
	 * 将返回的Json转换成制度列表
	 */
	private ArrayList<SystemNotice> parseJosn2List(String jsonString) {
		// Returns null on empty text, on a body whose issuccess is false, or on a JSONException or
		// IllegalArgumentException. An empty data array gives an empty, non-null list, which the
		// caller reports as a success with no notices.
		ArrayList<SystemNotice> list = null;
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			Boolean issuccess = jsonObj.getBoolean("issuccess");
			if (issuccess) {
				ArrayList<SystemNotice> systemNoticeList = new ArrayList<SystemNotice>();
				JSONArray objs = jsonObj.getJSONArray("data");
				if (objs != null && objs.length() > 0) {
					for (int i = 0; i < objs.length(); i++) {
						JSONObject obj = objs.getJSONObject(i);
						SystemNotice systemNotice = new SystemNotice();
						// A missing key gets a default: a random id, the current time, or an empty
						// string. Id or time text that cannot be parsed throws
						// IllegalArgumentException, which discards the whole page.
						systemNotice.setId(obj.has("id") ? UUID.fromString(obj.getString("id")) : UUID.randomUUID());
						systemNotice.setName(obj.has("name") ? obj.getString("name") : "");
						systemNotice.setTime(obj.has("time") ? new Date(obj.getString("time")) : new Date());
						systemNotice.setDes(obj.has("des") ? obj.getString("des") : "");
						systemNotice.setPath(obj.has("path") ? obj.getString("path") : "");
						systemNoticeList.add(systemNotice);
					}
					list = systemNoticeList;
				} else {
					list = systemNoticeList;
				}
			} else {
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
			}

		} catch (JSONException e) {
			list = null;
			lastErrorMsg = e.toString();
		} catch (IllegalArgumentException e) {
			list = null;
			lastErrorMsg = e.toString();
		}
		return list;
	}

}
