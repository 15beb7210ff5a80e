/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to in-process receivers through local broadcasts. The
 * latest loaded or expanded playlist is held in a static field that callers read and set through
 * static accessors, and a save writes out whatever that field holds. Every step records a
 * PlaylistStatus both in memory and in SharedPreferences, so other components can ask for progress
 * through the static status helpers without binding to the service. Cancellation arrives through
 * onStartCommand on the main thread, which flags the in-flight loader or expander that the worker
 * checks afterwards.
 */
package com.mivorio.dev601399.app1046429;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio606873_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers of getCurrentPlaylist/setCurrentPlaylist; it is
     * replaced after a successful load or expand and is the source for both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value given to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread uses it while onStartCommand and onDestroy, on the main
     * thread, may mark it cancelled; it holds the PlaylistFile of the latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Volatile for the same cross-thread cancellation as loader; it keeps the most recent expander
     * of this instance, so a later load also sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel intent and cleared nowhere in this class, so once set, any later load
     * or expand handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    //Action keys
    public static final String ACTION_PREFIX = "com.mivorio.dev601399.app1046429.Audio606873.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Results are sent only through LocalBroadcastManager, so only receivers in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    //Preference keys
    private static final String PREFS_NAME = "com.mivorio.dev601399.app1046429.Audio606873.PlaylistManager";
    /**
     * setStatus stores the enum constant's name under this key and readStatus turns it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    //Extra keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or a negative value disables the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio606873_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio606873_PlaylistManager");
    }

    /**
     * Passes 0 as the age limit, which overrides the one-day default and makes loadPlaylist accept
     * a file of any age.
     */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio606873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on every failure and leaves the reason in status: CANCELLED_LOADING or
     * ERROR_LOADING from the loader, STALE for an out-of-range age, NOT_FOUND or ERROR_LOADING
     * from exceptions; only a FRESH result is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
                // Taken before open so that the time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    playlist = null;
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAgeMillis = now - loader.timestamp;
                    // Example: limit 86,400,000 ms (one day) and a timestamp 90,000,000 ms old
                    // gives age > limit, so STALE; a timestamp ahead of the clock gives a negative
                    // age and is also STALE.
                    if ((maxFileAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxFileAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component and
     * reflects the last status written by any instance; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException for a stored string that is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio606873_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when write throws, it
     * falls through to ERROR_SAVING and an error broadcast, while success returns early after
     * SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies are updated together so in-memory broadcasts and readStatus callers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so the status is on disk before the worker moves to
                // its next step.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the cause apart by EXTRA_STATUS; filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not this instance's field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any intent is handled, so every broadcast method can
        // rely on this being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone; otherwise an unfinished load is marked cancelled,
        // as is an unfinished expansion.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means a one-day limit; buildLoadIntent always supplies 0 instead.
                final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxFileAgeMillis);
                    // Checked after loading so that a cancel arriving during the load wins over
                    // its result, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                //Save to memory
                                currentPlaylist = p;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            //Broadcast not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist p = null;
                    // Callers must supply all four string-array resource ids; 0 is used when an
                    // extra is missing.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not the empty string; a
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // The expanded playlist keeps the current id and title, and the copied
                            // author, link, description and image below carry the rest of the
                            // metadata over.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(descriptions_res_id);
                                String[] trackTypes = r.getStringArray(track_types_res_id);

                                //Copy attributes from original playlist into new one
                                expander.author = current.author;
                                expander.link = current.link;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;

                                p = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during building is honoured even when a playlist was produced, and
                    // reported as CANCELLED_EXPANDING with the old id.
                    if (!(expander != null && expander.isCancelled())) {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before it replaces
                            // currentPlaylist and before the broadcast.
                            AudioService.onPlaylistExpanded(p);
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                //Save to memory
                                currentPlaylist = p;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, with
                            // a saved or error broadcast after the expanded one.
                            if (saveAfterExpanding) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a playlist already in memory; without one nothing is read
                    // from resources.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no playlist in memory or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Do nothing, handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy cancelling anything
                // still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
