/*
 * Runs a three-step token exchange, then makes signed API calls, keeping each step's result in
 * instance fields that later steps read. getRequestToken stores a RequestToken, getAuthentication
 * posts credentials with that token and stores the verifier, and getAccessToken sends both to get
 * an AccessToken; the two-argument constructor or setAccessToken skips these steps. requestAPI,
 * requestAPIAsync and uploadFileWithProgressBar add a versioncode pair, sign through
 * OAuthCommonUtil with the consumer and access token, and send the request. requestPublicAPIAsync
 * sends unsigned. Failures set errorMsg, and sometimes errorcode, instead of throwing, so callers
 * read those after a false or null result.
 */
package cn.jaldavel.android.util.oauth;

import android.content.Context;
import android.os.Bundle;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.http.HttpConnection;
import cn.jaldavel.android.util.http.HttpConnectionAsync;
import cn.jaldavel.android.util.http.HttpMultipartPost;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth主要实现类
 * 
 */
public class OauthUtil {
	
	/**
	 * Sent as the versioncode parameter on login, signup and every API or upload request, but not
	 * on the two token requests.
	 */
	public static final String VERSIONCODE = "2.6.0";

	/**
	 * Gets 400 for the plain bad-request reply and 30000 when the request-token reply carries that
	 * value. Otherwise it gets the errorcode field of a failed login or signup reply, or 0 if that
	 * field is absent. Neither this nor errorMsg is cleared on success.
	 */
	private int errorcode=0;
	private String errorMsg=null;

	private Consumer consumer;
	private RequestToken requestToken;// 临时凭证
	/**
	 * Written only by a successful getAuthentication or by setVerifier, and read by
	 * getAccessToken.
	 */
	private String verifier;// 临时凭证认证串
	/**
	 * Signs requests from requestAPI, requestAPIAsync and uploadFileWithProgressBar; set by
	 * getAccessToken, the two-argument constructor or setAccessToken.
	 */
	private AccessToken accessToken;

	/**
	 * There is a single callback slot that each async call overwrites, so if two requests overlap,
	 * both replies go to the callback registered last.
	 */
	RequestAPICallbackListener requestAPICallbackListener;
	
	/**
	 * Shared adapter handed to HttpConnectionAsync; it forwards the delivered Bundle to whatever
	 * requestAPICallbackListener holds at that moment.
	 */
	private HttpConnectionAsync.HttpConnectionCallbackListener listener = new HttpConnectionAsync.HttpConnectionCallbackListener() {
		@Override
		public void callBack(Bundle bundle) {
			requestAPICallbackListener.callBack(bundle);
		}
	};

	/**
	 * 起始构造函数
	 * 
	 * @param consumer
	 *            consumer
	 */
	public OauthUtil(Consumer consumer) {
		// Leaves requestToken, verifier and accessToken null. getAuthentication reads
		// requestToken, and getAccessToken reads requestToken and verifier, so the steps must run
		// in that order.
		this.consumer = consumer;
	}

	/**
	 * 有访问值时候的构造函数
	 * 
	 * @param consumer
	 * @param accessToken
	 */
	public OauthUtil(Consumer consumer, AccessToken accessToken) {
		this.consumer = consumer;
		// A stored access token lets signed calls run without repeating the exchange.
		this.accessToken = accessToken;
	}

	/**
	 * 获得访问认证值
	 */
	public String getVerifier() {
		return verifier;
	}

	/**
	 * 设置访问认证值
	 */
	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}

	/**
	 * 获得访问值
	 */
	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * 设置访问值
	 */
	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * 获得密钥值
	 */
	public Consumer getConsumer() {
		return consumer;
	}

	/**
	 * 设置密钥值
	 */
	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * 获得临时凭证
	 */
	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	/**
	 * 获得错误信息
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * 设置错误信息
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * 第一步：获取临时票据
	 * 
	 * @param requestTokenUrl
	 * @param callbackUrl
	 * @return
	 */
	public boolean getRequestToken(HttpMethodType type, String requestTokenUrl,
			String callbackUrl) {
		// 取得请求参数
		List<BasicNameValuePair> parameters = OAuthCommonUtil
				.generateParameter(requestTokenUrl, callbackUrl, type,
						consumer, null, null, null);

		// Signing uses only the consumer and callback because no token exists yet. The request
		// always goes out as GET; type only feeds the signature.
		HttpConnection conn = new HttpConnection();
		// 连接请求
		try {
			byte[] resultData = conn.get(requestTokenUrl, parameters);
			
			// A null body reports a generic failure and leaves errorcode unchanged.
			if (resultData == null) {
				errorMsg="请求失败";
				return false;
			}

			String resultString = new String(resultData, "utf-8");
			if (resultString != null && resultString.length() > 0) {
				
				// The server can answer with this exact text instead of key-value pairs; it maps
				// to code 400.
				if(resultString.equals("错误的请求")){
					errorMsg="错误的请求";
					errorcode=400;
					return false;
				}

				// 分解方法：oauth_token=(临时凭证)&oauth_token_secret=(密钥字符串)
				String[] result = resultString.split("&");

				// Expects the token in the first name=value pair and the secret in the second,
				// e.g. oauth_token=abc&oauth_token_secret=xyz gives abc and xyz. A reply that
				// cannot be split this way throws, and the general catch stores the exception
				// text.
				if (result != null && result.length > 0) {
					String token = result[0].split("=")[1];
					String tokenSec = result[1].split("=")[1];
					
					// A token of 30000 is treated as an error code; the message becomes the reply
					// without its first six characters.
					if(token.equals("30000")){
						this.errorcode=30000;
						this.errorMsg = resultString.substring(6);
						return false;
					}
					// 设置返回的临时凭证
					requestToken = new RequestToken(token, tokenSec);
					return true;
				}
			}
		} catch (HttpHostConnectException e) {
			// Unreachable-host cases share one fixed message and timeouts share another; any other
			// exception keeps its own text.
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (UnknownHostException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (SocketTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (ConnectTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (Exception e) {
			errorMsg = e.toString();
		}
		// Reached after a caught exception or an empty reply; an empty reply leaves errorMsg
		// unchanged.
		return false;
	}

	/**
	 * 第二步：获取授权的验证信息
	 */
	public boolean getAuthentication(String username, String password) {
		boolean result = false;
		// Posts the credentials plus the request token and reads a JSON reply; on success the
		// verifier needed by getAccessToken is stored.
		HttpConnection conn = new HttpConnection();
		conn.setLogin(true);
		try {
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("username", username));
			parameters.add(new BasicNameValuePair("password", password));
			// requestToken must already be set by getRequestToken or setRequestToken. If it is
			// null this throws, and the general catch records the exception text.
			parameters.add(new BasicNameValuePair("oauth_token", requestToken
					.getToken()));
			parameters.add(new BasicNameValuePair("versioncode", VERSIONCODE));

			byte[] resultData = conn.post("https://api.workspace.example/appsignin.ashx",
					parameters);

			if (resultData == null) {
				errorMsg = "请求失败";
			} else {
				String resultDataStr = new String(resultData, "utf-8");
				JSONObject JSONData = new JSONObject(resultDataStr);

                // issuccess decides the outcome. On failure, data becomes the message and
                // errorcode falls back to 0 when the reply has none. A missing issuccess or
                // oauth_verifier throws JSONException.
                result = JSONData.getBoolean("issuccess");

				if (result) {
					verifier = JSONData.getString("oauth_verifier");
				}
				else{
                    errorMsg = JSONData.getString("data");
                    errorcode=JSONData.has("errorcode")? JSONData.getInt("errorcode") : 0;
				}
			}
		} catch (HttpHostConnectException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (UnknownHostException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (SocketTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (ConnectTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (JSONException e) {
			errorMsg = e.toString();
		} catch (Exception e) {
			errorMsg = e.toString();
		}

		// Stays false on every exception, so a false result covers both server refusals and
		// transport errors.
		return result;
	}

	/**
	 * 第三步：获取授权的访问信息
	 * 
	 * @param type
	 * @param accessTokenUrl
	 * @return
	 */
	public boolean getAccessToken(HttpMethodType type, String accessTokenUrl) {
		// 取得请求参数
		List<BasicNameValuePair> parameters = OAuthCommonUtil
				.generateParameter(accessTokenUrl, null, type, consumer,
						requestToken, verifier, null);

		// Signs with the consumer, request token and verifier, so both earlier steps must have
		// succeeded; like step one, this always uses GET.
		HttpConnection request = new HttpConnection();
		try {
			byte[] resultData = request.get(accessTokenUrl, parameters);

			if (resultData == null) {
				errorMsg = "请求失败";
				return false;
			}

			String resultString = new String(resultData, "utf-8");

			if (resultString != null && resultString.length() > 0) {
				
				if(resultString.equals("错误的请求")){
					errorMsg="错误的请求";
					errorcode=400;
					return false;
				}

				// 分解方法：oauth_token=(访问凭证)&oauth_token_secret=(密钥字符串)
				String[] result = resultString.split("&");
				
				// Parsed like the request-token reply (first pair is the token, second is the
				// secret) but without the 30000 check.
				if (result != null && result.length > 0) {
					String accesstoken = result[0].split("=")[1];
					String accesstokensec = result[1].split("=")[1];
					
					// Both values also go to CommonSource's static setters, as well as to the
					// field below.
					CommonSource.setAccessToken(accesstoken);
					CommonSource.setAccessSecret(accesstokensec);
					
					accessToken = new AccessToken(accesstoken,accesstokensec);
					return true;
				}
			}
		} catch (HttpHostConnectException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (UnknownHostException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (SocketTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (ConnectTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (Exception e) {
			errorMsg = e.toString();
		}
		return false;
	}
	
	/**
	 * 注册账号
	 * 
	 * @param email
	 * @param username
	 * @param name
	 * @param password
	 * @return
	 */
	public boolean signup(String email, String username, String name, String password) {
		boolean result = false;
		// Unsigned form post of the new account's details; the JSON reply is read like the login
		// reply, but nothing is stored on success.
		HttpConnection conn = new HttpConnection();
		try {
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("email", email));
			parameters.add(new BasicNameValuePair("username", username));
			parameters.add(new BasicNameValuePair("name", name));
			parameters.add(new BasicNameValuePair("password", password));
			parameters.add(new BasicNameValuePair("versioncode", VERSIONCODE));

			byte[] resultData = conn.post("https://api.workspace.example/signup.ashx",
					parameters);

			if (resultData == null) {
				errorMsg = "请求失败";
			} else {
				String resultDataStr = new String(resultData, "utf-8");
				JSONObject JSONData = new JSONObject(resultDataStr);

                result = JSONData.getBoolean("issuccess");

				if (!result){
                    errorMsg = JSONData.getString("data");
                    errorcode=JSONData.has("errorcode")? JSONData.getInt("errorcode") : 0;
				}
			}
		} catch (HttpHostConnectException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (UnknownHostException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (SocketTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (ConnectTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (JSONException e) {
			errorMsg = e.toString();
		} catch (Exception e) {
			errorMsg = e.toString();
		}

		return result;
	}

	/**
	 * 第四步：访问API
	 * 
	 * @param requestUrl
	 * @param requestMethod
	 * @param requestParameter
	 * @return
	 */
	public String requestAPI(String requestUrl, HttpMethodType requestMethod,
			List<BasicNameValuePair> requestParameter) {
		// A null list is replaced. A caller's list receives the versioncode pair itself, so
		// reusing one list across calls adds the pair again.
		if (requestParameter == null) {
			requestParameter = new ArrayList<BasicNameValuePair>();
		}

		requestParameter.add(new BasicNameValuePair("versioncode", VERSIONCODE));

		// 取得请求参数
		List<BasicNameValuePair> parameters = OAuthCommonUtil
				.generateParameter(requestUrl, null, requestMethod, consumer,
						accessToken, null, requestParameter);

		// Stays null when no body arrives or an exception is caught; only the exception path sets
		// errorMsg.
		String resultString = null;
		HttpConnection request = new HttpConnection();
		byte[] resultData = null;
		try {
			if (requestMethod == HttpMethodType.GET) {
				resultData = request.get(requestUrl, parameters);
			} else if (requestMethod == HttpMethodType.POST) {
				resultData = request.post(requestUrl, parameters);
			}

			if (resultData == null) {
				resultString = null;
			} else {
				resultString = new String(resultData, "utf-8");
			}
		} catch (HttpHostConnectException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (UnknownHostException e) {
			errorMsg = "手机无法访问网络，请检测手机网络设置";
		} catch (SocketTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (ConnectTimeoutException e) {
			errorMsg = "连接超时，请稍候再试";
		} catch (Exception e) {
			errorMsg = e.toString();
		}

		return resultString;
	}

	/**
	 * API异步访问<br>
	 * 需要回调参数
	 * 
	 * @param isNeedCookie
	 *            是否携带cookie
	 * @param requestUrl
	 *            request请求的url
	 * @param requestMethod
	 *            request请求类型
	 * @param requestParameter
	 *            request请求附带的参数
	 * @param callbackListener
	 *            回调返回消息
	 */
	public void requestAPIAsync(boolean isNeedCookie, String requestUrl,
			HttpMethodType requestMethod, List<BasicNameValuePair> requestParameter,
			RequestAPICallbackListener callbackListener) {
		// Stored before sending because the shared listener reads this field when the reply
		// arrives.
		this.requestAPICallbackListener = callbackListener;
		if (requestParameter == null) {
			requestParameter = new ArrayList<BasicNameValuePair>();
		}

		requestParameter.add(new BasicNameValuePair("versioncode", VERSIONCODE));

		// 取得请求参数
		List<BasicNameValuePair> parameters = OAuthCommonUtil
				.generateParameter(requestUrl, null, requestMethod, consumer,
						accessToken, null, requestParameter);

		// isNeedCookie goes to setLogin. Results come only through listener; an exception while
		// starting the request sets errorMsg, and this method makes no callback.
		HttpConnectionAsync request = new HttpConnectionAsync();
		request.setLogin(isNeedCookie);
		try {
			if (requestMethod == HttpMethodType.GET) {
				request.get(requestUrl, parameters, listener);
			} else if (requestMethod == HttpMethodType.POST) {
				request.post(requestUrl, parameters, listener);
			}
		} catch (Exception e) {
			errorMsg = e.toString();
		}
	}

	/**
	 * API异步访问<br>
	 * 需要回调参数
	 * 
	 * @param requestUrl
	 *            request请求的url
	 * @param requestMethod
	 *            request请求类型
	 * @param requestParameter
	 *            request请求附带的参数
	 * @param callbackListener
	 *            回调返回消息
	 */
	public void requestAPIAsync(String requestUrl, HttpMethodType requestMethod,
			List<BasicNameValuePair> requestParameter,
			RequestAPICallbackListener callbackListener) {
		// Same as the five-argument form with isNeedCookie false.
		requestAPIAsync(false, requestUrl, requestMethod, requestParameter,
				callbackListener);
	}

	/**
	 * API异步访问<br>
	 * 需要回调参数，不需要进行oauth验证
	 * 
	 * @param requestUrl
	 *            request请求的url
	 * @param requestMethod
	 *            request请求类型
	 * @param requestParameter
	 *            request请求附带的参数
	 * @param callbackListener
	 *            回调返回消息
	 */
	public void requestPublicAPIAsync(String requestUrl, HttpMethodType requestMethod,
			List<BasicNameValuePair> requestParameter,
			RequestAPICallbackListener callbackListener) {
		// Same as the five-argument form with isNeedCookie false.
		requestPublicAPIAsync(false, requestUrl, requestMethod, requestParameter,
				callbackListener);
	}

	/**
	 * API异步访问<br>
	 * 需要回调参数，不需要进行oauth验证
	 * 
	 * @param isNeedCookie
	 *            是否携带cookie
	 * @param requestUrl
	 *            request请求的url
	 * @param requestMethod
	 *            request请求类型
	 * @param requestParameter
	 *            request请求附带的参数
	 * @param callbackListener
	 *            回调返回消息
	 */
	public void requestPublicAPIAsync(boolean isNeedCookie, String requestUrl,
			HttpMethodType requestMethod, List<BasicNameValuePair> requestParameter,
			RequestAPICallbackListener callbackListener) {
		this.requestAPICallbackListener = callbackListener;
		if (requestParameter == null) {
			requestParameter = new ArrayList<BasicNameValuePair>();
		}

		requestParameter.add(new BasicNameValuePair("versioncode", VERSIONCODE));

		// Instead of OAuth fields, adds a consumerkey pair unless the caller supplied one. The
		// match ignores case, so a pair named ConsumerKey also prevents a second one.
		boolean isContaintConsumerKey = false;
		for (BasicNameValuePair bnvp : requestParameter) {
			if (bnvp.getName().equalsIgnoreCase("consumerkey")) {
				isContaintConsumerKey = true;
				break;
			}
		}
		if (!isContaintConsumerKey) {
			requestParameter.add(new BasicNameValuePair("consumerkey",
					"YOUR_CONSUMER_KEY"));
		}

		// The caller's list, plus the added pairs, is sent as is, without any signature.
		HttpConnectionAsync request = new HttpConnectionAsync();
		request.setLogin(isNeedCookie);
		try {
			if (requestMethod == HttpMethodType.GET) {
				request.get(requestUrl, requestParameter, listener);
			} else if (requestMethod == HttpMethodType.POST) {
				request.post(requestUrl, requestParameter, listener);
			}
		} catch (Exception e) {
			errorMsg = e.toString();
		}
	}

	/**
	 * 异步方法访问——文件上传<br>
	 * 文件上传提供进度条
	 * 
	 * @param context
	 * @param requestUrl
	 * @param requestParameter
	 * @param callbackListener
	 */
	public void uploadFileWithProgressBar(Context context, String requestUrl,
			List<BasicNameValuePair> requestParameter,
			final RequestAPICallbackListener callbackListener) {
		// Always signs as POST with the access token. The multipart post gets its own adapter,
		// which calls callbackListener directly instead of going through listener.
		this.requestAPICallbackListener = callbackListener;
		if (requestParameter == null) {
			requestParameter = new ArrayList<BasicNameValuePair>();
		}

		requestParameter.add(new BasicNameValuePair("versioncode", VERSIONCODE));

		// 取得请求参数
		List<BasicNameValuePair> parameters = OAuthCommonUtil
				.generateParameter(requestUrl, null, HttpMethodType.POST,
						consumer, accessToken, null, requestParameter);

		try {
			HttpMultipartPost post = new HttpMultipartPost(context, requestUrl,
					parameters,
					new HttpMultipartPost.UploadFileCallbackListener() {
						@Override
						public void callback(Bundle bundle) {
							callbackListener.callBack(bundle);
						}
					});
			// Starts the upload; its result reaches callbackListener through the adapter above.
			post.execute();
		} catch (Exception e) {
			// 返回客户端
			Bundle bundle = new Bundle();
			// A failure while building or starting the upload is reported in the reply shape
			// issuccess/data/errorcode with code 400. listener passes it to callbackListener,
			// which was stored at the top of the method.
			bundle.putBoolean("issuccess", false);
			bundle.putString("data", e.toString());
            bundle.putInt("errorcode",400);
			listener.callBack(bundle);

			errorMsg = e.toString();
		}
	}

	/**
	 * Changed only by failures and setErrorcode, never by a successful call.
	 */
	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	/**
	 * 回调消息接口
	 */
	public interface RequestAPICallbackListener {
		/**
		 * Receives the Bundle from the connection or upload, or the error Bundle built in
		 * uploadFileWithProgressBar.
		 */
		public void callBack(Object result);
	}

}
