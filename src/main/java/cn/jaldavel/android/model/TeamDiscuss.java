/*
 * Fetches team discussion posts from a remote API with OAuth-signed requests, turns the JSON
 * replies into TeamDiscuss objects, and caches some lists in the local SQLite table
 * tb_teamdiscuss. Each network method builds the OAuth consumer and token and sends its paging or
 * filter parameters asynchronously. In the callback it folds the response into a result Bundle
 * with "issuccess", "data" and, on failure, "errorcode", then hands that Bundle to the listener.
 * The string parser checks the server envelope and delegates to the array parser, which resolves
 * mentions against the locally stored users. On page 1, lists of type 0, 1 and 2 replace that
 * type's cached rows through saveToDB. The database methods share the helper and db fields and
 * need an instance built with a Context.
 */
package cn.jaldavel.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileOperateAction;
import cn.jaldavel.android.util.FileType;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.PictureUtil;
import cn.jaldavel.android.util.SettingUtils;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;
import cn.jaldavel.android.util.sqlite.DBOperHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a data row and as the gateway: instances built by the parsers and by find hold
 * only data, while an instance built with a Context performs the requests and the database work.
 */
public class TeamDiscuss extends EntityBase {

	private static final long serialVersionUID = -5373589908956341407L;

	/**
	 * Server id of the post; stored lower-cased in the pid column and used as the row key by
	 * delete, isExist, updateLastReply and updateByField.
	 */
	private UUID pid;

	/**
	 * Held html-decoded; after parsing it also has mentions rendered by
	 * GlobalUtil.getTeamDiscussContent using atuserid.
	 */
	private String content = "";

	private String title = "";

	/**
	 * Read from the server's datatype field, defaulting to 0 when the key is absent.
	 */
	private int datatype;

	/**
	 * The cache stores dates as whole seconds, so any milliseconds are dropped on a round trip
	 * through add and find.
	 */
	private Date createtime;

	private boolean ispublic;

	private UUID userid;

	private UUID receiveid;

	/**
	 * Mention id string that goes with content when it is rendered; kept as received, not decoded.
	 */
	private String atuserid = "";

	private String replycontent = "";

	private String replyatuserid = "";

	/**
	 * Parsed from the server but not written to tb_teamdiscuss, so rows loaded by find keep 0.
	 */
	private int status = 0;

	private UUID replyid;

	private UUID replyuserid;

	private UUID repeatid;

	/**
	 * Cache sort key: loadFromDB orders by the stored lasttime, newest first, and updateLastReply
	 * moves it to the latest reply's time.
	 */
	private Date lasttime;

	private Date lastbrowsetime;

	/**
	 * Which list a row belongs to: 0, 1 and 2 are the cached lists, while -1 and -2 tag project,
	 * repeat and team results, which are never cached.
	 */
	private int listtype = 0;

	/**
	 * Start and end times, like status, come only from parsing and are not part of the cached row.
	 */
	private Date endtime;

	private Date starttime;

	/**
	 * Each database method reassigns db and closes it in finally, so the field holds no open
	 * database between calls.
	 */
	private DBOperHelper helper;
	private SQLiteDatabase db;
	private Context context;

	/**
	 * The context is needed both for database work through helper and for parsing, which loads
	 * users and renders mentions with it.
	 */
	public TeamDiscuss(Context context) {
		this.context = context;
		helper = new DBOperHelper(this.context);
	}

	/**
	 * Leaves context and helper null, so such instances only carry data; their database methods
	 * throw inside try and return false or null.
	 */
	public TeamDiscuss() {

	}

	/***************** Net ****************/

	public void getTeamDiscussList(int thispage, int pagesize,
			final RequestCallbackListener listener) {

		// Builds the OAuth signing pair from the fixed consumer credentials and the stored access
		// token and secret; every request method repeats this setup.
		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());

		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// Paging values go straight through as query parameters; a thispage of 1 is also what
		// triggers the cache refresh in the callback.
		nameValuePairs.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		nameValuePairs.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));

		// The request is asynchronous, so this method returns before the listener runs.
		oauthUtil.requestAPIAsync("https://api.workgroup.example/user/shares.ashx",
				HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;
						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						// A null result means there was no response at all; the listener gets a
						// fixed message in data.
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							// An empty body counts as failure even when the transport reported
							// success.
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								// Decoded with the platform default charset.
								String jsonString = new String(buffer);
								// Transport success only: the body still carries the server's own
								// issuccess envelope, which parseJson2TeamDiscusses checks.
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, 0);

									// Null means the envelope reported failure or parsing threw; a
									// parse exception sets only lastErrorMsg, so errorcode then
									// carries whatever _errorcode already held.
									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);

										// Only the first page refreshes the cache, so the stored
										// rows mirror the top of list type 0; later pages are
										// returned but not stored.
										if (thispage == 1)
											saveToDB(lists, 0);
									}
								} else {
									// Transport failure: the raw body text becomes the message,
									// and errorcode is 0 when the result has none.
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", jsonString);
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
								}
							}
						}

						// Reached on every path, with data holding either an ArrayList of posts or
						// a String message.
						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Same flow as getTeamDiscussList against another endpoint, tagging items with list type 1 and
	 * caching page 1 under that type.
	 */
	public void getAtMeList(int thispage, int pagesize,
			final RequestCallbackListener listener) {

		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		nameValuePairs.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));

		oauthUtil.requestAPIAsync("https://api.workgroup.example/user/ats.ashx",
				HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;

						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String jsonString = new String(buffer);
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, 1);

									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);

										if (thispage == 1)
											saveToDB(lists, 1);
									}
								} else {
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", jsonString);
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
								}
							}
						}

						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Same flow again, tagging items with list type 2 and caching page 1 under that type.
	 */
	public void getReplyMeList(int thispage, int pagesize,
			final RequestCallbackListener listener) {

		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		nameValuePairs.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));

		oauthUtil.requestAPIAsync(
				"https://api.workgroup.example/user/replies.ashx", HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;

						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String jsonString = new String(buffer);
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, 2);

									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);

										if (thispage == 1)
											saveToDB(lists, 2);
									}
								} else {
									bundle.putBoolean("issuccess", false);
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
									bundle.putString("data", jsonString);
								}
							}
						}

						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Project list: items are tagged -1 and never cached; projectid must be non-null because
	 * toString is called on it.
	 */
	public void getProjectTeamDiscussList(int thispage, int pagesize,
			UUID projectid, final RequestCallbackListener listener) {

		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		nameValuePairs.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		nameValuePairs.add(new BasicNameValuePair("projectid", projectid
				.toString()));

		oauthUtil.requestAPIAsync(
				"https://api.workgroup.example/project/shares.ashx", HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;

						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String jsonString = new String(buffer);
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, -1);

									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);
									}
								} else {
									bundle.putBoolean("issuccess", false);
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
									bundle.putString("data", jsonString);
								}
							}
						}

						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Team list tagged -2 and never cached; when GlobalUtil.isUUIDNull reports teamid as empty,
	 * the teamid parameter is left out.
	 */
	public void getTeamTeamDiscussList(int thispage, int pagesize,
			UUID teamid, final RequestCallbackListener listener) {

		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		nameValuePairs.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		if (!GlobalUtil.isUUIDNull(teamid))
			nameValuePairs
					.add(new BasicNameValuePair("teamid", teamid.toString()));

		oauthUtil.requestAPIAsync("https://api.workgroup.example/team/shares.ashx",
				HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;

						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String jsonString = new String(buffer);
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, -2);

									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);
									}
								} else {
									bundle.putBoolean("issuccess", false);
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
									bundle.putString("data", jsonString);
								}
							}
						}

						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Fetches items tied to one discussion within a time window; results are tagged -1 and not
	 * cached, and teamdiscussid must be non-null.
	 */
	public void getRepeatList(UUID teamdiscussid, Date start, Date end,
			final RequestCallbackListener listener) {

		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("teamdiscussid",
				teamdiscussid.toString()));
		// Dates go out as yyyy-MM-dd HH:mm:ss in the default time zone, while the parser reads
		// server dates in the yyyy/MM/dd form.
		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		df.applyPattern("yyyy-MM-dd HH:mm:ss");
		nameValuePairs.add(new BasicNameValuePair("start", df
				.format(start)));
		nameValuePairs.add(new BasicNameValuePair("end", df.format(end)));

		oauthUtil.requestAPIAsync(
				"https://api.workgroup.example/user/repeatlist.ashx", HttpMethodType.GET, nameValuePairs,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						Bundle result = (Bundle) t;
						Bundle bundle = new Bundle();
						ArrayList<TeamDiscuss> lists = null;
						if (result == null) {
							bundle.putBoolean("issuccess", false);
							bundle.putString("data", "请求无响应");
						} else {
							byte[] buffer = result.getByteArray("data");
							if (buffer == null || buffer.length == 0) {
								bundle.putBoolean("issuccess", false);
								bundle.putString("data", "请求无返回结果");
							} else {
								String jsonString = new String(buffer);
								if (result.getBoolean("issuccess")) {
									lists = parseJson2TeamDiscusses(
											jsonString, -1);

									if (lists == null) {
										bundle.putBoolean("issuccess", false);
										bundle.putInt("errorcode", _errorcode);
										bundle.putString("data", lastErrorMsg);
									} else {
										bundle.putBoolean("issuccess", true);
										bundle.putSerializable("data", lists);
									}
								} else {
									bundle.putInt("errorcode", result.getInt(
											"errorcode", 0));
									bundle.putBoolean("issuccess", false);
									bundle.putString("data", jsonString);
								}
							}
						}

						listener.callBack(bundle);
					}
				});

	}

	/**
	 * Converts each JSON object into a TeamDiscuss, with absent keys defaulting to empty text, 0,
	 * false or null, and returns null for a null array or on any exception.
	 */
	public ArrayList<TeamDiscuss> parseJson2TeamDiscusses(JSONArray array,
			int listtype) {
		ArrayList<TeamDiscuss> lists = null;
		// A null array leaves lists null, so callers report failure.
		if (array == null)
			;
		else {
			List<User> users;
			try {
				// Loads every locally stored user once into a map keyed by id, so mention ids can
				// be resolved without a lookup per item.
				User user = new User(context);
				users = user.findAll();

				HashMap<UUID, User> usermap = new HashMap<UUID, User>();
				for (User _user : users) {
					usermap.put(_user.getId(), _user);
				}

				// The ternaries below reassign these holders for every element, so no value
				// carries over from one item to the next.
				String pid = "";
				String starttime = "";
				String endtime = "";
				String userid = "";
				String receiveid = "";
				String replyid = "";
				String replyuserid = "";
				String repeatid = "";
				String lasttime = "";
				String lastbrowsetime = "";
				String createtime = "";

				JSONObject jsonObject;
				lists = new ArrayList<TeamDiscuss>();
				for (int i = 0; i < array.length(); i++) {
					jsonObject = array.getJSONObject(i);

					TeamDiscuss teamDiscuss = new TeamDiscuss();
					pid = jsonObject.has("pid") ? jsonObject
							.getString("pid") : "";
					starttime = jsonObject.has("starttime") ? jsonObject
							.getString("starttime") : "";
					endtime = jsonObject.has("endtime") ? jsonObject
							.getString("endtime") : "";
					userid = jsonObject.has("userid") ? jsonObject
							.getString("userid") : "";
					receiveid = jsonObject.has("receiveid") ? jsonObject
							.getString("receiveid") : "";
					replyid = jsonObject.has("replyid") ? jsonObject
							.getString("replyid") : "";
					replyuserid = jsonObject.has("replyuserid") ? jsonObject
							.getString("replyuserid") : "";
					repeatid = jsonObject.has("repeatid") ? jsonObject
							.getString("repeatid") : "";
					lasttime = jsonObject.has("lasttime") ? jsonObject
							.getString("lasttime") : "";
					lastbrowsetime = jsonObject.has("lastbrowsetime") ? jsonObject
							.getString("lastbrowsetime") : "";

					// An empty id becomes null; a non-empty value that is not a UUID throws and
					// fails the whole batch.
					teamDiscuss.setPid(TextUtils.isEmpty(pid) ? null : UUID
							.fromString(pid));
					teamDiscuss
							.setContent(jsonObject.has("content") ? jsonObject
									.getString("content") : "");
					teamDiscuss.setTitle(jsonObject.has("title") ? jsonObject
							.getString("title") : "");
					teamDiscuss
							.setDatatype(jsonObject.has("datatype") ? jsonObject
									.getInt("datatype") : 0);
					teamDiscuss.setStatus(jsonObject.has("status") ? jsonObject
							.getInt("status") : 0);
					// Built per element with the default locale and time zone; a date string in
					// any other form makes parse throw, which also fails the whole batch.
					SimpleDateFormat sf = (SimpleDateFormat) SimpleDateFormat
							.getInstance();
					sf.applyPattern("yyyy/MM/dd HH:mm:ss");
					createtime = jsonObject.has("createtime") ? jsonObject
							.getString("createtime") : "";
					teamDiscuss
							.setCreatetime(TextUtils.isEmpty(createtime) ? null
									: sf.parse(createtime));
					teamDiscuss
							.setStarttime(TextUtils.isEmpty(starttime) ? null
									: sf.parse(starttime));
					teamDiscuss
							.setEndtime(TextUtils.isEmpty(endtime) ? null
									: sf.parse(endtime));
					teamDiscuss
							.setIspublic(jsonObject.has("ispublic") ? jsonObject
									.getBoolean("ispublic") : false);
					teamDiscuss.setUserid(TextUtils.isEmpty(userid) ? null
							: UUID.fromString(userid));
					teamDiscuss
							.setReceiveid(TextUtils.isEmpty(receiveid) ? null
									: UUID.fromString(receiveid));
					teamDiscuss.setAtuserid(jsonObject.has("atuserid") ? jsonObject
							.getString("atuserid") : "");
					teamDiscuss
							.setReplycontent(jsonObject
									.has("replycontent") ? jsonObject
									.getString("replycontent") : "");
					teamDiscuss.setReplyatuserid(jsonObject
							.has("replyatuserid") ? jsonObject
							.getString("replyatuserid") : "");
					teamDiscuss.setReplyid(TextUtils.isEmpty(replyid) ? null
							: UUID.fromString(replyid));
					teamDiscuss
							.setReplyuserid(TextUtils.isEmpty(replyuserid) ? null
									: UUID.fromString(replyuserid));
					teamDiscuss
							.setRepeatid(TextUtils.isEmpty(repeatid) ? null
									: UUID.fromString(repeatid));
					teamDiscuss.setLasttime(TextUtils.isEmpty(lasttime) ? null
							: sf.parse(lasttime));
					teamDiscuss
							.setLastbrowsetime(TextUtils
									.isEmpty(lastbrowsetime) ? null : sf
									.parse(lastbrowsetime));
					teamDiscuss.setListtype(listtype);

					// Rendering feeds the already decoded content back through setContent, so
					// htmlDecode also runs on the rendered text; the reply text goes through the
					// same two steps.
					teamDiscuss.setContent(GlobalUtil.getTeamDiscussContent(
							context, teamDiscuss.getContent(),
							teamDiscuss.getAtuserid(), usermap));
					teamDiscuss
							.setReplycontent(GlobalUtil
									.getTeamDiscussContent(context, teamDiscuss
											.getReplycontent(), teamDiscuss
											.getReplyatuserid(), usermap));

					lists.add(teamDiscuss);
				}
			} catch (Exception e) {
				// Any failure discards the items parsed so far; only lastErrorMsg is set here.
				LogUtil.i(e.toString());
				lastErrorMsg = e.toString();
				lists = null;
			}
		}

		return lists;
	}

	/**
	 * Unwraps the server envelope with issuccess, data and errorcode: on success the data array is
	 * parsed, otherwise errorcode and the message in data are copied into the inherited error
	 * fields.
	 */
	private ArrayList<TeamDiscuss> parseJson2TeamDiscusses(String jsonString,
			int listtype) {
		ArrayList<TeamDiscuss> list = null;
		// Empty input returns null without touching the error fields.
		if (TextUtils.isEmpty(jsonString))
			;
		else
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.getBoolean("issuccess")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					list = parseJson2TeamDiscusses(jsonArray, listtype);
				} else {
					_errorcode = jsonObject.getInt("errorcode");
					lastErrorMsg = jsonObject.getString("data");
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing envelope key ends here with list still null.
				lastErrorMsg = e.toString();
			}

		return list;
	}

	/**
	 * Checks the local file, compares the size of its reduced copy with the enterprise limit, then
	 * uploads that copy with a progress bar.
	 */
	public void uploadTempFile(final Context ctx, UUID fileid,
			String filepath, boolean isSource, int degree,
			final RequestCallbackListener listener) {

		File file = new File(filepath);
		// Early failures call the listener synchronously, before this method returns, unlike the
		// upload path.
		if (!file.exists() || !file.canRead()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "没有权限上传该文件。");
			listener.callBack(bundle);
		} else {
			if (file.length() == 0) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("issuccess", false);
				bundle.putString("data", "该文件是空文件。");
				listener.callBack(bundle);
			} else {
				// Path of the reduced image that is actually uploaded, obtained from PictureUtil
				// for this file id, rotation degree and isSource flag.
				String smallpath = PictureUtil.getSmallBitmapPath(filepath,
						fileid, degree, isSource);

				// Limit in megabytes from the settings, defaulting to 4.
				int maxfilesize = SettingUtils.get(ctx, ctx
						.getString(R.string.maxfilesize),
						4);

				File smallfile = new File(smallpath);

				// Example: with the default 4 the limit is 4 * 1024 * 1024 = 4,194,304 bytes, and
				// the trailing L makes the final multiplication long. If the reduced file does not
				// exist, the size check is skipped and the upload is still attempted.
				if (smallfile.exists()
						&& smallfile.length() > maxfilesize * 1024 * 1024L) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("issuccess", false);
					bundle.putString("data", "您所在的企业允许上传的最大文件为"
							+ maxfilesize + "M。" + "您选择的文件大小为"
							+ GlobalUtil.getFileSizeStr(smallfile.length()));
					listener.callBack(bundle);

				} else {
					Consumer consumer = new Consumer(
							"YOUR_CONSUMER_KEY",
							"YOUR_CONSUMER_SECRET");
					AccessToken accessToken = new AccessToken(CommonSource
							.getAccessToken(), CommonSource.getAccessSecret());
					OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);

					List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
					paramList.add(new BasicNameValuePair("action",
							"dicusstempfile"));
					paramList.add(new BasicNameValuePair("fileid", fileid
							.toString()));
					// The local path is encoded with OAuthCommonUtil before it is sent as a
					// parameter.
					paramList.add(new BasicNameValuePair(
							"filepath", OAuthCommonUtil
									.encoded(smallpath)));

					oauthUtil.uploadFileWithProgressBar(
							ctx,
							"https://api.workgroup.example/upload.ashx", paramList,
							new OauthUtil.RequestAPICallbackListener() {

								@Override
								public void callBack(Object t) {
									// Response handling is left to the inherited callback helper,
									// which receives the raw result and the listener.
									TeamDiscuss.this.callback(t, listener);
								}
							});
				}
			}
		}
	}

	/**
	 * Deletes a file on the server by id and action; type and enterpriseid are read only for
	 * deletetempteamfile, so they may be null for other actions.
	 */
	public void deleteFile(UUID fileid, FileOperateAction action,
			FileType type, UUID enterpriseid, final RequestCallbackListener listener) {
		Consumer consumer = new Consumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		AccessToken accessToken = new AccessToken(
				CommonSource.getAccessToken(),
				CommonSource.getAccessSecret());
		OauthUtil oauthUtil = new OauthUtil(consumer, accessToken);

		List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
		paramList.add(new BasicNameValuePair("fileid", fileid.toString()));
		paramList.add(new BasicNameValuePair("action", action.toString()));

		if (action == FileOperateAction.deletetempteamfile) {
			paramList.add(new BasicNameValuePair("type", type.toString()));
			paramList.add(new BasicNameValuePair("enterpriseid",
					enterpriseid.toString()));
		}

		// Sent as POST, unlike the list requests.
		oauthUtil.requestAPIAsync("https://api.workgroup.example/delete.ashx",
				HttpMethodType.POST, paramList,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object t) {
						TeamDiscuss.this.callback(t, listener);
					}
				});
	}

	/***************** Sqlite *****************/

	private void saveToDB(ArrayList<TeamDiscuss> lists, int type) {
		// Clearing first means page 1 replaces the cached rows of this type; a null or empty list
		// still wipes them.
		this.clear(type);

		if (lists == null || lists.size() == 0)
			return;

		for (TeamDiscuss teamDiscuss : lists) {
			add(teamDiscuss);
		}
	}

	/**
	 * find treats its start and end as SQLite's offset and count, so this returns at most the 20
	 * rows of the type with the latest lasttime, using a fresh instance bound to the same context.
	 */
	public ArrayList<TeamDiscuss> loadFromDB(int listtype) {
		return new TeamDiscuss(context).find(0, 20, "lasttime desc",
				listtype);
	}

	/**
	 * Inserts one row; returns true once the insert runs and false if it throws.
	 */
	public boolean add(TeamDiscuss teamDiscuss) {
		try {
			db = helper.getWritableDatabase();

			// UUIDs are written lower-cased with "" for null, booleans as 1 or 0, and dates as
			// whole seconds with 0 for null, and find reverses each of these. Example: a getTime()
			// of 1500000000123 is stored as 1500000000 and read back as 1500000000000.
			db
					.execSQL(
							"insert into tb_teamdiscuss(pid,content,title,datatype,createtime,ispublic,userid,"
									+ "receiveid,atuserid,replycontent,replyatuserid,replyid,replyuserid,repeatid,"
									+ "lasttime,lastbrowsetime,listtype) "
									+ "values(?,? ,? ,? ,? ,? ,? ,? ,? ,? ,? ,? ,?,?,? ,? ,?)",
							new Object[] {
									GlobalUtil.isUUIDNull(teamDiscuss
											.getPid()) ? ""
											: teamDiscuss.getPid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									teamDiscuss.getContent(),
									teamDiscuss.getTitle(),
									teamDiscuss.getDatatype(),
									teamDiscuss.getCreatetime() == null ? 0
											: teamDiscuss.getCreatetime()
													.getTime() / 1000,
									teamDiscuss.getIspublic() ? 1 : 0,
									GlobalUtil.isUUIDNull(teamDiscuss
											.getUserid()) ? ""
											: teamDiscuss.getUserid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									GlobalUtil
											.isUUIDNull(teamDiscuss
													.getReceiveid()) ? ""
											: teamDiscuss.getReceiveid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									teamDiscuss.getAtuserid(),
									teamDiscuss.getReplycontent(),
									teamDiscuss.getReplyatuserid(),
									GlobalUtil.isUUIDNull(teamDiscuss
											.getReplyid()) ? ""
											: teamDiscuss.getReplyid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									GlobalUtil
											.isUUIDNull(teamDiscuss
													.getReplyuserid()) ? ""
											: teamDiscuss.getReplyuserid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									GlobalUtil.isUUIDNull(teamDiscuss
											.getRepeatid()) ? ""
											: teamDiscuss.getRepeatid()
													.toString()
													.toLowerCase(
															Locale
																	.getDefault()),
									teamDiscuss.getLasttime() == null ? 0
											: teamDiscuss.getLasttime()
													.getTime() / 1000,
									teamDiscuss.getLastbrowsetime() == null ? 0
											: teamDiscuss
													.getLastbrowsetime()
													.getTime() / 1000,
									teamDiscuss.getListtype() });

			return true;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_add：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns true only when at least one row with this pid was removed; the id is lower-cased to
	 * match how add stores it.
	 */
	public boolean delete(UUID teamdiscussid) {
		try {
			db = helper.getWritableDatabase();

			return db.delete("tb_teamdiscuss", "pid=?",
					new String[] { teamdiscussid.toString().toLowerCase(
							Locale.getDefault()) }) != 0;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_delete：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Removes every cached row with the given repeat id, lower-cased to match add; returns true
	 * when at least one row was removed.
	 */
	public boolean deleteByRepeatID(UUID repeatid) {
		try {
			db = helper.getWritableDatabase();

			return db.delete("tb_teamdiscuss", "repeatid=?",
					new String[] { repeatid.toString().toLowerCase(
							Locale.getDefault()) }) != 0;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_deleteByRepeatID：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * For any value other than 100 only that list type's rows are deleted; the method returns true
	 * when any row was removed.
	 */
	public boolean clear(int listtype) {
		try {
			db = helper.getWritableDatabase();
			// 100 clears the rows of every list type
			if (listtype == 100) {
				return db.delete("tb_teamdiscuss", "", null) != 0;
			} else {
				return db.delete("tb_teamdiscuss", "listtype=?",
						new String[] { String.valueOf(listtype) }) != 0;
			}
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_clear：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Loads the rows of one list type sorted by orderby; returns an empty list when none match,
	 * and null if the query or a conversion throws.
	 */
	public ArrayList<TeamDiscuss> find(int start, int end, String orderby,
			int listtype) {
		Cursor cursor = null;
		ArrayList<TeamDiscuss> data = new ArrayList<TeamDiscuss>();
		try {
			db = helper.getReadableDatabase();
			// The last argument becomes SQLite's LIMIT clause, which reads "a,b" as offset a and
			// count b.
			cursor = db.query("tb_teamdiscuss", new String[] { "*" },
					"listtype=?", new String[] { String.valueOf(listtype) },
					null, null, orderby, (start) + "," + (end));
			while (cursor.moveToNext()) {
				TeamDiscuss teamDiscuss = new TeamDiscuss();
				String pidString = cursor.getString(cursor
						.getColumnIndex("pid"));
				teamDiscuss.setPid(TextUtils.isEmpty(pidString) ? null
						: UUID.fromString(pidString));
				teamDiscuss.content = cursor.getString(cursor
						.getColumnIndex("content"));
				teamDiscuss.title = cursor.getString(cursor
						.getColumnIndex("title"));
				teamDiscuss.setDatatype(cursor.getInt(cursor
						.getColumnIndex("datatype")));
				// Stored seconds are read with getInt, which holds values up to 2,147,483,647; 0
				// stands for no date.
				int createtime = cursor.getInt(cursor
						.getColumnIndex("createtime"));
				if (createtime == 0)
					teamDiscuss.setCreatetime(null);
				else
					teamDiscuss.setCreatetime(new Date(createtime * 1000L));
				teamDiscuss.setIspublic(cursor.getInt(cursor
						.getColumnIndex("ispublic")) == 1);
				String userid = cursor.getString(cursor
						.getColumnIndex("userid"));
				teamDiscuss.setUserid(TextUtils.isEmpty(userid) ? null
						: UUID.fromString(userid));
				String receiveid = cursor.getString(cursor
						.getColumnIndex("receiveid"));
				teamDiscuss.setReceiveid(TextUtils.isEmpty(receiveid) ? null
						: UUID.fromString(receiveid));
				teamDiscuss.setAtuserid(cursor.getString(cursor
						.getColumnIndex("atuserid")));
				teamDiscuss.replycontent = cursor.getString(cursor
						.getColumnIndex("replycontent"));
				teamDiscuss.setReplyatuserid(cursor.getString(cursor
						.getColumnIndex("replyatuserid")));
				String replyid = cursor.getString(cursor
						.getColumnIndex("replyid"));
				teamDiscuss.setReplyid(TextUtils.isEmpty(replyid) ? null
						: UUID.fromString(replyid));

				String replyuserid = cursor.getString(cursor
						.getColumnIndex("replyuserid"));
				teamDiscuss.setReplyuserid(TextUtils.isEmpty(replyuserid) ? null
						: UUID.fromString(replyuserid));

				String repeatid = cursor.getString(cursor
						.getColumnIndex("repeatid"));
				teamDiscuss.setRepeatid(TextUtils.isEmpty(repeatid) ? null
						: UUID.fromString(repeatid));

				int lasttime = cursor.getInt(cursor
						.getColumnIndex("lasttime"));
				if (lasttime == 0)
					teamDiscuss.setLasttime(null);
				else
					teamDiscuss.setLasttime(new Date(lasttime * 1000L));
				int lastbrowsetime = cursor.getInt(cursor
						.getColumnIndex("lastbrowsetime"));
				if (lastbrowsetime == 0)
					teamDiscuss.setLastbrowsetime(null);
				else
					teamDiscuss.setLastbrowsetime(new Date(lastbrowsetime * 1000L));
				// listtype comes from the argument, which the where clause has already matched.
				teamDiscuss.setListtype(listtype);
				data.add(teamDiscuss);
			}
			return data;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_find：" + e.toString());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * With a reply, copies its time into both lasttime and lastbrowsetime as seconds and stores
	 * the rendered reply text and its ids; with null, blanks the reply fields and leaves lasttime
	 * unchanged.
	 */
	public boolean updateLastReply(UUID teamdiscussid, Reply reply) {
		try {
			db = helper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			if (reply != null) {

				// Users are loaded so that mentions in the reply text render the same way the
				// parser renders them.
				User user = new User(context);
				List<User> users;

				users = user.findAll();

				HashMap<UUID, User> usermap = new HashMap<UUID, User>();
				for (User _user : users) {
					usermap.put(_user.getId(), _user);
				}

				// reply.getTime(), getPid() and getUid() must be non-null; a null throws inside
				// try, and the method returns false.
				cv.put("lasttime", reply.getTime().getTime() / 1000);

				cv.put("replycontent", GlobalUtil.getTeamDiscussContent(
						context, reply.getText(), reply.getAtuids(),
						usermap));

				cv
						.put("replyid", reply.getPid().toString()
								.toLowerCase(Locale.getDefault()));

				cv.put("replyatuserid", reply.getAtuids());
				cv
						.put("replyuserid", reply.getUid().toString()
								.toLowerCase(Locale.getDefault()));

				cv.put("lastbrowsetime", reply.getTime().getTime() / 1000);
			} else {
				cv.put("replycontent", "");

				cv.put("replyid", "");

				cv.put("replyatuserid", "");
				cv.put("replyuserid", "");
			}
			return db.update("tb_teamdiscuss", cv, "pid=?",
					new String[] { teamdiscussid.toString().toLowerCase(
							Locale.getDefault()) }) != 0;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_updateLastReply：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns true if any cached row has this pid, false if none does or the query throws.
	 */
	public boolean isExist(UUID teamdiscussid) {
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();

			// String.valueOf turns a null id into the text "null" instead of throwing.
			cursor = db
					.query("tb_teamdiscuss", new String[] { "*" }, "pid=?",
							new String[] { String
									.valueOf(teamdiscussid).toLowerCase(
											Locale.getDefault()) }, null,
									null, null);
			if (cursor.moveToNext()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_isExist：" + e.toString());
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
			// Unlike the other database methods, this one also closes the helper.
			if (helper != null)
				helper.close();
		}
	}

	/**
	 * Sets one column, named by the caller, to a string value on the row with this pid; an unknown
	 * column name makes the update throw, and false is returned.
	 */
	public boolean updateByField(UUID teamdiscussid, String filedName,
			String value) {
		try {
			db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(filedName, value);
			return db.update("tb_teamdiscuss", cv, "pid=?",
					new String[] { teamdiscussid.toString().toLowerCase(
							Locale.getDefault()) }) != 0;
		} catch (Exception e) {
			LogUtil.i("TeamDiscuss_updateByField：" + e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/*************** getter & setter ***************/

	public UUID getPid() {
		return pid;
	}

	public void setPid(UUID pid) {
		this.pid = pid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// Every value that passes through here is html-decoded. Values read back from the cache
		// are assigned directly, because they were decoded before they were stored.
		this.content = HtmlUtils.htmlDecode(content);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Titles are decoded like content, while find assigns the stored title directly.
	 */
	public void setTitle(String title) {
		this.title = HtmlUtils.htmlDecode(title);
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	/**
	 * Named getIspublic rather than isIspublic; add writes this value as 1 or 0.
	 */
	public boolean getIspublic() {
		return ispublic;
	}

	public void setIspublic(boolean ispublic) {
		this.ispublic = ispublic;
	}

	public UUID getUserid() {
		return userid;
	}

	public void setUserid(UUID userid) {
		this.userid = userid;
	}

	public UUID getReceiveid() {
		return receiveid;
	}

	public void setReceiveid(UUID receiveid) {
		this.receiveid = receiveid;
	}

	public String getAtuserid() {
		return atuserid;
	}

	public void setAtuserid(String atuserid) {
		this.atuserid = atuserid;
	}

	public String getReplycontent() {
		return replycontent;
	}

	/**
	 * Decoded on every set; updateLastReply writes rendered reply text straight into the column
	 * without this step.
	 */
	public void setReplycontent(String replycontent) {
		this.replycontent = HtmlUtils.htmlDecode(replycontent);
	}

	public String getReplyatuserid() {
		return replyatuserid;
	}

	public void setReplyatuserid(String replyatuserid) {
		this.replyatuserid = replyatuserid;
	}

	public UUID getReplyid() {
		return replyid;
	}

	public void setReplyid(UUID replyid) {
		this.replyid = replyid;
	}

	public Date getLasttime() {
		return lasttime;
	}

	public void setLasttime(Date lasttime) {
		this.lasttime = lasttime;
	}

	public Date getLastbrowsetime() {
		return lastbrowsetime;
	}

	public void setLastbrowsetime(Date lastbrowsetime) {
		this.lastbrowsetime = lastbrowsetime;
	}

	public int getListtype() {
		return listtype;
	}

	/**
	 * Set by the parser from its argument and by find from its query, never from the JSON.
	 */
	public void setListtype(int listtype) {
		this.listtype = listtype;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UUID getReplyuserid() {
		return replyuserid;
	}

	public void setReplyuserid(UUID replyuserid) {
		this.replyuserid = replyuserid;
	}

	public UUID getRepeatid() {
		return repeatid;
	}

	public void setRepeatid(UUID repeatid) {
		this.repeatid = repeatid;
	}

}
