/*
 * Writes a cache map held by AudioCacheService back to its named file on a worker thread,
 * answering SAVED, CANCELLED or ERROR by local broadcast. On Android O and later, each incoming
 * intent first puts the service in the foreground with a quiet saving notification on its own
 * low-importance channel. Each handled intent takes it out of the foreground again. As in
 * AudioCacheLoader, onDestroy cancels the save in progress through the volatile task token.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * The same channel id is used to create the channel and to build the notification, so the two
     * must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;

    private volatile CancelToken task;
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Replies carry every extra of the request, so a receiver can tell which file was saved.
     */
    private void sendBroadcast(String action, Intent originalIntent) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(action);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            responseIntent.putExtras(originalIntent.getExtras());

        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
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
        CancelToken token = task;
        if (token != null) {
            token.cancel();
            task = null;
        }

        // Leaves the foreground state if the service is destroyed while a save is still pending.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Stays true unless save returns; a missing map and an IOException both fall through
            // to ERROR.
            boolean failed = true;

            String fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
            // The map must already be registered under this name, for example by AudioCacheLoader;
            // otherwise this gives null and an ERROR reply.
            AudioCacheMap cM = AudioCacheService.getCache(fileName);
            if (cM != null) {
                CancelToken token = new SimpleCancelToken();
                task = token;
                try {
                    cM.save(this, fileName, token);
                    if (token.isCancelled()) {
                        sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.CANCELLED", intent);
                    } else {
                        sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.SAVED", intent);
                    }
                    // A cancelled save also counts as not failed, so it gets CANCELLED and no
                    // ERROR.
                    failed = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                task = null;
            }

            if (failed) {
                sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.ERROR", intent);
            }
        }

        // Runs after every intent, a null one too, so the notification goes away as soon as this
        // intent has been handled.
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

                // Set before startForeground, so onHandleIntent and onDestroy know that
                // stopForeground is due.
                foreground = true;
                startForeground(notificationId, notification);
            }
        }

        // super queues the intent for onHandleIntent on the worker thread, after the notification
        // has been posted on the main thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
