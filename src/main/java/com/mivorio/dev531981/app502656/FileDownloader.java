/*
 * Runs queued downloads one at a time on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from extras and calls downloadFile, which fetches the body
 * into a file. Each stage is reported by local broadcasts that carry the request's extras plus
 * FROM_URI. A CANCEL intent is acted on in onStartCommand on the main thread before it is queued:
 * it sets the shared volatile cancelled flag and the current listener's flag, which onProgress
 * returns to its caller. broadcastManager is set in onCreate and must exist before any broadcast
 * is sent.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Listener of the latest download. A new one is stored by each downloadFile call, and
   * onStartCommand and onDestroy flag it from the main thread.
   */
  DownloadProgressListener progressListener;
  LocalBroadcastManager broadcastManager; 
  
  /**
   * Set by a matching cancel or by onDestroy, and never cleared, so every later intent handled by
   * this instance also ends with CANCELLED.
   */
  private volatile boolean cancelled;
  /**
   * URI and TIMESTAMP of the intent being handled, which onStartCommand matches a cancel against.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the file on success, on a skipped download or when no connection opens. Returns null
   * on null arguments or on an IOException, after sending ERROR. An undeterminable filename throws
   * to the caller.
   */
  private File downloadFile(String fromUri,
                            String toPath,
                            String acceptHeader,
                            Collection<String> unacceptableMimeTypes,
                            boolean overwrite,
                            Intent intent) {
    if (fromUri == null
    || toPath == null) {
      return null;
    }

    File targetFile = new File(toPath);
    // A directory path gets a guessed name appended: a URI ending in report.pdf saved to Download
    // becomes Download/report.pdf.
    if (targetFile.isDirectory()) {
      // The filename is guessed from the source URI.
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename != null) {
        targetFile = new File(targetFile, filename);
      } else {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
    }

    // The existing file is returned untouched, so the caller sends DOWNLOADED with no request and
    // no DOWNLOADING broadcast.
    if (!overwrite
    && targetFile.exists()) {
      return targetFile;
    }

    // Keep Wi-Fi awake for the duration of the download.
    WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    try {
      if (wifiLock != null) {
        // Without reference counting, the single release in finally frees the lock.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          // The download goes on without the lock.
          e.printStackTrace();
        }
      }

      String toLocalPath = targetFile.getAbsolutePath();

      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADING");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  // The caller's extras are copied first so receivers can match on their own keys; FROM_URI
	  // and TO_PATH then override any same-named extras.
	  if (intent != null) {
		broadcast.putExtras(intent.getExtras());
	  }
      broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
      broadcast.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", toLocalPath);

      broadcastManager.sendBroadcast(broadcast);

      // The field lets a cancel on the main thread reach this listener, while the local copy keeps
      // this transfer bound to it.
      progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
      DownloadProgressListener listener = progressListener;
      if (fromUri == null) {
        throw new IllegalArgumentException("spec cannot be null");
      }
      HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
      if (connection != null) {
        // A rejected content type becomes a FileNotFoundException, an IOException, so it takes the
        // same ERROR path as I/O failures.
        if (unacceptableMimeTypes != null
        && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        HttpHelper.downloadToFile(connection, targetFile, listener);
      }
      return targetFile;
    } catch (IOException e) {
      e.printStackTrace();

      sendError(fromUri, e.getMessage(), intent);
    } finally {
      // Released in finally so the lock is dropped after success, error or an unchecked exception.
      if (wifiLock != null) {
    	if (wifiLock.isHeld()) {
          wifiLock.release();
    	}
      }
    }

    return null;
  }

  private void sendCancelled(String fromUri, Intent intent) {
	Intent broadcast = new Intent();
	broadcast.setAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.CANCELLED");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	if (intent != null) {
		broadcast.putExtras(intent.getExtras());
	}
	broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);

    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendError(String fromUri, String errorMessage, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	if (intent != null) {
		broadcast.putExtras(intent.getExtras());
	}
    broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE", errorMessage);

    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A transfer still running on the worker sees the listener flag at its next onProgress call
    // and ends as cancelled.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // CANCEL was already handled in onStartCommand, so its queued copy is ignored here.
    if ("com.mivorio.dev531981.app502656.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
	fromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
	// Defaults to 0, which turns off the timestamp check in onStartCommand.
	long intentTimestamp = intent.getLongExtra("com.mivorio.dev531981.app502656.extra.TIMESTAMP", 0);
	timestamp = intentTimestamp;
    String toPath = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes =
      intent.getStringArrayListExtra("com.mivorio.dev531981.app502656.extra.UNACCEPTABLE_MIME_TYPES");
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.OVERWRITE", true);

    // Reporting the bad request here yields an ERROR broadcast instead of the silent null
    // downloadFile would return.
    if (fromUri == null
    || toPath == null) {
      sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

    // Tested before the file result, because downloadFile returns the file even when the transfer
    // stopped early.
    if (cancelled) {
      sendCancelled(fromUri, intent);

      return;
    }

    if (localFile != null) {
      String toLocalPath = localFile.getAbsolutePath();
	  
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.DOWNLOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  if (intent != null) {
		broadcast.putExtras(intent.getExtras());
	  }
      broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
      broadcast.putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", toLocalPath);

      broadcastManager.sendBroadcast(broadcast);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null
      && action.equals("com.mivorio.dev531981.app502656.FileDownloader.action.CANCEL")) {
        String downloadFromUri = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FROM_URI");
        long intentTimestamp = intent.getLongExtra("com.mivorio.dev531981.app502656.extra.TIMESTAMP", 0);

        boolean cancel;
        // A cancel is dropped only when both timestamps are set and the cancel's is older. A
        // cancel at 1000 against a download at 2000 is ignored, while one at 3000 or one without a
        // timestamp proceeds.
        if (intentTimestamp != 0
        && timestamp != 0
        && intentTimestamp < timestamp) {
          cancel = false; // Cancel request predates the current download
        } else {
          cancel = true;
        }

        // Without FROM_URI the cancel applies unconditionally, skipping the timestamp test.
        // Otherwise the URI must be non-empty, equal the current fromUri and pass that test.
        if (downloadFromUri == null
        || (downloadFromUri.length() > 0
            && downloadFromUri.equals(fromUri)
            && cancel)) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }

          sendCancelled(fromUri, intent);

          // Stopping the service runs onDestroy, which sets the same flags again.
          stopSelf();
        }
      }
    }

    // The superclass queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
  
  final class DownloadProgressListener implements HttpHelper.ProgressCallback {
    boolean cancelled;

    private String fromUri;
    private Intent intent;
    private long totalBytes;

    DownloadProgressListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    /**
     * For example, a total of 100,000,000 bytes gives 5,000,000, above the 2,097,152 floor.
     * 10,000,000 gives 500,000, so the floor wins, as it does while totalBytes is still 0.
     */
    @Override
    public final int getBufferSize() {
      // 5% of total bytes but with a minimum buffer size of 2MiB
      return Math.max((int)(totalBytes * .05),
                      (int)(2.0 * 1024 * 1024)); // 2MiB
    }

    @Override
    public final boolean onProgress(long bytesRead) {
      // PROGRESS stops once cancelled, and the returned flag tells the caller whether to stop.
      if (!cancelled) {
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.mivorio.dev531981.app502656.FileDownloader.broadcast.PROGRESS");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev531981.app502656.extra.PROGRESS_BYTES", bytesRead);
        broadcast.putExtra("com.mivorio.dev531981.app502656.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcast);
      }

      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }
}
