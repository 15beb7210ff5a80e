/*
 * Keeps an audio download cache for the currently selected cache file, runs downloads, saves,
 * loads and updates by starting worker services with intents, and turns their local broadcasts
 * back into cache state and its own AudioCache broadcasts. enqueueDownload puts the service in the
 * foreground, marks the item QUEUED and asks FileDownloader for the file. The nested receivers
 * then settle each download, decrement activeDownloads, and at zero save the cache if it is dirty
 * and leave the foreground. currentCache and currentFileName form the live pair, with the static
 * sCacheMap holding a map for every named file. savingFileName and loadingFileName match result
 * broadcasts to the one save and the one load in flight. onCreate must register the receivers
 * before any worker result can arrive, and onDestroy unregisters them and saves.
 */
package com.mivorio.dev601399.app1046429;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev601399.app1046429.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry from cache file name to its map, shared by every instance in the process.
     * registerCache creates it lazily, so until a first registration getCache returns null for any
     * key.
     */
    private static Map<String, AudioCacheMap> sCacheMap;

    /**
     * Optional extra observer; statusListener forwards each item state change to it after
     * broadcasting, but only when it is non-null.
     */
    private StatusListener listener;
    /**
     * Name of the file currentCache belongs to. Empty means no file chosen yet, which
     * setCurrentFile handles by adopting the first name with a merge. The name is also stamped
     * into download and cancel intents so downloader broadcasts can be matched back to it.
     */
    private String currentFileName = "";

    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed on every map the service adopts, so per-item deletions inside AudioCacheMap
     * surface as a DELETED broadcast or as an ERROR broadcast carrying the localized message with
     * the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set here, while
     * statusListener, declared further down, is still null; onCreate attaches it to this map
     * afterwards. The 1024 capacity matches defaultCacheSize.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);
    /**
     * Counts downloads begun through startForegroundNotification. Each terminal event that settles
     * a download decrements it; on reaching zero or below it is clamped to 0, the cache is saved
     * if dirty and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * File to load once the save in flight ends; each saver result handler loads it and then
     * clears it.
     */
    private String pendingFileName = "";
    /**
     * URIs with downloads in flight from this service. The set is set to null rather than left
     * empty once its last entry goes, so every reader goes through null checks or isPending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last item status change or completed load; compared with lastSavedTime by
     * isDirty.
     */
    private long lastUpdateTime;
    /**
     * Time of the last save the saver confirmed with SAVED; cancelled or failed saves leave it
     * unchanged, so the cache stays dirty.
     */
    private long lastSavedTime;
    /**
     * The single file a save request is in flight for. saveCache refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * The single file a plain load is in flight for; loadFile skips a repeat request for it, and
     * loader CANCELLED, ERROR and FILE_NOT_FOUND results are matched against it. Merge loads never
     * set it.
     */
    private String loadingFileName;

    /**
     * Turns FileDownloader broadcasts into cache state. An event counts as belonging to the
     * current file only when its AUDIO_CACHE_FILENAME equals currentFileName; events for another
     * file are still applied when their URI is an item of currentCache, and otherwise ignored,
     * except that a finished foreign download is always forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // remove decides whether this event settles a download counted in activeDownloads; it
            // drops to false only for a foreign file whose URI is not pending here.
            boolean currentFile = true;
            boolean remove = true;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.AUDIO_CACHE_FILENAME");
            // A null name also counts as foreign, as does a download started before setCurrentFile
            // switched to another file.
            if (fileName == null || !fileName.equals(AudioCacheService.this.currentFileName)) {
                currentFile = false;
            }
            String fromUri;
            String toFile;
            // DOWNLOADING marks the item, records the URI as pending (a set, so a URI added again
            // at enqueue time is harmless) and re-broadcasts the event under the AudioCache action
            // with the same URI and target path.
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentFile) {
                        if (!AudioCacheService.this.currentCache.containsItem(fromUri)) {
                            return;
                        }
                    }
                    toFile = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setItemState(fromUri, CacheItemState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", toFile);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
                }
            }
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The item is updated when the event is for the current file or the URI is known
                // to currentCache; a foreign event for an unknown URI skips straight to forwarding
                // below.
                if (currentFile || AudioCacheService.this.currentCache.containsItem(fromUri)) {
                    toFile = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH");
                    // The complete flag and DOWNLOADED state are both set; setItemState is what
                    // reaches statusListener, which bumps lastUpdateTime and so makes the cache
                    // dirty.
                    AudioCacheService.this.currentCache.setItemComplete(fromUri, true);
                    AudioCacheService.this.currentCache.setItemState(fromUri, CacheItemState.DOWNLOADED);
                    // The autoplay PendingIntent travels from enqueueDownload through the
                    // downloader; a cancelled PendingIntent is ignored so the download still
                    // completes normally.
                    if (intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only downloads this service is tracking are settled for a foreign file.
                    // Example: activeDownloads is 2 and a current-file download finishes: remove
                    // stays true and the count drops to 1, so the service stays in the foreground.
                    if (!currentFile && !AudioCacheService.this.isPending(fromUri)) {
                        remove = false;
                    }
                    // The URI leaves the pending set whether or not the counter is decremented.
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toFile);
                    if (remove) {
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // Clamping keeps stray terminal events from leaving the count negative: at
                        // 0 a further DOWNLOADED gives -1, which is reset to 0 and triggers the
                        // save and stopForeground again.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download finished under another cache file is handed to AudioCacheUpdater so
                // that file's own map records it, whether or not currentCache also knew the URI.
                if (!currentFile) {
                    toFile = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH");
                    AudioCacheService.this.setDownloadedInCache(fileName, fromUri, toFile, intent);
                }
                return;
            }
            // PROGRESS only refreshes the foreground notification; no item state changes.
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentFile) {
                        if (!AudioCacheService.this.currentCache.containsItem(fromUri)) {
                            return;
                        }
                    }
                    long progress = intent.getLongExtra("com.mivorio.dev601399.app1046429.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev601399.app1046429.extra.TOTAL_BYTES", 0);
                    toFile = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH");
                    // The caption is the last path segment, trying '/' first and then '\\':
                    // "/a/b/song.mp3" gives "song.mp3", a path with neither separator is shown
                    // whole, and a missing path gives an empty caption.
                    String caption = "";
                    if (toFile != null) {
                        caption = toFile;
                        int slashPos = toFile.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toFile.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            caption = toFile.substring(slashPos + 1);
                        }
                    }
                    // Both byte counts are cast to int for setProgress; missing extras default to
                    // 0.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(caption).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so the update replaces the foreground
                    // notification instead of adding another.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                return;
            }
            // CANCELLED and ERROR follow the same settling rules as DOWNLOADED, except that the
            // pending set is only cleared when remove holds, and no autoplay or forwarding
            // happens.
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!currentFile) {
                    if (!AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        return;
                    }
                }
                AudioCacheService.this.currentCache.setItemState(fromUri, CacheItemState.CANCELLED);
                if (!currentFile && !AudioCacheService.this.isPending(fromUri)) {
                    remove = false;
                }
                if (remove) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            // A non-empty ERROR_MESSAGE is passed on as is; otherwise the generic broadcastError
            // is sent, whose FILE extra is empty.
            if ("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!currentFile) {
                    if (!AudioCacheService.this.currentCache.containsItem(fromUri)) {
                        return;
                    }
                }
                AudioCacheService.this.currentCache.setItemState(fromUri, CacheItemState.ERROR);
                String message = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.ERROR_MESSAGE");
                if (message == null || message.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                } else {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.ERROR");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev601399.app1046429.extra.ERROR_MESSAGE", message);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
                }
                if (!currentFile && !AudioCacheService.this.isPending(fromUri)) {
                    remove = false;
                }
                if (remove) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFileName. Every outcome
     * clears savingFileName, so a new save of that name is accepted again, and then starts any
     * deferred load. Only SAVED moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // Any status change after this moment makes isDirty true again.
                AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastSaved(fileName);
                AudioCacheService.this.savingFileName = "";
                // The deferred load starts only once the save has ended, so the file is read after
                // it was written.
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE: a merge load folds
     * another file's map into the current one and deletes that file, while a plain load installs
     * the map for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean isResult;
                    if (intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        isResult = false;
                        // The map is taken from sCacheMap under the loaded name; when none is
                        // registered nothing changes and no LOADED is broadcast.
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = AudioCacheService.this.deleteListener;
                                    cache.statusListener = AudioCacheService.this.statusListener;
                                    // Merging is skipped when the loaded map already is
                                    // currentCache or there is no current map; either way the
                                    // loaded map becomes current and is re-registered under
                                    // currentFileName, so that name now points at the merged map.
                                    if (!(cache == AudioCacheService.this.currentCache || AudioCacheService.this.currentCache == null)) {
                                        cache.merge(AudioCacheService.this.currentCache);
                                    }
                                    AudioCacheService.this.currentCache = cache;
                                    registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                }
                                // The merged file lives in the app's private files directory; it
                                // is deleted asynchronously, and only a failure is reported, with
                                // the full path as both the FILE extra and the message argument.
                                File f = AudioCacheService.this.getFileStreamPath(fileName);
                                final String fullPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            if (!result) {
                                                AudioCacheService.this.broadcastErrorMessage(fullPath, AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
                                            }
                                        }
                                    }).execute(fullPath);
                                }
                                // Flagging the name keeps loadAndMerge from requesting it again,
                                // and dropping it from the registry leaves the merged data
                                // reachable only under currentFileName.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && AudioCacheService.sCacheMap != null) {
                                    AudioCacheService.sCacheMap.remove(fileName);
                                }
                                isResult = true;
                            }
                        }
                        if (!isResult) {
                            return;
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        return;
                    }
                    // A plain load is applied only if its file is still current. loadingFileName
                    // still equals this name during applyCurrentFile, so if no map is registered
                    // the fresh map's loadFile call returns early instead of requesting the same
                    // file again.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.applyCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported cancelled; results for other names are
                // dropped.
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                // A missing file in a merge load is just flagged so later loadAndMerge calls skip
                // it; a missing file in the plain load in flight becomes a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which setDownloadedInCache starts for downloads of
     * other cache files. SAVED always ends in a DOWNLOADED broadcast, but only settles the counter
     * when the URI is still pending; CANCELLED and ERROR act only on pending URIs and broadcast
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toFile = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.PATH");
                // Fires the autoplay PendingIntent when flagged, as the downloader path does; a
                // cancelled one is ignored.
                if (intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // For a pending URI the pending entry and the counter are settled exactly as for a
                // finished download, so the last one saves a dirty cache and leaves the
                // foreground.
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toFile);
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(fromUri, toFile);
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Capacity given to every fresh map this service creates, the same 1024 as the field
     * initializer.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Saves only when a status change or load is newer than the last confirmed save. saveCache
     * still ignores the request when currentFileName is empty or a save of that name is already in
     * flight.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            saveCache(this.currentFileName, this.currentCache);
        }
    }

    // Records a download that finished for a cache file other than the current one
    private void setDownloadedInCache(String cacheFileName, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty. Every extra of the downloader broadcast, such as the
        // autoplay ones, is copied first, and the cache file name, KEY and PATH put afterwards
        // overwrite any copies with the same key. ContextCompat uses startForegroundService on API
        // 26 and above and startService below.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev601399.app1046429.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev601399.app1046429.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.mivorio.dev601399.app1046429.extra.KEY", key);
            updateIntent.putExtra("com.mivorio.dev601399.app1046429.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Null, empty or already loading names are ignored. loadingFileName is set before the service
     * starts so the loader results can be matched, and a deferred load of the same name is dropped
     * because this request covers it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(loadCacheIntent);
                if (fileName.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Switches the live map to the file's registered map, reattaching this service's listeners
     * and, when merge is asked for and the maps differ, folding the old current map into it. With
     * no registered map it starts from an empty one, registered under the name at once, and asks
     * the loader to read the file; the merge flag has no effect on that branch.
     */
    private void applyCurrentFile(String name, boolean merge) {
        AudioCacheMap m = getCache(name);
        if (m == null) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusListener;
            registerCache(name, this.currentCache);
            loadFile(name);
        } else {
            m.deleteListener = this.deleteListener;
            m.statusListener = this.statusListener;
            if (merge && this.currentCache != null && m != this.currentCache) {
                m.merge(this.currentCache);
            }
            this.currentCache = m;
        }
        this.currentFileName = name;
    }

    /**
     * Every AudioCache broadcast carries the DEFAULT category, so a listener's IntentFilter must
     * list that category to match it.
     */
    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", toFile);
        this.localBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The generic error has no message and an empty FILE extra, which separates it from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * filename is whatever identifies the failed item to listeners: an item key or a full file
     * path, depending on the caller.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a cached file was removed, carrying the item key as FROM_URI and the deleted path
     * as TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", toFile);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for both plain and merge loads, after lastUpdateTime has been bumped.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both save and load cancellations; listeners tell them apart only by the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Attached to the live map by onCreate and applyCurrentFile. Every item state change bumps
     * lastUpdateTime, which is what makes isDirty true, then broadcasts STATUS_CHANGE and notifies
     * the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String itemName, CacheItemState newState) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(itemName, newState);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(itemName, newState);
            }
        }
    };

    /**
     * On API 26 and above, creates the low-importance "audio_cache" channel the notification
     * builder posts to, silent and hidden on the lock screen. It then ensures a usable map with
     * statusListener attached and registers each of the four receivers once, resetting the saving
     * and loading names so no stale result can match.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY sentinel is replaced with a fresh default map, so
        // statusListener is never attached to EMPTY.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        this.currentCache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1046429.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1046429.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * name must be non-null. The same name is a no-op. With no current name yet, the anonymous map
     * built so far is merged into the file's map. Otherwise the old map is registered and saved
     * under its own name before switching without a merge: current "a" and a call with "b" saves
     * "a", then adopts "b".
     */
    public final void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (this.currentCache != null) {
                if (!name.equals(this.currentFileName)) {
                    if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                        applyCurrentFile(name, true);
                        return;
                    }
                    registerCache(this.currentFileName, this.currentCache);
                    saveFile(this.currentFileName);
                } else {
                    return;
                }
            }
            applyCurrentFile(name, false);
        }
    }

    /**
     * fileName must be non-null. Names flagged not found and the current name are skipped.
     * loadingFileName is deliberately left alone, so this request never blocks or is blocked by a
     * plain load.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
            loadCacheIntent.putExtra("com.mivorio.dev601399.app1046429.extra.MERGE_AND_DELETE", true);
            startService(loadCacheIntent);
        }
    }

    /**
     * Always saves the live map, whatever name it is given.
     */
    private void saveFile(String fileName) {
        saveCache(fileName, this.currentCache);
    }

    /**
     * The map is registered under the name before the saver starts, since the request carries only
     * the name. A second save of a different name replaces savingFileName, so results for the
     * earlier name are then ignored.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saveCacheIntent.putExtra("com.mivorio.dev601399.app1046429.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Returns true when the URI is already pending, when an existing cached file is reported with
     * ALREADY_IN_CACHE and the item marked READY, or when a new download was started. It returns
     * false with no state change for an empty URI, no map or no network. A cached item whose file
     * is gone is downloaded again.
     */
    public final boolean enqueueDownload(String fromUri, boolean allowDuplicates, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.currentCache != null) {
            if (!(fromUri == null || fromUri.length() <= 0)) {
                String path;
                if (!allowDuplicates && this.currentCache.isCached(fromUri)) {
                    path = this.currentCache.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        this.currentCache.setItemState(fromUri, CacheItemState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable()) {
                    // The foreground notification starts with an empty caption, which PROGRESS
                    // updates fill in; each start adds one to activeDownloads.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    this.currentCache.setItemState(fromUri, CacheItemState.QUEUED);
                    // The cache directory is created before the path is generated; the mkdirs
                    // result is not checked.
                    new File(this.currentCache.getCacheDirectory()).mkdirs();
                    path = this.currentCache.generateFileName(fromUri);
                    this.currentCache.setItemFileName(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY", autoplay);
                    // Stamping the current file name lets the receiver tell later whether the
                    // download still belongs to the current file after a switch.
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; allowDuplicates only decides
                    // whether an existing cached copy is reused.
                    downloadIntent.putExtra("com.mivorio.dev601399.app1046429.extra.OVERWRITE", false);
                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev601399.app1046429.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    startService(downloadIntent);
                    // The URI is recorded as pending right away, so a second enqueue before
                    // DOWNLOADING arrives returns true without starting another download.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Counting before startForeground pairs each notification start with one later decrement by
     * the receivers.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev601399.app1046429.extra.TO_PATH", toFile);
        this.localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStatusChanged(String fromUri, CacheItemState newState) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev601399.app1046429.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev601399.app1046429.extra.STATUS", newState.name());
        i.putExtra("com.mivorio.dev601399.app1046429.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Built once and reused, so every PROGRESS update changes the same builder; the channel id
     * matches the one created in onCreate, and setOnlyAlertOnce keeps updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state is not changed here; the
     * downloader receiver sets CANCELLED when FileDownloader's CANCELLED broadcast comes in.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItemState state = this.currentCache.getItemState(fromUri);
            if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev601399.app1046429.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev601399.app1046429.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev601399.app1046429.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any cached item, even with an empty path or if the asynchronous delete
     * later fails. A file already gone resets the item at once; otherwise the item becomes
     * incomplete and READY, with a DELETED broadcast, only after a successful delete.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0 && this.currentCache.isCached(uri)) {
            final String path = this.currentCache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                AudioCacheService.this.currentCache.setItemComplete(uri, false);
                                AudioCacheService.this.currentCache.setItemState(uri, CacheItemState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    this.currentCache.setItemComplete(uri, false);
                    this.currentCache.setItemState(uri, CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors and setters from here on delegate to the live map; after onDestroy they fall
     * back to "", false, CacheItem.empty() or do nothing.
     */
    public final String getFileName(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(fromUri);
        }
        return "";
    }

    public final String getFilePath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public final boolean hasCachedFile(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromUri);
        }
        return false;
    }

    public final boolean containsItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.containsItem(fromUri);
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getCacheDirectory();
        }
        return "";
    }

    public final void setItemSize(String fromUri, int newSize) {
        if (this.currentCache != null) {
            this.currentCache.setItemSize(fromUri, newSize);
        }
    }

    public final void setItemState(String fromUri, CacheItemState newState) {
        if (this.currentCache != null) {
            this.currentCache.setItemState(fromUri, newState);
        }
    }

    public final void setItemSizeAndState(String fromUri, int newSize, CacheItemState newState) {
        if (this.currentCache != null) {
            this.currentCache.setItemSizeAndState(fromUri, newSize, newState);
        }
    }

    public final void setItemComplete(String fromUri, boolean complete) {
        if (this.currentCache != null) {
            this.currentCache.setItemComplete(fromUri, complete);
        }
    }

    /**
     * Plain download: reuses an existing cached copy, with no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioCacheServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no late worker result changes state
        // during teardown; a save started here is therefore never confirmed to this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached so a map left in sCacheMap no longer calls back into this
        // destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Passes straight to the framework; downloads in flight are not touched.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so both must be non-null. START
        // does nothing beyond starting the service.
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.START")) {
            String fileName;
            if (action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                // An empty FILENAME falls back to the current file; with ONLY_IF_CHANGED the save
                // happens only when the cache is dirty.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                if (!intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                    saveFile(fileName);
                }
            } else if (action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.LOAD_CACHE")) {
                fileName = intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                loadFile(fileName);
            } else if (action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.SET_ITEM")) {
            } else {
                if (action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.DOWNLOAD")) {
                    // The OVERWRITE extra becomes allowDuplicates, so a true value downloads again
                    // even when a cached copy exists.
                    enqueueDownload(intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev601399.app1046429.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev601399.app1046429.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.mivorio.dev601399.app1046429.extra.FROM_URI"));
                }
            }
        }
        // Not sticky, so the system does not restart the service after killing it unless new start
        // intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Only defers to the framework; cached maps are not released.
        super.onLowMemory();
    }

    /**
     * Both times start at 0, so a new service is clean. Example: a change at 1000 and a save at
     * 1200 give false; a change at 1300 then gives true.
     */
    private boolean isDirty() {
        return this.lastUpdateTime > this.lastSavedTime;
    }

    /**
     * Null-safe for both the URI and the set, which is null whenever no download is pending.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Recreates the set on demand because removals drop it to null once it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Reads the per-name flag from the private "AudioCacheService" preferences; nothing in this
     * class ever clears it, so a flagged name stays skipped.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * apply writes asynchronously, so the flag is visible to this process at once while the disk
     * write follows later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Empty keys are ignored and a null map removes the entry, which is needed because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (sCacheMap == null) {
                sCacheMap = new ConcurrentHashMap<>();
            }
            if (sCacheMap != null) {
                if (cache != null) {
                    sCacheMap.put(key, cache);
                } else {
                    sCacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for empty or null keys and before any map was ever registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && sCacheMap != null) {
            return sCacheMap.get(key);
        }
        return null;
    }
}
