/*
 * Downloads one file, identified by fid, over HTTP into a per-user temp folder, and lets the
 * download resume through a DownloadInfo record stored by user id and fid. download() starts a
 * worker thread. On the first run the thread creates the record and sizes the local file from the
 * server's Content-Length, then asks for the remaining byte range and stores progress after every
 * chunk. The state field is shared between callers and the worker: pause(), finish() and
 * setStatus() write it, and the loop checks it after each chunk. When the download completes, the
 * file moves into the matching /file/ folder, the record is deleted and broadcasts tell the
 * screens that listen.
 */
package cn.jaldavel.android.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.CommonSource;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.PathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Downloader
{
	/**
	 * FINISH is set on completion and PAUSE by pause() or by the worker after errors or a short
	 * stream. DOWNLOADING holds while the worker copies bytes, and INIT is the start value, also
	 * restored by reset() and after a FileNotFoundException.
	 */
	public static final int FINISH = 4;
	public static final int PAUSE = 3;
	public static final int DOWNLOADING = 2;
	public static final int INIT = 1;
	
	/**
	 * Together with fid, this user id is the key of the stored progress record.
	 */
	private UUID userid;
	private UUID fid;
	
	private Handler mHandler;
	
	private int state = INIT;
	/**
	 * Set only by init() from the Content-Length header, so it stays 0 until a first run has asked
	 * the server.
	 */
	private int fileSize;
	/**
	 * Highest whole percent already reported to the handler, so each percent is sent only once.
	 */
	private int completePercent = 0;
	
	private String urlString;
	private String filepath;
	
	private File file;
	
	private DownloadInfo info;
	
	private Context context;
	
	public Downloader(String urlString, String filename, String filetype, Context context, UUID fid, boolean reload) 
	{
		this.urlString = urlString;
		this.fid = fid;
		this.context = context;
		this.userid = User.getInstance().getId();
		
		// The temp folder and its /file/ twin are both created here, so the move at completion has
		// a target folder.
		String tmpPath = PathUtil.getSDUserTempFilePath() + fid + "/";
		File f = new File(tmpPath);
		if (!f.exists())
		{
			f.mkdirs();
		}

		// Example: a temp path ending in "/temp/<fid>/" becomes the same path ending in
		// "/file/<fid>/".
		String filePath = tmpPath.replace("/temp/", "/file/");
		f = new File(filePath);
		if (!f.exists())
		{
			f.mkdirs();
		}
		
		// Example: filename "report" with filetype "pdf" gives tmpPath + "report.pdf"; an empty or
		// null type adds no dot.
		filepath = tmpPath + filename + (TextUtils.isEmpty(filetype) ? "" : "." + filetype);
		
		file = new File(filepath);
		
		// This is null when no record is stored yet; the worker reloads or creates it before use.
		info = (new Dao(context)).getInfo(userid, fid);
	}
	
	public boolean isdownloading()
	{
		return state == DOWNLOADING;
	}
	
	public String getFileName() 
	{
		return file.getName();
	}
	
	/**
	 * Runs on the worker thread before any bytes are read, so that info matches the stored record.
	 */
	private void initDownloaderInfor() 
	{
		if(isFirst())
		{
			// fileSize is still unset here, so the record is saved with a provisional range. After
			// init() reads the size, the end is corrected; for example, a Content-Length of 1000
			// gives endPos 999.
			info = new DownloadInfo(0, fileSize - 1, 0, urlString, userid, file.getName(), fid);
			(new Dao(context)).saveInfo(info);
			init();
			info.setEndPos(fileSize - 1);
			(new Dao(context)).updateInfo(info);
		} 
		else
		{
			// Reloads the stored record, which may carry progress from an earlier paused run.
			info = (new Dao(context)).getInfo(userid, fid);
		}
	}
	
    //设置一些基本的信息
    private void init() 
    {
    	// Makes sure the local file exists, then asks the server for its size with a GET that
    	// carries the saved cookies. If the size is zero or less, the record and file are removed.
    	// Otherwise the file is sized to full length and the listing screens are told. Any
    	// exception removes the record, the file, the notification and the queued download, and
    	// broadcasts a toast text.
    	try 
        {	
    		File file_download = new File(filepath);
    		if(!file_download.exists())
    		{
    			file_download.createNewFile();
    		}
            
    		BasicHttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
    		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
    		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    		HttpGet httpGetRequest = new HttpGet(cn.jaldavel.android.util.http.HttpConnectionBase.serverUrl(urlString));
    		
    		String cookieContent = 	FileUtil.read(CommonSource.COOKIE_FILEPATH);
            CookieStore cookieStore = new BasicCookieStore();
            if(cookieContent != null && cookieContent.length() > 0)
            {
    	        // The cookie file holds pairs joined by ';', each split at its first '='. Example:
    	        // "a=1;b=2" gives cookies a=1 and b=2, and a value keeps any later '='.
    	        String[] cookies = cookieContent.split(";");
    	        for(String str:cookies)
    	        {
    	            int s = str.indexOf("=");
    	            String key = str.substring(0,s);
    	            String value = str.substring(s+1);
    	            BasicClientCookie cookie = new BasicClientCookie(key, value);
    	            cookie.setDomain(".workspace.example");
    	            cookie.setPath("");
    	            cookieStore.addCookie(cookie);
    	        }
            }
            
            httpClient.setCookieStore(cookieStore);
    		HttpResponse httpResponse = httpClient.execute(httpGetRequest);
    		// Only the response headers are used; the body is never read before the connection
    		// manager shuts down.
    		httpClient.getConnectionManager().shutdown();
    		// If the header is missing, getFirstHeader returns null, and the resulting exception
    		// lands in the catch block below.
    		fileSize = Integer.valueOf(httpResponse.getFirstHeader("Content-Length").getValue());
			
            if(fileSize<=0)
            {
            	(new Dao(context)).delete(userid, fid);
            	file_download.delete();
            }
            else
            {
            	// Sizing the file up front lets the worker seek to any offset inside the range;
            	// "rwd" writes content through to storage on every write.
            	RandomAccessFile raf = new RandomAccessFile(file_download,"rwd");
                try
                {
                	raf.setLength(fileSize);
                }
                finally
                {
                	raf.close();
                }
                
            	// These broadcasts carry no extras; receivers only learn that something changed.
            	Intent intent = new Intent();
				intent.setAction("DocumentListActivity_NotifyChangeBroadcast");
				context.sendBroadcast(intent);
				
        		Intent intent1 = new Intent();
				intent1.setAction("TeamGroupDataActivity_NotifyDocumentChangeBroadcast");
				context.sendBroadcast(intent1);
				
				Intent intent2 = new Intent();
				intent2.setAction("SamenameFileActivity_NotifyChangeBroadcast");
				context.sendBroadcast(intent2);
				
        		Intent intent3 = new Intent();
				intent3.setAction("ChatActivity_FileDownloadStatusReceiver");
				context.sendBroadcast(intent3);
				
        		Intent intent4 = new Intent();
				intent4.setAction("EventInfoActivity_FileDownloadStatusReceiver");
				context.sendBroadcast(intent4);
				
        		Intent intent5 = new Intent();
				intent5.setAction("TaskInfoActivity_FileDownloadStatusReceiver");
				context.sendBroadcast(intent5);
				
            }
		} 
    	catch (Exception e) 
    	{
    		(new Dao(context)).delete(userid, fid);
    		new File(filepath).delete();
    		
    		LogUtil.i("init=>" + e.toString());
			
			Intent intent = new Intent();
            intent.setAction("MainActivity_ToastReceiver");
            intent.putExtra("text", "初始化失败，请检查网络设置。");
            context.sendBroadcast(intent);
            
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the download notification, because this download will not continue.
			manager.cancel(DownloadServiceManager.NOTIFICATION_ID);
			
			DownloadServiceManager.getInstance(context).removeDownload(
					fid);
		}
    }

    private boolean isFirst() 
    {
    	// Also used after init() in run(), to see whether init() removed the record.
    	return (new Dao(context)).hasNoInfo(userid, fid);
	}

	public void download() 
    {
		// Each call starts a new thread; run() returns at once if this downloader is already
		// DOWNLOADING.
		new MyThread().start();  
    }
	
	public void pause()
	{
		// The worker checks this after writing and storing each chunk, so it stops after at most
		// one more 4096-byte read; the stored size lets the next download() resume.
		state = PAUSE;
	}
	
	public void finish()
	{
		state = FINISH;
	}
	
	public DownloadInfo getDownloadInfo()
	{
		return info;
	}
	
	public void delete()
	{
		(new Dao(context)).delete(userid, fid);
	}
	
	public int getStatus()
	{
		return state;
	}
	
	public void setStatus(int status)
	{
		state = status;
	}
	
	public void reset()
	{
		state = INIT;
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
    
    @SuppressWarnings("deprecation")
	public class MyThread extends Thread
    {
    	/**
    	 * Copies of the record's range, progress and URL, read once at the start of run().
    	 */
    	private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		
		@Override 
		public void run()
    	{ 
			initDownloaderInfor();
			
			// Returns when there is no record (none stored, or init() failed and removed it) or this
			// downloader is already running.
			if(info == null || isFirst() || state == DOWNLOADING)
			{
				return;
			}
			else
			{
				state = DOWNLOADING;
			}
			
			startPos = info.getStartPos();
	    	
			endPos = info.getEndPos();
	    	
			compeleteSize = info.getCompeleteSize();
	    	
			urlstr = info.getUrl();
			
			// First message, sent before any bytes arrive, so the handler can show the download as
			// started.
			if(mHandler != null)
			{
				Message msg = Message.obtain();
			    msg.obj = fid;
			    mHandler.sendMessage(msg);
			}
	        
			URL url = null;
			HttpURLConnection http = null; 
			RandomAccessFile raf = null;
			InputStream is = null; 
	        try
	        {  
	        	url = new URL(cn.jaldavel.android.util.http.HttpConnectionBase.serverUrl(urlstr));
	            http = (HttpURLConnection) url.openConnection();  
	            http.setRequestProperty("Cookie", FileUtil.read(CommonSource.COOKIE_FILEPATH));
	            // Only a connect timeout is set here.
	            http.setConnectTimeout(5 * 1000);  
	            http.setRequestMethod("GET");  
	            // resume from where the previous download stopped
	            http.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);  
	            
	            raf=new RandomAccessFile(filepath, "rwd"); 
	            // Example: startPos 0, compeleteSize 4096, endPos 9999 sends Range
	            // bytes=4096-9999, and writing resumes at offset 4096.
	            raf.seek(startPos + compeleteSize);  
		        is = http.getInputStream();  
		        byte[] buf = new byte[4096];  
		        int len = -1;  
		        while ((len = is.read(buf)) != -1)
	            {  
		        	raf.write(buf, 0, len);  
		        	compeleteSize += len;   
		        	// Progress is stored after every chunk, so a later run resumes from the last
		        	// written byte.
		        	info.setCompeleteSize(compeleteSize);
		        	(new Dao(context)).updateInfo(info);
		        	if(mHandler != null)
		        	{
		        		// Example: 2500 bytes done with endPos 9999 gives 2500*100/10000 = 25. The
		        		// 100L keeps the product in long arithmetic.
		        		int temp = (int) (info.getCompeleteSize() * 100L / (info.getEndPos() + 1));
		        		if(temp > completePercent)
		        		{
		        			completePercent = temp;
		        			Message msg = Message.obtain();
				        	msg.obj = fid;
					        mHandler.sendMessage(msg);
		        		}
		        	}
		        	if(state == PAUSE)
		        	{
		        		if(mHandler != null)
				        {
					        Message msg = Message.obtain();
				        	msg.obj = fid;
					        mHandler.sendMessage(msg);
				        }
		        		// Returns without finishing; the finally block still closes the stream,
		        		// file and connection.
		        		return;
		        	}
	            }  
		        
		        // With endPos = fileSize - 1, this holds once every byte has arrived. A short
		        // stream leaves the record in place and the download paused.
		        if (compeleteSize == endPos + 1)
	            {
	    	        state = FINISH;
	    	        LogUtil.i("state = FINISH");
					// The finished file moves from the temp tree to the matching /file/ path
					// prepared in the constructor, before the list and the broadcasts' receivers
					// are told, so that they find it there.
					FileUtil.moveRandomAccessFile(filepath, filepath.replace("/temp/", "/file/"));
	                if(mHandler != null)
	    	        {
	    	        	Message msg = Message.obtain();
	    	        	msg.obj = fid;
	    		        mHandler.sendMessage(msg);
	    	        }
	    	        (new Dao(context)).delete(User.getInstance().getId(), fid);
	    	        
	    	        Intent intent = new Intent();
				    intent.setAction("DocumentListActivity_NotifyChangeBroadcast");
				    context.sendBroadcast(intent);
					
	        		Intent intent1 = new Intent();
					intent1.setAction("TeamGroupDataActivity_NotifyDocumentChangeBroadcast");
					context.sendBroadcast(intent1);
					
					Intent intent2 = new Intent();
					intent2.setAction("SamenameFileActivity_NotifyChangeBroadcast");
					context.sendBroadcast(intent2);
					
				    Intent intent3 = new Intent();
				    intent3.setAction("ChatActivity_FileDownloadStatusReceiver");
				    context.sendBroadcast(intent3);
					
	        		Intent intent4 = new Intent();
					intent4.setAction("EventInfoActivity_FileDownloadStatusReceiver");
					context.sendBroadcast(intent4);
					
	        		Intent intent5 = new Intent();
					intent5.setAction("TaskInfoActivity_FileDownloadStatusReceiver");
					context.sendBroadcast(intent5);
					
	        		// The notification is cancelled only once the manager has no downloads left.
	        		DownloadServiceManager.getInstance(context).removeDownload(info.getFileid());
	        		
	        		if(DownloadServiceManager.getInstance(context).getDownloadCount() == 0)
	        		{
	        			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        			manager.cancel(DownloadServiceManager.NOTIFICATION_ID);
	        		}
	              
	            }
		        else
		        {
		        	state = PAUSE;
		        }

	        }
	        catch (FileNotFoundException e) 
	        {
	        	// This is thrown when the local file cannot be opened, or by getInputStream for a
	        	// not-found response. The record and partial file are dropped and state goes back
	        	// to INIT, so a later run starts over.
	        	LogUtil.i("FileNotFoundException e");
	        	
	        	(new Dao(context)).delete(userid, fid);
	    		new File(filepath).delete();
	    		state = INIT;
	        } 
	        catch (ConnectException e) 
	        {
	        	// Here and in the next three catches, a network failure keeps the record and the
	        	// partial file. It broadcasts a toast text, notifies the handler and pauses, so
	        	// the download can resume later.
	        	Intent intent = new Intent();
	            intent.setAction("MainActivity_ToastReceiver");
	            intent.putExtra("text", "下载失败，请检查网络设置。");
	            context.sendBroadcast(intent);
	            
	            if(mHandler != null)
		        {
			        Message msg = Message.obtain();
		        	msg.obj = fid;
			        mHandler.sendMessage(msg);
		        }
	            
	        	state = PAUSE;
	        } 
	        catch (SocketException e) 
	        {
	        	Intent intent = new Intent();
	            intent.setAction("MainActivity_ToastReceiver");
	            intent.putExtra("text", "下载失败，请检查网络设置。");
	            context.sendBroadcast(intent);
	            
	            if(mHandler != null)
		        {
			        Message msg = Message.obtain();
		        	msg.obj = fid;
			        mHandler.sendMessage(msg);
		        }
	            
        		state = PAUSE;
	        }
	        catch (SSLException e) 
	        {
	        	Intent intent = new Intent();
	            intent.setAction("MainActivity_ToastReceiver");
	            intent.putExtra("text", "下载失败，请检查网络设置。");
	            context.sendBroadcast(intent);
	            
	            if(mHandler != null)
		        {
			        Message msg = Message.obtain();
		        	msg.obj = fid;
			        mHandler.sendMessage(msg);
		        }
	            
        		state = PAUSE;
	        }
	        //找不到ip或域名
	        catch (UnknownHostException e) 
	        {
	        	Intent intent = new Intent();
	            intent.setAction("MainActivity_ToastReceiver");
	            intent.putExtra("text", "下载失败，请检查网络设置。");
	            context.sendBroadcast(intent);
	        	
	        	if(mHandler != null)
		        {
			        Message msg = Message.obtain();
		        	msg.obj = fid;
			        mHandler.sendMessage(msg);
		        }
	        	
	        	state = PAUSE;
	        }
	        catch (Exception e) 
	        {	
	        	// Other failures are only logged and paused, with no toast and no handler message.
	        	LogUtil.i("run()=" + e.toString());
	        	state = PAUSE;
	        }
	        finally 
	        {
	            // Failures while closing are ignored, so they cannot hide the outcome set above.
	            try
	            {  
	                if (is != null)  
	                	is.close();  
	    	        if (raf != null)
	    	        	raf.close();  
	    	        if(http != null)
	    	        	http.disconnect();
	            }
	            catch (Exception e) 
	            {} 
	        } 
    	}   
    }
  
}
