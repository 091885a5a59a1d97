/*
 * Performs GET and POST requests on the calling thread and returns the response body as bytes.
 * Each call stores the request in the inherited fields. run() then builds a fresh shared client,
 * executes the request, optionally saves the login cookie, and reads the body.
 */
package cn.jaldavel.android.util.http;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpConnection extends HttpConnectionBase {

	public HttpConnection()
	{
		
	}
	

	/***
	 * 获得网络数据
	 * 
	 * @param url
	 *            请求URL
	 * @param paramList
	 *            请求参数
	 * 
	 * @return Result 请求结果
	 */
	public byte[] get(String url,List<BasicNameValuePair> paramList)
			throws Exception {
		
		super.createRequest(0, url, paramList);
		return run();
	}

	/***
	 * 获得网络数据
	 * 
	 * @param url
	 *            请求URL
	 * 
	 * @param paramList
	 *            post请求参数
	 * 
	 * @return Result 请求结果
	 */

	public byte[] post(String url,  List<BasicNameValuePair> paramList)
			throws Exception {
		super.createRequest(1, url, paramList);
		return run();
		
	}

	

	/***
	 * 自动识别Http请求方式
	 */
	private byte[] run() throws Exception {
		// Null is returned for an unknown method code, and for any failed status other than 400.
		byte[] result=null;
	
		httpClient = getHttpClient();

		switch (method) {
		case 0:
			super.get();
			break;
		case 1:
			super.post();
			break;
		default:
			return result;
		}
		// The cookie is saved before the status check, so failed responses also update the cookie
		// store and file.
		if(isLogin)
		{
			
			 saveCookie();
		}
		if (isHttpSuccessExecuted())
		{
			result=EntityUtils.toByteArray(httpResponse.getEntity());
		} 
		else if (responseCode == 400){
			// A 400 returns the bytes of a fixed message in place of the response body.
			result="错误的请求".getBytes();
		}

		return result;
	}

	

}
