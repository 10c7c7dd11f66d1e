/*
 * Stand-in for the video SDK's recorded-lesson downloader, which no registry serves. It copies a
 * recording from the download address, the system property vod.download.address (a file: or
 * loopback http: address on this machine), followed by its vodId, into the download folder, one
 * download at a time, and reports to its listener on the main thread.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class VodDownLoader
{
	public interface OnDownloadListener
	{
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int pos);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int error);
	}

	public static final String ADDRESS = "vod.download.address";

	private static VodDownLoader vodDownLoader;

	private final List<VodDownLoadEntity> downloadList = new ArrayList<VodDownLoadEntity>();
	private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<VodDownLoadEntity>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile OnDownloadListener listener;
	private Handler handler;
	private File folder;
	private boolean autoDownloadNext;
	/** The download being copied; another object once it is stopped, deleted or released. */
	private Job current;

	private class Job implements Runnable
	{
		final VodDownLoadEntity entity;
		final String url;
		final File file;

		Job(VodDownLoadEntity entity)
		{
			this.entity = entity;
			url = System.getProperty(ADDRESS) + entity.downLoadId;
			file = new File(folder, entity.downLoadId);
		}

		public void run()
		{
			String id = entity.downLoadId;
			if (!setStatus(this, VodDownLoadStatus.BEGIN))
			{
				return;
			}
			report(l -> l.onDLPrepare(id));
			boolean copied = false;
			try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file))
			{
				if (setStatus(this, VodDownLoadStatus.START))
				{
					report(l -> l.onDLStart(id));
				}
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (isCurrent(this) && (n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
					if (percent != entity.nPercent)
					{
						entity.nPercent = percent;
						report(l -> l.onDLPosition(id, percent));
					}
				}
				copied = true;
			}
			catch (IOException e)
			{
			}
			end(this, copied);
		}
	}

	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String folder)
	{
		if (vodDownLoader == null)
		{
			vodDownLoader = new VodDownLoader();
		}
		synchronized (vodDownLoader)
		{
			vodDownLoader.listener = listener;
			vodDownLoader.handler = new Handler(context.getMainLooper());
			vodDownLoader.folder = folder == null ? new File(context.getFilesDir(), "vod") : new File(folder);
		}
		return vodDownLoader;
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext)
	{
		this.autoDownloadNext = autoDownloadNext;
	}

	/**
	 * 0 when queued; 1 when already downloading or waiting; 3 when the folder can't be written; 4
	 * when the recording doesn't exist; 5 for an empty id; 6 when no download address is set.
	 */
	public synchronized int download(String vodId)
	{
		if (vodId == null || vodId.isEmpty())
		{
			return 5;
		}
		String address = System.getProperty(ADDRESS);
		if (address == null || address.isEmpty())
		{
			return 6;
		}
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && (waiting.contains(entity) || running(entity)))
		{
			return 1;
		}
		folder.mkdirs();
		if (!folder.isDirectory() || !folder.canWrite())
		{
			return 3;
		}
		long length;
		try
		{
			URLConnection connection = new URL(address + vodId).openConnection();
			length = connection.getContentLengthLong();
			connection.getInputStream().close();
		}
		catch (IOException e)
		{
			return 4;
		}
		if (entity == null)
		{
			entity = new VodDownLoadEntity(vodId);
			downloadList.add(entity);
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entity.nPercent = 0;
		entity.nLength = length;
		waiting.add(entity);
		if (current == null)
		{
			next();
		}
		return 0;
	}

	public synchronized void stop(String vodId)
	{
		VodDownLoadEntity entity = find(vodId);
		boolean running = running(entity);
		if (running || waiting.remove(entity))
		{
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			report(l -> l.onDLStop(vodId));
		}
		if (running)
		{
			current = null;
			startNext();
		}
	}

	/** Drops the recordings from the list and deletes their files. */
	public synchronized void delete(List<String> vodIds)
	{
		for (String vodId : vodIds)
		{
			VodDownLoadEntity entity = find(vodId);
			if (entity == null)
			{
				continue;
			}
			waiting.remove(entity);
			downloadList.remove(entity);
			new File(folder, vodId).delete();
			if (running(entity))
			{
				current = null;
				startNext();
			}
		}
	}

	public synchronized List<VodDownLoadEntity> getDownloadList()
	{
		return new ArrayList<VodDownLoadEntity>(downloadList);
	}

	/** Ends the copying and the queue; the list keeps each status, so a later download starts it again. */
	public synchronized void release()
	{
		current = null;
		waiting.clear();
		listener = null;
	}

	private VodDownLoadEntity find(String vodId)
	{
		for (VodDownLoadEntity entity : downloadList)
		{
			if (entity.downLoadId.equals(vodId))
			{
				return entity;
			}
		}
		return null;
	}

	private boolean running(VodDownLoadEntity entity)
	{
		return current != null && current.entity == entity;
	}

	private void next()
	{
		VodDownLoadEntity entity = waiting.poll();
		if (entity != null)
		{
			current = new Job(entity);
			worker.execute(current);
		}
	}

	private void startNext()
	{
		if (autoDownloadNext)
		{
			next();
		}
	}

	private synchronized boolean isCurrent(Job job)
	{
		return current == job;
	}

	private synchronized boolean setStatus(Job job, VodDownLoadStatus status)
	{
		if (current == job)
		{
			job.entity.nStatus = status.getStatus();
		}
		return current == job;
	}

	private synchronized void end(Job job, boolean copied)
	{
		if (current != job)
		{
			if (!downloadList.contains(job.entity))
			{
				job.file.delete();
			}
			return;
		}
		String id = job.entity.downLoadId;
		if (copied)
		{
			job.entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
			job.entity.nPercent = 100;
			job.entity.nLength = job.file.length();
			report(l -> l.onDLFinish(id, job.file.getAbsolutePath()));
		}
		else
		{
			job.entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
			report(l -> l.onDLError(id, 4));
		}
		current = null;
		startNext();
	}

	private void report(Consumer<OnDownloadListener> call)
	{
		handler.post(() -> {
			OnDownloadListener l = listener;
			if (l != null)
			{
				call.accept(l);
			}
		});
	}
}
