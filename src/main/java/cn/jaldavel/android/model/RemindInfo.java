/*
 * Reminder model that is built from a server JSON string and can ask the server to delete or
 * update itself. Both requests build form parameters from id, type and the current user's
 * enterprise id, sign them with OauthUtil using tokens from CommonSource, and route the
 * asynchronous response through EntityBase.callback. The listener therefore receives the standard
 * issuccess/data/errorcode Bundle. Parsing fills defaults for missing keys, and gn and title are
 * HTML-decoded through their setters.
 */
package cn.jaldavel.android.model;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.HtmlUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RemindInfo extends EntityBase {
	// 提醒事项
	private static final long serialVersionUID = -777147661744051978L;
	private UUID id;
	private UUID uid;
	private int type;
	private Date time;
	private int gt;
	private UUID gid;
	private String gn;
	private String title;

	public RemindInfo() {

	}

	/**
	 * Parses into a temporary instance and copies each field. Because setGn and setTitle
	 * HTML-decode during parsing, those two values are copied here without decoding again.
	 */
	public RemindInfo(String strRemindInfo) {
		RemindInfo localInfo = parseJson2RemindInfo(strRemindInfo);
		setId(localInfo.getId());
		setUid(localInfo.getUid());
		setType(localInfo.getType());
		setTime(localInfo.getTime());
		setGt(localInfo.getGt());
		setGid(localInfo.getGid());
		this.gn = localInfo.getGn();
		this.title = localInfo.getTitle();
	}

	/**
	 * Requires id to be set and User.getInstance().getEid() to be non-null. The listener is called
	 * later from the request callback, not before this method returns.
	 */
	public void delete(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("infoid", id.toString()));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("enterpriseid", User.getInstance().getEid().toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.collab.example/user/remind/delete.ashx", HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {
					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * Sends the same parameters as delete plus time, which must be non-null.
	 */
	public void udpate(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("infoid", id.toString()));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("enterpriseid", User.getInstance().getEid().toString()));
		// applyPattern replaces the default instance's pattern, so time is sent with minute
		// precision. Seconds are dropped, unlike the pattern used when parsing.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm");
		parameters.add(new BasicNameValuePair("time", sdf.format(time)));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.collab.example/user/remind/update.ashx", HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {
					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * Returns a fresh instance, or null when the text is not a JSON object or a key that is
	 * present has the wrong type; in that case the error text is stored on this instance. A
	 * missing id or uid becomes a random UUID, and a missing type becomes 0.
	 */
	private RemindInfo parseJson2RemindInfo(String strRemindInfoJson) {
		RemindInfo remindInfo = new RemindInfo();

		try {
			JSONObject remindInfoJson = new JSONObject(strRemindInfoJson);

			remindInfo.setId(remindInfoJson.has("id") ? UUID.fromString(remindInfoJson.getString("id")) : UUID
					.randomUUID());
			remindInfo.setUid(remindInfoJson.has("uid") ? UUID.fromString(remindInfoJson.getString("uid")) : UUID
					.randomUUID());
			remindInfo.setType(remindInfoJson.has("type") ? remindInfoJson.getInt("type") : 0);

			// gt is read as text first to tell empty from present: "gt":3 gives 3, while "gt":""
			// or no key gives -1. A non-numeric string makes getInt throw, so the whole parse
			// returns null.
			String strTemp = remindInfoJson.has("gt") ? remindInfoJson.getString("gt") : "";
			if (strTemp != null && !strTemp.equals("")) {
				remindInfo.setGt(remindInfoJson.getInt("gt"));
			} else {
				remindInfo.setGt(-1);
			}

			// An empty or missing gid leaves gid null instead of failing.
			strTemp = remindInfoJson.has("gid") ? remindInfoJson.getString("gid") : "";
			if (strTemp != null && !strTemp.equals("")) {
				remindInfo.setGid(UUID.fromString(strTemp));
			}
			remindInfo.setGn(remindInfoJson.has("gn") ? remindInfoJson.getString("gn") : "");
			remindInfo.setTitle(remindInfoJson.has("title") ? remindInfoJson.getString("title") : "");

			// time must include seconds. A missing or malformed value is caught only here, leaving
			// time null while the other fields are kept.
			SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			try {
				remindInfo.setTime(sdfTemp.parse(remindInfoJson.getString("time")));

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} catch (JSONException e) {
			remindInfo = null;
			lastErrorMsg = e.toString();
		}
		return remindInfo;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getGt() {
		return gt;
	}

	public void setGt(int gt) {
		this.gt = gt;
	}

	public UUID getGid() {
		return gid;
	}

	public void setGid(UUID gid) {
		this.gid = gid;
	}

	public String getGn() {
		return gn;
	}

	/**
	 * Decodes on every call, so passing text that is already decoded decodes it a second time.
	 */
	public void setGn(String gn) {
		this.gn = HtmlUtils.htmlDecode(gn);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = HtmlUtils.htmlDecode(title);
	}

}
