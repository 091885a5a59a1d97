/*
 * Keeps a registry of Downloader objects keyed by UUID, capped at ten entries, behind a lazily
 * created singleton. getInstance also keeps the first non-null Context passed in and uses it for
 * toasts and notifications. Callers add a downloader, then startDownload posts a "new download"
 * notification that opens FileListActivity and calls download() on that entry. pause, pauseAll,
 * removeDownload and clear all work on the same map.
 */
package cn.jaldavel.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.me.FileListActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 下载服务管理类
 */
public class DownloadServiceManager
{
	// 下载任务通知ID
	public static final int				NOTIFICATION_ID		= 10000;

	private HashMap<UUID, Downloader>	map					= new HashMap<UUID, Downloader>();

	private static DownloadServiceManager	manager	= null;

	/**
	 * Later calls to getInstance never replace a Context once one is stored.
	 */
	private static Context				context	= null;

	public static DownloadServiceManager getInstance(Context context)
	{
		if (manager == null)
		{
			manager = new DownloadServiceManager();
		}

		if (DownloadServiceManager.context == null)
		{
			DownloadServiceManager.context = context;
		}

		return manager;
	}

	private DownloadServiceManager()
	{

	}

	public void addDownload(UUID id, Downloader downloader)
	{
		// The cap is checked first, so with ten entries even a duplicate id gets the limit toast.
		if (map.size() >= 10)
		{
			Toast.makeText(context, "目前已有10个下载线程，请稍候再下载。", Toast.LENGTH_LONG).show();
			return;
		}

		if (id != null)
		{
			if (downloader != null)
			{
				// An existing entry is never replaced; the user is only told the download is
				// already running.
				if (map.containsKey(id))
				{
					Toast.makeText(context, "正在下载，请稍候...", Toast.LENGTH_LONG).show();
				}
				else
				{
					map.put(id, downloader);
				}
			}
		}
	}

	public void startDownload(UUID id)
	{
		if (map.containsKey(id))
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The old notification is cancelled and the same id is reused, so the ticker and sound
			// fire again for each new task.
			nm.cancel(NOTIFICATION_ID);
			Notification n = new Notification();

			n.tickerText = "有新的下载任务"; // 提示显示的内容
			n.icon = R.drawable.notification_icon;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND;
			n.defaults |= Notification.DEFAULT_LIGHTS;

			Intent intent = new Intent(context, FileListActivity.class);
			intent.putExtra("isdownloaded", false);
			PendingIntent pDown = PendingIntent.getActivity(context, 0, intent,
					0x08000000);

			n.setLatestEventInfo(context, "有新的下载任务", "点击打开下载列表", pDown);
			nm.notify(NOTIFICATION_ID, n);// 发出通知

			map.get(id).download();
		}
	}

	public boolean contains(UUID id)
	{
		if (map.containsKey(id))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void removeDownload(UUID id)
	{
		if (id != null)
		{
			if (map.containsKey(id))
			{
				// The downloader is told to finish before its entry is dropped from the map.
				map.get(id).finish();
				map.remove(id);
			}
		}
	}

	public int getDownloadCount()
	{
		int count = 0;
		for (Map.Entry<UUID, Downloader> item : map.entrySet())
		{
			// Counts only entries whose Downloader reports status 2, not the size of the map.
			if (item.getValue().getStatus() == 2)
			{
				count++;
			}
		}
		return count;
	}

	public Downloader getDownloader(UUID id)
	{
		if (map.containsKey(id))
		{
			return map.get(id);
		}
		else
		{
			return null;
		}
	}

	public void pause(UUID id)
	{
		if (map.containsKey(id))
		{
			map.get(id).pause();
		}
	}

	public void pauseAll()
	{
		for (Map.Entry<UUID, Downloader> item : map.entrySet())
		{
			item.getValue().pause();
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
	}

	public void clear()
	{
		pauseAll();
		// Every downloader is paused before the entries are dropped.
		map.clear();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
	}
}
