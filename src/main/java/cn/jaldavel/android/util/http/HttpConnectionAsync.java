/*
 * Runs a GET or POST off the caller's thread and delivers the outcome to a listener through a
 * static Handler. get and post store the request and the listener, then push this object to
 * ConnectionManager. The later run() executes the request, turns the status or exception into a
 * message, posts a Bundle, and reports completion back to the manager. The Bundle carries
 * issuccess, data (body bytes or message bytes) and errorcode.
 */
package cn.jaldavel.android.util.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpConnectionAsync extends HttpConnectionBase implements Runnable {
    public static final int DID_ERROR = 1;
    public static final int DID_START = 0;
    public static final int DID_SUCCEED = 2;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first loads this
     * class, and callbacks run on that thread.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // obj is the listener that sendMessage placed in the Message.
            HttpConnectionCallbackListener widgetListener = (HttpConnectionCallbackListener) msg.obj;
            Bundle bundle = msg.getData();

            // Messages without a listener or data are dropped.
            if (widgetListener == null || bundle == null) {
                return;
            }

            widgetListener.callBack(bundle);
       };
    };

    private HttpConnectionCallbackListener listener;

    @Override
	public void run() {
        httpClient = getHttpClient();

		try {

			switch (method) {
			case 0:
				super.get();
				break;
			case 1:
				super.post();
				break;
			default:
				break;
			}
            
			// The cookie is saved before the status is known, as in the synchronous class.
			if(isLogin)
			{
				 saveCookie();
			}

            // Statuses 200 to 399 succeed. A 400 gets a fixed message. Other statuses send the
            // reason phrase that the status check stored in responseContent.
            if (isHttpSuccessExecuted()) {
                sendMessage(true, EntityUtils.toByteArray(httpResponse.getEntity()),"");
            } else if (responseCode == 400) {
                sendMessage(false, null, "错误的请求");
            } else {
            	sendMessage(false, null, responseContent);
            }
        } catch (HttpHostConnectException e) {
            sendMessage(false, null, "手机无法访问网络，请检测手机网络设置");
        } catch (UnknownHostException e) {
            sendMessage(false, null, "手机无法访问网络，请检测手机网络设置");
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			sendMessage(false, null, "当前网络状况不佳，请稍候再试");
        } catch (Exception e) {
            sendMessage(false, null, e.toString());
		}

        // Reached on every outcome, because every exception is caught above.
        ConnectionManager.getInstance().didComplete(this);
    }

    private void sendMessage(boolean issuccess,byte[] resultData,String failMsg)
    {
    	  // obj carries the listener and what is 0; handleMessage uses only obj and the data
    	  // Bundle.
    	  Message msg = Message.obtain(this.handler, 0, this.listener);
          Bundle data = new Bundle();
          data.putBoolean("issuccess", issuccess);
           if(issuccess)
           {
        	   data.putByteArray("data", resultData);
           }
           else
           {
        	   // On failure, data holds the message text as bytes, so listeners decode data the
        	   // same way in both cases.
        	   data.putByteArray("data",failMsg.getBytes()); 
           }
          // errorcode stays 0 when the request threw before any status line was read.
          data.putInt("errorcode", responseCode);   
                   
                   msg.setData(data);
                   this.handler.sendMessage(msg);
    }
  
	 
	/***
	 * 获得网络数据
	 * 
	 * @param url
	 *            请求URL
	 * @param paramList
	 *            请求参数
	 * @param listener
	 *            请求结果回调
	 */
	public void get(String url, List<BasicNameValuePair> paramList, HttpConnectionCallbackListener listener) {
      // The listener is stored before the push because run() reads it when sending the result.
      this.listener = listener;
      super.createRequest(0, url, paramList);
      ConnectionManager.getInstance().push(this);            
	}

	/***
	 * 获得网络数据
	 * 
	 * @param url
	 *            请求URL
	 * 
	 * @param paramList
	 *            post请求参数
	 * @param listener
	 *            请求结果回调
	 */
	public void post(String url, List<BasicNameValuePair> paramList, HttpConnectionCallbackListener listener) {

		this.listener = listener;
		super.createRequest(1, url, paramList);
		ConnectionManager.getInstance().push(this);
	}

	

	/**
	 * Receives the Bundle that sendMessage built, on the Handler's thread.
	 */
	public static interface HttpConnectionCallbackListener {
		public abstract void callBack(Bundle data);
	};
	


}
