/*
 * Marks one audio cache entry as downloaded in a cache map stored in a file, and reports the
 * outcome through local broadcasts. onStartCommand runs on the main thread for each start request.
 * On Android O and later it puts the service in the foreground with a "saving" notification, and a
 * CANCEL action cancels the current token and stops the service. onHandleIntent handles queued
 * intents one at a time on the worker thread: it loads the map, updates the entry, saves it, then
 * sends SAVED, CANCELLED or ERROR with the request's extras. The volatile task field passes the
 * active load or save token between the two threads.
 */
package com.mivorio.dev601399.app1046429;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The same id names the channel created in onCreate and the notification built in
     * onStartCommand, so the two must match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile CancelToken task;
    /**
     * True only between startForeground in onStartCommand and the next stopForeground, so the
     * notification is removed only once.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras onto the reply so receivers can tell which request was
     * cancelled.
     */
    private void sendCancelledBroadcast(Intent originalIntent) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.CANCELLED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            responseIntent.putExtras(originalIntent.getExtras());

        broadcastManager.sendBroadcast(responseIntent);
    }

    private void sendErrorBroadcast(Intent originalIntent) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            responseIntent.putExtras(originalIntent.getExtras());

        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance keeps the saving notice
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //Create Notification channel for Android "O".
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once so the null check and cancel act on the same token.
        CancelToken token = task;
        if (token != null) {
            token.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app1046429.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Starts true so any missing extra or failed step falls through to the ERROR
                // broadcast.
                boolean failed = true;

                String cachePath = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.AUDIO_CACHE_FILENAME");
                // The cache file name, key and path must all be non-empty, or the request ends
                // with ERROR.
                if (cachePath != null && cachePath.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cache = new AudioCacheMap();
                            boolean proceed = true;

                            CancelToken token = new SimpleCancelToken();
                            // Published before loading so a CANCEL arriving on the main thread can
                            // reach this token.
                            task = token;
                            try {
                                cache.load(this, cachePath, token);
                                // A cancelled load reports CANCELLED instead of ERROR and skips
                                // the update and save.
                                if (token.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    failed = false;
                                    proceed = false;
                                }
                                task = null;
                            } catch (FileNotFoundException f) {
                                // No cache file yet; continue with an empty map.
                            } catch (IOException e) {
                                // Any other read error leaves failed true, so ERROR is sent.
                                e.printStackTrace();
                                task = null;
                                proceed = false;
                            }

                            if (proceed) {
                                // Records the path for the key, marks it complete and sets its
                                // state to DOWNLOADED before saving.
                                cache.setItemFileName(key, path);
                                cache.setItemComplete(key, true);
                                cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);

                                if (cachePath != null && cachePath.length() > 0) {
                                    // A new token for the save, so a cancel of the earlier load
                                    // cannot carry over.
                                    token = new SimpleCancelToken();
                                    task = token;
                                    try {
                                        cache.save(this, cachePath, token);
                                        if (token.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                        } else {
                                            task = null;

                                            Intent responseIntent = new Intent();
                                            responseIntent.setAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.SAVED");
                                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null)
                                                responseIntent.putExtras(intent.getExtras());

                                            broadcastManager.sendBroadcast(responseIntent);
                                        }
                                        // Reached for both a saved and a cancelled save, so
                                        // neither also sends ERROR.
                                        failed = false;
                                    } catch (IOException e) {
                                        // A failed save leaves failed true and ends with ERROR.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                if (failed) {
                    sendErrorBroadcast(intent);
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Do Nothing
            }
        }

        // Foreground ends after each handled intent; the next start request enters it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Establish a foreground "Saving" notification on Android "O"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                foreground = true;
                // Entered for every start request on Android O and later, before super queues the
                // intent for the worker thread.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Handled here on the main thread because the worker may be busy with the intent being
            // cancelled.
            if (action != null && action.equals("com.mivorio.dev601399.app1046429.AudioCacheUpdater.action.CANCEL")) {
                CancelToken token = task;
                if (token != null) {
                    token.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The superclass queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
