/*
 * Loads enterprise details and keyword search results from remote endpoints through OAuth-signed
 * asynchronous GET requests, and turns the JSON replies into Enterprise objects. Each public
 * request method checks its input and reports bad input to the listener at once. Otherwise it
 * sends the request, and its callback maps the transport Bundle into a result Bundle with
 * issuccess, an optional errorcode and data. The private parsers fill the inherited _errorcode and
 * lastErrorMsg fields when the reply reports failure or cannot be parsed, and the callbacks read
 * those fields right after a parser returns null. parseEnterprise also writes the parsed values
 * into app settings, which needs the Context given to the constructor.
 */
package cn.jaldavel.android.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.R;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.SettingUtils;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are Serializable, which the callbacks rely on when they put one entity or a list of
 * them into the result Bundle with putSerializable.
 */
public class Enterprise extends EntityBase {
    private static final long serialVersionUID = 1478054206175993691L;
    /**
     * Set only by the one-argument constructor and read only by parseEnterprise to write settings;
     * the instances the parsers create have none.
     */
    private Context context;
    private UUID pid;
    private String name;
    private String emaildomain;//企业邮件域名
    private String shortname;//企业别名，企业名缩写
    private int maxfilesize;//最大文件大小
    private int memberCount;//人员数
    private int allMemberCount;//全部人员数
    private int isuseattendance;
    private int attendancechecktype;
    /**
     * Starts at 0 and stays 0 when the reply carries no code; the lookup by code accepts only
     * values of at least 1.
     */
    private int code = 0;

    public Enterprise() {
    }

    /**
     * Use this constructor before calling getEnterpriseDetail with a UUID, because parsing that
     * reply writes settings through the context.
     */
    public Enterprise(Context ctx) {
        this.context = ctx;
    }

    /**
     * 获取企业信息
     */
    public void getEnterpriseDetail(UUID enterpriseid, final RequestCallbackListener listener) {
        // A validation failure calls the listener synchronously on the caller's thread before any
        // request is sent, with error code 10002.
        Bundle bundle = new Bundle();
        if (GlobalUtil.isUUIDNull(enterpriseid)) {
            bundle.putBoolean("issuccess", false);
            bundle.putInt("errorcode", 10002);
            bundle.putString("data", "企业空间编号为空。");
            listener.callBack(bundle);
            return;
        }
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
        // The access token and secret are read from CommonSource at call time, so the request uses
        // whatever credentials are stored when the method runs.
        OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
                new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
        oauth.requestAPIAsync("https://api.workspace.example/space/detail.ashx", HttpMethodType.GET, parameters,
                new OauthUtil.RequestAPICallbackListener() {

                    @Override
                    public void callBack(Object obj) {
                        // A null transport Bundle means the request got no response, and a missing
                        // or empty data array means it returned no body. Only a non-empty body
                        // that the transport flags as issuccess is parsed.
                        Bundle bundle = (Bundle) obj;
                        Bundle resbundle = new Bundle();
                        if (bundle == null) {
                            resbundle.putBoolean("issuccess", false);
                            resbundle.putString("data", "请求无响应");
                        }
                        else {
                            byte[] apires = bundle.getByteArray("data");
                            if (apires == null || apires.length == 0) {
                                resbundle.putBoolean("issuccess", false);
                                resbundle.putString("data", "请求无返回结果");
                            }
                            else {
                                // Decoded with the platform default charset.
                                String sres = new String(apires);
                                if (bundle.getBoolean("issuccess")) {
                                    Enterprise entity = parseEnterprise(sres);
                                    if (entity == null) {
                                        resbundle.putBoolean("issuccess", false);
                                        // parseEnterprise has just set _errorcode and lastErrorMsg
                                        // on this instance, so they describe why parsing failed;
                                        // if it failed through an exception, _errorcode keeps
                                        // whatever value it had before.
                                        resbundle.putInt("errorcode", _errorcode);
                                        resbundle.putSerializable("data", lastErrorMsg);
                                    }
                                    else {
                                        resbundle.putBoolean("issuccess", true);
                                        resbundle.putSerializable("data", entity);
                                    }
                                }
                                else {
                                    resbundle.putBoolean("issuccess", false);
                                    // When the transport reports failure, the raw body text is
                                    // passed on as data, and its error code defaults to 0 when
                                    // absent.
                                    resbundle.putString("data", sres);
                                    resbundle.putInt("errorcode", bundle.getInt("errorcode", 0));
                                }
                            }
                        }
                        // Every branch ends here, so the listener receives one result Bundle for
                        // each invocation of this callback.
                        listener.callBack(resbundle);
                    }
                });
    }

    /**
     * Looks up an enterprise by its numeric code rather than its UUID; codes below 1 are rejected
     * up front with error code 10002.
     */
    public void getEnterpriseDetail(int code, final RequestCallbackListener listener) {
        Bundle bundle = new Bundle();
        if (code < 1) {
            bundle.putBoolean("issuccess", false);
            bundle.putInt("errorcode", 10002);
            bundle.putString("data", "企业代码不正确。");
            listener.callBack(bundle);
            return;
        }
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("code", String.valueOf(code)));
        OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
                new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
        // Uses requestPublicAPIAsync instead of requestAPIAsync, and a successful body goes to
        // parseEnterpriseByID, which reads only pid and name.
        oauth.requestPublicAPIAsync("https://api.workspace.example/space/detailbyid.ashx", HttpMethodType.GET, parameters,
                new OauthUtil.RequestAPICallbackListener() {

                    @Override
                    public void callBack(Object obj) {
                        Bundle bundle = (Bundle) obj;
                        Bundle resbundle = new Bundle();
                        if (bundle == null) {
                            resbundle.putBoolean("issuccess", false);
                            resbundle.putString("data", "请求无响应");
                        }
                        else {
                            byte[] apires = bundle.getByteArray("data");
                            if (apires == null || apires.length == 0) {
                                resbundle.putBoolean("issuccess", false);
                                resbundle.putString("data", "请求无返回结果");
                            }
                            else {
                                String sres = new String(apires);
                                if (bundle.getBoolean("issuccess")) {
                                    Enterprise entity = parseEnterpriseByID(sres);
                                    if (entity == null) {
                                        resbundle.putBoolean("issuccess", false);
                                        resbundle.putInt("errorcode", _errorcode);
                                        resbundle.putSerializable("data", lastErrorMsg);
                                    }
                                    else {
                                        resbundle.putBoolean("issuccess", true);
                                        resbundle.putSerializable("data", entity);
                                    }
                                }
                                else {
                                    resbundle.putBoolean("issuccess", false);
                                    resbundle.putInt("errorcode", bundle.getInt("errorcode", 0));
                                    resbundle.putString("data", sres);
                                }
                            }
                        }
                        listener.callBack(resbundle);
                    }
                });
    }

    /**
     * Unlike parseEnterprise, this requires pid and name: getString throws when either is missing,
     * and UUID.fromString throws on a malformed pid, after which the catch returns null with the
     * exception text in lastErrorMsg. It writes no settings, so it needs no context.
     */
    private Enterprise parseEnterpriseByID(String json) {
        Enterprise enterprise = null;
        if (TextUtils.isEmpty(json)) {
            return enterprise;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            // The body carries its own issuccess flag, separate from the transport one; when it is
            // false, the body's errorcode and data become the error reported to the listener.
            if (jsonObj.getBoolean("issuccess")) {
                JSONObject obj = jsonObj.getJSONObject("data");
                if (obj == null) {
                    this.lastErrorMsg = "未能解析JSON。";
                }
                else {
                    enterprise = new Enterprise();
                    String tmp;
                    tmp = obj.getString("pid");
                    enterprise.setPid(UUID.fromString(tmp));
                    // setName passes the value through HtmlUtils.htmlDecode before storing it.
                    enterprise.setName(obj.getString("name"));
                }
            }
            else {
                this._errorcode = jsonObj.getInt("errorcode");
                this.lastErrorMsg = jsonObj.getString("data");
            }
        } catch (Exception e) {
            this.lastErrorMsg = e.toString();
            enterprise = null;
        }
        return enterprise;
    }

    /**
     * Builds the full enterprise record and treats every field as optional: a missing key becomes
     * an empty string, and a blank numeric value leaves the int field at its default 0. The parsed
     * values are then copied into settings, so this must run on an instance that has a context;
     * without one the settings step throws and the catch returns null.
     */
    private Enterprise parseEnterprise(String json) {
        Enterprise enterprise = null;
        if (TextUtils.isEmpty(json)) {
            return enterprise;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.getBoolean("issuccess")) {
                JSONObject obj = jsonObj.getJSONObject("data");
                if (obj == null) {
                    this.lastErrorMsg = "未能解析JSON。";
                }
                else {
                    enterprise = new Enterprise();
                    String tmp;
                    tmp = obj.has("emaildomain") ? obj.getString("emaildomain") : "";
                    enterprise.setEmaildomain(tmp);
                    // The JSON name value is stored as shortname, and the name field of the result
                    // stays unset.
                    tmp = obj.has("name") ? obj.getString("name") : "";
                    enterprise.setShortname(tmp);
                    // getString also turns numbers into text, so a numeric value such as 20 gives
                    // "20" here, and Integer.valueOf turns it back into 20; a value such as "abc"
                    // throws NumberFormatException, and the whole parse returns null.
                    tmp = obj.has("maxfilesize") ? obj.getString("maxfilesize") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setMaxfilesize(Integer.valueOf(tmp));
                    }
                    tmp = obj.has("membercount") ? obj.getString("membercount") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setMemberCount(Integer.valueOf(tmp));
                    }
                    tmp = obj.has("allmembercount") ? obj.getString("allmembercount") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setAllMemberCount(Integer.valueOf(tmp));
                    }
                    tmp = obj.has("isuseattendance") ? obj.getString("isuseattendance") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setIsuseattendance(Integer.valueOf(tmp));
                    }
                    tmp = obj.has("attendancechecktype") ? obj.getString("attendancechecktype") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setAttendancechecktype(Integer.valueOf(tmp));
                    }
                    tmp = obj.has("code") ? obj.getString("code") : "";
                    if (!TextUtils.isEmpty(tmp)) {
                        enterprise.setCode(Integer.valueOf(tmp));
                    }
                    // Settings are written only after every field has parsed, so a parse error
                    // stops before any setting changes; the flag is set to true on each successful
                    // parse.
                    SettingUtils.set(context, context.getString(R.string.emaildomainflag), true);
                    // The shortname is HTML-decoded only for the stored setting, since
                    // setShortname keeps the raw text.
                    SettingUtils.set(context, context.getString(R.string.enterprisename),
                            HtmlUtils.htmlDecode(enterprise.getShortname()));
                    SettingUtils.set(context, context.getString(R.string.emaildomain), enterprise.getEmaildomain());
                    SettingUtils.set(context, context.getString(R.string.maxfilesize), enterprise.getMaxfilesize());
                    SettingUtils.set(context, context.getString(R.string.membercount), enterprise.getMemberCount());
                    SettingUtils.set(context, context.getString(R.string.allmembercount), enterprise.getAllMemberCount());
                    SettingUtils.set(context, context.getString(R.string.isuseattendance),
                            enterprise.getIsuseattendance());
                    SettingUtils.set(context, context.getString(R.string.attendancechecktype),
                            enterprise.getAttendancechecktype());
                    SettingUtils.set(context, context.getString(R.string.code), enterprise.getCode());
                }
            }
            else {
                // getInt and getString throw if the failure reply lacks errorcode or data; the
                // catch then records only the exception text.
                this._errorcode = jsonObj.getInt("errorcode");
                this.lastErrorMsg = jsonObj.getString("data");
            }
        } catch (Exception e) {
            this.lastErrorMsg = e.toString();
            enterprise = null;
        }
        return enterprise;
    }

    /**
     * Searches enterprises by keyword; a null or empty keyword is reported at once, with no error
     * code.
     */
    public void getEnterprises(String keyword, final RequestCallbackListener listener) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(keyword)) {
            bundle.putBoolean("issuccess", false);
            bundle.putString("data", "搜索关键词为空。");
            listener.callBack(bundle);
            return;
        }
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("keyword", keyword));
        OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
                new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
        oauth.requestAPIAsync("https://api.workspace.example/space/enterprises.ashx", HttpMethodType.GET, parameters,
                new OauthUtil.RequestAPICallbackListener() {

                    @Override
                    public void callBack(Object obj) {
                        Bundle bundle = (Bundle) obj;
                        Bundle resbundle = new Bundle();
                        if (bundle == null) {
                            resbundle.putBoolean("issuccess", false);
                            resbundle.putString("data", "请求无响应");
                        }
                        else {
                            byte[] apires = bundle.getByteArray("data");
                            if (apires == null || apires.length == 0) {
                                resbundle.putBoolean("issuccess", false);
                                resbundle.putString("data", "请求无返回结果");
                            }
                            else {
                                String sres = new String(apires);
                                if (bundle.getBoolean("issuccess")) {
                                    // A reply with an empty data array gives an empty list, which
                                    // is reported as success.
                                    ArrayList<Enterprise> entity = parseString2List(sres);
                                    if (entity == null) {
                                        resbundle.putBoolean("issuccess", false);
                                        resbundle.putInt("errorcode", _errorcode);
                                        resbundle.putSerializable("data", lastErrorMsg);
                                    }
                                    else {
                                        resbundle.putBoolean("issuccess", true);
                                        resbundle.putSerializable("data", entity);
                                    }
                                }
                                else {
                                    resbundle.putBoolean("issuccess", false);
                                    resbundle.putInt("errorcode", bundle.getInt("errorcode", 0));
                                    resbundle.putString("data", sres);
                                }
                            }
                        }
                        listener.callBack(resbundle);
                    }
                });
    }

    /**
     * Parses the data array into Enterprise items that hold only pid and name, in array order; a
     * failure on any element discards the whole list and returns null.
     */
    private ArrayList<Enterprise> parseString2List(String json) {
        ArrayList<Enterprise> enterprises = null;
        if (TextUtils.isEmpty(json)) {
            return enterprises;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (jsonObj.getBoolean("issuccess")) {
                JSONArray objs = jsonObj.getJSONArray("data");
                if (objs == null) {
                    this.lastErrorMsg = "未能解析JSON。";
                }
                else {
                    JSONObject obj = null;
                    String tmp = "";
                    enterprises = new ArrayList<Enterprise>();
                    Enterprise entity = null;
                    for (int i = 0; i < objs.length(); i++) {
                        obj = objs.getJSONObject(i);
                        entity = new Enterprise();
                        // A missing pid leaves the item's pid null rather than failing, while a
                        // present but malformed one throws and fails the whole list.
                        tmp = obj.has("pid") ? obj.getString("pid") : "";
                        if (!TextUtils.isEmpty(tmp)) {
                            entity.setPid(UUID.fromString(tmp));
                        }
                        tmp = obj.has("name") ? obj.getString("name") : "";
                        // A missing name is passed to setName as an empty string.
                        entity.setName(tmp);
                        enterprises.add(entity);
                    }
                }
            }
            else {
                this._errorcode = jsonObj.getInt("errorcode");
                this.lastErrorMsg = jsonObj.getString("data");
            }
        } catch (Exception e) {
            this.lastErrorMsg = e.toString();
            enterprises = null;
        }
        return enterprises;
    }

    /****************************************************** Getter / Setter */
    public String getName() {
        return name;
    }

    /**
     * Every name set here, whether by the parsers or by callers, passes through
     * HtmlUtils.htmlDecode, so getName returns the decoded text.
     */
    public void setName(String name) {
        this.name = HtmlUtils.htmlDecode(name);
    }

    public UUID getPid() {
        return pid;
    }

    public void setPid(UUID pid) {
        this.pid = pid;
    }

    public String getEmaildomain() {
        return emaildomain;
    }

    public void setEmaildomain(String emaildomain) {
        this.emaildomain = emaildomain;
    }

    public String getShortname() {
        return shortname;
    }

    /**
     * Stored as given without decoding, unlike setName.
     */
    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public int getMaxfilesize() {
        return maxfilesize;
    }

    public void setMaxfilesize(int maxfilesize) {
        this.maxfilesize = maxfilesize;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getAllMemberCount() {
        return allMemberCount;
    }

    public void setAllMemberCount(int allMemberCount) {
        this.allMemberCount = allMemberCount;
    }

    public int getIsuseattendance() {
        return isuseattendance;
    }

    public void setIsuseattendance(int isuseattendance) {
        this.isuseattendance = isuseattendance;
    }

    public int getAttendancechecktype() {
        return attendancechecktype;
    }

    public void setAttendancechecktype(int attendancechecktype) {
        this.attendancechecktype = attendancechecktype;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
