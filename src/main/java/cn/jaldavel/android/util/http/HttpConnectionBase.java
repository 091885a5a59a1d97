/*
 * Shared request machinery for the synchronous and asynchronous connection classes. createRequest
 * stores a method code (0 GET, 1 POST) and a URL. get and post then execute through the static
 * httpClient, which getHttpClient rebuilds with 20-second timeouts and a static cookie store
 * seeded from a cookie file. isHttpSuccessExecuted records the status code and reason phrase.
 * saveCookie keeps only the cookie named by cookieName, in both the store and the file. The
 * client, cookie store and cookie value are static, so every instance shares one session.
 */
package cn.jaldavel.android.util.http;

import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnectionBase {

	protected static final String TAG = "Oauth";

	/**
	 * 0 means GET and 1 means POST. createRequest sets it and the subclasses switch on it.
	 */
	protected int method = 0;
	protected String url = null;

	protected HttpResponse httpResponse;

	

	/**
	 * Static and replaced on every request, so concurrent requests share whichever client was
	 * built last.
	 */
	protected static DefaultHttpClient httpClient;
	protected String failMsg;
	protected List<BasicNameValuePair> postData = null;
	/**
	 * saveCookie keeps only the cookie with this name.
	 */
	protected String cookieName="XFUSER";

	protected boolean isLogin =false;

	/**
	 * Stays 0 until isHttpSuccessExecuted reads a status line.
	 */
	protected int responseCode=0;
	protected String responseContent="";
	
	protected static String cookieValue;


	protected static CookieStore cookieStore;

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	  public static void clearCookie()
	    {
	    	// The file is deleted only when a store exists; before any client has been built, the
	    	// file is left alone.
	    	if(cookieStore!=null)
	    	{
	    		cookieStore.clear();
	    		FileUtil.deleteFile(CommonSource.COOKIE_FILEPATH);
	    	}
	    }



	/**
	 * The server setting: with the system property collab.server set (for example
	 * http://127.0.0.1:8080), returns that base followed by url's path and query; unset, url as
	 * written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("collab.server");
		int host = url == null ? -1 : url.indexOf("://");
		if (server == null || server.length() == 0 || host < 0) {
			return url;
		}
		int path = url.indexOf('/', host + 3);
		return server.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
	}

	protected void post() throws UnsupportedEncodingException,
			ClientProtocolException, IOException {
		HttpPost httpPost = new HttpPost(serverUrl(url));

		// With no parameters, the POST is sent without a body.
		if (postData != null && postData.size() > 0) {
			Iterator<BasicNameValuePair> iter = postData.iterator();
			Boolean isUploadFile = false;
			
			// The multipart entity is filled for every parameter but sent only when some parameter
			// is named filepath. Otherwise the same list is sent URL-encoded as UTF-8.
			MultipartEntity reqEntity = new MultipartEntity();

			while (iter.hasNext()) {

				BasicNameValuePair param = iter.next();
				// A filepath parameter adds two parts: its path as text under its own name, and
				// the file contents under "files".
				if (param.getName().equals("filepath")) {
					File file = new File(param.getValue());
					reqEntity.addPart(param.getName(), new StringBody(
							param.getValue(), Charset.forName("UTF-8")));
					reqEntity.addPart("files", new FileBody(file));
					isUploadFile = true;
				} else {
					reqEntity.addPart(param.getName(), new StringBody(
							param.getValue(), Charset.forName("UTF-8")));
				}

			}

			if (!isUploadFile) {
				httpPost.setEntity(new UrlEncodedFormEntity(postData, "utf-8"));
			} else {
				httpPost.setEntity(reqEntity);
			}
		}

		httpResponse = httpClient.execute(httpPost);
	}
	
	protected void get() throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(serverUrl(url));
		httpResponse = httpClient.execute(httpGet);
	}
	

	/**
	 * Only method 0 appends parameters to the URL; method 1 keeps them for post(). Any other code
	 * stores the method but leaves url and postData unchanged.
	 */
	protected void createRequest(int method, String url, List<BasicNameValuePair> paramList){
		this.method = method;

		switch (method) {
		case 0:
			if (paramList != null&&paramList.size()>0) {
				StringBuffer params = new StringBuffer();
				try {
					Iterator<BasicNameValuePair> iter = paramList.iterator();
					while (iter.hasNext()) {
						BasicNameValuePair param = iter.next();
						// Values are UTF-8 encoded with spaces as %20, and names are appended
						// unencoded. For example, a="x y" and b="1" become a=x%20y&b=1.
						params.append(param.getName())
								.append("=")
								.append(URLEncoder.encode(param.getValue(),
										"UTF-8").replace("+", "%20"))
								.append("&");
					}
					// Removes the trailing "&"; the list is non-empty here, so there is always one
					// to remove.
					params.deleteCharAt(params.length() - 1);

					this.url = url + "?" + params.toString();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else {
				this.url = url;

			}
			break;
		case 1:
			this.url = url;
			this.postData = paramList;
			break;
		}
	}

	/**
	 * Returns null when the cookie file is empty. Otherwise it splits the file on ";" and each
	 * pair at its first "=".
	 */
	public static  List<Cookie> getCookies() {  		
	        String cookieString=FileUtil.read(CommonSource.COOKIE_FILEPATH);	        
	        List<Cookie> cookies=null;
	         
        if (cookieString!=null&&cookieString.length() > 0) {
  		  cookies = new ArrayList<Cookie>(); 
           String[] cookieStrings=cookieString.split(";");	
  		  for (String line : cookieStrings) {
  			  int start = line.indexOf("=");
		
	            String name = line.substring(0, start);
	            String value = line.substring(start + 1);
	            BasicClientCookie cookie= new BasicClientCookie(name, value);
	            // Each cookie gets the same fixed domain and empty path that saveCookie writes.
	            cookie.setDomain(".appserver.example");
	            cookie.setPath("");
	            cookies.add(cookie); 
        }
        }
  		return cookies;
	  		
	}
	
	 

	/**
	 * Builds a new client on every call but reuses the static cookie store, so cookies carry over
	 * from one client to the next.
	 */
	public static DefaultHttpClient getHttpClient() {
		
		DefaultHttpClient httpClient = null ;
		// Connection and read timeouts are 20,000 ms each, with an 8 KB socket buffer.
		final int CONNECTION_TIMEOUT = 20 * 1000;
		final int SOCKET_TIMEOUT = 20 * 1000;
		final int SOCKET_BUFFER_SIZE = 8192;
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		try {
			// A thread-safe manager: requests on other threads may run on this client too, since
			// the shared field is replaced per request.
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
		} catch (Exception e) {
			// If the pooling manager cannot be created, the client falls back to its default
			// connection manager with the same parameters.
			httpClient = new DefaultHttpClient(params);
		}

		if(cookieStore==null)
		{		
			cookieStore=new BasicCookieStore();
		}
		
		// The file is read only while the store is empty, so once cookies are in memory the file
		// is not consulted again.
		List<Cookie> storedTempCookies = cookieStore.getCookies();
		if(storedTempCookies==null||storedTempCookies.size()==0)
		{
			  List<Cookie> cookies =getCookies();
				  if(cookies!=null&&cookies.size()>0)
				  {
			  for (Cookie cookie : cookies)
				{  
				  cookieStore.addCookie(cookie);
				}
				  }
		}
        
       
        
		httpClient.setCookieStore(cookieStore) ;
		
		
		return httpClient;

	}
	

	/**
	 * Also stores the status code and reason phrase in fields, so it must run before responseCode
	 * or responseContent is read.
	 */
	protected boolean isHttpSuccessExecuted() {
		 boolean result=false;

        if(httpResponse!=null&&httpResponse.getStatusLine()!=null){
            responseCode = httpResponse.getStatusLine().getStatusCode();
            responseContent = httpResponse.getStatusLine().getReasonPhrase();
            // Any 2xx or 3xx status counts as success; 199 and 400 do not.
            if (responseCode > 199 && responseCode < 400) //ok,created,not modify
			{
                result= true;
			}
		}


		return result;

    }

	/***
	     * save cookies information to phone
	     */
	    protected  void  saveCookie(){	    	 
	    	
	    	// The file is emptied first, so it stays empty unless a cookie named cookieName is
	    	// found.
	    	FileUtil.write(CommonSource.COOKIE_FILEPATH,"",false);
	 
            // Uses the cookies the client parsed into the store; only when the store is empty are
            // the Set-Cookie headers parsed here.
            List<Cookie> storedCookies = httpClient.getCookieStore().getCookies();
            if (storedCookies!=null&&storedCookies.size()>0) { 
           	 for (Cookie cookie : storedCookies)
             {  

                 if (cookie.getName().equals(
                         cookieName)) {
                     cookieStore = httpClient
                             .getCookieStore();
    				 
                     // Clearing removes every other cookie, so only the named session cookie
                     // remains.
                     cookieStore.clear();
                     BasicClientCookie baseCookie=new BasicClientCookie(cookieName,cookie.getValue());
                     baseCookie.setDomain(".appserver.example");
           		  baseCookie.setPath("");                     
              	   cookieStore.addCookie(baseCookie);
                   
              	   // This writes the static field; both branches store cookieName=value in it and
              	   // in the file.
              	   this.cookieValue=cookieName+"="+cookie.getValue();
    				 FileUtil.write(CommonSource.COOKIE_FILEPATH,
    		                 cookieName+"="+cookie.getValue(), false);
                 }

           }
            }
            else
            {
		Header[] headers = httpResponse.getHeaders("Set-Cookie");
		   
		for (int i = 0; i < headers.length; i++) {
			// Each header is split on ";" and a segment starting with the name is taken, with the
			// value beginning after the name and "=". For example, XFUSER=abc; Path=/ gives abc.
			String[] cookievalues = headers[i].getValue().split(";");
			
			for (int j = 0; j < cookievalues.length; j++) { 
					if (cookievalues[j].startsWith(cookieName)) {
						String cookieValue = cookievalues[j]
								.substring(cookieName.length() + 1);
						cookieStore = httpClient
								.getCookieStore();

						cookieStore.clear(); 
						BasicClientCookie baseCookie=new BasicClientCookie(cookieName,cookieValue);
           		  baseCookie.setDomain(".appserver.example");
           		  baseCookie.setPath("");          
						
             	   cookieStore.addCookie(baseCookie);
             	  
             	  HttpConnectionBase.cookieValue=cookieName+"="+cookieValue;
						FileUtil.write(CommonSource.COOKIE_FILEPATH,
				                 cookieName+"="+cookieValue, false);
					}
				 
				}
			}
                
        } 
	    	
            
		}


}
