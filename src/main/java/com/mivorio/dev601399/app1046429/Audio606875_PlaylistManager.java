/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in shared preferences. A
 * load opens a playlist file, checks its age, hands the result to AudioService and publishes it in
 * the static loadedPlaylist. An expand builds a new playlist from four string-array resources,
 * using the metadata of the playlist already held in loadedPlaylist, and can then save it. A save
 * writes loadedPlaylist to a file, so expand and save both need a playlist published earlier. A
 * cancel is caught in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker thread stops.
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

public class Audio606875_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev601399.app1046429.Audio606875.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
	private static final String EXTRA_PREFIX = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast action carries CATEGORY_DEFAULT, so receivers match on these action strings
	 * together with that category.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PREF_NAME = "com.mivorio.dev601399.app1046429.Audio606875.PlaylistManager";
	/**
	 * The status is kept under this single key so other components can query it through readStatus
	 * without binding to the service.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;		
	
	/**
	 * Static so it outlives each service instance; it is set when a playlist is loaded or expanded
	 * and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio606875_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file at any age; if the extra is absent,
		// the default age limit is one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; the stored string must be a
	 * PlaylistStatus name because valueOf throws otherwise, and writeStatus only stores names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	
	public Audio606875_PlaylistManager() {
		super("Audio606875_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is not cancelled while status is SAVING, so a save in progress
		// can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns without touching the stored status.
		if (intent == null) return;
		String action = intent.getAction();
		
		// load playlist from file
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is reported as CANCELLED_LOADING and is not broadcast as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);				
				else {					
					// The not-loaded broadcast carries the status that loadPlaylist left, such as
					// NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
			}
		}
		// load files information to given playlist 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;
			
			// Takes a local copy of the static field, so a playlist published during the expand
			// does not change which one is expanded.
			Playlist oldPlaylist = loadedPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String oldPlaylistId = oldPlaylist.id;				
				// Each of the four resource ids must be supplied, because zero is not a valid
				// resource id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and if
				// the flag is set, savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = filename != null && "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
				else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrsResId);
							String[] types = res.getStringArray(typesResId);
	
							// The expander constructor takes only the id and title, so the
							// remaining metadata is copied over from the old playlist here.
							expander.author = oldPlaylist.author;
							expander.album = oldPlaylist.album;
							expander.genre = oldPlaylist.genre;
							expander.year = oldPlaylist.year;
							
							expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
						}
					}
				}
					
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}				
				else if (expandedPlaylist != null) {
					// broadcastPlaylistExpanded replaces loadedPlaylist, so a later save action
					// writes the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
						broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist was last published; if none exists, savePlaylist sets
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	 /**
	  * Called on the main thread before the intent is queued, so a cancel reaches the running work
	  * at once instead of waiting behind it; the cancel intent is still queued and does nothing in
	  * onHandleIntent.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)  {
	   if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		   cancelled = true;
		   if (loader != null)
			   loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		   if (expander != null)
			   expander.cancel();
		   stopSelf();
	   }
	   return super.onStartCommand(intent, flags, startId);
	 }
	 	 
	/**
	 * Sets the status to FRESH, STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING, and returns
	 * a playlist only in the FRESH case. The new loader is stored in the field so onStartCommand
	 * and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// check if file exists
				long now = System.currentTimeMillis();
					
				loader.open(this, filename);
				boolean loadingCancelled = loader.isCancelled();
				boolean loaderFailed = loader.hasError();
				
				if (!loadingCancelled && !loaderFailed) {
					// test file modified date, then load it
					long fileAgeMilliseconds = now - loader.timestamp;
					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
					// is inside a one-day limit of 86,400,000. A timestamp later than now gives a
					// negative age, which is STALE unless the max age is zero or less.
					if (maxAgeMilliseconds <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMilliseconds)) {
						playlist = loader.readPlaylist(this);	
							
						setStatus(PlaylistStatus.FRESH);
							
						AudioService.onPlaylistLoaded(playlist); // pass loaded playlist to service	
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else
					setStatus(loadingCancelled ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Replaces the loader field with a writer around the playlist, so a cancel from onStartCommand
	 * marks the writer; onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null)
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Keeps the in-memory status, which the broadcasts use, in step with the persisted copy that
	 * readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * The status name tells receivers which failure happened; the filename and playlist id are
	 * added only when they are known.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Publishes the playlist in the static field before sending, so receivers that call
	 * getLoadedPlaylist see the new playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * commit writes synchronously, which is acceptable on the worker thread and means readStatus
	 * sees the new value as soon as this returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
