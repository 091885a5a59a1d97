/*
 * Uploads parameters and files as a multipart POST in an AsyncTask, while a horizontal progress
 * dialog shows the percentage sent. doInBackground builds the entity and sends it with a client
 * from HttpConnectionBase, which shares that class's cookie store, then returns the body or an
 * error text. onPostExecute closes the dialog and gives the callback a Bundle with issuccess, data
 * and errorcode. Cancelling the dialog aborts the request and reports a cancel message to the
 * callback straight away.
 */
package cn.jaldavel.android.util.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private Context context;

	protected static CookieStore cookieStore;
	protected static String cookieValue;
	List<BasicNameValuePair> parameters;

	private ProgressDialog progressDialog;

	UploadFileCallbackListener callback;

	HttpClient httpClient;
	HttpPost httpPost;
	/**
	 * Content length measured right after a file part is added; progress divides the bytes sent by
	 * this value.
	 */
	private long totalSize;

	private boolean issuccess = false;

	private String url;

	/**
	 * Stays 0 when the request threw before a status line was read, so errorcode then reports 0.
	 */
	private int responseCode = 0;

	private HttpResponse response;

	public HttpMultipartPost(Context context, String url,
			List<BasicNameValuePair> params, UploadFileCallbackListener callback) {
		this.context = context;
		this.parameters = params;
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在上传文件...");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
				// callback below is the only one the caller gets.
				cancel(true);
				// abort() stops the connection that execute may be blocked on.
				if (httpPost != null)
					httpPost.abort();
				Bundle data = new Bundle();
				data.putBoolean("issuccess", false);
				data.putByteArray("data", "取消了文件上传".getBytes());
				callback.callback(data);
			}
		});
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {

		httpClient = HttpConnectionBase.getHttpClient();
		httpPost = new HttpPost(HttpConnectionBase.serverUrl(url));
		// This default text is returned when the host cannot be reached or resolved, because those
		// catch blocks leave it unchanged.
		String serverResponse = "手机无法访问网络，请检测手机网络设置";

		try {

			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Gives a whole percent: 512 of 2048 bytes gives 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});

			for (BasicNameValuePair nvp : parameters) {
				if (nvp.getName().equals("filepath")) {
					// The file path is URL-decoded before opening the file, while the text part
					// keeps the raw value.
					multipartContent.addPart("files",
							new FileBody(new File(URLDecoder.decode(nvp.getValue()))));
					multipartContent.addPart(nvp.getName(), new StringBody(
							nvp.getValue()));

					// Measured at this point, so it covers only the parts added so far.
					totalSize = multipartContent.getContentLength();
				} else {
					multipartContent.addPart(nvp.getName(), new StringBody(
							nvp.getValue()));
				}
			}

			httpPost.setEntity(multipartContent);
			response = httpClient.execute(httpPost);
			// Success comes from the status alone, before the body is read.
			issuccess = isHttpSuccessExecuted(response);

			// The body is returned whatever the status, and the callback receives it as data.
			serverResponse = EntityUtils.toString(response.getEntity());
		} catch (HttpHostConnectException e) {

		} catch (UnknownHostException e) {

		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			serverResponse = "当前网络状况不佳，请稍候再试";
		} catch (Exception e) {
			serverResponse = e.toString();

		}
		return serverResponse;

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {

		progressDialog.dismiss();

		Bundle data = new Bundle();
		data.putBoolean("issuccess", this.issuccess);

		// A 400 replaces the server's text with a fixed message.
		result = responseCode == 400 ? "错误的请求" : result;

		data.putByteArray("data", result.getBytes());
		data.putInt("errorcode", responseCode);

		callback.callback(data);
	}

	@Override
	protected void onCancelled() {

	}

	/**
	 * Unlike the base class version, this records only the status code, with no reason phrase.
	 */
	protected boolean isHttpSuccessExecuted(HttpResponse httpResponse) {
		boolean result = false;

		if (httpResponse != null && httpResponse.getStatusLine() != null) {
			responseCode = httpResponse.getStatusLine().getStatusCode();
			// Any 2xx or 3xx status counts as success.
			if (responseCode > 199 && responseCode < 400) // ok,created,not
															// modify
			{
				result = true;
			}
		}

		return result;

	}

	public  static interface UploadFileCallbackListener {
		public void callback(Bundle data);
	}
}
