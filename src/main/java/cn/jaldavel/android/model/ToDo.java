/*
 * Models one to-do item and loads lists of such items through OAuth-signed asynchronous calls.
 * getTodoList and getRepeatTodos build query parameters, send a GET, and turn the raw response
 * bundle into a callback bundle keyed issuccess, data and errorcode. Both list calls share
 * parseString2TodoList, which differs only in where the JSON array sits. On a failed parse it
 * leaves the reason in _errorcode and lastErrorMsg, and the callback reads those right after the
 * parser returns. updateTaskProgress checks the value's range before it POSTs anything.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.HtmlUtils;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDo extends EntityBase {
    private static final long serialVersionUID = -4217436074256385027L;

    /**
     * Identifies the item. Every parsed entry must carry it.
     */
    private UUID pid;

    /**
     * parseString2TodoList does not fill this field, so it is set only through setGroupid.
     */
    private UUID groupid;

    /**
     * Set together with teamgroupname and teamgrouptype, and only when an entry carries both a
     * usable group id and a group name. Otherwise all three keep their defaults.
     */
    private UUID teamgroupid;
    private int datatype;
    private String taskname;
    private String meetingname;
    private int progress;
    /**
     * parseString2TodoList does not fill this field, so it is set only through its setter.
     */
    private int dtype;
    private Date starttime;
    private Date endtime;
    private Date completetime;
    /**
     * parseString2TodoList does not fill this field. Only setTaskstatus changes it.
     */
    private int taskstatus;
    private Date createtime;
    private UUID userid;
    private int teamgrouptype;
    private UUID receiveid;
    private String teamgroupname;

    private String username;

    public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * Filled from the entry's logo key, or an empty string when the key is absent. Unlike the name
	 * fields, it is stored without HTML decoding.
	 */
	private String logo;
    /**
     * parseString2TodoList does not fill this field, so it is set only through setUsertype.
     */
    private String usertype;
    /**
     * Starts false, but the parser sets it true for every entry whose ispublic text is anything
     * other than false.
     */
    private boolean ispublic = false;
    private String receiveusername;
    /**
     * The parser never fills this field, even when it fills receiveusername.
     */
    private String receiveuserlogo;
    /**
     * Defaults to No. When the parser sees any other type, it also requires repeattime.
     */
    private RepeatType repeattype = RepeatType.No;
    private Date repeattime;
    private int count = 0;  //重复次数标志
    
    private Date shortstarttime; //短信提醒时间
    private Date remindtime; //弹窗提醒时间
    private Date compordertime; //完成订阅时间
    public ToDo() {
    }

    /**
     * Builds a reference to an existing item by id alone. Every other field stays at its default.
     */
    public ToDo(UUID pid) {
        this.pid = pid;
    }


    /**
     * 获取一组待办事宜
     *
     * @param enterpriseid 企业ID
     * @param thispage     当前页数
     * @param pagesize     每页条数
     * @param userid       用户ID
     * @param status       状态
     * @param ordertype    排序方式
     */
    public void getTodoList(UUID enterpriseid, int thispage, int pagesize, UUID userid, int status, int ordertype,
                            final RequestCallbackListener listener) {
        // String.valueOf turns a null enterpriseid into the text null instead of throwing. userid
        // is left out entirely when GlobalUtil.isUUIDNull reports it.
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("enterpriseid", String.valueOf(enterpriseid)));
        parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
        parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
        parameters.add(new BasicNameValuePair("status", String.valueOf(status)));
        parameters.add(new BasicNameValuePair("ordertype", String.valueOf(ordertype)));
        if (!GlobalUtil.isUUIDNull(userid)) {
            parameters.add(new BasicNameValuePair("userid", String.valueOf(userid)));
        }

        // A new signer is built on each call, so it picks up the access token and secret that
        // CommonSource holds at that moment.
        OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
                CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

        oauthUtil.requestAPIAsync("https://api.teamwork.example/user/v2/todos.ashx", HttpMethodType.GET, parameters,
                new OauthUtil.RequestAPICallbackListener() {
                    @Override
                    public void callBack(Object obj) {
                        Bundle bundle = (Bundle) obj;
                        Bundle callbackBundle = new Bundle();
                        // Each response produces one bundle for listener. A null response or an
                        // empty body gives issuccess false with a fixed message.
                        if (bundle == null) {
                            callbackBundle.putBoolean("issuccess", false);
                            callbackBundle.putString("data", "请求无响应");
                        } else {
                            byte[] datas = bundle.getByteArray("data");
                            if (datas == null || datas.length == 0) {
                                callbackBundle.putBoolean("issuccess", false);
                                callbackBundle.putString("data", "请求无返回结果");
                            } else {
                                String data = new String(datas);
                                // The transport succeeded, but the body may still report failure.
                                // A null list means the parser stored the reason in _errorcode and
                                // lastErrorMsg.
                                if (bundle.getBoolean("issuccess")) {
                                    ArrayList<ToDo> toDos = parseString2TodoList(data, false);
                                    if (toDos == null) {
                                        callbackBundle.putBoolean("issuccess", false);
                                        callbackBundle.putInt("errorcode", _errorcode);
                                        callbackBundle.putString("data", lastErrorMsg);
                                    } else {
                                        callbackBundle.putBoolean("issuccess", true);
                                        callbackBundle.putSerializable("data", toDos);
                                    }
                                } else {
                                    // The transport failed, so the raw body text is forwarded,
                                    // with errorcode 0 when the response has none.
                                    callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
                                    callbackBundle.putBoolean("issuccess", false);
                                    callbackBundle.putString("data", data);
                                }
                            }
                        }
                        listener.callBack(callbackBundle);
                    }
                });
    }

    /**
     * isRepeatList chooses the layout. true expects data to be the array itself. false expects
     * data to be an object holding count and an inner data array, which is how getTodoList reads
     * it. Returns null on empty text, a server-reported failure, a JSONException or a
     * ParseException. Other exceptions are not caught here: an IllegalArgumentException from a
     * UUID or a NumberFormatException from progress propagates out of the response callback before
     * listener is called.
     */
    private ArrayList<ToDo> parseString2TodoList(String data, boolean isRepeatList) {
        ArrayList<ToDo> list = null;
        if (TextUtils.isEmpty(data)) {
            return list;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            Boolean issuccess = jsonObject.getBoolean("issuccess");
            if (issuccess) {
                JSONArray jsonArray;
                int c = 0;
                if (isRepeatList) {
                    jsonArray = jsonObject.getJSONArray("data");
                } else {
                    // count is read before the array. A response without count throws
                    // JSONException, and the page becomes null even when the array is present.
                    c = jsonObject.getJSONObject("data").getInt("count");
                    jsonArray = jsonObject.getJSONObject("data").getJSONArray("data");
                }
                if (jsonArray != null) {
                    // One formatter is shared by every entry, and its pattern is reapplied before
                    // the dates are read. Date text that does not match the pattern throws
                    // ParseException, which discards the whole list, not just that entry.
                    SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                    ArrayList<ToDo> lists = new ArrayList<ToDo>();
                    String gidString;
                    String tuidString;
                    String gnString;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject todoJsonObject = jsonArray.getJSONObject(i);
                        // pid and userid are read with getString and no has check. An entry
                        // missing either one throws JSONException, and the whole page is lost.
                        ToDo toDo = new ToDo();
                        //恒定参数
                        toDo.setPid(UUID.fromString(todoJsonObject.getString("pid")));
                        //处理群组标志
                        gidString = todoJsonObject.has("teamgroupid") ? todoJsonObject
                                .getString("teamgroupid") : "";
                        gnString = todoJsonObject.has("teamgroupname") ? todoJsonObject
                                .getString("teamgroupname") : "";

                        // Group data is kept only when the id text is present and is not the
                        // all-zero UUID text, and the name is non-empty. teamgrouptype falls back
                        // to 0.
                        if (gidString != null && gidString.length() > 0 &&
                                !gidString.equals("00000000-0000-0000-0000-000000000000") &&
                                !TextUtils.isEmpty(gnString)) {
                            toDo.setTeamgroupid(UUID.fromString(gidString));
                            toDo.setTeamgroupname(gnString);
                            toDo.setTeamgrouptype(todoJsonObject.has("teamgrouptype") ? todoJsonObject
                                    .getInt("teamgrouptype") : 0);
                        }
                        toDo.setDatatype(todoJsonObject.has("datatype") ? todoJsonObject.getInt("datatype")
                                : 0);
                        toDo.setTaskname(todoJsonObject.has("taskname") ? todoJsonObject.getString("taskname")
                                : "");
                        toDo.setMeetingname(todoJsonObject.has("meetingname") ? todoJsonObject
                                .getString("meetingname") : "");

                        sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
                        // An absent or empty time leaves its field null instead of failing.
                        String startString = todoJsonObject.has("starttime") ? todoJsonObject.getString("starttime") : "";
                        if (!TextUtils.isEmpty(startString)) {
                            toDo.setStarttime(sdf.parse(startString));
                        }
                        String endString = todoJsonObject.has("endtime") ? todoJsonObject.getString("endtime") : "";
                        if (!TextUtils.isEmpty(endString)) {
                            toDo.setEndtime(sdf.parse(endString));
                        }

                        String ctimeString = todoJsonObject.has("completetime") ? todoJsonObject
                                .getString("completetime") : "";
                        if (ctimeString != null && ctimeString.length() > 0) {
                            toDo.setCompletetime(sdf.parse(ctimeString));
                        }
                        String timeString = todoJsonObject.has("createtime") ? todoJsonObject
                                .getString("createtime")
                                : "";
                        if (timeString != null && timeString.length() > 0) {
                            toDo.setCreatetime(sdf.parse(timeString));
                        }
                        toDo.setUserid(UUID.fromString(todoJsonObject.getString("userid")));
                        toDo.setUsername(todoJsonObject.has("username") ? todoJsonObject.getString("username")
                                : "");
                        toDo.setLogo(todoJsonObject.has("logo") ? todoJsonObject.getString("logo") : "");
                        tuidString = todoJsonObject.has("receiveid") ? todoJsonObject.getString("receiveid")
                                : "";
                        // The receiver is kept only for an id that is present and not the all-zero
                        // text. Only then is receiveusername read, defaulting to an empty string.
                        if (tuidString != null && tuidString.length() > 0 &&
                                !tuidString.equals("00000000-0000-0000-0000-000000000000")) {
                            toDo.setReceiveid(UUID.fromString(tuidString));
                            toDo.setReceiveusername(todoJsonObject.has("receiveusername") ? todoJsonObject
                                    .getString("receiveusername") : "");
                        }

                        String ispublicString = todoJsonObject.has("ispublic") ? todoJsonObject
                                .getString("ispublic") : "";
                        // Only the text false, in any letter case, makes an item private. A
                        // missing key gives an empty string and therefore true; so do values such
                        // as 0 or no.
                        if (ispublicString.equalsIgnoreCase("false")) {
                            toDo.setIspublic(false);
                        } else {
                            toDo.setIspublic(true);
                        }
                        // A missing repeattype reaches RepeatType.valueOf as 0. For any type other
                        // than No, repeattime must be present and match the date pattern, or the
                        // page fails.
                        RepeatType tempRepeatType = RepeatType.valueOf(todoJsonObject
                                .has("repeattype") ? todoJsonObject.getInt("repeattype") : 0);
                        toDo.setRepeattype(tempRepeatType);
                        if (tempRepeatType != RepeatType.No) {
                            toDo.setRepeattime(sdf.parse(todoJsonObject.getString("repeattime")));
                        }
                        String string = todoJsonObject.has("progress") ? todoJsonObject.getString("progress")
                                : "";
                        // progress arrives as text. Empty or absent text leaves it at 0, while
                        // text such as 2500 becomes the int 2500.
                        if (!TextUtils.isEmpty(string)) {
                            toDo.setProgress(Integer.valueOf(string));
                        }
                        lists.add(toDo);
                    }
                    list = lists;
                } else {
                    lastErrorMsg = "未能解析出data";
                }
            } else {
                // The server reported a failure. Its errorcode and data text are kept for the
                // callback to forward.
                _errorcode = jsonObject.getInt("errorcode");
                lastErrorMsg = jsonObject.getString("data");
            }

        } catch (JSONException e) {
            lastErrorMsg = e.toString();
        } catch (ParseException e) {
            lastErrorMsg = e.toString();
        }
        return list;
    }

    /**
     * Unlike getTodoList, this calls toString directly, so enterpriseid must be non-null. userid
     * and teamgroupid are optional filters, left out when GlobalUtil.isUUIDNull reports them. The
     * response goes through the same bundle conversion as getTodoList.
     */
    public void getRepeatTodos(UUID enterpriseid, UUID userid, UUID teamgroupid, final RequestCallbackListener listener) {
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
        if (!GlobalUtil.isUUIDNull(userid)) {
            parameters.add(new BasicNameValuePair("userid", userid.toString()));
        }
        if (!GlobalUtil.isUUIDNull(teamgroupid)) {
            parameters.add(new BasicNameValuePair("teamgroupid", teamgroupid.toString()));
        }
        OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
                CommonSource.getAccessToken(), CommonSource.getAccessSecret()));

        oauthUtil.requestAPIAsync("https://api.teamwork.example/user/v2/repeats.ashx", HttpMethodType.GET, parameters,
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
                                String data = new String(datas);
                                if (bundle.getBoolean("issuccess")) {
                                    // true because this response's data is a bare array with no
                                    // count.
                                    ArrayList<ToDo> toDos = parseString2TodoList(data, true);
                                    if (toDos == null) {
                                        callbackBundle.putBoolean("issuccess", false);
                                        callbackBundle.putInt("errorcode", _errorcode);
                                        callbackBundle.putString("data", lastErrorMsg);
                                    } else {
                                        callbackBundle.putBoolean("issuccess", true);
                                        callbackBundle.putSerializable("data", toDos);
                                    }
                                } else {
                                    callbackBundle.putInt("errorcode", bundle.getInt("errorcode", 0));
                                    callbackBundle.putBoolean("issuccess", false);
                                    callbackBundle.putString("data", data);
                                }
                            }
                        }
                        listener.callBack(callbackBundle);
                    }
                });
    }

    /**
     * 修改任务进度
     */
    public void updateTaskProgress(UUID enterpriseid, UUID taskid, int progress, final RequestCallbackListener listener) {
        // The range is checked before any request is made. 0 and 10000 pass. -1 or 10001 call
        // listener synchronously with issuccess false and no errorcode.
        if (progress < 0 || progress > 10000) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("issuccess", false);
            bundle.putString("data", "任务进度值不能小于0或大于10000。");
            listener.callBack(bundle);
        } else {
            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            parameters.add(new BasicNameValuePair("enterpriseid", enterpriseid.toString()));
            parameters.add(new BasicNameValuePair("taskid", taskid.toString()));
            parameters.add(new BasicNameValuePair("progress", String.valueOf(progress)));

            OauthUtil oauth = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"), new AccessToken(
                    CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
            oauth.requestAPIAsync("https://api.teamwork.example/task/update_progress.ashx", HttpMethodType.POST, parameters,
                    new OauthUtil.RequestAPICallbackListener() {
                        @Override
                        public void callBack(Object obj) {
                            // Unlike the list calls, the raw result goes to callback(obj,
                            // listener) instead of the bundle conversion written out above.
                            callback(obj, listener);
                        }
                    });
        }
    }
    public RepeatType getRepeattype() {
		return repeattype;
	}

	public void setRepeattype(RepeatType repeattype) {
		this.repeattype = repeattype;
	}

	public Date getRepeattime() {
		return repeattime;
	}

	public void setRepeattime(Date repeattime) {
		this.repeattime = repeattime;
	}

    public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public UUID getPid() {
        return pid;
    }

    public void setPid(UUID pid) {
        this.pid = pid;
    }

    public UUID getGroupid() {
        return groupid;
    }

    public void setGroupid(UUID groupid) {
        this.groupid = groupid;
    }

    public UUID getTeamgroupid() {
        return teamgroupid;
    }

    public void setTeamgroupid(UUID teamgroupid) {
        this.teamgroupid = teamgroupid;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public String getTaskname() {
        return taskname;
    }

    /**
     * Task and meeting names, group name, user name and receiver name are HTML-decoded as they are
     * set. The other strings are stored as given.
     */
    public void setTaskname(String taskname) {
        this.taskname = HtmlUtils.htmlDecode(taskname);
    }

    public String getMeetingname() {
		return meetingname;
	}

	public void setMeetingname(String meetingname) {
		this.meetingname = HtmlUtils.htmlDecode(meetingname);
	}

	public int getProgress() {
        return progress;
    }

    /**
     * No range check happens here. Only updateTaskProgress limits progress to 0 through 10000.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDtype() {
        return dtype;
    }

    public void setDtype(int dtype) {
        this.dtype = dtype;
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

    public Date getCompletetime() {
        return completetime;
    }

    public void setCompletetime(Date completetime) {
        this.completetime = completetime;
    }

    public int getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(int taskstatus) {
        this.taskstatus = taskstatus;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public UUID getUserid() {
        return userid;
    }

    public void setUserid(UUID userid) {
        this.userid = userid;
    }

    public int getTeamgrouptype() {
        return teamgrouptype;
    }

    public void setTeamgrouptype(int teamgrouptype) {
        this.teamgrouptype = teamgrouptype;
    }

    public UUID getReceiveid() {
        return receiveid;
    }

    public void setReceiveid(UUID receiveid) {
        this.receiveid = receiveid;
    }

    public String getTeamgroupname() {
        return teamgroupname;
    }

    public void setTeamgroupname(String teamgroupname) {
        this.teamgroupname = HtmlUtils.htmlDecode(teamgroupname);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = HtmlUtils.htmlDecode(username);
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public boolean isIspublic() {
        return ispublic;
    }

    public void setIspublic(boolean ispublic) {
        this.ispublic = ispublic;
    }

    public String getReceiveusername() {
        return receiveusername;
    }

    public void setReceiveusername(String receiveusername) {
        this.receiveusername = HtmlUtils.htmlDecode(receiveusername);
    }

    public String getReceiveuserlogo() {
        return receiveuserlogo;
    }

    public void setReceiveuserlogo(String receiveuserlogo) {
        this.receiveuserlogo = receiveuserlogo;
    }

	public Date getShortstarttime() {
		return shortstarttime;
	}

	public void setShortstarttime(Date shortstarttime) {
		this.shortstarttime = shortstarttime;
	}

	public Date getRemindtime() {
		return remindtime;
	}

	public void setRemindtime(Date remindtime) {
		this.remindtime = remindtime;
	}

	public Date getCompordertime() {
		return compordertime;
	}

	public void setCompordertime(Date compordertime) {
		this.compordertime = compordertime;
	}
}
