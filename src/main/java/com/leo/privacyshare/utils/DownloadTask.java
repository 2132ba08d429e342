/*
 * Downloads one URL to a local file and can resume after interruption. start() builds a GET
 * request and a worker thread that writes the body into a ".leodl" part file in 64 KiB blocks.
 * After each block it saves a JSON ".leodl.cfg" sidecar with the progress and the CRC32 of that
 * block, and on success it renames the part file to the target. A Handler tick runs every second
 * on the thread that created the task. The tick counts elapsed seconds, watches for stalls or
 * early thread exits, restarts the request up to 30 times, and notifies the listener.
 */
package com.leo.privacyshare.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import com.leo.network.ServerSetting;

public class DownloadTask 
{
	private static final String TAG = DownloadTask.class.getSimpleName();
	
	/**
	 * NONE after creation or reset, DOWNLOADING from start, STOPPED from stop, COMPLETED when the
	 * tick finds all bytes written after the thread ends, and ERROR once the retries are used up.
	 */
	public enum DownloadState 
	{
		NONE,
		STOPPED,
		DOWNLOADING,
		COMPLETED,
		ERROR,
	}
	
	public static interface DownloadListener
	{
		/**
		 * Runs on the download thread; downloaded counts only bytes already written to the part
		 * file, so it advances in 64 KiB steps except for the final short block.
		 */
		void onProgress(long downloaded, long filesize);
		
		/**
		 * Invoked by every tick on the handler's thread, once a second, whether or not the state
		 * actually changed.
		 */
		void onStateChanged(DownloadTask task);
	}
	
	private DownloadState state = DownloadState.NONE;
	private String url = "";
	private String filePath = "";
	private String referer = "";
	/**
	 * Bytes committed to the part file; this is also the resume offset sent in the Range header.
	 */
	private long downloaded = 0;
	/**
	 * Total length, taken from the first response or from the cfg file; zero means not yet known.
	 */
	private long fileSize = 0;
	private long elapsed = 0;
	/**
	 * CRC32 of the most recently written full block, which loadResumeInfo checks against the part
	 * file.
	 */
	private long crc = 0;
	private String userAgent = "";
	//成员变量
	private DownloadThread downloadThread = null;
	private HttpClient httpClient = null;
	private HttpGet request = null;
	private DownloadListener listener = null;
	/**
	 * Counts restarts; the worker sets it straight to 30 for responses that cannot be retried, so
	 * the next retryOrFail goes to ERROR.
	 */
	private int retryCount = 0;
	
	/**
	 * Bytes received, including bytes buffered but not yet written; the tick samples it to detect
	 * stalls.
	 */
	private long currentPosition = 0;
	/**
	 * Created without an explicit Looper, so the constructing thread must have one; every tick
	 * runs there.
	 */
	private Handler handler = new Handler();
	private Runnable tickRunnable = new Runnable() 
	{
        public void run() {
        	// Rescheduled before any other work so that stopRequest, called from retryOrFail or
        	// markCompleted, can cancel this pending post; otherwise ticking continues.
        	handler.postDelayed(this, 1000);
            ++elapsed;
            if(downloadThread.isAlive())
            {
            	if (currentPosition >= 0)
            	{
            		progressHistory.add(currentPosition);
            	}
            	// After the add the list holds 31 samples; dropping the oldest leaves 30, and if
            	// the newest equals the oldest, no bytes arrived in roughly 30 seconds and the
            	// request is restarted.
            	if (progressHistory.size() > 30)
                {
                    progressHistory.remove(0);
                    if(progressHistory.get(progressHistory.size()-1).equals(progressHistory.get(0)))
                    {
                    	retryOrFail();
                    }
                }
            }
            else if(downloaded > 0 && downloaded == fileSize)
            {
            	markCompleted();
            }
            else 
            {
            	retryOrFail();
            }
            notifyListener();
        }
    };
	
	private ArrayList<Long> progressHistory;
	/**
	 * Private; instances come from create, which joins the directory and the file name into the
	 * target path.
	 */
	private DownloadTask(String url, String filePath)
	{
		httpClient = new DefaultHttpClient();
		progressHistory = new ArrayList<Long>();
		this.url = url;
		this.filePath = filePath;
	}
	
	public static DownloadTask create(String url, String filePath, String fileName)
	{
		DownloadTask temp = new DownloadTask(url, new File(filePath, fileName).getAbsolutePath());
		return temp;
	}
	
	public final void setListener(DownloadListener listener)
	{
		this.listener = listener;
	}
	
	public final DownloadState getState()
	{
		return state;
	}
	
	public final String getUrl()
	{
		return url;
	}
	
	public final String getFilePath()
	{
		return filePath;
	}
	
	public final long getDownloaded()
	{
		return downloaded;
	}
	
	public final long getFileSize()
	{
		return fileSize;
	}
	
	/**
	 * request doubles as the running flag, so this does nothing while a download is active. The
	 * progress cleared here is refilled from the cfg file by the worker, so a restart resumes
	 * rather than starting over.
	 */
	public final void start()
	{
		if(request == null)
		{
			resetProgress();
			state = DownloadState.DOWNLOADING;
			// The URL goes through ServerSetting.rewrite before the request is built.
			request = new HttpGet(ServerSetting.rewrite(url));
			downloadThread = new DownloadThread();
			downloadThread.start();
			// A delay of 0 makes the first tick run as soon as the handler's queue reaches it.
			handler.postDelayed(tickRunnable, 0);//start ticking
		}
	}
	
	/**
	 * Leaves the part and cfg files in place, so a later start can resume; reset deletes them
	 * instead.
	 */
	public final void stop()
	{
		stopRequest();
		state = DownloadState.STOPPED;
		retryCount = 0;
	}
	
	public final void reset()
	{
		stopRequest();
		state = DownloadState.NONE;
		deleteConfigFiles();
	}
	
	/**
	 * The order matters. Ticks are cancelled first, then the HTTP request is aborted so a blocking
	 * read fails, then the thread is interrupted and joined. The join blocks the caller, including
	 * the handler thread when called from a tick. Clearing request is what lets start run again.
	 * With no active request this is a no-op.
	 */
	public final void stopRequest()
	{
		if(request != null)
		{
			handler.removeCallbacks(tickRunnable);//pause ticking
			try {
				request.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
			downloadThread.interrupt();
			try {
				downloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			request = null;
		}
	}
	
	/**
	 * Removes only the sidecar and the part file, never a finished target; delete failures are
	 * just logged.
	 */
	private void deleteConfigFiles()
	{
		File cfgFile = new File(filePath + ".leodl.cfg");
    	File resFile = new File(filePath + ".leodl");
    	boolean result = cfgFile.delete();
    	if(!result)
    	{
    		Log.e(TAG, "delete cfg failed");
    	}
    	result = resFile.delete();
    	if(!result)
    	{
    		Log.e(TAG, "delete leodl failed");
    	}
	}
	
	private void resetProgress()
	{
		currentPosition = 0;
		downloaded = 0;
		fileSize = 0;
		elapsed = 0;
		crc = 0;
		progressHistory.clear();
	}
	
	/**
	 * 30 restarts are allowed (counts 0 to 29). Each one drops the request and starts a fresh one
	 * that resumes from the cfg file. On the next failure the task stops in ERROR and the counter
	 * is cleared.
	 */
	private void retryOrFail()
	{
		if (retryCount < 30)
		{
			retryCount++;
            stopRequest();
            start();
		} 
		else 
		{
			stopRequest();
			state = DownloadState.ERROR;
			retryCount = 0;
		}
	}
	
	private void markCompleted()
	{
		stopRequest();
		state = DownloadState.COMPLETED;
		retryCount = 0;
	}
	
	private void notifyListener()
	{
		if(listener != null)
		{
			listener.onStateChanged(this);
		}
	}
	
	/**
	 * Runs on the worker before the request is sent, and only when both sidecar files exist. A cfg
	 * file larger than 32 KiB is rejected. The stored url must match, the part file must hold at
	 * least downloaded bytes, and the crcsize bytes ending at downloaded must match the stored
	 * CRC. For example, downloaded 196608 with crcsize 65536 checks bytes 131072 to 196607. Any
	 * failure, including a missing JSON key, resets progress and deletes both files, so the
	 * download restarts from zero.
	 */
	private void loadResumeInfo()
	{
		File cfgFile = new File(filePath + ".leodl.cfg");
    	File resFile = new File(filePath + ".leodl");
    	RandomAccessFile cfgStream = null;
    	RandomAccessFile resStream = null;
    	try 
    	{
			if (cfgFile.exists() && resFile.exists())
			{
				cfgStream = new RandomAccessFile(cfgFile, "r");
				long fileSize = cfgStream.length();
				if (fileSize > 1024 * 32)
				{
					throw new IOException("cfg file size error");
				}
				else 
				{
					byte[] data = new byte[(int)fileSize];
					cfgStream.read(data);
					String jsonString = EncodingUtils.getString(data, "UTF-8");
					JSONObject jsonRoot = new JSONObject(jsonString);
					JSONObject jsonTaskinfo = jsonRoot.getJSONObject("taskinfo");
					String url = jsonTaskinfo.getString("url");
					if(!this.url.equals(url))
					{
						throw new IOException("url error");
					}
					this.downloaded = jsonTaskinfo.getLong("downloaded");
					this.fileSize = jsonTaskinfo.getLong("filesize");
					this.elapsed = jsonTaskinfo.getLong("elapsed");
					this.crc = jsonTaskinfo.getLong("crc");
					int crcsize = jsonTaskinfo.getInt("crcsize");
					
					resStream = new RandomAccessFile(resFile, "r");
					if(resStream.length() < downloaded)
					{
						Log.e(TAG, "file size: " + Long.toString(resStream.length()));
						Log.e(TAG, "downloaded: " + Long.toString(downloaded));
						throw new IOException("file size < downloaded");
					}
					resStream.seek(downloaded - crcsize);
					byte[] magicBlock = new byte[crcsize];
					resStream.read(magicBlock);
				    CRC32 crc32 = new CRC32();
				    crc32.update(magicBlock);
				    if(this.crc != crc32.getValue())
				    {
				    	throw new IOException("crc error");
				    }
				}
			}
		} 
    	catch (Exception e) 
    	{
    		resetProgress();
    		deleteConfigFiles();
    		Log.e(TAG, e.getMessage());
			e.printStackTrace();
		} 
    	finally 
    	{
			if(cfgStream != null)
			{
				try {
					cfgStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(resStream != null)
			{
				try {
					resStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Called after every full block; crcsize is written as 64 KiB to match the block size used by
	 * the worker. Errors are only printed.
	 */
	private void saveResumeInfo()
	{
		FileOutputStream cfgStream = null;
		File cfgFile = new File(filePath + ".leodl.cfg");
		try
        {
        	JSONObject jsonRoot = new JSONObject();
        	JSONObject jsonTaskinfo = new JSONObject();
        	jsonTaskinfo.put("url", url);
        	jsonTaskinfo.put("downloaded", downloaded);
        	jsonTaskinfo.put("filesize", fileSize);
        	jsonTaskinfo.put("elapsed", elapsed);
        	jsonTaskinfo.put("crc", crc);
        	jsonTaskinfo.put("crcsize", 64 * 1024);
        	jsonRoot.put("taskinfo", jsonTaskinfo);
			cfgStream = new FileOutputStream(cfgFile);
			cfgStream.write(jsonRoot.toString().getBytes());
		} 
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally 
        {
        	if(cfgStream != null)
			{
				try {
					cfgStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Worker thread; runDownload is synchronized on this thread object.
	 */
	private final class DownloadThread extends Thread
	{
		public DownloadThread() 
		{
			super();
		}
		
		@Override
		public void run() 
		{
			super.run();
			runDownload();
		}
		
		private synchronized void runDownload()
		{
			InputStream imputStream = null;
	        RandomAccessFile resStream = null;
	        // Creates the target's parent directories if they are missing.
	        File rootpath = new File(filePath);
			if(!rootpath.getParentFile().exists())
			{
				rootpath.getParentFile().mkdirs();
			}
	        File cfgFile = new File(filePath + ".leodl.cfg");
	        
	        File resFile = new File(filePath + ".leodl");
	        try {
				loadResumeInfo();
				// A non-zero value means resume info was accepted, so only the remaining bytes are
				// requested, e.g. "bytes=131072-".
				if(downloaded != 0)
				{
					String partialRequest = downloaded + "-";
					request.setHeader("Range", "bytes=" + partialRequest);
				}
				if(TextUtils.isEmpty(userAgent) == false)
				{
					request.setHeader("User-Agent", userAgent);
				}
				if(TextUtils.isEmpty(referer) == false)
				{
					request.setHeader("Referer", referer);
				}
				request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				request.setHeader("Accept-Language", "en-us,en;q=0.5");
				HttpResponse response = httpClient.execute(request);
				
				int respCode = response.getStatusLine().getStatusCode();
				// 416 means the stored offset lies beyond the server's data; deleting the sidecar
				// files makes the next retry start from zero.
				if(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE == respCode)
				{
					deleteConfigFiles();
					throw new IOException("SC_REQUESTED_RANGE_NOT_SATISFIABLE");
				}
				else if(respCode < HttpStatus.SC_OK || respCode > HttpStatus.SC_MULTI_STATUS)
				{
					retryCount = 30;
					throw new IOException("response code:" + Integer.toString(respCode));
				}
				Header contentLength = response.getFirstHeader("Content-Length");
				if(contentLength == null)
				{
					retryCount = 30;
					throw new IOException("cannot get Content-Length");
				}
				// Content-Length covers only the remaining bytes, so adding downloaded gives the
				// total. For example, a stored size of 1000000 with 131072 downloaded expects
				// 868928. A server that ignores Range and sends the whole file gives a sum that no
				// longer matches, and that case lands in the check below.
				long contentLen = Long.parseLong(contentLength.getValue());
				contentLen += downloaded;
				if(fileSize == 0)
				{
					fileSize = contentLen;
				}
				if(contentLen < 1 || contentLen != fileSize)
				{
					deleteConfigFiles();
					throw new IOException("Content-Length is wrong value");
				}
				
				int crc32BlockSize = 64 * 1024;
				imputStream =  response.getEntity().getContent();
				byte[] magicBlock = new byte[crc32BlockSize];
				
				// Mode "rwd" makes each write reach storage before returning, which keeps the part
				// file in step with the cfg saved after it.
				resStream = new RandomAccessFile(resFile, "rwd");
				currentPosition = downloaded;
				int readed = 0;
				int maxBlockSize = crc32BlockSize - readed;
				// readed is the fill level of magicBlock and maxBlockSize the space left, so a
				// read never runs past the 64 KiB block.
				while (true) 
				{
					int count = imputStream.read(magicBlock, readed, maxBlockSize);
					if(count == -1)
					{
						break;
					}
					// An interrupt during sleep throws InterruptedException and ends the thread
					// through the catch; isInterrupted catches an interrupt that arrived at any
					// other time.
					sleep(1);
					if(this.isInterrupted())
					{
						break;
					}
					currentPosition += count;
					readed += count;
					// A full block is checksummed, written at offset downloaded and persisted in
					// the cfg file. If the thread stops mid-block, the buffered partial bytes are
					// dropped and fetched again on resume.
					if(readed == crc32BlockSize)
					{
						readed = 0;
						CRC32 crc32 = new CRC32();
	                    crc32.update(magicBlock);
	                    crc = crc32.getValue();
	                    resStream.seek(downloaded);
	                    resStream.write(magicBlock);
	                    downloaded += crc32BlockSize;
	                    //save crc
	                    saveResumeInfo();
					}
					else if(downloaded + readed == fileSize)
					{
	                    resStream.seek(downloaded);
	                    resStream.write(magicBlock, 0, readed);
	                    downloaded += readed;
	                    if(listener != null)
						{
							listener.onProgress(downloaded, fileSize);
						}
						break;
					}
					maxBlockSize = crc32BlockSize - readed;
					// notify update progress
					if(listener != null)
					{
						listener.onProgress(downloaded, fileSize);
					}
				}
				// The sidecar is deleted only if the rename succeeds; the COMPLETED state itself
				// is set later by the tick.
				if(downloaded == fileSize)
				{
					if(resFile.renameTo(new File(filePath)))
					{
						boolean result = cfgFile.delete();
                		if(!result)
                		{
                			Log.e(TAG, "complete, delete cfg failed");
                		}
                	}
				}
			} 
	        catch (IOException e) 
	        {
				Log.e(TAG, e.getMessage());
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
	        finally 
	        {
				if(imputStream != null)
				{
					try {
						imputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(resStream != null)
				{
					try {
						resStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
			}
		}
	}
}
