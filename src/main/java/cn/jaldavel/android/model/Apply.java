/*
 * Models an apply record and wraps the remote calls that list, fetch, create, delete, update,
 * approve and attach files to such records. Each request method builds a name/value parameter
 * list, signs it through a freshly built OauthUtil with the current access token from
 * CommonSource, and sends it asynchronously. The reply callback turns the raw body into a result
 * Bundle with an "issuccess" flag, a "data" payload and, in most failure branches, an "errorcode".
 * The JSON parsers fill new Apply objects and report failure through the inherited _errorcode and
 * lastErrorMsg fields, which the callbacks read right after a null parse result. Methods that
 * address an existing record need pid set first, and save and approve validate locally, reporting
 * the first failed check to the listener without any request.
 */
package cn.jaldavel.android.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.PictureUtil;
import cn.jaldavel.android.util.SettingUtils;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请类
 * 
 * @ClassName: Apply
 */
public class Apply extends EntityBase {

	/**
	 * Instances and lists of them travel through Bundle.putSerializable in the callbacks below, so
	 * this fixed id keeps the serialized form readable by the same class definition.
	 */
	private static final long serialVersionUID = -2232226601609576507L;

	/**
	 * Server id of this record; getDetail, delete, update, updateApprover, updateStatus and
	 * approve all call toString on it, so it must be non-null before any of them runs.
	 */
	private UUID pid;

	/**
	 * Filled from the reply's "userid" by both parsers; save never sends it.
	 */
	private UUID userid;

	// 申请类型
	private int type = -1;

	// 请假类型
	private int leavetype = -1;

	// 描述
	private String description = "";

	// 开始时间
	private Date starttime;

	// 结束时间
	private Date endtime;

	// 审批人ID
	private UUID approvaluserid;

	// 抄送人ID列表
	private ArrayList<UUID> ccuserids = new ArrayList<UUID>();

	/**
	 * Filled from the comma-separated "approvaluserids" reply field in parseToApply and resolved
	 * to users by getApproveUsers; save never sends this list.
	 */
	private ArrayList<UUID> approveuserids = new ArrayList<UUID>();

	// 状态
	private int status;

	// 是否有申请提醒
	private int ishaveapplyhint;

	// 通过状态
	private int result = -1;

	// 创建时间
	private Date createtime;

	// 新建申请的提交时间
	private Date appcreatetime;

	// 申请结果的处理时间
	private Date resultcreatetime;

	/**
	 * Copied from the reply by both parsers and stays empty when the field is absent.
	 */
	private String username = "";

	private String userlogo = "";

	/**
	 * save sends it only when GlobalUtil.isUUIDNull does not report it as empty, and parseToApply
	 * leaves it null when the reply has no "fileid".
	 */
	private UUID fileid;

	/**
	 * save appends "." plus filetype when filetype is non-empty, so a name "report" with type
	 * "pdf" is sent as "report.pdf".
	 */
	private String filename = "";

	private String filetype = "";

	/**
	 * save always sends this value, even 0 when nothing is attached.
	 */
	private int filesize;

	/**
	 * Only read and written through its accessors; no request or parser in this class touches it.
	 */
	private String filepath = "";

	/**
	 * Leaves pid null, which suits building a new record for save or holding parsed data, but not
	 * calling the methods that need pid.
	 */
	public Apply() {
	}

	/**
	 * Use this form before getDetail, delete, update, updateApprover, updateStatus or approve, all
	 * of which read pid.
	 */
	public Apply(UUID applyid) {
		pid = applyid;
	}

	/**
	 * 获取申请列表
	 * 
	 * @param listtype
	 *            列表类型
	 * @param applytype
	 *            申请类型
	 * @param leavetype
	 *            请假类型 ID
	 * @param applystatus
	 *            申请状态
	 * @param thispage
	 *            第几页
	 * @param pagesize
	 *            每一页的页大小
	 * @param starttime
	 *            申请起始时间（可空）
	 * @param endtime
	 *            申请结束时间（可空）
	 * @param departmentid
	 *            部门ID
	 * @param userid
	 *            可选；不是有效UUID时不传
	 * @param listener
	 */
	public void getApplies(int listtype, int applytype, int leavetype,
			int applystatus, int thispage, int pagesize, Date starttime,
			Date endtime, int departmentid, UUID userid,
			final RequestCallbackListener listener) {
		// Every filter is sent as text; the time range and userid are added only when given, so
		// the server sees them as absent rather than empty.
		List<BasicNameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("listtype", String
				.valueOf(listtype)));
		parameters.add(new BasicNameValuePair("applytype", String
				.valueOf(applytype)));
		parameters.add(new BasicNameValuePair("leavetype", String
				.valueOf(leavetype)));
		parameters.add(new BasicNameValuePair("applystatus", String
				.valueOf(applystatus)));
		parameters.add(new BasicNameValuePair("thispage", String
				.valueOf(thispage)));
		parameters.add(new BasicNameValuePair("pagesize", String
				.valueOf(pagesize)));
		// A new formatter per call keeps it out of shared use, since SimpleDateFormat is not
		// thread-safe; applyPattern replaces the default style with the same fixed pattern the
		// parsers read back, in the device's default time zone.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
		sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
		if (starttime != null) {
			parameters.add(new BasicNameValuePair("starttime", sdf
					.format(starttime)));
		}
		if (endtime != null) {
			parameters.add(new BasicNameValuePair("endtime", sdf.format(endtime)));
		}
		parameters.add(new BasicNameValuePair("departmentid", String
				.valueOf(departmentid)));
		// Whatever GlobalUtil.isUUIDNull treats as no id leaves the userid filter off entirely.
		if (!GlobalUtil.isUUIDNull(userid)) {
			parameters
					.add(new BasicNameValuePair("userid", String.valueOf(userid)));
		}
		// Built per call so the signature uses whatever access token and secret CommonSource holds
		// at this moment.
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		// requestAPIAsync returns before the reply arrives; the listener is only reached from the
		// anonymous callback below.
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/applies.ashx",
				HttpMethodType.GET, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						// The transport hands back a Bundle with the raw body under "data", its
						// own "issuccess" flag and optionally "errorcode"; a null bundle means no
						// response at all.
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							// These two local failures carry no "errorcode", so a reader of that
							// key gets the Bundle default.
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							// Null and empty bodies are both reported as no result; otherwise the
							// bytes are decoded with the platform default charset.
							if (datas == null || datas.length == 0) {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							} else {
								// 服务器端返回的数据
								String data = new String(datas);
								// Transport success still needs a parse: a null list means the
								// JSON said issuccess false or could not be read, and the reason
								// comes from the inherited fields parseJsonToApplies has just set.
								if (bundle.getBoolean("issuccess")) {
									ArrayList<Apply> list = parseJsonToApplies(data);
									if (list == null) {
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
												list);
									}
								} else {
									// On transport failure the raw body text is passed on
									// unchanged as "data", with the transport's error code
									// defaulting to 0.
									callbackBundle.putBoolean("issuccess", false);
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putString("data", data);
								}
							}
						}
						// One result Bundle reaches the listener per transport reply, whichever
						// branch built it.
						listener.callBack(callbackBundle);
					}
				});
	}

	/**
	 * 通过Apply的json解析为Apply
	 * 
	 * @param jsonString
	 * @return
	 */
	private ArrayList<Apply> parseJsonToApplies(String jsonString) {
		// Returns null for empty input, for a reply whose issuccess is false, and for any
		// exception; only the last two record a reason in lastErrorMsg, and only the false-flag
		// case sets _errorcode.
		ArrayList<Apply> list = null;
		if (TextUtils.isEmpty(jsonString)) {
			return list;
		}

		try {
			// Uses the same pattern as the request formatter; the style from getDateInstance is
			// overridden by applyPattern.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			JSONObject jsonObj = new JSONObject(jsonString);
			// The body carries its own issuccess flag apart from the transport one, so a delivered
			// reply can still be a server-side failure.
			if (jsonObj.getBoolean("issuccess")) {
				JSONArray objs = jsonObj.getJSONArray("data");
				if (objs != null) {
					// An empty "data" array yields an empty list, which the callback reports as
					// success.
					list = new ArrayList<Apply>();
					for (int i = 0; i < objs.length(); i++) {
						JSONObject obj = objs.getJSONObject(i);
						Apply apply = new Apply();
						// Blank or missing id fields keep the UUID null; a present but malformed
						// id makes UUID.fromString throw, which drops the whole list through the
						// catch below.
						String pidString = obj.has("pid") ? obj.getString("pid")
								: "";
						if (!TextUtils.isEmpty(pidString)) {
							apply.setPid(UUID.fromString(pidString));
						}
						String useridString = obj.has("userid") ? obj
								.getString("userid") : "";
						if (!TextUtils.isEmpty(useridString)) {
							apply.setUserid(UUID.fromString(useridString));
						}
						// Missing numeric fields fall back to 0, unlike the -1 defaults a fresh
						// Apply has for type and leavetype.
						apply.setType(obj.has("type") ? obj.getInt("type") : 0);
						apply.setLeavetype(obj.has("leavetype") ? obj
								.getInt("leavetype") : 0);
						apply.setDescription(obj.has("description") ? obj
								.getString("description") : "");
						String starttimeString = obj.has("starttime") ? obj
								.getString("starttime") : "";
						// A time string that does not match the pattern makes sdf.parse throw,
						// failing the whole list rather than skipping one entry.
						if (!TextUtils.isEmpty(starttimeString)) {
							apply.setStarttime(sdf.parse(starttimeString));
						}
						String endtimeString = obj.has("endtime") ? obj
								.getString("endtime") : "";
						if (!TextUtils.isEmpty(endtimeString)) {
							apply.setEndtime(sdf.parse(endtimeString));
						}
						String approvaluseridString = obj
								.has("approvaluserid") ? obj
								.getString("approvaluserid") : "";
						if (!TextUtils.isEmpty(approvaluseridString)) {
							apply.setApprovaluserid(UUID
									.fromString(approvaluseridString));
						}
						apply.setStatus(obj.has("status") ? obj
								.getInt("status") : 0);
						// A missing "result" becomes -1 here, the same as in parseToApply and
						// the field default, so callers comparing against -1 see the same value
						// whichever request loaded the object.
						apply.setResult(obj.has("result") ? obj
								.getInt("result") : -1);
						String createtimeString = obj.has("createtime") ? obj
								.getString("createtime") : "";
						if (!TextUtils.isEmpty(createtimeString)) {
							apply.setCreatetime(sdf.parse(createtimeString));
						}
						String appcreatetimeString = obj.has("appcreatetime") ? obj
								.getString("appcreatetime") : "";
						if (!TextUtils.isEmpty(appcreatetimeString)) {
							apply.setAppcreatetime(sdf
									.parse(appcreatetimeString));
						}
						String resultcreatetimeString = obj
								.has("resultcreatetime") ? obj
								.getString("resultcreatetime") : "";
						if (!TextUtils.isEmpty(resultcreatetimeString)) {
							apply.setResultcreatetime(sdf
									.parse(resultcreatetimeString));
						}
						apply.setUsername(obj.has("username") ? obj
								.getString("username") : "");
						apply.setUserlogo(obj.has("userlogo") ? obj
								.getString("userlogo") : "");
						list.add(apply);
					}
				} else {
					lastErrorMsg = "未能解析出data";
				}
			} else {
				// Both keys must be present in a failure reply; if either is missing, getInt or
				// getString throws and the catch replaces lastErrorMsg with the exception text.
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
			}
		} catch (Exception e) {
			// The exception text becomes the message the callback passes on; _errorcode keeps
			// whatever value it held before.
			lastErrorMsg = e.toString();
			list = null;
		}
		return list;
	}

	/**
	 * 获取申请详情
	 * 
	 * @param listener
	 */
	public void getDetail(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		// pid must be set, or toString throws before any request is sent.
		parameters.add(new BasicNameValuePair("applyid", pid.toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/detail.ashx",
				HttpMethodType.GET, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas == null || datas.length == 0) {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							} else {
								// 服务器端返回的数据
								String applyString = new String(datas);
								// Same parse path as the list request but for a single object; a
								// null result reuses the reasons parseToApply left in the
								// inherited fields.
								if (bundle.getBoolean("issuccess")) {
									Apply apply = parseToApply(applyString);
									if (apply != null) {
										callbackBundle.putBoolean("issuccess",
												true);
										callbackBundle.putSerializable("data",
												apply);
									} else {
										callbackBundle.putBoolean("issuccess",
												false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putString("data",
												lastErrorMsg);
									}
								} else {
									// In this branch only the code and flag are set, so "data" is
									// absent from the result Bundle.
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putBoolean("issuccess", false);
								}
							}
						}
						listener.callBack(callbackBundle);
					}
				});
	}

	/**
	 * 通过Apply json解析为Apply
	 * 
	 * @param jsonString
	 * @return
	 */
	private Apply parseToApply(String jsonString) {
		// Reads the same fields as parseJsonToApplies plus the attachment fields and two
		// comma-separated id lists from one object under "data"; returns null on empty input, a
		// false issuccess flag or any exception.
		Apply apply = null;
		if (TextUtils.isEmpty(jsonString)) {
			return apply;
		}
		try {
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.getBoolean("issuccess")) {
				// getJSONObject throws if "data" is missing or not an object, which ends in the
				// catch with a null result.
				JSONObject obj = jsonObj.getJSONObject("data");
				apply = new Apply();
				String pidString = obj.has("pid") ? obj.getString("pid")
						: "";
				if (!TextUtils.isEmpty(pidString)) {
					apply.setPid(UUID.fromString(pidString));
				}
				String useridString = obj.has("userid") ? obj
						.getString("userid") : "";
				if (!TextUtils.isEmpty(useridString)) {
					apply.setUserid(UUID.fromString(useridString));
				}
				apply.setType(obj.has("type") ? obj.getInt("type") : 0);
				apply.setLeavetype(obj.has("leavetype") ? obj
						.getInt("leavetype") : 0);
				apply.setDescription(obj.has("description") ? obj
						.getString("description") : "");
				String starttimeString = obj.has("starttime") ? obj
						.getString("starttime") : "";
				if (!TextUtils.isEmpty(starttimeString)) {
					apply.setStarttime(sdf.parse(starttimeString));
				}
				String endtimeString = obj.has("endtime") ? obj
						.getString("endtime") : "";
				if (!TextUtils.isEmpty(endtimeString)) {
					apply.setEndtime(sdf.parse(endtimeString));
				}
				String approvaluseridString = obj.has("approvaluserid") ? obj
						.getString("approvaluserid") : "";
				if (!TextUtils.isEmpty(approvaluseridString)) {
					apply.setApprovaluserid(UUID
							.fromString(approvaluseridString));
				}
				apply.setStatus(obj.has("status") ? obj.getInt("status") : 0);
				apply.setResult(obj.has("result") ? obj.getInt("result") : -1);
				String createtimeString = obj.has("createtime") ? obj
						.getString("createtime") : "";
				if (!TextUtils.isEmpty(createtimeString)) {
					apply.setCreatetime(sdf.parse(createtimeString));
				}
				String appcreatetimeString = obj.has("appcreatetime") ? obj
						.getString("appcreatetime") : "";
				if (!TextUtils.isEmpty(appcreatetimeString)) {
					apply.setAppcreatetime(sdf.parse(appcreatetimeString));
				}
				String resultcreatetimeString = obj
						.has("resultcreatetime") ? obj
						.getString("resultcreatetime") : "";
				if (!TextUtils.isEmpty(resultcreatetimeString)) {
					apply.setResultcreatetime(sdf
							.parse(resultcreatetimeString));
				}
				apply.setUsername(obj.has("username") ? obj
						.getString("username") : "");
				apply.setUserlogo(obj.has("userlogo") ? obj
						.getString("userlogo") : "");

				// Attachment fields are read only here, so records from the list request always
				// keep a null fileid, empty name and type, and size 0.
				String fileidString = obj.has("fileid") ? obj
						.getString("fileid") : "";
				if (!TextUtils.isEmpty(fileidString)) {
					apply.setFileid(UUID.fromString(fileidString));
				}
				apply.setFilename(obj.has("filename") ? obj
						.getString("filename") : "");
				apply.setFiletype(obj.has("filetype") ? obj
						.getString("filetype") : "");
				apply.setFilesize(obj.has("filesize") ? obj
						.getInt("filesize") : 0);

				String ccuseridsString = obj.has("ccuserids") ? obj
						.getString("ccuserids") : "";
				if (!TextUtils.isEmpty(ccuseridsString)) {
					// Splitting ",a,b" gives an empty first piece that the isEmpty check skips, so
					// it yields two ids, as does "a,,b"; a malformed piece throws and fails the
					// whole parse.
					String[] ccuseridStrings = ccuseridsString.split(",");
					if (ccuseridStrings != null
							&& ccuseridStrings.length > 0) {
						ArrayList<UUID> tempUserIDs = new ArrayList<>();
						for (int i = 0; i < ccuseridStrings.length; i++) {
							if (!TextUtils.isEmpty(ccuseridStrings[i])) {
								tempUserIDs
										.add(UUID.fromString(ccuseridStrings[i]));
							}
						}
						// The list is replaced only when the reply has a non-empty value;
						// otherwise the empty list from the field initializer stays.
						apply.setCcuserids(tempUserIDs);
					}
				}

				// The reply key is "approvaluserids" while the field is approveuserids; the same
				// split and skip rules apply.
				String approvaluseridsString = obj.has("approvaluserids") ? obj
						.getString("approvaluserids") : "";
				if (!TextUtils.isEmpty(approvaluseridsString)) {
					String[] approvaluseridStrings = approvaluseridsString
							.split(",");
					if (approvaluseridStrings != null
							&& approvaluseridStrings.length > 0) {
						ArrayList<UUID> tempUserIDs = new ArrayList<>();
						for (int i = 0; i < approvaluseridStrings.length; i++) {
							if (!TextUtils.isEmpty(approvaluseridStrings[i])) {
								tempUserIDs
										.add(UUID.fromString(approvaluseridStrings[i]));
							}
						}
						apply.setApproveuserids(tempUserIDs);
					}
				}
			} else {
				// Same failure handling as the list parser: both keys are required, and a missing
				// one lands in the catch.
				_errorcode = jsonObj.getInt("errorcode");
				lastErrorMsg = jsonObj.getString("data");
			}
		} catch (Exception e) {
			lastErrorMsg = e.toString();
			apply = null;
		}
		return apply;
	}

	/**
	 * 保存申请
	 * 
	 * @param listener
	 */
	public void save(final RequestCallbackListener listener) {
		// Checks run in this order and only the first failing one is reported, synchronously and
		// with no request; codes 10001 to 10007 identify the failed check, with 10007 shared by
		// the type and leave-type checks, so callers must read "data" to tell those two apart.
		if (GlobalUtil.isUUIDNull(approvaluserid)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10001);
			callbackBundle.putString("data", "审批人不能为空。");
			listener.callBack(callbackBundle);
		} else if (TextUtils.isEmpty(description)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10002);
			callbackBundle.putString("data", "申请描述不能为空。");
			listener.callBack(callbackBundle);
		} else if (GlobalUtil.getTextCount(description) > 600) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10003);
			callbackBundle.putString("data", "申请描述不能超过300字。");
			listener.callBack(callbackBundle);
		} else if (starttime == null) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10004);
			callbackBundle.putString("data", "开始时间不能为空。");
			listener.callBack(callbackBundle);
		} else if (endtime == null) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10005);
			callbackBundle.putString("data", "结束时间不能为空。");
			listener.callBack(callbackBundle);
		} else if (starttime.after(endtime)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10006);
			callbackBundle.putString("data", "开始时间不能大于结束时间。");
			listener.callBack(callbackBundle);
		} else if (type < 0) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10007);
			callbackBundle.putString("data", "申请单类型未选择。");
			listener.callBack(callbackBundle);
		} else if (type == 0 && leavetype < 1) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10007);
			callbackBundle.putString("data", "请假类型未选择。");
			listener.callBack(callbackBundle);
		} else {

			List<BasicNameValuePair> parameters = new ArrayList<>();
			parameters.add(new BasicNameValuePair("applytype", String
					.valueOf(type)));
			parameters.add(new BasicNameValuePair("leavetype", String
					.valueOf(leavetype)));
			// Same per-call formatter and pattern as getApplies, so the times round-trip through
			// the parsers.
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getInstance();
			sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
			parameters.add(new BasicNameValuePair("starttime", sdf
					.format(starttime)));
			parameters.add(new BasicNameValuePair("endtime", sdf.format(endtime)));
			parameters.add(new BasicNameValuePair("description", description));
			parameters.add(new BasicNameValuePair("approvaluserid", approvaluserid
					.toString()));
			// Each id is prefixed by a comma, so ids a and b are sent as ",a,b"; a null or empty
			// list leaves the parameter out.
			if (ccuserids != null && ccuserids.size() > 0) {
				StringBuffer sBuffer = new StringBuffer();
				for (UUID userid : ccuserids) {
					sBuffer.append(",").append(userid.toString());
				}
				parameters.add(new BasicNameValuePair("ccuserid", sBuffer
						.toString()));
			}
			// Name, id and size are added independently: without a filename no name is sent even
			// when fileid is set.
			if (!TextUtils.isEmpty(filename)) {
				parameters.add(new BasicNameValuePair("filename", filename
						+ (TextUtils.isEmpty(filetype) ? "" : "." + filetype)));
			}
			if (!GlobalUtil.isUUIDNull(fileid)) {
				parameters.add(new BasicNameValuePair("fileid", fileid
						.toString()));
			}
			parameters.add(new BasicNameValuePair("filesize", String
					.valueOf(filesize)));
			OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
					"YOUR_CONSUMER_SECRET"),
					new AccessToken(CommonSource.getAccessToken(),
							CommonSource.getAccessSecret()));
			// The reply is parsed with parseToApply, so a successful save delivers a new Apply
			// built from the server's reply rather than this instance.
			oauth.requestAPIAsync(
					"https://api.attendance.example/attendance/apply/add.ashx",
					HttpMethodType.POST, parameters,
					new OauthUtil.RequestAPICallbackListener() {

						@Override
						public void callBack(Object obj) {
							Bundle bundle = (Bundle) obj;
							Bundle callbackBundle = new Bundle();
							if (bundle == null) {
								callbackBundle.putBoolean("issuccess",
										false);
								callbackBundle.putString("data", "请求无响应");
							} else {
								byte[] datas = bundle.getByteArray("data");
								if (datas == null || datas.length == 0) {
									callbackBundle.putBoolean("issuccess",
											false);
									callbackBundle.putString("data",
											"请求无返回结果");
								} else {
									// 服务器端返回的数据
									String applyString = new String(datas);
									if (bundle.getBoolean("issuccess")) {
										Apply apply = parseToApply(applyString);
										if (apply != null) {
											callbackBundle.putBoolean(
													"issuccess", true);
											callbackBundle.putSerializable(
													"data", apply);
										} else {
											callbackBundle.putBoolean(
													"issuccess", false);
											callbackBundle
													.putInt(
															"errorcode",
															_errorcode);
											callbackBundle.putString("data",
													lastErrorMsg);
										}
									} else {
										// As in getDetail, a transport failure yields only the
										// code and the false flag.
										callbackBundle.putInt("errorcode",
												bundle.getInt("errorcode",
														0));
										callbackBundle.putBoolean(
												"issuccess", false);
									}
								}
							}
							listener.callBack(callbackBundle);
						}
					});
		}
	}

	/**
	 * 删除申请
	 * 
	 * @param listener
	 */
	public void delete(final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		// pid must be set; the reply is passed with the listener to the inherited callback method.
		parameters.add(new BasicNameValuePair("applyid", pid.toString()));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/delete.ashx",
				HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * 修改申请
	 * 
	 * @param type
	 *            修改类型
	 * @param value
	 *            为空时不传
	 * @param listener
	 */
	public void update(int type, String value,
			final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("applyid", pid.toString()));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		// A null or empty value is left out entirely instead of being sent as an empty string.
		if (!TextUtils.isEmpty(value)) {
			parameters.add(new BasicNameValuePair("value", String.valueOf(value)));
		}
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/update.ashx",
				HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * 更新申请审批人
	 * 
	 * @param type
	 * @param userid
	 * @param listener
	 */
	public void updateApprover(int type, UUID userid,
			final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		// Like update, all three values go to the server as text and the reply goes to the
		// inherited callback method.
		parameters.add(new BasicNameValuePair("applyid", pid.toString()));
		parameters.add(new BasicNameValuePair("type", String.valueOf(type)));
		parameters.add(new BasicNameValuePair("userid", String.valueOf(userid)));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/updateapprover.ashx",
				HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * 更新申请结果状态
	 * 
	 * @param status
	 * @param listener
	 */
	public void updateStatus(int status,
			final RequestCallbackListener listener) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		// Sends only the record id and the new status; nothing here limits the status value.
		parameters.add(new BasicNameValuePair("applyid", pid.toString()));
		parameters.add(new BasicNameValuePair("status", String.valueOf(status)));
		OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		oauth.requestAPIAsync(
				"https://api.attendance.example/attendance/apply/updatestatus.ashx",
				HttpMethodType.POST, parameters,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						callback(obj, listener);
					}
				});
	}

	/**
	 * 审批申请
	 * 
	 * @param content
	 *            审批内容，不能为空
	 * @param result
	 *            审批结果
	 * @param approveuserid
	 *            指定的下一个审批人（可空）
	 * @param ccuserids
	 *            抄送人，以逗号分隔（可空）
	 * @param listener
	 */
	public void approve(String content, int result, UUID approveuserid,
			String ccuserids, final RequestCallbackListener listener) {
		// Checks mirror save: empty content gives 10001 and a getTextCount above 600 gives 10002,
		// both reported synchronously without a request.
		if (TextUtils.isEmpty(content)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10001);
			callbackBundle.putString("data", "审批内容不能为空。");
			listener.callBack(callbackBundle);
		} else if (GlobalUtil.getTextCount(content) > 600) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean("issuccess", false);
			callbackBundle.putInt("errorcode", 10002);
			callbackBundle.putString("data", "审批内容不能大于300字。");
			listener.callBack(callbackBundle);
		} else {

			List<BasicNameValuePair> parameters = new ArrayList<>();
			parameters.add(new BasicNameValuePair("applyid", pid.toString()));
			parameters.add(new BasicNameValuePair("content", content));
			parameters
					.add(new BasicNameValuePair("result", String.valueOf(result)));
			// The next approver and the copy list are optional and are left out when absent;
			// ccuserids is passed through exactly as the caller formatted it.
			if (!GlobalUtil.isUUIDNull(approveuserid)) {
				parameters.add(new BasicNameValuePair("approveuserid",
						String.valueOf(approveuserid)));
			}
			if (!TextUtils.isEmpty(ccuserids)) {
				parameters.add(new BasicNameValuePair("ccuserids", ccuserids));
			}
			OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
					"YOUR_CONSUMER_SECRET"),
					new AccessToken(CommonSource.getAccessToken(),
							CommonSource.getAccessSecret()));
			oauth.requestAPIAsync(
					"https://api.attendance.example/attendance/apply/approve.ashx",
					HttpMethodType.POST, parameters,
					new OauthUtil.RequestAPICallbackListener() {

						@Override
						public void callBack(Object obj) {
							callback(obj, listener);
						}
					});

		}
	}

	/**
	 * 上传临时文件，成功后返回fileid和filesize
	 * 
	 * @param context
	 * @param filePath
	 *            上传文件的绝对路径
	 * @param isSource
	 * @param degree
	 * @param listener
	 */
	public void uploadTempFile(Context context, String filePath,
			boolean isSource, int degree, final RequestCallbackListener listener) {

		// These first checks use the caller's path; a missing, unreadable or zero-length file is
		// rejected before any conversion or request.
		File file = new File(filePath);
		if (!file.exists() || !file.canRead()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "没有权限上传该文件。");
			listener.callBack(bundle);
			return;
		}
		
		if(file.length() == 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "该文件是空文件。");
			listener.callBack(bundle);
			return;
		}

		// From here on filePath is the path PictureUtil.getSmallBitmapPath returns for a fresh
		// random UUID, the degree and isSource; the size check and the upload both use that path.
		filePath = PictureUtil.getSmallBitmapPath(filePath,
				UUID.randomUUID(), degree, isSource);
		
		// The limit is in megabytes, read from settings with 4 as the fallback; the final 1024L
		// makes the product a long, so 4 gives 4,194,304 bytes.
		final int maxfilesize = SettingUtils.get(context,
				context.getString(R.string.maxfilesize), 4);
		file = new File(filePath);
		// If the returned path does not exist, the size check is skipped and the upload still goes
		// ahead.
		if (file.exists() && file.length() > maxfilesize * 1024 * 1024L) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", "您所在的企业允许上传的最大文件为"
					+ maxfilesize + "M。您选择的文件大小为"
					+ GlobalUtil.getFileSizeStr(file.length()));
			listener.callBack(bundle);
			return;
		}
		
		OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET"),
				new AccessToken(CommonSource.getAccessToken(),
						CommonSource.getAccessSecret()));
		List<BasicNameValuePair> params = new ArrayList<>();
		// The upload is described only by these two parameters; the path is encoded with
		// OAuthCommonUtil.encoded before it is added.
		params.add(new BasicNameValuePair("action", "uploadapplytempfile"));
		LogUtil.i("filePath:" + filePath);
		params.add(new BasicNameValuePair("filepath", OAuthCommonUtil
				.encoded(filePath)));
		// The reply comes back in the same Bundle shape the request methods above handle.
		oauthUtil.uploadFileWithProgressBar(context,
				"https://api.attendance.example/upload.ashx", params,
				new OauthUtil.RequestAPICallbackListener() {

					@Override
					public void callBack(Object obj) {
						Bundle bundle = (Bundle) obj;
						Bundle callbackBundle = new Bundle();
						if (bundle == null) {
							callbackBundle.putBoolean("issuccess", false);
							callbackBundle.putString("data", "请求无响应");
						} else {
							byte[] datas = bundle.getByteArray("data");
							if (datas == null || datas.length == 0) {
								callbackBundle.putBoolean("issuccess", false);
								callbackBundle.putString("data", "请求无返回结果");
							} else {
								// 服务器端返回的数据
								String data = new String(datas);
								LogUtil.i(data);
								if (bundle.getBoolean("issuccess")) {
									try {
										JSONObject jsonObject = new JSONObject(data);
										// On success the result carries fileid as a UUID and
										// filesize as an int from the reply's "data" object, while
										// filename and filetype are copied from this object's own
										// fields, not from the reply.
										if (jsonObject.getBoolean("issuccess")) {
											callbackBundle.putBoolean("issuccess", true);
											callbackBundle.putString("filename", filename);
											callbackBundle.putString("filetype", filetype);
											callbackBundle.putSerializable("fileid", 
													UUID.fromString(jsonObject.getJSONObject("data").getString("fileid")));
											callbackBundle.putInt("filesize", jsonObject.getJSONObject("data").getInt("filesize"));
										} else {
											callbackBundle.putBoolean("issuccess", false);
											callbackBundle.putInt("errorcode", jsonObject.getInt("errorcode"));
											callbackBundle.putString("data", jsonObject.getString("data"));
										}
									} catch (Exception e) {
										// Any JSON or UUID parsing failure is reported with the
										// exception text and the inherited _errorcode as it stood.
										LogUtil.i("uploadTempFile："+e.toString());
										callbackBundle.putBoolean("issuccess", false);
										callbackBundle.putInt("errorcode",
												_errorcode);
										callbackBundle.putString("data",
												e.toString());
									}
								} else {
									callbackBundle.putInt("errorcode",
											bundle.getInt("errorcode", 0));
									callbackBundle.putBoolean("issuccess", false);
								}
							}
						}
						listener.callBack(callbackBundle);
					}
				});
	}

	public UUID getPid() {
		return pid;
	}

	public void setPid(UUID pid) {
		this.pid = pid;
	}

	public UUID getUserid() {
		return userid;
	}

	public void setUserid(UUID userid) {
		this.userid = userid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLeavetype() {
		return leavetype;
	}

	public void setLeavetype(int leavetype) {
		this.leavetype = leavetype;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public Date getEndtime() {
		return endtime;
	}

	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}

	public UUID getApprovaluserid() {
		return approvaluserid;
	}

	public void setApprovaluserid(UUID approvaluserid) {
		this.approvaluserid = approvaluserid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getAppcreatetime() {
		return appcreatetime;
	}

	public void setAppcreatetime(Date appcreatetime) {
		this.appcreatetime = appcreatetime;
	}

	public Date getResultcreatetime() {
		return resultcreatetime;
	}

	public void setResultcreatetime(Date resultcreatetime) {
		this.resultcreatetime = resultcreatetime;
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

	public int getIshaveapplyhint() {
		return ishaveapplyhint;
	}

	public void setIshaveapplyhint(int ishaveapplyhint) {
		this.ishaveapplyhint = ishaveapplyhint;
	}

	public UUID getFileid() {
		return fileid;
	}

	public void setFileid(UUID fileid) {
		this.fileid = fileid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public int getFilesize() {
		return filesize;
	}

	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes affect what save sends.
	 */
	public ArrayList<UUID> getCcuserids() {
		return ccuserids;
	}

	/**
	 * Accepts null; save and getCCUsers both check for null before use.
	 */
	public void setCcuserids(ArrayList<UUID> ccuserids) {
		this.ccuserids = ccuserids;
	}

	public ArrayList<UUID> getApproveuserids() {
		return approveuserids;
	}

	public void setApproveuserids(ArrayList<UUID> approveuserids) {
		this.approveuserids = approveuserids;
	}

	/**
	 * Resolves each copy id with findOne on a new User for the context; ids with no match are
	 * skipped, and a null or empty list gives an empty result, never null.
	 */
	public ArrayList<User> getCCUsers(Context context) {
		ArrayList<User> tempUsers = new ArrayList<>();
		if (ccuserids != null && ccuserids.size() != 0) {
			for (UUID id : ccuserids) {
				User user = new User(context).findOne(id);
				if (user != null) {
					tempUsers.add(user);
				}
			}
		}
		return tempUsers;
	}

	/**
	 * Same lookup for the approver ids from parseToApply; the result keeps the order of the id
	 * list.
	 */
	public ArrayList<User> getApproveUsers(Context context) {
		ArrayList<User> tempUsers = new ArrayList<>();
		if (approveuserids != null && approveuserids.size() != 0) {
			for (UUID id : approveuserids) {
				User user = new User(context).findOne(id);
				if (user != null) {
					tempUsers.add(user);
				}
			}
		}
		return tempUsers;
	}

}
