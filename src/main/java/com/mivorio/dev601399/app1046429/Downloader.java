/*
 * Binds to AudioCacheService and, once connected, listens for local broadcasts, sets the service's
 * current file and queues the URL with no duplicates and no autoplay. The receiver turns a
 * broadcast about this URL into a result code and a path. finish then unregisters, unbinds and
 * calls the callback, so each instance serves a single download.
 */
package com.mivorio.dev601399.app1046429;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

// Downloads one URL into a cache file of AudioCacheService and tells the callback how it ended
final class Downloader implements ServiceConnection {
    interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        void onDownloadError(String message, int code);
    }

    private final Context context;
    private final String cacheFileName;
    private final String url;
    private final DownloadCallback callback;

    /**
     * Broadcasts whose FROM_URI extra is missing or names another URL are ignored, so several
     * Downloaders can listen at once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!url.equals(intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI"))) {
                return;
            }
            String message = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.ERROR_MESSAGE");
            String action = intent.getAction();
            // Codes: -1 for an error or a refused request, -3 for a cancel, 0 for success.
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.ERROR".equals(action)) {
                finish(null, message, -1);
            } else if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.CANCELLED".equals(action)) {
                finish(null, message, -3);
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE both land here. If TO_PATH is missing, finish
                // reports an error with a null message and code 0.
                finish(intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH"), null, 0);
            }
        }
    };

    Downloader(Context context, String cacheFileName, String url, DownloadCallback callback) {
        this.context = context;
        this.cacheFileName = cacheFileName;
        this.url = url;
        this.callback = callback;
        // Binding is asynchronous. onServiceConnected comes later, so the Context must stay alive
        // until finish unbinds.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.ERROR");
        filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is queued, so a broadcast sent right after
        // enqueueDownload is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Works only when the service's binder is an AudioCacheServiceBinder in this process; the
        // generic cast is unchecked, hence the suppressed warning.
        AudioCacheApi service = ((AudioCacheServiceBinder<AudioCacheApi>) binder).getService();
        service.setCurrentFile(cacheFileName);
        // false, false, null means no duplicates, no autoplay and no autoplay intent. A false
        // return means the service refused.
        if (!service.enqueueDownload(url, false, false, null)) {
            finish(null, context.getString(R.string.download_refused), -1);
        }
    }

    /**
     * Does nothing, so if the service dies before a matching broadcast, the callback never fires.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Unregisters before calling back, so a later broadcast cannot finish this instance a second
     * time.
     */
    private void finish(String localPath, String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
        // On failure the callback gets onDownloadError and then onDownloadComplete with success
        // false; on success it gets only the latter.
        if (localPath == null) {
            callback.onDownloadError(message, code);
        }
        callback.onDownloadComplete(new DownloadResult(url, localPath, localPath != null));
    }
}
