/*
 * Downloads one file per queued request on the IntentService worker thread, and reports each stage
 * as a local broadcast that carries the request's extras. onStartCommand compares each cancel with
 * the running download's URI and timestamp in the volatile fields. It then either sets the
 * cancelled flags or parks the cancel in queuedCancels. onHandleIntent consults the parked cancels
 * first, then calls downloadFile, which holds a Wi-Fi lock, opens the connection through
 * HttpDownloadHelper and streams into the target file with a fresh ProgressListener.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Intents are queued and downloaded one at a time on the worker thread. Cancel intents are acted
 * on in onStartCommand on the main thread, so they can reach a download already running; a cancel
 * of a queued download is kept until its turn.
 */
public class FileDownloader extends IntentService {

	/**
	 * URI and timestamp of the download the worker is running; read on the main thread by
	 * onStartCommand to match cancels.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; reset at the start of each download and read after
	 * it to choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/** Cancels of downloads still queued, by URI, with their timestamps; checked when their turn comes. */
	private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Listener of the current download, replaced for each download; onStartCommand and onDestroy
	 * flag it from the main thread.
	 */
	volatile ProgressListener listener;
	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;
	
    public static final String ACTION_CANCEL = 
    		"com.ixlerel.dev863890.app957254.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = 
    		"com.ixlerel.dev863890.app957254.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = 
    		"com.ixlerel.dev863890.app957254.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = 
    		"com.ixlerel.dev863890.app957254.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE =
    		"com.ixlerel.dev863890.app957254.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = 
    		"com.ixlerel.dev863890.app957254.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = 
			"com.ixlerel.dev863890.app957254.extra.TIMESTAMP";
    
    public static final String ACTION_DOWNLOADING = 
    		"com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS = 
			"com.ixlerel.dev863890.app957254.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = 
    		"com.ixlerel.dev863890.app957254.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = 
    		"com.ixlerel.dev863890.app957254.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = 
    		"com.ixlerel.dev863890.app957254.FileDownloader.broadcast.ERROR";
    
    public static final String EXTRA_PROGRESS_BYTES = 
    		"com.ixlerel.dev863890.app957254.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = 
    		"com.ixlerel.dev863890.app957254.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = 
    		"com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE";
	
    public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					boolean ok = true;
					// A timestamp of 0 means unknown and turns the age check off.
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// ignore cancel requests older than the current download
					if (timestamp != 0 && this.timestamp != 0 && 
							timestamp < this.timestamp) {
						ok = false;
					}
					// A null URI cancels whatever is running and an empty one is dropped. Example:
					// with the running download stamped 200, a cancel for the same URI stamped 150
					// fails ok and is parked instead, so it can only skip a later request of that
					// URI stamped 150 or less.
					if (fromUri == null || (fromUri.length() > 0 
							&& fromUri.equals(this.fromUri) && ok)) {
						cancelled = true;
						if (listener != null)
							listener.cancelled = true;
					} else if (fromUri.length() > 0)
						queuedCancels.put(fromUri, timestamp);
				}
			}
		}
		// Every intent, cancels included, is still queued; onHandleIntent skips the cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Clears a cancel left over from the previous download.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A cancel that came while this download was queued, and is not older than it, skips it.
		Long cancelledAt = queuedCancels.remove(fromUri);
		// Example: a parked cancel stamped 500 skips a request stamped 400, while one stamped 300
		// lets it run; remove drops the entry in both cases.
		if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacFilters = 
				intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, 
					unacFilters, overwrite, intent);
			// Checked before the file so that a download stopped midway reports CANCELLED even
			// when downloadFile returned a File.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			// A null file means an ERROR broadcast was already sent.
			if (file != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					if (bundle != null)
						broadcastIntent.putExtras(bundle);
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters),
					intent);
		}
	}
	
	/**
	 * Returns the target file, or null after broadcasting an error for an IOException. A directory
	 * target gets a name guessed from the URL, and a failed guess throws IllegalArgumentException,
	 * which is not caught here. With overwrite false and the file present, it returns at once
	 * without network access, and the caller reports DOWNLOADED.
	 */
	private File downloadFile(String fromUrl, String toPath, 
			String acceptHeader, Collection<String> unacFilters, 
			boolean overwrite, Intent sourceIntent) {
		if (fromUrl == null || toPath == null)
            return null;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUrl, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		if (!overwrite && toFile.exists()) return toFile;
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// Not reference counted, so the single release in finally frees it.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			String toDestination = toFile.getAbsolutePath();
			Intent progressIntent = new Intent();
			progressIntent.setAction(ACTION_DOWNLOADING);
			progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null) {
				Bundle bundle = sourceIntent.getExtras();
				if (bundle != null)
					progressIntent.putExtras(bundle);
			}
			progressIntent.putExtra(EXTRA_FROM_URI, fromUrl);
			progressIntent.putExtra(EXTRA_TO_PATH, toDestination);
			broadcaster.sendBroadcast(progressIntent);
			// A fresh listener per download; cancel requests and onDestroy flag this instance, and a
			// cancel that came before it was made is carried over.
			listener = new ProgressListener(fromUrl, new Intent(sourceIntent));
			// Covers a cancel that arrived after cancelled was reset but before this listener
			// existed, when only the service field could be set.
			if (cancelled) listener.cancelled = true;
			HttpURLConnection urlConnection = HttpDownloadHelper.openConnection(
                   fromUrl, acceptHeader, null, 
                   30000,
                   60000);
			if (urlConnection != null) {
				if (unacFilters == null
						|| !HttpDownloadHelper.isUnacceptableContentType(
								urlConnection, unacFilters)) {
					HttpDownloadHelper.download(urlConnection, toFile, listener);
				} else
					throw new FileNotFoundException("Unacceptable content-type.");
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUrl, e.getMessage(), sourceIntent);
		} finally {
			if (lock != null && lock.isHeld())
				lock.release();
		}
		return null;
	}

	/**
	 * Per-download callback handed to HttpDownloadHelper; cancelled is written on the main thread
	 * and read on the worker thread, hence volatile.
	 */
	final class ProgressListener implements HttpDownloadHelper.ProgressCallback {
	
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		
		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.originalIntent = intent;
		}
		
		@Override
		public final int getBufferSize() {
			// Five percent of the total size, but never under 2 MiB: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 gives 500,000, raised to 2,097,152. Before setTotalBytes
			// the total is 0, so 2 MiB is used.
			int bufferSize = (int) (totalBytes * 0.05);
	        return Math.max(bufferSize, 2 * 1024 * 1024);
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Sends no progress broadcast once cancelled, and hands the flag back to the caller on
			// every call.
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, 
						originalIntent);
			return cancelled;
		}
	}
	
	/**
	 * The broadcast helpers copy the request's extras first, then overwrite the URI and their own
	 * fields, so receivers can match each broadcast to its request.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle bundle = originalIntent.getExtras();
			if (bundle != null)
				intent.putExtras(bundle);
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastProgress(String fromUri, long progressBytes, 
			long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle bundle = originalIntent.getExtras();
			if (bundle != null)
				intent.putExtras(bundle);
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String message, 
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle bundle = originalIntent.getExtras();
			if (bundle != null)
				intent.putExtras(bundle);
		}
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}
}
