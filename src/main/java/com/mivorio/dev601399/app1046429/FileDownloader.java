/*
 * An IntentService that downloads a URL to a file or folder and reports each stage through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that copy the request's extras.
 * onStartCommand runs on the main thread and acts on CANCEL requests at once. onHandleIntent runs
 * queued download requests one at a time on the worker thread. The volatile fields carry the
 * current URI, timestamp, listener and cancel flag between those two threads, and ProgressListener
 * hands the cancel flag back to FileTransfer on each progress callback.
 */
package com.mivorio.dev601399.app1046429;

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

public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by an accepted cancel request or by onDestroy, and read on the worker
     * thread after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request onHandleIntent is running; onStartCommand matches cancel
     * requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each downloadFile call, so a cancel only marks the transfer in progress.
     */
    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null on a null argument, or after broadcasting ERROR for an IOException. Returns the
     * existing file untouched when overwriting is off. Otherwise it returns the target.
     */
    private File downloadFile(String url, String path, String accept, Collection<String> unacceptableTypes, boolean overwriteExisting, Intent sourceIntent) {
        if (url == null)
            return null;
        if (path == null)
            return null;

        File target = new File(path);
        if (target.isDirectory()) {
            // The target is a folder, so derive the file name from the URL
            path = URLUtil.guessFileName(url, null, null);
            if (path == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            target = new File(target, path);
        }

        // An existing file is returned before any DOWNLOADING broadcast, yet onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwriteExisting && target.exists()) {
            return target;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release in the finally block drops the
                // lock. A failed acquire is only printed, so the download goes ahead without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String localpath = target.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            // FROM_URI and TO_PATH are put after the copied extras, so they override the caller's
            // values. TO_PATH becomes the resolved absolute file path rather than a folder.
            intent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", localpath);
            broadcastManager.sendBroadcast(intent);

            // Progress broadcasts take their extras from this copy of the request.
            listener = new ProgressListener(url, new Intent(sourceIntent));

            HttpURLConnection conn = FileTransfer.openConnection(url, accept, null, 30000, 60000);
            if (conn != null) {
                if (unacceptableTypes != null) {
                    // The FileNotFoundException thrown here is an IOException, so the catch below
                    // reports a rejected content type as an ERROR broadcast.
                    if (FileTransfer.hasUnacceptableType(conn,unacceptableTypes)) {
                        conn.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }

                // The listener receives the total size and byte counts, and returns the cancel
                // flag from each onProgress call.
                FileTransfer.download(conn, target, listener);
            }

            return target;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // The lock is released on every exit from the try, including the error path.
            if (wifiLock != null) {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String url, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String error, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the listener's flag too lets a transfer still running see the cancel at its next
        // progress callback.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand queues CANCEL intents like any other, so they arrive here and are
        // dropped.
        if ("com.mivorio.dev601399.app1046429.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return; // handled in onStartCommand
        fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
        // A missing timestamp is 0, which turns off the age check in onStartCommand; overwriting
        // defaults to true.
        timestamp = intent.getLongExtra("com.mivorio.dev601399.app1046429.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev601399.app1046429.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked before success, so a download cancelled mid-way reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            String localpath = file.getAbsolutePath();
            Intent bintent = new Intent();
            bintent.setAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADED");
            bintent.addCategory("android.intent.category.DEFAULT");
            if (intent != null)
                bintent.putExtras(intent.getExtras());
            bintent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
            bintent.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", localpath);
            broadcastManager.sendBroadcast(bintent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.mivorio.dev601399.app1046429.FileDownloader.action.CANCEL":
                        String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                        long timestamp = intent.getLongExtra("com.mivorio.dev601399.app1046429.extra.TIMESTAMP", 0);
                        // A cancel request older than the current download is ignored
                        boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                        // A null FROM_URI cancels whatever is running and an empty one cancels
                        // nothing. Any other value must equal the current URI and pass the age
                        // check.
                        if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && valid)) {
                            cancelled = true;
                            if (listener != null)
                                listener.cancelled = true;
                            broadcastCancelled(this.fromUri, intent);
                            this.stopSelf();
                        }
                        break;
                }
            }
        }

        // Every intent, including an accepted cancel, still goes to the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lives for one download and relays its byte counts as PROGRESS broadcasts. Its volatile flag
     * is set from the main thread.
     */
    final class ProgressListener implements FileTransfer.TransferCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total size with a floor of 2097152 bytes: 100000000 gives
            // 5000000, while 10000000 gives 500000 and so 2097152. Before setTotalBytes is called
            // the floor applies.
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesTransferred, totalBytes, intent);
            }
            // Once the flag is set, progress broadcasts stop and the method returns true.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String url, long progress, long size, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.PROGRESS_BYTES", progress);
        // Holds the last value passed to setTotalBytes, or 0 if it was never called.
        intent.putExtra("com.mivorio.dev601399.app1046429.extra.TOTAL_BYTES", size);
        broadcastManager.sendBroadcast(intent);
    }
}
