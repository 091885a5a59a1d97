/*
 * Holds one project record and moves projects between a remote OAuth-signed HTTP API and two local
 * SQLite tables: tb_project for the list and tb_project_info for single-project detail. Network
 * methods build name-value parameters and send them asynchronously through OauthUtil. Their
 * response handlers parse the JSON body into Project objects and pass the outcome to a
 * RequestCallbackListener as a Bundle holding issuccess, data and sometimes errorcode. Parse
 * failures are reported through the inherited lastErrorMsg and _errorcode fields, which each
 * handler reads right after a parse returns null. Responses also feed the cache: the first list
 * page replaces tb_project, and a fetched detail replaces its tb_project_info row.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Project extends EntityBase {

	/**
	 * Project objects travel inside Bundles through putSerializable, so they are serialized; this
	 * fixed id keeps the serialized form identifiable across builds.
	 */
	private static final long serialVersionUID = -464846463868252444L;

	/**
	 * Used as a plain data holder by the parsers and the database readers; it has no helper, so
	 * its own database methods cannot work.
	 */
	public Project() {
	}

	/**
	 * Only constructor that sets helper. Use it for any instance whose database methods will run,
	 * and for instances whose getProjectList or getDetail handlers will run, because those
	 * handlers write the cache. Without helper, each database method catches the resulting
	 * exception, logs it and returns false, null or an empty list.
	 */
	public Project(Context context) {
		this.helper = new DBOperHelper(context);
	}

	/**
	 * Sets only id, which is enough for the delete(listener) and getDetail requests; the getDetail
	 * handler's cache writes still need helper.
	 */
	public Project(UUID pid) {
		id = pid;
	}

	/**
	 * Shared by all database methods: each assigns it from helper and closes it in its finally
	 * block, so no method leaves it open after returning.
	 */
	private SQLiteDatabase db;
	private UUID id;
	private String name = "";
	private String des = "";
	private String initials = "";
	/**
	 * Comma-separated user ids. When built from a detail response's joineds array, each id is
	 * preceded by a comma, so members a and b give ",a,b".
	 */
	private String joinerids = "";
	/**
	 * Same comma-prefixed format as joinerids, built from the attentions array.
	 */
	private String attentionerids = "";
	private int ispublic;
	private int isimportant;
	private Date time;
	private Date start;
	private Date end;
	private int status;
	private boolean isadmin;
	private UUID uid;
	private Date ctime;
	/**
	 * Only the reminder's time reaches the local table; findOne rebuilds a RemindInfo with that
	 * time and no id.
	 */
	private RemindInfo remind;
	private int discuss;
	private int tasks;
	private int events;
	private int members;
	private int docs;
	private int news;
	/**
	 * Read by validate: a reminder time in the past is rejected only while this is 0.
	 */
	private int isremind;
	private DBOperHelper helper;

	/*
	 * 解析项目列表
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<Project> parseJosn2ProjectList(String jsonString) {
		// Stays null unless the envelope's issuccess is true. An empty input, a failed envelope
		// and any exception all return null, while a successful envelope with an empty data array
		// returns an empty list.
		ArrayList<Project> models = null;
		if (TextUtils.isEmpty(jsonString))
			return models;
		try {
			// Each call builds its own formatter, so no SimpleDateFormat instance is shared
			// between calls. applyPattern replaces the locale style with the server's fixed
			// layout.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			// List dates must include seconds in this layout. A value such as one without ":ss"
			// throws ParseException, and that fails the whole list.
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			JSONObject jsonObj = new JSONObject(jsonString);
			// getBoolean throws when the key is missing, which lands in the catch and yields null.
			boolean issuccess = jsonObj.getBoolean("issuccess");
			if (issuccess) {
				JSONArray objs = jsonObj.getJSONArray("data");
				if (objs != null) {
					models = new ArrayList<Project>();
					for (int i = 0; i < objs.length(); i++) {
						JSONObject obj = objs.getJSONObject(i);
						Project project = new Project();
						// Each optional key is read as a string first, so a missing or empty value
						// leaves the field at its default. Numeric and boolean keys are then read
						// again with getInt or getBoolean, which also accept string forms such as
						// "1" or "true".
						String idString = obj.has("id") ? obj.getString("id")
								: "";
						if (!TextUtils.isEmpty(idString))
							project.setId(UUID.fromString(idString));
						String nameString = obj.has("name") ? obj
								.getString("name") : "";
						if (!TextUtils.isEmpty(nameString))
							project.setName(nameString);
						String desString = obj.has("des") ? obj
								.getString("des") : "";
						if (!TextUtils.isEmpty(desString))
							project.setDes(desString);
						String initialsString = obj.has("initials") ? obj
								.getString("initials") : "";
						if (!TextUtils.isEmpty(initialsString))
							project.setInitials(initialsString);
						String timeString = obj.has("time") ? obj
								.getString("time") : "";
						if (!TextUtils.isEmpty(timeString))
							project.setTime(sdf.parse(timeString));
						String ispublicString = obj.has("ispublic") ? obj
								.getString("ispublic") : "";
						if (!TextUtils.isEmpty(ispublicString))
							project.setIspublic(obj.getInt("ispublic"));
						String startString = obj.has("start") ? obj
								.getString("start") : "";
						if (!TextUtils.isEmpty(startString))
							project.setStart(sdf.parse(startString));
						String endString = obj.has("end") ? obj
								.getString("end") : "";
						if (!TextUtils.isEmpty(endString))
							project.setEnd(sdf.parse(endString));
						String statusString = obj.has("status") ? obj
								.getString("status") : "";
						if (!TextUtils.isEmpty(statusString))
							project.setStatus(obj.getInt("status"));
						String isadminString = obj.has("isadmin") ? obj
								.getString("isadmin") : "";
						if (!TextUtils.isEmpty(isadminString))
							project.setIsadmin(obj.getBoolean("isadmin"));
						String isimportantString = obj.has("isimportant") ? obj
								.getString("isimportant") : "";
						if (!TextUtils.isEmpty(isimportantString))
							project.setIsimportant(obj.getInt("isimportant"));
						String uidString = obj.has("uid") ? obj
								.getString("uid") : "";
						// A project is added only when it carries a non-empty uid. Entries without
						// one are parsed and then dropped, and their news count is never read.
						if (!TextUtils.isEmpty(uidString)) {
							project.setUid(UUID.fromString(uidString));
							String news = obj.has("news") ? obj
									.getString("news") : "";
							if (!TextUtils.isEmpty(news))
								project.setNews(obj.getInt("news"));
							models.add(project);
						}
					}
				} else
					lastErrorMsg = "未能解析出data";
			} else {
				// On a failed envelope, the server's errorcode and its data text become _errorcode
				// and lastErrorMsg, which the callers copy into their result bundle.
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
			}

		} catch (Exception e) {
			// Any JSON, UUID or date error discards every item parsed so far; only the message is
			// kept for the caller.
			lastErrorMsg = e.toString();
			return models = null;
		}
		return models;
	}

	/*
	 * 解析json转换成类
	 */
	@SuppressWarnings("deprecation")
	private Project parseJosn2Project(String jsonString) {
		// Returns null for empty input, a failed envelope or any exception. On success, fields
		// missing from data get defaults instead of staying unset: id and uid get a fresh random
		// UUID, start, end and time get the current moment, and ints get 0.
		try {
			if (TextUtils.isEmpty(jsonString))
				return null;
			Project result = null;
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			JSONObject jsonObj = new JSONObject(jsonString);
			boolean issuccess = jsonObj.getBoolean("issuccess");
			if (!issuccess) {
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
				return result;
			}
			JSONObject projectJson = jsonObj.getJSONObject("data");
			result = new Project();
			if (projectJson != null) {
				result.setId(projectJson.has("id") ? UUID.fromString(projectJson.getString("id")) : UUID.randomUUID());
				result.setIspublic(projectJson.has("ispublic") ? projectJson
						.getInt("ispublic") : 0);
				result.setStatus(projectJson.has("status") ? projectJson.getInt("status") : 0);
				// Applied before the first date parse below. The reminder block later switches
				// this same formatter to a minute-precision pattern with dashes.
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				result.setStart(projectJson.has("start") ? sdf.parse(projectJson
						.getString("start")) : new Date());
				result.setEnd(projectJson.has("end") ? sdf.parse(projectJson
						.getString("end")) : new Date());
				// ctime is the only date left null when absent or empty.
				String ctime = projectJson.has("ctime") ? projectJson.getString("ctime") : "";
				if (ctime != null && ctime.length() > 0) {
					result.setCtime(sdf.parse(ctime));
				}
				String isadminString = projectJson.has("isadmin") ? projectJson.getString("isadmin") : "";
				if (!TextUtils.isEmpty(isadminString))
					result.setIsadmin(projectJson.getBoolean("isadmin"));
				result.setName(projectJson.has("name") ? projectJson
						.getString("name") : "");
				result.setDes(projectJson.has("des") ? projectJson
						.getString("des") : "");
				result.setInitials(projectJson.has("initials") ? projectJson
						.getString("initials") : "");
				result.setTime(projectJson.has("time") ? sdf
						.parse(projectJson.getString("time")) : new Date());
				result.setUid(projectJson.has("uid") ? UUID
						.fromString(projectJson.getString("uid"))
						: UUID.randomUUID());
				result.setJoinerids(projectJson.has("joinerids") ? projectJson
						.getString("joinerids") : "");
				
				// A non-empty joineds array replaces the plain joinerids string read above with
				// its members' uid values, each prefixed by a comma. An empty or missing array
				// keeps that string.
				JSONArray jsonArray = projectJson.has("joineds") ? projectJson
						.getJSONArray("joineds") : null;
				if (jsonArray != null && jsonArray.length() > 0) {
					StringBuffer sBuffer = new StringBuffer();
					for (int i = 0; i < jsonArray.length(); i++) {
						sBuffer.append(",").append(jsonArray.getJSONObject(i)
								.getString("uid"));
					}
					result.setJoinerids(sBuffer.toString());
				}
				
				// Unlike joinerids, there is no plain-string fallback, so attentionerids stays ""
				// unless the attentions array has entries.
				jsonArray = projectJson.has("attentions") ? projectJson
						.getJSONArray("attentions") : null;
				if (jsonArray != null && jsonArray.length() > 0) {
					StringBuffer sBuffer = new StringBuffer();
					for (int i = 0; i < jsonArray.length(); i++) {
						sBuffer.append(",").append(jsonArray.getJSONObject(i)
								.getString("uid"));
					}
					result.setAttentionerids(sBuffer.toString());
				}
			}
			// The counters and the reminder sit beside data in the top-level envelope, not inside
			// the project object. When count is absent, the five counters stay 0.
			JSONObject count = jsonObj.has("count") ? jsonObj.getJSONObject("count") : null;
			if (count != null) {
				result.setDiscuss(count.has("discuss") ? count.getInt("discuss") : 0);
				result.setTasks(count.has("tasks") ? count.getInt("tasks") : 0);
				result.setEvents(count.has("events") ? count.getInt("events") : 0);
				result.setMembers(count.has("members") ? count.getInt("members") : 0);
				result.setDocs(count.has("docs") ? count.getInt("docs") : 0);
			}
			JSONObject remindJSONObject = jsonObj.has("remind") ? jsonObj.getJSONObject("remind") : null;
			// A reminder is built only when remind has a non-empty id. Its time is then required,
			// and a missing or unparsable time fails the whole parse.
			if (remindJSONObject != null && remindJSONObject.has("id")
					&& remindJSONObject.getString("id") != null
					&& remindJSONObject.getString("id").length() != 0) {
				RemindInfo remindInfo = new RemindInfo();
				remindInfo.setId(UUID.fromString(remindJSONObject
						.getString("id")));
				// Reminder times use dashes and stop at minutes, unlike the project dates parsed
				// above.
				sdf.applyPattern("yyyy-MM-dd HH:mm");
				remindInfo.setTime(sdf.parse(remindJSONObject.getString("time")));
				result.setRemind(remindInfo);
			}
			return result;
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			return null;
		}
	}

	/*
	 * @我的项目列表
	 */
	public void getAtProjectList(String keywords,
			final RequestCallbackListener listenerParam) {
		// Searches projects by keyword within the current user's enterprise. The result reaches
		// listenerParam from the OAuth callback, never as a return value.
		// User.getInstance().getEid() must be non-null, and unlike getProjectList nothing is
		// cached.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("keywords", keywords));
		parameters.add(new BasicNameValuePair("enterpriseid", User
				.getInstance().getEid().toString()));
		// The access token and secret are read from CommonSource each time a request is built.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.projecthub.example/project/at.ashx", HttpMethodType.GET,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						// The transport bundle carries issuccess, the raw body bytes under data
						// and, on failure, errorcode. A null bundle means no response arrived at
						// all.
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas != null && datas.length != 0) {
								// Decodes the body with the platform default charset.
								String data = new String(datas);
								boolean issuccess = bundle
										.getBoolean("issuccess");
								// Transport success still needs the JSON envelope to parse. A null
								// list becomes a failure carrying _errorcode and lastErrorMsg from
								// the parse; a list, possibly empty, is passed as the Serializable
								// data.
								if (issuccess) {
									ArrayList<Project> ps = parseJosn2ProjectList(data);
									if (ps == null) {
										callbackBundle.putBoolean("issuccess",
												false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putSerializable("data",
												lastErrorMsg);
									} else {
										callbackBundle
												.putBoolean("issuccess", true);
										callbackBundle.putSerializable("data",
												ps);
									}
								} else {
									// Transport failure forwards the raw body text as data, with
									// the transport's errorcode defaulting to 0.
									callbackBundle.putBoolean("issuccess",
											false);
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putString("data", data);
								}
							} else {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							}
						}
						// Reached on every path, including the no-response and empty-body cases,
						// whose data is a fixed message string.
						listenerParam.callBack(callbackBundle);
					}
				});
	}

	/*
	 * 项目列表
	 */
	public void getProjectList(final int thispage, final int pagesize,
			final int type, final int status, final int isimportant,
			final String initial, final int ordertype,
			final RequestCallbackListener listenerParam) {
		// Numeric filters are sent as decimal strings; initial is omitted when null or empty.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("status", String.valueOf(status)));
		parameters.add(new BasicNameValuePair("isimportant", String
				.valueOf(isimportant)));
		parameters.add(new BasicNameValuePair("ordertype", String
				.valueOf(ordertype)));
		if (!TextUtils.isEmpty(initial))
			parameters.add(new BasicNameValuePair("initial", initial));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.projecthub.example/project/projects.ashx", HttpMethodType.GET,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas != null && datas.length != 0) {
								String data = new String(datas);
								boolean issuccess = bundle
										.getBoolean("issuccess");
								if (issuccess) {
									ArrayList<Project> ps = parseJosn2ProjectList(data);
									if (ps == null) {
										callbackBundle.putBoolean("issuccess",
												false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putSerializable("data",
												lastErrorMsg);
									} else {
										// 本地缓存第一页的数据
										if (thispage == 0) {
											LogUtil.i("缓存项目数据");
											Project.this.clear();
											Project.this.addList(ps);
										}
										callbackBundle
												.putBoolean("issuccess", true);
										callbackBundle.putSerializable("data",
												ps);
									}
								} else {
									callbackBundle.putBoolean("issuccess",
											false);
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putString("data", data);
								}
							} else {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							}
						}
						listenerParam.callBack(callbackBundle);
					}
				});
	}

	public boolean validate() {
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
				.getDateInstance();
		// lastErrorMsg is reset first, so a passing call clears an older message. Checks then run
		// in a fixed order and stop at the first failure, leaving its message here.
		lastErrorMsg = "";
		if (name == null || name.trim().length() == 0) {
			lastErrorMsg = "项目名称不能为空";
		} else if (GlobalUtil.getShareCount(name.trim()) > 30) {
			lastErrorMsg = "项目名称长度不能超过15个字。";
		} else if (GlobalUtil.getShareCount(des.trim()) > 80) {
			lastErrorMsg = "项目描述长度不能超过40个字。";
		} else {
			// Both dates are formatted and re-parsed with a day-only pattern, so time of day is
			// dropped. A start at 18:00 and an end at 09:00 on the same day pass; an end on the
			// day before the start fails.
			sdf.applyPattern("yyyy/MM/dd");
			if (start == null || end == null) {
				lastErrorMsg = "项目起止时间不能为空。";
				return false;
			} else {
				try {
					if (sdf.parse(sdf.format(start)).after(
							sdf.parse(sdf.format(end)))) {
						lastErrorMsg = "项目结束日期不能小于开始日期";
						return false;
					}
				} catch (ParseException e) {
					lastErrorMsg = e.toString();
					return false;
				}
			}
			// A null remind or a remind without a time passes. A past time is rejected only while
			// isremind is 0.
			if (remind != null && remind.getTime() != null && isremind == 0
					&& remind.getTime().before(new Date())) {
				lastErrorMsg = "提醒时间不能小于当前时间";
				return false;
			}
			return true;
		}
		return false;
	}

	/*
	 * 保存项目
	 */
	public void save(final RequestCallbackListener listener) {
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
				.getDateInstance();
		Bundle callbackBundle = new Bundle();
		// Validation runs synchronously. On failure the listener is called at once on the calling
		// thread, with issuccess false and the message, and no request is sent.
		if (!validate()) {
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putString("data", lastErrorMsg);
			listener.callBack(callbackBundle);
			return;
		}
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Name and description are sent trimmed, matching what validate measured.
		parameters.add(new BasicNameValuePair("name", name.trim()));
		parameters.add(new BasicNameValuePair("description", des.trim()));
		parameters.add(new BasicNameValuePair("ispublic", String
				.valueOf(ispublic)));
		// validate has already ensured start and end are non-null. Both are sent with seconds,
		// while the reminder uses minutes only, both with slashes.
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		parameters.add(new BasicNameValuePair("starttime", sdf.format(start)));
		parameters.add(new BasicNameValuePair("endtime", sdf.format(end)));
		if (remind != null && remind.getTime() != null) {
			sdf.applyPattern("yyyy/MM/dd HH:mm");
			parameters.add(new BasicNameValuePair("time", sdf.format(remind
					.getTime())));
		}
		oauth.requestAPIAsync("https://api.projecthub.example/project/add.ashx", HttpMethodType.POST,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					public void callBack(Object obj) {
						// The raw response and the listener go to the inherited callback method,
						// which builds the listener's result. Unlike the list and detail handlers,
						// nothing here touches the local tables.
						Project.this.callback(obj, listener);

					}
				});
	}

	/*
	 * 更新项目
	 */
	public void update(UUID projectid, int type, String value,
			final RequestCallbackListener listener) {
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		// Sends a single change: projectid, a numeric type, and value, which is left out entirely
		// when null or empty. The local tables are not modified.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("projectid", String
				.valueOf(projectid)));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		if (!TextUtils.isEmpty(value))
			parameters.add(new BasicNameValuePair("value", value));
		oauth.requestAPIAsync("https://api.projecthub.example/project/update.ashx", HttpMethodType.POST,
				parameters, new OauthUtil.RequestAPICallbackListener() {
					public void callBack(Object obj) {
						Project.this.callback(obj, listener);

					}
				});
	}

	/*
	 * 删除项目
	 */
	public void delete(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// Uses this instance's id, which must be set beforehand; toString on a null id throws
		// before any request. Cached rows are left in place.
		parameters.add(new BasicNameValuePair("projectid", id.toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.projecthub.example/project/delete.ashx", HttpMethodType.POST,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Project.this.callback(obj, listener);
					}
				});
	}

	/*
	 * 获取项目详情
	 */
	public void getDetail(final RequestCallbackListener listenerParam) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("projectid", id.toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"), new AccessToken(
				CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
		oauth.requestAPIAsync("https://api.projecthub.example/project/info.ashx", HttpMethodType.GET,
				parameters, new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas != null && datas.length != 0) {
								String projectString = new String(datas);
								boolean issuccess = bundle
										.getBoolean("issuccess");
								if (issuccess) {
									// The JSON is parsed only after both transport checks pass; a
									// null result reports the parse's _errorcode and lastErrorMsg.
									Project p = parseJosn2Project(projectString);
									if (p != null) {
										callbackBundle.putBoolean("issuccess",
												true);
										callbackBundle.putSerializable("data",
												p);
										// The cached detail row for this instance's id is removed
										// and the parsed project inserted, replacing the
										// tb_project_info entry while keeping the list row. Both
										// results are ignored, so a failed cache write still
										// reports success. The insert keys on p's own id, which
										// the parse set to a random UUID if the response lacked
										// one.
										Project.this.delete(Project.this.id,
												false);
										Project.this.add(p);
									} else {
										callbackBundle.putBoolean("issuccess",
												false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putString("data",
												lastErrorMsg);
									}
								} else {
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putBoolean("issuccess",
											false);
									callbackBundle.putString("data",
											projectString);
								}
							} else {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							}
						}
						listenerParam.callBack(callbackBundle);
					}
				});
	}

	/*
	 * 插入项目详情到数据库
	 */
	public boolean add(Project project) {
		// Inserts one detail row and returns true when insert yields a row id other than -1. Any
		// exception, including one from a project without id or uid, is logged and returns false.
		boolean result = false;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Every pid lookup lowercases its argument the same way before comparing.
			values.put("pid", project.getId().toString()
					.toLowerCase(Locale.getDefault()));
			values.put("name", project.getName());
			// The lowercase copy lets findAll's ORDER BY sort names without regard to case.
			values.put("orderbyname", project.getName().toLowerCase());
			values.put("des", project.getDes());
			values.put("initials", project.getInitials());
			// Dates are stored as whole seconds, with 0 for null. For example, 1,500,000,000,123
			// ms stores 1500000000 and reads back as 1,500,000,000,000 ms, dropping the
			// milliseconds.
			values.put("time", project.getTime() == null ? 0
					: project.getTime().getTime() / 1000);
			// Only the reminder's time is stored, and 0 when there is no reminder or no time.
			values.put(
					"remind",
					project.getRemind() == null ? 0 : (project.getRemind()
							.getTime() == null ? 0 : project.getRemind()
							.getTime().getTime() / 1000));
			values.put("ispublic", project.getIspublic());
			values.put("start", project.getStart() == null ? 0 : project
					.getStart().getTime() / 1000);
			values.put("end", project.getEnd() == null ? 0 : project.getEnd()
					.getTime() / 1000);
			values.put("status", project.getStatus());
			// Stored as the text "true" or "false", which findOne reads back with
			// Boolean.parseBoolean.
			values.put("isadmin", String.valueOf(project.getIsadmin()));
			values.put("uid", project.getUid().toString()
					.toLowerCase(Locale.getDefault()));
			values.put("joinerids", project.getJoinerids());
			values.put("attentionerids", project.getAttentionerids());
			long res = db.insert("tb_project_info", "id", values);
			if (res != -1)
				result = true;
		} catch (Exception ex) {
			LogUtil.i("Project_add：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	/*
	 * 打入项目列表到手机
	 */
	public boolean addList(ArrayList<Project> projects) {
		// Returns false for null or empty input and on any exception. Rows whose uid
		// GlobalUtil.isUUIDNull flags are skipped without affecting the result.
		try {
			if (projects == null || projects.size() == 0)
				return false;
			boolean result = true;
			db = helper.getWritableDatabase();
			for (int j = 0; j < projects.size(); j++) {
				Project project = projects.get(j);
				if (!GlobalUtil.isUUIDNull(project.getUid())) {
					ContentValues values = new ContentValues();
					values.put("pid", project.getId().toString()
							.toLowerCase(Locale.getDefault()));
					values.put("name", project.getName());
					values.put("orderbyname", project.getName().toLowerCase());
					// List rows carry no description, status or member ids; those live only in
					// tb_project_info.
					values.put("initials", project.getInitials());
					values.put("time", project.getTime() == null ? 0 : project
							.getTime().getTime() / 1000);
					values.put("ispublic", project.getIspublic());
					values.put("start", project.getStart() == null ? 0 : project
							.getStart().getTime() / 1000);
					values.put("end", project.getEnd() == null ? 0 : project
							.getEnd().getTime() / 1000);
					values.put("isimportant", project.getIsimportant());
					values.put("uid", project.getUid().toString()
							.toLowerCase(Locale.getDefault()));
					values.put("news", project.getNews());
					long res = db.insert("tb_project", "id", values);
					// Later rows are still inserted after a failure, but the result stays false.
					// For example, with three projects where the second insert returns -1, all
					// three are attempted and false is returned.
					if (result && res > 0)
						result = true;
					else
						result = false;
				}
			}
			return result;

		} catch (Exception ex) {
			LogUtil.i("Project_addList：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return false;
	}

	/*
	 * 删除项目详情
	 */
	public boolean delete(UUID id, boolean isDeleteList) {
		// The detail row is always deleted; the list row is deleted only when isDeleteList is set.
		// Returns true only if each attempted delete removed at least one row, so a project with
		// no cached detail reports false even when its list row was removed.
		boolean result = false, listResult, infoResult;
		try {
			LogUtil.i("delete");
			db = helper.getWritableDatabase();
			infoResult = db.delete("tb_project_info", "pid = ?",
					new String[] { id.toString().toLowerCase(
							Locale.getDefault()) }) != 0 ? true : false;
			listResult = true;
			if (isDeleteList)
				listResult = db.delete("tb_project", "pid = ?",
						new String[] { id.toString().toLowerCase(
								Locale.getDefault()) }) != 0 ? true : false;
			if (listResult && infoResult)
				result = true;
		} catch (Exception ex) {
			LogUtil.i("Project_delete：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	/*
	 * 清空项目列表
	 */
	public boolean clear() {
		boolean result = false;
		try {
			db = helper.getWritableDatabase();
			// An empty where clause deletes every row. The method returns true only if at least
			// one row existed, so clearing an empty table gives false.
			result = db.delete("tb_project", "", null) != 0 ? true : false;
		} catch (Exception ex) {
			LogUtil.i("Project_clear：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	/*
	 * 清空项目详情
	 */
	public boolean clearinfo() {
		boolean result = false;
		try {
			db = helper.getWritableDatabase();
			// Same rule as clear, applied to the detail table.
			result = db.delete("tb_project_info", "", null) != 0 ? true : false;
		} catch (Exception ex) {
			LogUtil.i("Project_clearinfo：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	/*
	 * 更新项目信息
	 */
	public boolean updateByField(UUID projectid, String filedName, String value) {
		// Writes the same column and string value into both tables for the project. filedName must
		// name a column in both, or the update throws, is logged and returns false. True only when
		// each table had a matching row.
		boolean result = false, listResult, infoResult;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(filedName, value);
			listResult = db.update("tb_project", values, "pid=?",
					new String[] { String.valueOf(projectid).toLowerCase(
							Locale.getDefault()) }) > 0 ? true : false;
			infoResult = db.update("tb_project_info", values, "pid=?",
					new String[] { String.valueOf(projectid).toLowerCase(
							Locale.getDefault()) }) > 0 ? true : false;
			if (listResult && infoResult)
				result = true;
		} catch (Exception ex) {
			LogUtil.i("Project_updateByField：" + ex.toString());
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	/**
	 * Returns the first tb_project_info row for id as a new Project, or null when nothing matched
	 * or any read failed.
	 */
	public Project findOne(UUID id) {
		Cursor cursor = null;
		Project tempProject = null;
		try {
			db = helper.getWritableDatabase();
			cursor = db.query("tb_project_info", new String[] { "*" }, "pid=?",
					new String[] { String.valueOf(id).toLowerCase(
							Locale.getDefault()) }, null, null, null);
			if (cursor.moveToNext()) {
				tempProject = new Project();
				tempProject
						.setId(UUID.fromString(cursor.getString(cursor
								.getColumnIndex("pid"))));
				tempProject.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				// des is assigned directly and skips the decoding that setDes applies, while name
				// goes through setName and is decoded again.
				tempProject.des = cursor.getString(cursor
						.getColumnIndex("des"));
				tempProject.setInitials(cursor.getString(cursor
						.getColumnIndex("initials")));
				// Seconds become milliseconds through 1000L so the product is a long. In int
				// arithmetic, 1500000000 * 1000 would overflow; as long it is 1500000000000.
				int i = cursor.getInt(cursor.getColumnIndex("time"));
				if (i == 0)
					tempProject.setTime(null);
				else
					tempProject.setTime(new Date(i * 1000L));
				// The reminder is rebuilt from its stored time alone, so its id stays unset.
				i = cursor.getInt(cursor.getColumnIndex("remind"));
				if (i == 0)
					tempProject.setRemind(null);
				else {
					RemindInfo remindInfo = new RemindInfo();
					remindInfo.setTime(new Date(i * 1000L));
					tempProject.setRemind(remindInfo);
				}
				tempProject.setIspublic(cursor.getInt(cursor
						.getColumnIndex("ispublic")));
				i = cursor.getInt(cursor.getColumnIndex("start"));
				if (i == 0)
					tempProject.setStart(null);
				else
					tempProject.setStart(new Date(i * 1000L));
				i = cursor.getInt(cursor.getColumnIndex("end"));
				if (i == 0)
					tempProject.setEnd(null);
				else
					tempProject.setEnd(new Date(i * 1000L));

				tempProject.setStatus(cursor.getInt(cursor
						.getColumnIndex("status")));
				tempProject.setIsadmin(Boolean.parseBoolean(cursor
						.getString(cursor.getColumnIndex("isadmin"))));
				// A null or malformed uid makes UUID.fromString throw, and the method then logs
				// and returns null.
				tempProject.setUid(UUID.fromString(cursor.getString(cursor
						.getColumnIndex("uid"))));
				tempProject.setJoinerids(cursor.getString(cursor
						.getColumnIndex("joinerids")));
				tempProject.setAttentionerids(cursor.getString(cursor
						.getColumnIndex("attentionerids")));
			}
			return tempProject;
		} catch (Exception ex) {
			LogUtil.i("Project_findOne：" + ex.toString());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return null;
	}

	/*
	 * 获取项目信息列表
	 */
	public ArrayList<Project> findAll(int isImportant) {
		// Reads tb_project rows whose isimportant equals the argument, ordered by lowercase name.
		// On an error it returns the rows gathered so far, never null.
		ArrayList<Project> projectList = new ArrayList<Project>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query("tb_project", new String[] { "*" },
					"isimportant=?", new String[] { String.valueOf(isImportant) },
					null, null, "orderbyname asc");
			while (cursor.moveToNext()) {
				Project tempProject = new Project();
				tempProject
						.setId(UUID.fromString(cursor.getString(cursor
								.getColumnIndex("pid"))));
				tempProject.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				tempProject.setInitials(cursor.getString(cursor
						.getColumnIndex("initials")));
				// Same seconds-to-milliseconds conversion as findOne, with 0 read back as null.
				int i = cursor.getInt(cursor.getColumnIndex("time"));
				if (i == 0)
					tempProject.setTime(null);
				else
					tempProject.setTime(new Date(i * 1000L));
				tempProject.setIspublic(cursor.getInt(cursor
						.getColumnIndex("ispublic")));
				i = cursor.getInt(cursor.getColumnIndex("start"));
				if (i == 0)
					tempProject.setStart(null);
				else
					tempProject.setStart(new Date(i * 1000L));
				i = cursor.getInt(cursor.getColumnIndex("end"));
				if (i == 0)
					tempProject.setEnd(null);
				else
					tempProject.setEnd(new Date(i * 1000L));
				tempProject.setIsimportant(cursor.getInt(cursor
						.getColumnIndex("isimportant")));
				tempProject.setUid(UUID.fromString(cursor.getString(cursor
						.getColumnIndex("uid"))));
				tempProject.setNews(cursor.getInt(cursor
						.getColumnIndex("news")));
				projectList.add(tempProject);
			}
			return projectList;
		} catch (Exception ex) {
			LogUtil.i("Project_findAll：" + ex.toString());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return projectList;
	}

	/**
	 * Rows with isimportant 1 come first, then those with 0; rows holding any other value are not
	 * returned. Each of the two reads opens and closes the database on its own.
	 */
	public ArrayList<Project> findAll() {
		ArrayList<Project> allList = new ArrayList<Project>();
		ArrayList<Project> list1 = findAll(1);
		if (list1 != null && list1.size() > 0)
			allList.addAll(list1);
		ArrayList<Project> list2 = findAll(0);
		if (list2 != null && list2.size() > 0)
			allList.addAll(list2);
		return allList;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// Decodes HTML entities on every set, including names read back from the local tables.
		this.name = HtmlUtils.htmlDecode(name);
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		// The description is decoded on the way in, so getDes returns the stored field.
		this.des = HtmlUtils.htmlDecode(des);
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getIspublic() {
		return ispublic;
	}

	public void setIspublic(int ispublic) {
		this.ispublic = ispublic;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean getIsadmin() {
		return isadmin;
	}

	public void setIsadmin(boolean isadmin) {
		this.isadmin = isadmin;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public Date getCtime() {
		return ctime;
	}

	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}

	public RemindInfo getRemind() {
		return remind;
	}

	public void setRemind(RemindInfo remind) {
		this.remind = remind;
	}

	public int getDiscuss() {
		return discuss;
	}

	public void setDiscuss(int discuss) {
		this.discuss = discuss;
	}

	public int getTasks() {
		return tasks;
	}

	public void setTasks(int tasks) {
		this.tasks = tasks;
	}

	public int getEvents() {
		return events;
	}

	public void setEvents(int events) {
		this.events = events;
	}

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
	}

	public int getDocs() {
		return docs;
	}

	public void setDocs(int docs) {
		this.docs = docs;
	}

	public int getIsimportant() {
		return isimportant;
	}

	public void setIsimportant(int isimportant) {
		this.isimportant = isimportant;
	}

	public int getNews() {
		return news;
	}

	public void setNews(int news) {
		this.news = news;
	}

	public int getIsremind() {
		return isremind;
	}

	public void setIsremind(int isremind) {
		this.isremind = isremind;
	}

	@Override
	public boolean equals(Object o) {
		// Two projects count as equal when reminder times, descriptions, names, start and end all
		// match; id, uid and every other field are ignored.
		Project project = (Project) o;
		boolean flag = equalRemind(project);
		if (flag && equalDes(project)) {
			flag = true;
		} else {
			flag = false;
		}

		if (!flag) {
			return flag;
		}

		if (project.getName().equals(name)
				&& project.getStart().equals(start)
				&& project.getEnd().equals(end)) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Both reminders null means equal and exactly one null means unequal; when both are set, their
	 * times are compared.
	 */
	private boolean equalRemind(Project project) {
		boolean flag = false;
		if (remind == null) {
			if (project.getRemind() == null) {
				flag = true;
			}
		} else if (project.remind != null) {
			flag = project.remind.getTime().equals(remind.getTime());
		}
		return flag;
	}

	/**
	 * null and "" count as the same description because TextUtils.isEmpty treats both as empty.
	 */
	private boolean equalDes(Project project) {
		boolean flag = false;
		if (TextUtils.isEmpty(des)) {
			if (TextUtils.isEmpty(project.getDes())) {
				flag = true;
			}
		} else {
			if (!TextUtils.isEmpty(project.getDes())) {
				flag = des.equals(project.getDes());
			}
		}
		return flag;
	}

	public String getJoinerids() {
		return joinerids;
	}

	public void setJoinerids(String joinerids) {
		this.joinerids = joinerids;
	}

	public String getAttentionerids() {
		return attentionerids;
	}

	public void setAttentionerids(String attentionerids) {
		this.attentionerids = attentionerids;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}
}
