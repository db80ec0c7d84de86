/*
 * Runs file downloads one at a time on an IntentService worker thread and reports each stage as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each carrying the
 * request's extras plus the source URI. Cancel requests are intercepted in onStartCommand on the
 * main thread, where they can set the shared volatile flags while onHandleIntent is still blocked
 * inside downloadFile. The worker publishes the current URI and timestamp in volatile fields so
 * those cancel requests can be matched against the download in progress. ProgressListener turns
 * the transfer's byte counts into PROGRESS broadcasts and hands back the cancel flag on every
 * callback.
 */
package com.telretra.wahiliaudiobible;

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

/**
 * An {@link IntentService} subclass that downloads files on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    // Commands
    private static final String ACTION_CANCEL_EXISTING = "com.telretra.wahiliaudiobible.FileDownloader.action.CANCEL";

    // Extras
    private static final String EXTRA_FROM_URI = "com.telretra.wahiliaudiobible.extra.FROM_URI";
    /**
     * Compared in onStartCommand so that a cancel applies only to a download whose timestamp is
     * not later than the cancel's; 0 means unset on either side.
     */
    private static final String EXTRA_TIMESTAMP = "com.telretra.wahiliaudiobible.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.telretra.wahiliaudiobible.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.telretra.wahiliaudiobible.extra.ACCEPT_HEADER";
    /**
     * Read with a default of true, so a request without this extra replaces an existing file.
     */
    private static final String EXTRA_OVERWRITE = "com.telretra.wahiliaudiobible.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telretra.wahiliaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.telretra.wahiliaudiobible.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.telretra.wahiliaudiobible.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE";

    // Broadcasts
    private static final String BROADCAST_DOWNLOADING = "com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.telretra.wahiliaudiobible.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.telretra.wahiliaudiobible.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.telretra.wahiliaudiobible.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.telretra.wahiliaudiobible.FileDownloader.broadcast.CANCELLED";

    // Local broadcast manager
    LocalBroadcastManager broadcastManager;

    // Flags for cancellation
    private volatile boolean cancelled;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; together they describe the download most recently started.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    // Progress listener for download
    volatile ProgressListener listener;

    /**
     * The name passed to the IntentService constructor is used for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Retrieve local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both the service flag and the current listener's flag, so the worker stops sending
        // progress and the transfer's next callback reports cancellation.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel command
            if (action != null && action.equals(ACTION_CANCEL_EXISTING)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel counts as newer unless both timestamps are set and the cancel's is
                // earlier. For example, with a running download stamped 500, a cancel stamped 400
                // is ignored, while one stamped 500, 600 or 0 applies.
                boolean newer = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel that names a URI is ignored when that URI is empty, is not the current
                // download, or is older. A cancel with no URI stops whatever is running.
                if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.fromUri) || !newer))
                    return super.onStartCommand(intent, flags, startId);

                // Both flags are needed: the service flag makes onHandleIntent report CANCELLED
                // instead of DOWNLOADED, and the listener flag is what onProgress hands back to
                // the transfer.
                cancelled = true;
                if (listener != null) listener.cancelled = true;

                // Reports the URI of the running download, not the one in the cancel intent, which
                // may be null.
                broadcastCancelled(this.fromUri, intent);

                stopSelf();
            }
        }

        // Every intent, cancel or not, is passed on so that the IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel that onStartCommand did not apply is queued too; it is no download.
        if (ACTION_CANCEL_EXISTING.equals(intent.getAction()))
            return;
        // Published before the download starts, so a cancel arriving on the main thread can be
        // matched against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Check params
        if (fromUri == null || toPath == null) {
            // fromUri may be null here; the broadcast still carries the request's extras.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Send download command
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Check reason for completion
        if (cancelled) {
            // Checked before the result, so a download stopped midway is reported as CANCELLED
            // rather than DOWNLOADED, even if a file was returned.
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means downloadFile has already sent an ERROR broadcast.
        if (result != null) {
            String downloadedPath = result.getAbsolutePath();

            // Send downloaded intent
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request extras are copied first, so the URI and the resolved path put next
            // override any values of the same name. That path differs from the requested one when
            // a directory was given.
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Returns the target file, or null after broadcasting an error. A directory path is extended
     * with a file name guessed from the URL.
     */
    private File downloadFile(String spec, String filePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (spec == null || filePath == null) return null;
        File result = new File(filePath);

        // See if file is used as pattern or actual output file
        if (result.isDirectory()) {
            // For example, a URL ending in /audio/john_3.mp3 with a directory path yields
            // john_3.mp3 inside that directory.
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                // This exception is not an IOException, so it escapes onHandleIntent instead of
                // becoming an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }

        // Check if we need to overwrite file
        if (!overwrite && result.exists()) {
            // The existing file is returned untouched with no DOWNLOADING broadcast, and
            // onHandleIntent then reports it as DOWNLOADED.
            return result;
        }

        // First acquire wifi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock, which matches the
                // single acquire here.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the download goes ahead
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Announce download
            String toPath = result.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadingIntent.putExtras(intent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, spec);
            downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
            // DOWNLOADING goes out before the connection opens and carries the resolved absolute
            // path.
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets a copy of the request and is stored in the field, so
            // onStartCommand and onDestroy can set its cancel flag while the transfer runs.
            listener = new ProgressListener(spec, new Intent(intent));
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // Download file
            HttpURLConnection connection = FileTransfer.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A matching content type becomes a FileNotFoundException, which is an
                // IOException, so it goes through the catch below and becomes an ERROR broadcast
                // with that message.
                if (unacceptableMimeTypes != null && FileTransfer.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileTransfer.downloadToFile(connection, result, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message, which may be null, is sent as EXTRA_ERROR_MESSAGE.
            broadcastError(spec, e.getMessage(), intent);
            return null;
        } finally {
            // Release acquired resources
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the FROM_URI put next wins over any value the request
        // carried.
        if (intent != null) cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Relays transfer callbacks for one request as PROGRESS broadcasts. Its cancelled flag is
     * separate from the service's and is set alongside it.
     */
    final class ProgressListener implements FileTransfer.TransferListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but at least 2 MiB. For 100 MiB, 5% is 5,242,880 bytes,
            // which is above 2,097,152, so the chunk is 5 MiB. For 10 MiB, or a total still 0
            // before setTotalBytes, the chunk is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            // The cancel flag is returned to the transfer on every call, so a cancel is seen at
            // the next progress callback.
            return cancelled;
        }
    }
}
