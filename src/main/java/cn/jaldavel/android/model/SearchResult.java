/*
 * Keyword search whose result holds either documents or discussions, plus four category counts.
 * search checks the keyword and sends an asynchronous signed GET. When a body arrives with
 * transport success, it goes to getResult, which uses datatype to choose which list to parse.
 * Failure details pass through this instance's lastErrorMsg and _errorcode, which getResult writes
 * and the response callback reads. On success a fresh SearchResult goes into the listener Bundle
 * under data.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.oauth.AccessToken;
import cn.jaldavel.android.util.oauth.Consumer;
import cn.jaldavel.android.util.oauth.HttpMethodType;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;
import cn.jaldavel.android.util.oauth.OauthUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SearchResult extends EntityBase {
	private static final long serialVersionUID = -873992327160268102L;

	/**
	 * At most one of doc and dicuss is filled per search, depending on datatype; the other stays
	 * null.
	 */
	private ArrayList<Document> doc;
	private ArrayList<TeamDiscuss> dicuss;
	private int shares;
	private int tasks;
	private int events;
	private int documents;

	
	/**
	 * datatype is final because the response callback reuses it to choose the parser.
	 */
	public void search(String keywords, int thispage, int pagesize, final int datatype,
			final RequestCallbackListener listener) {

		// An empty or null keyword is answered synchronously without a request. Only this path
		// checks for a null listener; the response path calls it directly.
		if (TextUtils.isEmpty(keywords)) {
			Bundle callbackBundle = new Bundle();
			callbackBundle.putBoolean(TAG_ISSUCCESS, false);
			callbackBundle.putString(TAG_DATA, "关键词不能为空");
			if (listener != null) {
				listener.callBack(callbackBundle);
			}
		} else {
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("keywords", OAuthCommonUtil.encoded(keywords)));
			parameters.add(new BasicNameValuePair("thispage", String.valueOf(thispage)));
			parameters.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
			parameters.add(new BasicNameValuePair("datatype", String.valueOf(datatype)));
			parameters.add(new BasicNameValuePair("enterpriseid", User.getInstance().getEid().toString()));

			OauthUtil oauthUtil = new OauthUtil(new Consumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
					new AccessToken(CommonSource.getAccessToken(), CommonSource.getAccessSecret()));
			oauthUtil.requestAPIAsync("https://api.collab.example/search.ashx", HttpMethodType.GET,
					parameters, new OauthUtil.RequestAPICallbackListener() {
						@Override
						public void callBack(Object obj) {
							Bundle bundle = (Bundle) obj;
							Bundle callbackBundle = new Bundle();
							if (bundle == null) {
								callbackBundle.putBoolean(TAG_ISSUCCESS, false);
								callbackBundle.putString(TAG_DATA, "请求无响应");
							} else {
								byte[] datas = bundle.getByteArray(TAG_DATA);
								if (datas == null || datas.length == 0) {
									callbackBundle.putBoolean(TAG_ISSUCCESS, false);
									callbackBundle.putString(TAG_DATA, "请求无返回结果");
								} else {
									String data = new String(datas);
									if (bundle.getBoolean(TAG_ISSUCCESS)) {
										// Unlike EntityBase.callback, success sends the parsed
										// object with putSerializable, so the listener must read
										// data as a SearchResult, not a String.
										SearchResult result = getResult(data,datatype);
										if (result == null) {
											callbackBundle.putBoolean(TAG_ISSUCCESS, false);
											// getResult sets _errorcode only when the server
											// reports failure. Other failure paths send whatever
											// value this instance already held.
											callbackBundle.putInt(TAG_ERRORCODE,_errorcode);
											callbackBundle.putString(TAG_DATA, lastErrorMsg);
										} else {
											callbackBundle.putBoolean(TAG_ISSUCCESS, true);
											callbackBundle.putSerializable(TAG_DATA, result);
										}
										
									} else {
										callbackBundle.putInt(TAG_ERRORCODE,bundle.getInt(TAG_ERRORCODE,0));
										callbackBundle.putBoolean(TAG_ISSUCCESS, false);
										callbackBundle.putString(TAG_DATA, data);
									}
								}
							}
							listener.callBack(callbackBundle);
						}
					});
		}
	}
	/**
	 * Returns null on any failure, including a server body with issuccess false, after recording
	 * the reason. On success the JSON must carry data as an object.
	 */
	private SearchResult getResult(String data,int datatype){
		SearchResult result = null;
		if (TextUtils.isEmpty(data)) {
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.getBoolean("issuccess")) {
				JSONObject resultJsonObject = jsonObject.getJSONObject("data");
				if (resultJsonObject == null) {
					lastErrorMsg="未能解析出data";
					return result;
				}
				result = new SearchResult();
				// -1000 selects documents from the doc array, and 0, 1 and 4 select discussions
				// from discuss. Any other datatype fills neither list but still reads the counts.
				switch (datatype) {
				case -1000:
					Document document = new Document();
					ArrayList<Document>docs=document.parseString2DocumentList(resultJsonObject.getJSONArray("doc"));
					if(docs==null){
						lastErrorMsg=document.getLastErrorMsg();
						return null;
					}
					result.setDoc(docs);
					break;
				case 0:
				case 1:
				case 4:
					TeamDiscuss teamDiscuss=new TeamDiscuss();
					ArrayList<TeamDiscuss>teamdiscusses=teamDiscuss.parseJson2TeamDiscusses(resultJsonObject.getJSONArray("discuss"),0);
					if(teamdiscusses==null){
						lastErrorMsg=teamDiscuss.getLastErrorMsg();
						return null;
					}
					result.setDicuss(teamdiscusses);
					break;
				}
				
				// All four counts are required. A missing one throws, and the catch turns that
				// into null with the exception text as lastErrorMsg.
				result.setShares(resultJsonObject.getInt("shares"));
				result.setTasks(resultJsonObject.getInt("tasks"));
				result.setEvents(resultJsonObject.getInt("events"));
				result.setDocuments(resultJsonObject.getInt("documents"));
				
			}else {
				// The server's failure body supplies both the error code and the message, and
				// result stays null.
				_errorcode=jsonObject.getInt("errorcode");
				lastErrorMsg=jsonObject.getString("data");
			}
		} catch (Exception ex) {
			lastErrorMsg=ex.toString();
			result = null;
		}
		return result;
	}
	public ArrayList<Document> getDoc() {
		return doc;
	}

	public void setDoc(ArrayList<Document> doc) {
		this.doc = doc;
	}

	public ArrayList<TeamDiscuss> getDicuss() {
		return dicuss;
	}

	public void setDicuss(ArrayList<TeamDiscuss> dicuss) {
		this.dicuss = dicuss;
	}

	public int getShares() {
		return shares;
	}

	public void setShares(int shares) {
		this.shares = shares;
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

	public int getDocuments() {
		return documents;
	}

	public void setDocuments(int documents) {
		this.documents = documents;
	}

}
