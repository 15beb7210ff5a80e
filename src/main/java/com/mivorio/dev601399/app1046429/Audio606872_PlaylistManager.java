/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in the volatile status field and, through
 * putStatus, under the key STATUS in private shared preferences, which the static query helpers
 * read from any context. Results go out as local broadcasts and to AudioService callbacks. A
 * successful load or expand replaces the static currentPlaylist that EXPAND and SAVE read. CANCEL
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander
 * before the intent is queued.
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

public class Audio606872_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not reset anywhere here, so it stays true for the rest of this
	 * service instance; LOAD and EXPAND check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save so that onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; a LOAD intent without that extra gets one day instead.
	 */
	static Intent getLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(context, Audio606872_PlaylistManager.class);
		intent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", file);
		intent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio606872_PlaylistManager() {
		super("Audio606872_PlaylistManager");
	}
	
	/**
	 * Shared by every instance and thread; set after a successful load or expand, and read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	// Returns null if the file can't be loaded or found
	private Playlist loadPlaylist(String file, long maxAgeMillis)
	{
		Playlist result = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// Taken before open, so the time spent opening the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				fileLoader.open(this, file);
				if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with
					// maxAgeMillis 5,000 the playlist is STALE and null is returned. A timestamp
					// later than now, which gives a negative age, is treated the same way.
					long age = now - fileLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent checks for cancellation, so it
					// can receive a playlist whose load is then reported as cancelled.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(fileLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return result;
	}
	
	/**
	 * Reads the stored status so components outside the service can query it, giving UNKNOWN if
	 * nothing has been stored yet. valueOf throws IllegalArgumentException for a string that is
	 * not an enum name, and putStatus only ever writes names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName()
	{
		return "com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Updates both the field and the stored copy. Each broadcastError call follows a setStatus
	 * because the error intent carries status.name().
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING without touching fileLoader.
	 * Otherwise success yields SAVED and a PLAYLIST_SAVED broadcast, while an IOException falls
	 * through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (fileLoader == null)
			return;
		try {
			fileLoader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any intent is delivered, so every broadcast
		// helper can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// The loader is left alone while saving, so a write in progress is not marked cancelled;
		// loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && fileLoader != null && 
				(fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is one day; getLoadIntent always supplies
				// 0.
				long maxAge = 	intent.getLongExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				Playlist playlist = loadPlaylist(file, maxAge);
				// Any cancel seen after the load, whether from the flag or from either worker
				// object, overrides the load result. LOAD never creates an expander, so an
				// expander left over from an earlier EXPAND counts here too.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				// Here status holds whatever reason loadPlaylist stored, such as STALE, NOT_FOUND
				// or ERROR_LOADING, and the broadcast passes it on.
				if (playlist == null) {
					// Send broadcast PLAYLIST_NOT_LOADED
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", file);
					broadcaster.sendBroadcast(localIntent);
					return;
				}
				// Send broadcast PLAYLIST_LOADED
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", file);
					localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if ("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand current playlist with the given parameters
				Playlist playlist = null;
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = inputPlaylist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name leaves the flag as the
					// extra sets it, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(file) ? false :
						intent.getBooleanExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (inputPlaylist != null) {

						Resources res = getResources();
						if (res != null) {
							// Keeps the id and title of the current playlist, and the lines below
							// copy its other metadata, so the expanded playlist keeps the same
							// identity.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {
								// Convert arrays resource ids into arrays
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descrsResId);
								String[] typesArray = res.getStringArray(typesResId);
							
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.author = inputPlaylist.author;
								expander.link = inputPlaylist.link;
								
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
						
					// Send broadcast PLAYLIST_EXPANDED
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE or EXPAND works on the
						// expanded list.
						currentPlaylist = playlist;
						localIntent.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// Save the expanded playlist if requested
					if (saveAfterExpanding)
						savePlaylist(playlist, file);
				}
			} else if ("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	        	// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME"));
	        } else if ("com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
	    // expand while the worker is busy. The CANCEL intent is still passed to super, and
	    // onHandleIntent later ignores it.
	    if (intent != null 
	    		&& "com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	    {
	        cancelled = true;
	        if (fileLoader != null)
	        	fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        if (expander != null)
	        	expander.cancel();
	        // Stopping leads to onDestroy, which checks the loader and expander again and ends the
	        // worker thread.
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

}
