/*
 * Holds one work reminder and fetches a page of them from the server. getWorkNoticeList sends the
 * page, page size, type and enterprise id as a signed GET through OauthUtil, using the access
 * token and secret stored in CommonSource. Its async callback turns the raw response into a Bundle
 * with "issuccess" and "data" and passes it to the listener. parseJosn2List builds WorkNotice
 * objects from the JSON "data" array, or leaves the failure in the inherited lastErrorMsg and
 * _errorcode fields, which the callback reads right after the parse.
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
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作提醒实体
 */
public class WorkNotice extends EntityBase
{

	private static final long	serialVersionUID	= 4697212671864601457L;

	private UUID			itemid;
	private UUID			sendid;
	private UUID			receivid;
	private int				type;
	private String			des;
	private int				status;
	/**
	 * Filled by the parser from the "time" string, or with the parse moment when the key is
	 * absent.
	 */
	private Date			time;
	private UUID			uid;
	private String			un;
	private String			ul;

	public WorkNotice()
	{
	}

	public UUID getItemid()
	{
		return itemid;
	}

	public void setItemid(UUID itemid)
	{
		this.itemid = itemid;
	}

	public UUID getSendid()
	{
		return sendid;
	}

	public void setSendid(UUID sendid)
	{
		this.sendid = sendid;
	}

	public UUID getReceivid()
	{
		return receivid;
	}

	public void setReceivid(UUID receivid)
	{
		this.receivid = receivid;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getDes()
	{
		return des;
	}

	public void setDes(String des)
	{
		this.des = des;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public UUID getUid()
	{
		return uid;
	}

	public void setUid(UUID uid)
	{
		this.uid = uid;
	}

	public String getUn()
	{
		return un;
	}

	public void setUn(String un)
	{
		this.un = un;
	}

	public String getUl()
	{
		return ul;
	}

	public void setUl(String ul)
	{
		this.ul = ul;
	}

	/**
	 * 获取工作提醒列表
	* @param thisPage	页码
	* @param pageSize	每页显示数量
	* @param type	工作提醒类别
	* @param enterpriseId	企业ID
	* @param listener	回调
	 */
	public void getWorkNoticeList(final int thisPage, final int pageSize, int type,
			UUID enterpriseId, final RequestCallbackListener listener)
	{
		// The pair names are the query keys the endpoint reads; enterpriseId must be non-null,
		// since toString on null throws before any request is made.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thisPage)));
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pageSize)));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseId.toString()));

		// The token and secret are read from CommonSource at call time, so they must already be
		// stored before this is called.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.workspace.example/user/worknotices.ashx", HttpMethodType.GET, parameters,
				new OauthUtil.RequestAPICallbackListener()
				{
					@Override
					public void callBack(Object obj)
					{
						// OauthUtil hands back a Bundle, or null when there was no response at
						// all.
						Bundle bundle = (Bundle) obj;

						// The listener's bundle always carries "issuccess"; "data" is a message
						// String, except on success, where it is an ArrayList<WorkNotice> stored
						// as Serializable.
						Bundle callbackbBundle = new Bundle();

						if (bundle == null)
						{
							callbackbBundle.putBoolean("issuccess", false);
							callbackbBundle.putString("data", "请求无响应");
						}
						else
						{
							byte[] datas = bundle.getByteArray("data");

							// An empty body counts as a failure even when the transport reported
							// success.
							if (datas == null || datas.length == 0)
							{
								callbackbBundle.putBoolean("issuccess", false);
								callbackbBundle.putString("data", "请求无返回结果");
							}
							else
							{
								String resultString = new String(datas);

								// This is the transport-level flag; the JSON body can still report
								// failure, which makes parseJosn2List return null.
								boolean isSuccess = bundle.getBoolean("issuccess");

								if (isSuccess)
								{
									ArrayList<WorkNotice> workNotices = WorkNotice.this
											.parseJosn2List(resultString);
									// Null means a JSON error or a server-side "issuccess": false;
									// in both cases the parser has just set lastErrorMsg.
									if (workNotices == null)
									{
										callbackbBundle.putBoolean("issuccess", false);
										callbackbBundle.putString("data", lastErrorMsg);
									}
									else
									{
										callbackbBundle.putBoolean("issuccess", true);
										callbackbBundle.putSerializable("data", workNotices);
									}
								}
								else
								{
									// On transport failure the error code (0 when absent) and the
									// raw body text are passed on unchanged.
									int errorCode = bundle.getInt("errorcode", 0);
									callbackbBundle.putInt("errorcode", errorCode);
									callbackbBundle.putBoolean("issuccess", false);
									callbackbBundle.putString("data", resultString);
								}
							}
						}
						// Reached on every branch, so the listener is called exactly once per
						// response.
						listener.callBack(callbackbBundle);
					}

				});

	}

	/**
	 * 将字符串转换成List对象
	 * @param jsonString 字符串
	 * @return List对象
	 */
	private ArrayList<WorkNotice> parseJosn2List(String jsonString)
	{
		// Stays null for empty input, a JSON error or a server failure; an empty list instead
		// means success with no items.
		ArrayList<WorkNotice> noticelist = null;

		if (!TextUtils.isEmpty(jsonString))
		{
			try
			{
				JSONObject jsonObj = new JSONObject(jsonString);

				// A missing "issuccess" key throws JSONException, which lands in the catch below.
				boolean isSuccess = jsonObj.getBoolean("issuccess");
				if (isSuccess)
				{
					noticelist = new ArrayList<WorkNotice>();

					JSONArray objs = jsonObj.getJSONArray("data");

					// An empty array yields an empty but non-null list, which still counts as
					// success.
					if (objs != null && objs.length() > 0)
					{
						for (int i = 0; i < objs.length(); i++)
						{
							JSONObject obj = objs.getJSONObject(i);

							WorkNotice temp = new WorkNotice();

							// Missing ids become null; an id that is present but malformed makes
							// UUID.fromString throw IllegalArgumentException, which is not caught
							// here.
							temp.setItemid(obj.has("itemid") ? UUID.fromString(obj
									.getString("itemid")) : null);
							temp.setSendid(obj.has("sendid") ? UUID.fromString(obj
									.getString("sendid")) : null);
							temp.setReceivid(obj.has("receivid") ? UUID.fromString(obj
									.getString("receivid")) : null);
							// Absent keys default to 0 for numbers and to an empty string for
							// text.
							temp.setType(obj.has("type") ? obj.getInt("type") : 0);
							temp.setDes(obj.has("des") ? obj.getString("des") : "");
							temp.setStatus(obj.has("status") ? obj.getInt("status") : 0);
							temp.setUid(obj.has("uid") ? UUID.fromString(obj.getString("uid"))
									: null);
							temp.setUn(obj.has("un") ? obj.getString("un") : "");
							temp.setUl(obj.has("ul") ? obj.getString("ul") : "");
							temp.setTime(obj.has("time") ? new Date(obj.getString("time"))
									: new Date());

							noticelist.add(temp);
						}
					}
				}
				else
				{
					// Server-side failure: the code and message go into inherited fields for the
					// caller to read.
					_errorcode = jsonObj.getInt("errorcode");
					lastErrorMsg = jsonObj.getString("data");
				}
			}
			catch (JSONException e)
			{
				// The list is reset to null, so if item 3 of 5 fails, none of the items parsed
				// before it are returned.
				lastErrorMsg = e.toString();
				noticelist = null;
			}
		}
		return noticelist;
	}
}
