/*
 * Turns the raw Bundle from an HTTP request into a uniform Bundle for the listener, holding
 * issuccess, data and errorcode, and is the base that PhoneBookUser, RemindInfo and SearchResult
 * extend. callback handles the transport failure cases itself and passes a successful body to
 * getResponseEntity, which subclasses may override. Parse errors are stored in lastErrorMsg on the
 * same instance, and callback then reports them.
 */
package cn.jaldavel.android.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityBase implements Serializable {
	private static final long serialVersionUID = -4675110885413353486L;
	public static final String TAG_ISSUCCESS = "issuccess";
	public static final String TAG_DATA = "data";
	public static final String TAG_COUNT = "count";
	public static final String TAG_ERRORCODE="errorcode";

	protected boolean _issuccess;
	protected String _data = "";
	protected int _errorcode;
	/**
	 * Written by getResponseEntity on failure and read back by callback, so the listener sees the
	 * parse error.
	 */
	protected String lastErrorMsg = "";
	protected RequestCallbackListener requestCallbackListener;

	public RequestCallbackListener getRequestCallbackListener() {
		return requestCallbackListener;
	}

	public void setRequestCallbackListener(RequestCallbackListener requestCallbackListener) {
		this.requestCallbackListener = requestCallbackListener;
	}

	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	public void setLastErrorMsg(String paramLastErrorMsg) {
		lastErrorMsg = paramLastErrorMsg;
	}

	/**
	 * obj is expected to be a Bundle holding the response bytes under data and a transport success
	 * flag under issuccess. listener must be non-null because it is called after the try block.
	 */
	public void callback(Object obj, RequestCallbackListener listener) {

		Bundle callbackBundle = new Bundle();
		try {
			Bundle bundle = (Bundle) obj;
			if (bundle == null) {
				callbackBundle.putBoolean(TAG_ISSUCCESS, false);
				callbackBundle.putString(TAG_DATA, "请求无响应");
			} else {
				byte[] datas = bundle.getByteArray(TAG_DATA);

				if (datas == null || datas.length == 0) {
					callbackBundle.putBoolean(TAG_ISSUCCESS, false);
					callbackBundle.putString(TAG_DATA, "请求无返回结果");
				} else {
					String resultString = new String(datas);
					// On transport success the body must be JSON such as
					// {"issuccess":true,"errorcode":0,"data":"ok"}, which gives the listener
					// issuccess true, data ok and errorcode 0. The server's own issuccess is
					// passed through, so a body reporting false still reaches the listener as a
					// failure.
					if (bundle.getBoolean(TAG_ISSUCCESS)) {

						EntityBase responseEntity = getResponseEntity(resultString);
						if (responseEntity != null) {
							callbackBundle.putBoolean(TAG_ISSUCCESS, responseEntity.isIssuccess());
							callbackBundle.putString(TAG_DATA, responseEntity.getData());
							callbackBundle.putInt(TAG_ERRORCODE, responseEntity.getErrorcode());
						} else {
							callbackBundle.putBoolean(TAG_ISSUCCESS, false);
							callbackBundle.putString(TAG_DATA, lastErrorMsg);
						}

					} else {
						// On transport failure the raw body text becomes data, and errorcode
						// defaults to 0 when it is absent.
						callbackBundle.putBoolean(TAG_ISSUCCESS, false);
						callbackBundle.putString(TAG_DATA, resultString);
						callbackBundle.putInt(TAG_ERRORCODE, bundle.getInt(TAG_ERRORCODE,0));
					}
				}
			}
		} catch (Exception e) {
			// Clearing drops keys written before the exception, for example when a non-Bundle obj
			// throws ClassCastException, so the listener never gets partial fields mixed with the
			// error.
			callbackBundle.clear();
			callbackBundle.putBoolean(TAG_ISSUCCESS, false);
			callbackBundle.putString(TAG_DATA, e.toString());
		}
		listener.callBack(callbackBundle);

	}

	/**
	 * Returns a new EntityBase rather than filling this one. All three keys are required, so a
	 * body without errorcode throws JSONException and yields null with lastErrorMsg set.
	 */
	protected EntityBase getResponseEntity(String responseText) {
		if (TextUtils.isEmpty(responseText)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(responseText);
			if (jsonObj != null) {
				EntityBase entity = new EntityBase();
				entity.setIssuccess(jsonObj.getBoolean(TAG_ISSUCCESS));
				entity.setErrorcode(jsonObj.getInt(TAG_ERRORCODE));
				entity.setData(jsonObj.getString(TAG_DATA));
				return entity;
			}
		} catch (JSONException e) {
			lastErrorMsg = e.toString();
		}
		return null;
	}

	public interface RequestCallbackListener {
		void callBack(Object obj);
	}

	public boolean isIssuccess() {
		return _issuccess;
	}

	public void setIssuccess(boolean issuccess) {
		this._issuccess = issuccess;
	}

	public int getErrorcode() {
		return _errorcode;
	}

	public void setErrorcode(int errorcode) {
		this._errorcode = errorcode;
	}

	public String getData() {
		return _data;
	}

	public void setData(String data) {
		this._data = data;
	}

}
