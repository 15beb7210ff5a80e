/*
 * Loads a named cache index on the service's worker thread and reports the outcome by local
 * broadcast. LOADED follows registering the map with AudioCacheService under its file name.
 * CANCELLED means onDestroy cancelled the token during the load; FILE_NOT_FOUND and ERROR cover
 * the failures. The volatile task field is how the main thread reaches the token of the load in
 * progress.
 */
package com.mivorio.dev601399.app1046429;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    private volatile CancelToken task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Replies copy the request's extras, so a receiver learns which file the answer is about; the
     * local manager delivers them only within this process.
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
    }

    @Override
    public void onDestroy() {
        // Read once into a local, because the worker may set the field to null at the same time.
        CancelToken token = task;
        if (token != null) {
            token.cancel();
            task = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
            // A null or empty name never touches storage and is answered with ERROR.
            if (fileName != null && fileName.length() > 0) {
                AudioCacheMap cM = new AudioCacheMap();
                CancelToken token = new SimpleCancelToken();
                task = token;
                try {
                    cM.load(this, fileName, token);
                    if (token.isCancelled()) {
                        sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.CANCELLED", intent);
                    } else {
                        // The service's receiver takes the loaded map from its registry
                        AudioCacheService.registerCache(fileName, cM);
                        sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.LOADED", intent);
                    }
                } catch (FileNotFoundException f) {
                    sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.ERROR", intent);
                }
                task = null;
            } else {
                sendBroadcast("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.ERROR", intent);
            }
        }
    }
}
