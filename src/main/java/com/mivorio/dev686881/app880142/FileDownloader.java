/*
 * An IntentService that downloads one URI to a file for each start intent, on its worker thread,
 * and reports each stage as a local broadcast carrying that intent's extras. onStartCommand runs
 * on the main thread: it records download intents and handles a cancel at once by setting the
 * shared volatile flags and stopping the service. onHandleIntent then takes the intents in turn,
 * stores the URI and timestamp that cancels are matched against, and calls downloadFile.
 * downloadFile resolves the target file, holds a WiFi lock and runs Downloader.download with a
 * DownloadTask, which broadcasts progress and hands the cancelled flag back on each callback.
 */
package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileDownloader extends IntentService {
	/**
	 * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;
	
	/**
	 * URI and timestamp of the download onHandleIntent last started; onStartCommand reads them
	 * from the main thread to decide whether a cancel targets that download.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	// Download intents that onHandleIntent has not taken yet
	private final CopyOnWriteArrayList<Intent> queued = new CopyOnWriteArrayList<>();
	/**
	 * Assigned in onCreate, which runs before any start intent, so every broadcast method can use
	 * it.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Progress listener for one download, holding a copy of the start intent so that progress
	 * broadcasts carry its extras.
	 */
	private final class DownloadTask implements Downloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		
		volatile boolean cancelled;
		
		DownloadTask(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getChunkSize() {
			// 5% of the total size, but never below 2 MiB (2,097,152 bytes). For example,
			// 100,000,000 bytes gives 5,000,000, while 10,000,000 gives 500,000 and so falls back
			// to 2 MiB, as does a total of 0 before setTotalBytes is called.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress is broadcast only while not cancelled, and each callback returns the flag
			// to Downloader.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}
	
	/**
	 * Assigned on the worker thread before each transfer, so that a cancel or onDestroy can flag
	 * the running download.
	 */
	DownloadTask task;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev686881.app880142.FileDownloader.action.CANCEL")) {
				final String cancelUri = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI");
				
				// A cancel stamped earlier than the running download is ignored, and 0 on either
				// side skips the check. For example, a cancel at 1000 against a download at 1500
				// is rejected, while a cancel at 2000 passes.
				final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev686881.app880142.extra.TIMESTAMP", 0);
				boolean timestampOK = true;
				if (cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp) {
					timestampOK = false;
				}
				
				// A cancel without a URI stops whatever is running, and an empty URI matches
				// nothing. Any other URI must equal the running one, so it also misses when
				// nothing is running.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOK)) {
					cancelled = true;
					if (task != null) {
						task.cancelled = true;
					}
					// onHandleIntent broadcasts CANCELLED once the download returns.
					// Stopping the service also drops any intents still waiting in the queue, so
					// each of those downloads is reported CANCELLED here.
					for (Intent dropped : queued) {
						broadcastCancelled(dropped.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI"), dropped);
					}
					stopSelf();
				}
			}
			else {
				// Recorded so that a later cancel can report this download as CANCELLED before it
				// starts.
				queued.add(intent);
			}
		}
		// The super call queues cancel intents for the worker thread as well, which is why
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Flags the running download so that its next progress callback returns true.
		cancelled = true;
		if (task != null) {
			task.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Removed first, so that a cancel arriving now is not also reported as a dropped intent.
		queued.remove(intent);
		// A cancel was handled in onStartCommand. It is queued only so that its start id is
		// stopped in turn; it is no download.
		if ("com.mivorio.dev686881.app880142.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev686881.app880142.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev686881.app880142.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to overwriting when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.OVERWRITE", true);
		
		if (fromUri != null && toPath != null) {
			final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			
			// Cancellation is reported instead of completion, even when downloadFile returned a
			// file.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}

			// A null result means an IOException, which downloadFile has already broadcast as an
			// error.
			if (toFile != null) {
				broadcastCompletion(fromUri, toFile.getAbsolutePath(), intent);
			}
			
		}
		else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
	
	/**
	 * Returns the target file, or null after an IOException. An existing file is returned without
	 * downloading when overwrite is false, and IllegalArgumentException from the filename check is
	 * not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// For a directory target, the filename is guessed from the URI alone, with no content
			// disposition or MIME type.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		
		// Hold a WiFi lock while the download runs
		WifiManager.WifiLock wifiLock = null;
		
		try {
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block undoes the
				// acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// A lock that cannot be acquired does not stop the download.
					e.printStackTrace();
				}
			}
			
			final String toFilePath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toFilePath, originalIntent);
			
			// Assigned before the transfer starts, so a cancel during the download can reach this
			// task.
			task = new DownloadTask(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, task);
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
			return null;
		}
		finally {
			// Runs on both success and IOException, so the lock is released either way.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return toFile;
	}
	
	/**
	 * Each broadcast starts from the start intent's extras and then writes its own keys over them,
	 * so receivers can match a broadcast to its request.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				intent.putExtras(originalExtras);
			}
		}
		intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				intent.putExtras(originalExtras);
			}
		}
		intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev686881.app880142.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev686881.app880142.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCompletion(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				intent.putExtras(originalExtras);
			}
		}
		intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev686881.app880142.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				intent.putExtras(originalExtras);
			}
		}
		intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev686881.app880142.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				intent.putExtras(originalExtras);
			}
		}
		// The message may be null, either when the IOException has none or when it is left unset.
		intent.putExtra("com.mivorio.dev686881.app880142.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
}
