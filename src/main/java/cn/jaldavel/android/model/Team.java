/*
 * Keeps a team entity in step with a remote team service and mirrors it in two local SQLite
 * tables, one for list rows and one for detail rows. Remote methods build name-value parameters
 * from fields or arguments and send them with OauthUtil.requestAPIAsync. They then pass the
 * caller's listener either to the inherited callback or, in getDetail and getTeamList, a Bundle
 * carrying "issuccess", "data" and sometimes "errorcode". Those two methods parse the JSON reply
 * into Team objects and rewrite the local tables through add, delete and clear on the same
 * instance. Each database method needs the helper that only the Context constructor creates,
 * reuses the one db field and closes it in finally.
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
import org.json.JSONException;
import org.json.JSONObject;

public class Team extends EntityBase
{

	/**
	 * Team objects travel inside Bundles through putSerializable, so this value keeps serialized
	 * forms of the class compatible.
	 */
	private static final long serialVersionUID = -450855084095936482L;

	/**
	 * Sent as teamid by most remote calls and stored lowercased in the pid column, so it must be
	 * set before those calls run.
	 */
	private UUID id;
	/**
	 * name, des and announcement start as empty strings, and their setters pass every new value
	 * through HtmlUtils.htmlDecode.
	 */
	private String name = "";
	private String des = "";
	/**
	 * Stored locally as whole seconds since the epoch, with 0 standing for a null time.
	 */
	private Date time;
	private int members;
	private String announcement = "";
	/**
	 * Written to the uid column; add(Team) dereferences it, so a team without one cannot be saved
	 * to the detail table.
	 */
	private UUID uid;
	/**
	 * findAll with isAll false returns only rows whose status is 0.
	 */
	private int status;
	/**
	 * findAll(boolean) orders by the values 1 and 0, and getTeamList treats -1 as part of its
	 * unfiltered case.
	 */
	private int isimportant;
	/**
	 * joinids and applyids are filled only from detail JSON and are written to neither table.
	 */
	private String joinids = "";
	private String applyids = "";
	/**
	 * These flags default to 0 when the detail JSON lacks them and are stored only in the detail
	 * table.
	 */
	private int isadmin;
	private int isjoined;
	private int isinvite;
	private int isapply;
	/**
	 * TB_Team holds list rows written by add(ArrayList) and read by findAll; TB_Team_Info holds
	 * detail rows written by add(Team) and read by findOne.
	 */
	private final String TB_Team = "tb_team";
	private final String TB_Team_Info = "tb_team_info";
	/**
	 * Set only by the Context constructor; on instances built otherwise, every database method
	 * hits a null helper inside its try block and returns its failure value.
	 */
	private DBOperHelper helper;
	/**
	 * Shared by all database methods: each reopens it and closes it in finally, so no handle
	 * outlives the call that opened it.
	 */
	private SQLiteDatabase db;

	/**
	 * Use this constructor for any instance that must read or write the local tables, including
	 * one whose getDetail or getTeamList should update the cache.
	 */
	public Team(Context context)
	{
		helper = new DBOperHelper(context);
	}

	/**
	 * Only sets id, which is enough for remote calls keyed by teamid but not for the database
	 * methods.
	 */
	public Team(UUID pid)
	{
		this.id = pid;
	}

	public Team()
	{
	}

	public UUID getId()
	{
		return id;
	}

	public void setId(UUID id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Decoding runs on every path that sets the name, including JSON parsing and the table reads
	 * in findOne and findAll.
	 */
	public void setName(String name)
	{
		this.name = HtmlUtils.htmlDecode(name);
	}

	public String getDes()
	{
		return des;
	}

	public void setDes(String des)
	{
		this.des = HtmlUtils.htmlDecode(des);
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public int getMembers()
	{
		return members;
	}

	public void setMembers(int members)
	{
		this.members = members;
	}

	public String getAnnouncement()
	{
		return announcement;
	}

	public void setAnnouncement(String announcement)
	{
		this.announcement = HtmlUtils.htmlDecode(announcement);
	}

	public UUID getUid()
	{
		return uid;
	}

	public void setUid(UUID uid)
	{
		this.uid = uid;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getIsimportant()
	{
		return isimportant;
	}

	public void setIsimportant(int isimportant)
	{
		this.isimportant = isimportant;
	}

	public String getJoinids()
	{
		return joinids;
	}

	public void setJoinids(String joinids)
	{
		this.joinids = joinids;
	}

	public String getApplyids()
	{
		return applyids;
	}

	public void setApplyids(String applyids)
	{
		this.applyids = applyids;
	}

	public int getIsadmin()
	{
		return isadmin;
	}

	public void setIsadmin(int isadmin)
	{
		this.isadmin = isadmin;
	}

	public int getIsjoined()
	{
		return isjoined;
	}

	public void setIsjoined(int isjoined)
	{
		this.isjoined = isjoined;
	}

	public int getIsinvite()
	{
		return isinvite;
	}

	public void setIsinvite(int isinvite)
	{
		this.isinvite = isinvite;
	}

	public int getIsapply()
	{
		return isapply;
	}

	public void setIsapply(int isapply)
	{
		this.isapply = isapply;
	}

	/**
	 * 
	 * 描述： 从远程服务端获取指定的小组详情
	 * 
	 * 
	 */
	public void getDetail(final RequestCallbackListener listenerParam)
	{
		// Fetches one team by this.id; on success the parsed team goes back as the Serializable
		// "data" and replaces this team's local detail row.
		final RequestCallbackListener listener = listenerParam;
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		// The callback runs when the request finishes; each branch below fills callbackBundle, and
		// the listener is called once at the end.
		oauth.requestAPIAsync("https://api.service.example/team/info.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener()
		{

			@Override
			public void callBack(Object obj)
			{
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();

				// A null Bundle means no response at all, and an empty byte array means the server
				// answered with nothing; both report failure with a fixed message.
				if (bundle == null)
				{
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
				} else
				{

					byte[] datas = bundle.getByteArray("data");
					if (datas == null || datas.length == 0)
					{
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					} else
					{
						String teamString = new String(datas);
						// This outer flag comes from the transport layer; the JSON body carries
						// its own "issuccess", which parseJosn2Team checks separately.
						if (bundle.getBoolean("issuccess"))
						{
							Team t = parseJosn2Team(teamString);
							if (t != null)
							{
								// Only the detail row is replaced, because delete with false keeps
								// the list row. Both database calls use this instance's helper, so
								// caching fails quietly unless it was built with a Context. delete
								// uses this.id while add writes the parsed team's id.
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", t);

								// 删除本地此小组，并把最新的获取的数据添加到本地
								delete(id, false);
								add(t);
							} else
							{
								callbackBundle.putBoolean("issuccess", false);
								// parseJosn2Team always sets lastErrorMsg on failure but sets
								// _errorcode only when the server reported failure, so for
								// malformed JSON _errorcode keeps its earlier value.
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", lastErrorMsg);
							}

						} else
						{
							// On a transport failure the raw body text becomes the message, and
							// errorcode defaults to 0 when the transport gave none.
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", teamString);
						}
					}

				}

				listener.callBack(callbackBundle);
			}
		});

	}
	
	/**
	 * Checks run in order and stop at the first failure, leaving its message in the inherited
	 * lastErrorMsg; a passing team returns true with lastErrorMsg emptied.
	 */
	public boolean validate()
	{
		lastErrorMsg = "";
		boolean b = true;
		
		// A null or whitespace-only name fails here, before GlobalUtil.getTextCount is consulted.
		if (this.name==null||this.name.trim().length() == 0)
		{
			lastErrorMsg = "小组名称不能为空";
			b = false;
		}else if(GlobalUtil.getTextCount(name) > 20)
		{
			lastErrorMsg = "小组名称不能超过10个字";
			b = false;
		}else if(GlobalUtil.getTextCount(des) > 40)
		{
			lastErrorMsg = "小组描述不能超过20个字";
			b = false;
		}
		
		return b;
	}
	
	/**
	 * 
	 * 描述：保存小组到远程服务器
	 * 
	 * 
	 */
	public void save(RequestCallbackListener listener)
	{
		Bundle callbackBundle = new Bundle();
		// On validation failure the listener is called synchronously, before save returns;
		// otherwise it is called later from the request callback.
		if(validate() == false)
		{
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", super.getLastErrorMsg());
			
			listener.callBack(callbackBundle);
		}else
		{
			final RequestCallbackListener listener2 = listener;
			OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
					new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			// Only name and description are sent, and nothing is written to the local tables here.
			parameters.add(new BasicNameValuePair("name", this.name));
			parameters.add(new BasicNameValuePair("description", this.des));

			// The reply is handed unparsed to the inherited callback together with the caller's
			// listener.
			oauth.requestAPIAsync("https://api.service.example/team/add.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
			{
				@Override
				public void callBack(Object obj)
				{
					callback(obj, listener2);
				}
			});
		}

	}

	/**
	 * 
	 * 描述：修改小组
	 * 
	 * 
	 */
	public void update(UUID teamid, int type, String value, final RequestCallbackListener listener)
	{
		// teamid comes from the argument rather than this.id, and type is sent as its decimal
		// string.
		final RequestCallbackListener listener2 = listener;
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", String.valueOf(teamid)));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));

		// value is left out entirely when null or empty, so the server receives no "value" key
		// rather than an empty one.
		if (TextUtils.isEmpty(value) == false)
			parameters.add(new BasicNameValuePair("value", value));

		oauth.requestAPIAsync("https://api.service.example/team/update.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener2);
			}
		});

	}

	/**
	 * 
	 * 描述：删除远程服务器上指定的小组
	 * 
	 * 
	 */
	public void delete(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		// Captures this.id when delete is called; a null id throws on toString before any request
		// is made.
		final UUID teamid = this.id;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Only the server is changed here; local rows stay until delete(UUID, boolean) or a later
		// refresh removes them.
		parameters.add(new BasicNameValuePair("teamid", teamid.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/delete.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：退出远程服务器上的小组
	 * 
	 * 
	 */
	public void quit(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		// Same shape as the remote delete: only teamid is sent, and the local tables are left
		// alone.
		final UUID teamid = this.id;
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", teamid.toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.service.example/team/exit.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{

				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：邀请成员参与小组
	 * 
	 * 
	 */
	public void inviteMember(String ids, final RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));
		// ids is sent as a single string exactly as given; it is not split or checked here.
		parameters.add(new BasicNameValuePair("ids", ids));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/invitebyid.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：申请加入指定的小组
	 * 
	 * 
	 */
	public void apply(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Sends only this.id; the outcome goes through the inherited callback, and no local row
		// changes.
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/apply.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：撤消申请
	 * 
	 * 
	 */
	public void cancelApply(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/cancelapply.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 描述:改变小组管理员
	 * 
	 */
	public void changeAdmin(UUID enterpriseidParam, UUID useridParam, final RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		final UUID enterpriseid = enterpriseidParam;
		final UUID userid = useridParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Both argument UUIDs and this.id must be non-null, since toString is called on each
		// before the request.
		parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
		parameters.add(new BasicNameValuePair("userid", userid.toString()));
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/admin.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 *	描述:移除成员
	 * useridsParam 用户ID集合
	 *
	 */
	public void manageMember(String useridsParam, final RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		final String userids = useridsParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// userids is sent as one string; calling toString on a String returns the same value.
		parameters.add(new BasicNameValuePair("userids", userids.toString()));
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/leave.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：更新小组公告
	 * 
	 * 
	 */
	public void updateAnnouncement(String announcementParam, final RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;
		final String announcement = announcementParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// The new announcement goes only to the server; this object's announcement field is not
		// updated.
		parameters.add(new BasicNameValuePair("announcement", announcement));
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/announcement.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});

	}

	/**
	 * 
	 * 描述：同意加入给定的小组
	 * 
	 * 
	 */
	public void agreeInvite(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Sends only teamid; accepting and refusing differ only in the endpoint they call.
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/agreeinvite.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：拒绝加入给定的小组
	 * 
	 * 
	 */
	public void refuseInvite(RequestCallbackListener listenerParam)
	{
		final RequestCallbackListener listener = listenerParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("teamid", this.id.toString()));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/refuseinvite.ashx", HttpMethodType.POST, parameters, new OauthUtil.RequestAPICallbackListener()
		{
			@Override
			public void callBack(Object obj)
			{
				callback(obj, listener);
			}
		});
	}

	/**
	 * 
	 * 描述：从远程服务端获取小组列表
	 * 
	 * 
	 */
	public void getTeamList(final int thispageParam, final int pagesizeParam, final int typeParam, final int isimportantParam,
			final String initialParam, int ordertype, final RequestCallbackListener listenerParam)
	{
		// Requests one page of teams, with every paging and filter value sent as a decimal string.
		// The page replaces the local list table only in the unfiltered first-page case handled
		// below.
		final RequestCallbackListener listener = listenerParam;

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispageParam)));
		parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesizeParam)));
		parameters.add(new BasicNameValuePair("listtype", String.valueOf(typeParam)));
		parameters.add(new BasicNameValuePair("isimportant", String.valueOf(isimportantParam)));
		parameters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype)));
		// The length test holds for any non-null string, so an empty initialParam is still sent as
		// an empty "initial" value; only null leaves the key out.
		if (initialParam != null && initialParam.length() >= 0)
			parameters.add(new BasicNameValuePair("initial", initialParam));

		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

		oauth.requestAPIAsync("https://api.service.example/team/teams.ashx", HttpMethodType.GET, parameters, new OauthUtil.RequestAPICallbackListener()
		{

			@Override
			public void callBack(Object obj)
			{
				Bundle bundle = (Bundle) obj;
				Bundle callbackBundle = new Bundle();

				if (bundle == null)
				{
					callbackBundle.putBoolean("issuccess", false);
					callbackBundle.putString("data", "请求无响应");
				} else
				{

					byte[] datas = bundle.getByteArray("data");
					if (datas == null || datas.length == 0)
					{
						callbackBundle.putBoolean("issuccess", false);
						callbackBundle.putString("data", "请求无返回结果");
					} else
					{
						String resultString = new String(datas);
						if (bundle.getBoolean("issuccess"))
						{
							// parseJosn2List returns null on malformed JSON or a server-reported
							// failure, but an empty list when the data array is empty, and that
							// counts as success.
							ArrayList<Team> ts = parseJosn2List(resultString);
							if (ts == null)
							{
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putInt("errorcode", _errorcode);
								callbackBundle.putString("data", lastErrorMsg);
							} else// 证明JSON格式有效
							{
								// For thispage 0, type 0, isimportant -1 and initial null or
								// empty, TB_Team is cleared and refilled with this page; any other
								// combination, such as thispage 1, leaves the local list alone. An
								// empty successful first page therefore leaves the table empty.
								callbackBundle.putBoolean("issuccess", true);
								callbackBundle.putSerializable("data", ts);
								// 取全部小组的第一页且无筛选条件时，先删除本地数据再保存
								if (thispageParam == 0 && typeParam == 0 && isimportantParam==-1 &&  TextUtils.isEmpty(initialParam))
								{
									clear();// 清空本地记录
									add(ts);// 把服务器的记录添加到本地表
								}
							}
						} else
						{
							callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", resultString);
						}
					}
				}

				listener.callBack(callbackBundle);
			}
		});
	}

	/**
	 * 
	 * 描述：把JSON字符串转成小组列表
	 * 
	 * 
	 */
	private ArrayList<Team> parseJosn2List(String jsonString)
	{
		// Any exception, such as a missing required key, a bad UUID or a time in the wrong form,
		// discards the whole list and returns null.
		if (TextUtils.isEmpty(jsonString))
			return null;

		Team localT = null;
		ArrayList<Team> teamList = new ArrayList<Team>();
		try
		{
			JSONObject jsonObj = new JSONObject(jsonString);
			boolean isSuccess = jsonObj.getBoolean("issuccess");

			// On a server-reported failure, the JSON's errorcode and data are copied into the
			// inherited error fields before null is returned.
			if (isSuccess)
			{
				JSONArray objs = jsonObj.getJSONArray("data");

				if (objs != null && objs.length() > 0)
				{
					// List times must match this fixed pattern; a string in any other form throws
					// and discards the list.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					for (int i = 0; i < objs.length(); i++)
					{
						final JSONObject obj = objs.getJSONObject(i);
						// id, name and time are required for each element; description,
						// announcement and the per-user flags are not read for list rows.
						localT = new Team();
						localT.setId(UUID.fromString(obj.getString("id")));
						localT.setName(obj.getString("name"));
						localT.setStatus(obj.has("status") ? obj.getInt("status") : 0);
						localT.setIsimportant(obj.has("isimportant") ? obj.getInt("isimportant") : 0);
						// A missing uid yields null here, and add(ArrayList) later skips such
						// teams instead of storing them.
						localT.setUid(obj.has("uid") ? UUID.fromString(obj.getString("uid")) : null);
						localT.setMembers(obj.has("members") ? obj.getInt("members") : 0);
						localT.setTime(sdf.parse(obj.getString("time")));

						teamList.add(localT);
					}
				}

			} else
			{
				this._errorcode = jsonObj.getInt("errorcode");
				this.lastErrorMsg = jsonObj.getString("data");
				return null;
			}
		} catch (Exception e)
		{
			this.lastErrorMsg = e.toString();
			return null;
		}

		return teamList;
	}

	/**
	 * 
	 * 描述：把JSON字符串转成小组
	 * 
	 * 
	 */
	private Team parseJosn2Team(String jsonString)
	{
		// Follows the parseJosn2List contract: null for empty input, a server failure or any
		// exception, with lastErrorMsg set in the last two cases.
		if (TextUtils.isEmpty(jsonString))
			return null;

		Team localT = null;
		try
		{
			JSONObject jsonObj = new JSONObject(jsonString);

			boolean isSuccess = jsonObj.getBoolean("issuccess");

			if (isSuccess)
			{
				JSONObject obj = jsonObj.getJSONObject("data");

				if (obj != null)
				{
					localT = new Team();
					localT.setId(UUID.fromString(obj.getString("id")));
					localT.setName(obj.getString("name"));
					// des and the key "announceument" are optional and default to empty strings,
					// while id, name, time and uid are required.
					localT.setDes(obj.has("des") ? obj.getString("des") : "");
					localT.setAnnouncement(obj.has("announceument") ? obj.getString("announceument") : "");
					// Unlike the list parser, the time here goes through the Date(String)
					// constructor rather than a fixed pattern.
					localT.setTime(new Date(obj.getString("time")));
					localT.setUid(UUID.fromString(obj.getString("uid")));

					// Membership strings default to empty and the flags to 0 when absent, so a
					// sparse reply still produces a complete team.
					localT.setJoinids(obj.has("joinids") ? obj.getString("joinids") : "");
					localT.setApplyids(obj.has("applyids") ? obj.getString("applyids") : "");
					localT.setIsadmin(obj.has("isadmin") ? obj.getInt("isadmin") : 0);
					localT.setIsjoined(obj.has("isjoined") ? obj.getInt("isjoined") : 0);
					localT.setIsapply(obj.has("isapply") ? obj.getInt("isapply") : 0);
					localT.setIsinvite(obj.has("isinvite") ? obj.getInt("isinvite") : 0);

				}
			} else
			{
				this._errorcode = jsonObj.getInt("errorcode");

				this.lastErrorMsg = jsonObj.getString("data");

				return null;
			}
		} catch (Exception e)
		{
			this.lastErrorMsg = e.toString();
			return null;
		}

		return localT;
	}

	// 常用数据库操作
	/**
	 * 
	 * 描述：添加小组详情到表中
	 * 
	 */
	public boolean add(Team team)
	{
		try
		{
			// Writes one detail row; returns true only when insert reports a row id, and false on
			// -1 or on any exception, which is logged.
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Ids are lowercased so that the pid=? lookups in delete, findOne and updateByField,
			// which lowercase the same way, match.
			values.put("pid", team.getId().toString().toLowerCase(Locale.getDefault()));
			values.put("name", team.getName());
			// orderbyname holds the lowercased name so findAll can sort without regard to case.
			values.put("orderbyname", team.getName().toLowerCase());
			values.put("des", team.getDes());
			// Time is cut to whole seconds: a Date of 1,700,000,000,123 ms is stored as
			// 1,700,000,000 and read back as 1,700,000,000,000 ms, and a null time is stored as 0.
			values.put("time", team.getTime() == null ? 0 : team.getTime().getTime() / 1000);
			// A null uid throws here, and the whole add returns false.
			values.put("uid", team.getUid().toString().toLowerCase(Locale.getDefault()));
			values.put("members", team.getMembers());
			values.put("status", team.getStatus());
			values.put("isimportant", team.getIsimportant());
			values.put("isjoined", team.getIsjoined());
			values.put("isadmin", team.getIsadmin());
			values.put("isapply", team.getIsapply());
			values.put("isinvite", team.getIsinvite());

			// The second argument is insert's nullColumnHack column; values is never empty here,
			// so it has no effect.
			long res = db.insert(TB_Team_Info, "id", values);
			return res == -1 ? false : true;

		} catch (Exception e)
		{
			LogUtil.i("add=" + e.toString());
		} finally
		{
			if (db != null)
				db.close();
		}

		return false;
	}

	/**
	 * 
	 * 描述：保存记录列表到表
	 * 
	 */
	public boolean add(ArrayList<Team> teamlist)
	{
		
		try
		{
			// Inserts all list rows with a single open of the database and no transaction, so rows
			// inserted before a failure stay in the table.
			db = helper.getWritableDatabase();
			// b turns false at the first insert that does not return a positive row id and stays
			// false; inserts returning 5, -1 and 7 give true, false, false. Skipped teams and an
			// empty list leave it true.
			boolean b = true;
			for (Team team : teamlist)
			{
				// 没有创建人的Uid就跳过
				if (GlobalUtil.isUUIDNull(team.getUid()))
					continue;

				// Only list-row columns are written; description and the per-user flags belong to
				// the detail table.
				ContentValues values = new ContentValues();
				values.put("pid", team.getId().toString().toLowerCase(Locale.getDefault()));
				values.put("name", team.getName());
				values.put("orderbyname", team.getName().toLowerCase());
				values.put("time", team.getTime() == null ? 0 : team.getTime().getTime() / 1000);
				values.put("members", team.getMembers());
				values.put("status", team.getStatus());
				values.put("uid", team.getUid().toString().toLowerCase(Locale.getDefault()));
				values.put("isimportant", team.getIsimportant());
				long res = db.insert(TB_Team, "id", values);
				if (b && res > 0)
					b = true;
				else
					b = false;

			}
			return b;
		} catch (Exception e)
		{
			LogUtil.i("addList=" + e.toString());
		} finally
		{
			if (db != null)
				db.close();
		}
		return false;
	}

	/**
	 * 
	 * 描述：删除表中指定的数据
	 * 
	 */
	public boolean delete(UUID pid, boolean isdeletelist)
	{
		try
		{
			// Always removes the detail row and also removes the list row when isdeletelist is
			// true.
			db = helper.getWritableDatabase();
			boolean b1 = false;
			boolean b2 = true;

			b1 = db.delete(TB_Team_Info, "pid = ?", new String[] { pid.toString().toLowerCase(Locale.getDefault()) }) == 0 ? false : true;
			if (isdeletelist)
				b2 = db.delete(TB_Team, "pid = ?", new String[] { pid.toString().toLowerCase(Locale.getDefault()) }) == 0 ? false : true;

			// True only if every attempted delete removed a row: with isdeletelist false, b2 stays
			// true, so the result is just whether a detail row existed, and with true, a team
			// present in only one table gives false.
			return b2 && b1;

		} catch (Exception e)
		{
			LogUtil.i("delete=" + e.toString());
		} finally
		{
			if (db != null)
				db.close();
		}

		return false;
	}

	/**
	 * 
	 * 描述：清空小组列表表中的数据
	 * 
	 */
	public boolean clear()
	{
		boolean b = false;
		try
		{
			db = helper.getWritableDatabase();
			// An empty where clause deletes every row; the result is false both on error and when
			// the table was already empty.
			b = db.delete(TB_Team, "", null) == 0 ? false : true;

		} catch (Exception e)
		{
			LogUtil.i("clear=" + e.toString());
		} finally
		{
			if (db != null)
				db.close();
		}

		return b;
	}

	/**
	 * 
	 * 描述：清空小组详情表中的数据
	 * 
	 */
	public boolean clearinfo()
	{
		boolean b = false;
		try
		{
			db = helper.getWritableDatabase();
			// Mirrors clear for the detail table, with the same result rules.
			b = db.delete(TB_Team_Info, "", null) == 0 ? false : true;

		} catch (Exception e)
		{
			LogUtil.i("clear=" + e.toString());
		} finally
		{
			if (db != null)
				db.close();
		}

		return b;
	}

	/**
	 * 
	 * 描述：根据ID修改指定字段的值
	 * 
	 */
	public boolean updateByField(UUID pid, String filedName, String value)
	{
		// filedName is used directly as the column name and must name a TB_Team column, or the
		// exception path returns false; only the list table changes.
		boolean b = true;
		try
		{
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(filedName, value);
			// String.valueOf turns a null pid into "null", which matches no row, so the result is
			// false rather than an exception.
			b = db.update(TB_Team, values, "pid=?", new String[] { String.valueOf(pid).toLowerCase(Locale.getDefault()) }) > 0;
		} catch (Exception e)
		{
			b = false;

		} finally
		{
			if (db != null)
				db.close();
		}

		return b;
	}

	/**
	 * 
	 * 描述：通过ID查找表中的记录
	 * 
	 */
	public Team findOne(UUID id)
	{
		Team tempTeam = null;
		Cursor cursor = null;
		try
		{
			db = helper.getWritableDatabase();
			cursor = db.query(TB_Team_Info, new String[] { "*" }, "pid=?", new String[] { String.valueOf(id).toLowerCase(Locale.getDefault()) },
					null, null, null);
			// Only the first matching row is read because of the break; with no match tempTeam
			// stays null, and that null is returned.
			while (cursor.moveToNext())
			{
				tempTeam = new Team();
				tempTeam.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("pid"))));
				tempTeam.setUid(UUID.fromString(cursor.getString(cursor.getColumnIndex("uid"))));
				tempTeam.setName(cursor.getString(cursor.getColumnIndex("name")));
				tempTeam.setDes(cursor.getString(cursor.getColumnIndex("des")));

				// Seconds are multiplied by 1000L, so the millisecond value is computed as a long:
				// 1,700,000,000 becomes 1,700,000,000,000. A stored 0 restores a null time.
				int timeInt = cursor.getInt(cursor.getColumnIndex("time"));
				if (timeInt == 0)
					tempTeam.setTime(null);
				else
					tempTeam.setTime(new Date(timeInt * 1000L));

				tempTeam.setMembers(cursor.getInt(cursor.getColumnIndex("members")));
				tempTeam.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				tempTeam.setIsimportant(cursor.getInt(cursor.getColumnIndex("isimportant")));

				tempTeam.setIsjoined(cursor.getInt(cursor.getColumnIndex("isjoined")));
				tempTeam.setIsapply(cursor.getInt(cursor.getColumnIndex("isapply")));
				tempTeam.setIsadmin(cursor.getInt(cursor.getColumnIndex("isadmin")));
				tempTeam.setIsinvite(cursor.getInt(cursor.getColumnIndex("isinvite")));
				break;
			}
			return tempTeam;
		} catch (Exception e)
		{
			LogUtil.i("findOne=" + e.toString());
		} finally
		{
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}

		// Reached only after an exception, such as a null helper or a stored pid that is not a
		// valid UUID.
		return null;
	}

	/**
	 * 
	 * 描述：查询所有小组根据是否重要开关查询
	 * 
	 */
	public ArrayList<Team> findAll(boolean isAll, int isImportant)
	{
		ArrayList<Team> teamList = new ArrayList<Team>();
		Cursor cursor = null;
		try
		{
			db = helper.getReadableDatabase();
			// isAll true filters on isimportant alone and sorts names ascending; false also
			// requires status 0 and sorts descending.
			if (isAll)
				cursor = db.query(TB_Team, new String[] { "*" }, "isimportant=?", new String[] { String.valueOf(isImportant) }, null, null,
						"orderbyname asc");
			else
				cursor = db.query(TB_Team, new String[] { "*" }, "status=? and isimportant=?", new String[] { "0", String.valueOf(isImportant) },
						null, null, "orderbyname desc");

			// Only list columns are restored; description and the per-user flags keep their
			// defaults.
			while (cursor.moveToNext())
			{
				Team tempTeam = new Team();
				tempTeam.setId(UUID.fromString(cursor.getString(cursor.getColumnIndex("pid"))));
				tempTeam.setUid(UUID.fromString(cursor.getString(cursor.getColumnIndex("uid"))));
				tempTeam.setName(cursor.getString(cursor.getColumnIndex("name")));

				int timeInt = cursor.getInt(cursor.getColumnIndex("time"));
				if (timeInt == 0)
					tempTeam.setTime(null);
				else
					tempTeam.setTime(new Date(timeInt * 1000L));

				tempTeam.setMembers(cursor.getInt(cursor.getColumnIndex("members")));
				tempTeam.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				tempTeam.setIsimportant(cursor.getInt(cursor.getColumnIndex("isimportant")));
				teamList.add(tempTeam);
			}
			return teamList;
		} catch (Exception e)
		{
			LogUtil.i("findAll=" + e.toString());
		} finally
		{
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}

		// On any exception null is returned instead of a partial list.
		return null;
	}

	/**
	 * 
	 * 描述：查询所有小组，重要的在前，其它的在后
	 * 
	 */
	public ArrayList<Team> findAll(boolean isAll)
	{
		ArrayList<Team> list = new ArrayList<Team>();
		// Teams with isimportant 1 come first, then those with 0, and rows with any other
		// isimportant value are not returned. A failed query returns null and adds nothing, so
		// this method never returns null.
		ArrayList<Team> list1 = findAll(isAll, 1);
		if (list1 != null && list1.size() > 0)
			list.addAll(list1);

		ArrayList<Team> list2 = findAll(isAll, 0);
		if (list2 != null && list2.size() > 0)
			list.addAll(list2);

		return list;
	}
}
