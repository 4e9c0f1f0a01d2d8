/*
 * Downloads one URL per queued request to a file on a background worker and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and hands them to downloadFile, which resolves the
 * target path, holds a Wi-Fi lock and streams the body through HttpUtils with a DownloadListener.
 * A cancel request arrives in onStartCommand on the main thread and sets the shared cancelled
 * flags on the service and on the current listener. Broadcasts copy the request's own extras so
 * receivers can match them to what they asked for.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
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
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL =
            "com.mivorio.dev430593.app578365.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app578365.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev430593.app578365.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev430593.app578365.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev430593.app578365.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app578365.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev430593.app578365.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev430593.app578365.extra.TIMESTAMP";

    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
     * volatile; fromUri and timestamp identify the download a cancel request may target.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; once set, onHandleIntent ends with a CANCELLED
     * broadcast instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current download, replaced for each one; onStartCommand and onDestroy flag
     * it so the running transfer sees the cancel.
     */
    DownloadListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or the existing file untouched when overwrite is false, or null
     * when the URL or path is missing or an IOException occurs, in which case an ERROR broadcast
     * has already been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. toPath /sdcard/dl with a URL
        // ending in report.pdf gives /sdcard/dl/report.pdf.
        if (file.isDirectory()) {
            final String filename;
            filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }

        // An existing file is kept with no network traffic and no DOWNLOADING broadcast;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally fully drops it; a failed
                // acquire is only logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            final String destinationPath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, destinationPath);
            // DOWNLOADING goes out before the connection is opened, so it precedes any ERROR for
            // the same request.
            broadcastManager.sendBroadcast(broadcastIntent);

            progressListener = new DownloadListener(fromUri, new Intent(intent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection is reported as an error, and no file is returned.
            if (conn != null) {
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableType(conn, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type lands in
                    // the catch below and becomes an ERROR broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.download(conn, file, progressListener);
            } else {
                throw new IOException("Unable to open connection.");
            }
        } catch (IOException e) {
            // Only IOExceptions become an ERROR broadcast here; the IllegalArgumentException
            // thrown for an unguessable filename is raised before the try and leaves this method.
            e.printStackTrace();
            file = null;
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs whichever way the try ends, so the lock is dropped after both success and
            // failure.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Both broadcast helpers copy the request's extras only when it has some, then put FROM_URI
     * after the copy so the given URL replaces any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message comes from the caught exception or a string resource and is sent under
     * EXTRA_ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation before the service goes away so a transfer still running on the
        // worker can see it through the listener.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Overwrite defaults to true below, and a timestamp of 0 means the request carries none.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing URL or path ends the request with an ERROR broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled request reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloadedFile != null) {
            // Read back from the field, which this worker set at the start of the request.
            final String fromUri = this.fromUri;
            final String destinationPath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, destinationPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String FROM_URI = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // && binds tighter than ||, so a cancel without a URL matches any download;
                // otherwise the URL must equal the current one and, when both timestamps are
                // nonzero, the cancel's must not be older, e.g. against current 1000 a cancel
                // stamped 900 is ignored while 1000 or 1200 cancels.
                if (FROM_URI == null || FROM_URI.length() > 0 && FROM_URI.equals(fromUri) &&
                        (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp)) {
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils transfer callbacks to PROGRESS broadcasts and carries the per-download
     * cancel flag.
     */
    final class DownloadListener implements HttpUtils.TransferListener {
        private long totalBytes;
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        DownloadListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no PROGRESS is sent and true is returned, so the transfer can see
            // the cancel.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // totalBytes stays 0 until setTotalBytes is called.
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total but at least 2 MiB (2,097,152 bytes): a total of
            // 10,000,000 bytes gives 2,097,152, 100,000,000 gives 5,000,000; the percentage wins
            // only above 41,943,040 bytes, and a total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05D), 1024 * 1024 * 2);
        }
    }
}
