/*
 * Lists one playlist's tracks, fetches a tapped track's details, and offers to play or download
 * that track. On create it registers a local receiver for the playlist manager's broadcasts and
 * asks that service to load PLAYLIST_FILE. A not-loaded answer seeds an empty playlist and asks
 * the service to expand it from resource arrays; a loaded or expanded answer fills the list. A tap
 * stores the item, shows progress dialog 3 and starts a TrackInfo.Retriever. Its result, failure
 * and time-limit callbacks write the package-private track fields and reopen dialog 2, which reads
 * those fields when it is built.
 */
package com.mivorio.dev601399.app1046429;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

public class Audio606873 extends Activity {
	private static final String PLAYLIST_FILE = "audio606873_playlist";
	private static final String CACHE_FILE = "audio606873_cache";

	/**
	 * Set only by TrackDownloadCallback, for error codes -3 and -1, and shown by
	 * showDownloadResult when a download does not succeed.
	 */
	String downloadErrorDetail;
	/**
	 * The track fields are what dialog 2 displays; onTrackInfo and TrackInfoTimeLimit fill all of
	 * them before each showDialog(2).
	 */
	String trackUrl;
	String trackTitle;
	String trackAuthor;
	String trackGenre;
	String trackComment;
	String trackLink;
	boolean trackInfoRequested;

	/**
	 * The tapped track; onCreateDialog copies it when building dialog 2, so the buttons act on
	 * that track.
	 */
	private AudioItem item;
	/**
	 * Replaced on every tap; stopTimeLimit and cancelRetriever dereference it, so they need
	 * retrieveTrackInfo to have run first.
	 */
	private TrackInfo.Retriever retriever;
	private RecyclerView tracks;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio606873_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The seed playlist carries only an id and a title from resources; the EXPAND
				// request supplies the track arrays and asks the manager to save the result under
				// PLAYLIST_FILE, so the next load finds it.
				Audio606873_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.audio606873_playlist_id),
						getString(R.string.audio606873_playlist_title)));
				Intent expand = new Intent("com.mivorio.dev601399.app1046429.Audio606873.PlaylistManager.action.EXPAND",
						null, Audio606873.this, Audio606873_PlaylistManager.class);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
				expand.putExtra(Audio606873_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// Reached for the loaded and the expanded broadcasts alike, since they are the
				// only other actions in the filter.
				showPlaylist(Audio606873_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_tracks);
		tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio606873_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio606873_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio606873_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		// An intent's categories must all appear in the filter for it to match, so broadcasts that
		// carry the default category need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request is sent, so the answer has a receiver waiting.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(Audio606873_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// LocalBroadcastManager is process-wide and keeps the receiver, and through it this
		// activity, until it is unregistered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		// Each row view's tag must hold its AudioItem, because the click handler casts the tag
		// back.
		tracks.setAdapter(new TrackListAdapter(playlist, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveTrackInfo((AudioItem) v.getTag());
			}
		}));
	}

	// 3 is the retrieving dialog, 2 the track info dialog
	private void retrieveTrackInfo(AudioItem track) {
		item = track;
		showDialog(3);
		retriever = new TrackInfo.Retriever(new TrackInfoCallback(this, track), new TrackInfoFailure(this),
				new TrackInfoTimeLimit(this, track));
		// The track URL is the retriever's only input; its outcome comes back through exactly one
		// of the three callbacks.
		retriever.execute(track.url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.retrieving_track_info));
			return dialog;
		}
		if (id == 2) {
			// Copied into a final local, so the button listeners keep this track even if a later
			// tap changes item.
			final AudioItem track = item;
			return new AlertDialog.Builder(this)
					.setTitle(trackTitle)
					.setMessage(getString(R.string.audio606873_track_details, trackAuthor, trackGenre,
							trackComment, TrackInfo.text(trackLink), trackUrl))
					.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Hands AudioService the current playlist first, so that when this
							// track ends it can move on to the one after it.
							AudioService.onPlaylistLoaded(Audio606873_PlaylistManager.getCurrentPlaylist());
							startService(new Intent("com.mivorio.dev601399.app1046429.AudioService.action.PLAY", null,
									Audio606873.this, AudioService.class)
									.putExtra("com.mivorio.dev601399.app1046429.extra.PATH", track.url));
						}
					})
					.setNeutralButton(R.string.download, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only constructs the Downloader; its outcome arrives through
							// TrackDownloadCallback, which shows a toast.
							new Downloader(Audio606873.this, CACHE_FILE, track.url,
									new TrackDownloadCallback(Audio606873.this, track));
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	static void showDownloadResult(Audio606873 activity, AudioItem item, DownloadResult result) {
		// On success the toast shows the local path; otherwise it shows whatever detail the last
		// -3 or -1 error stored.
		Toast.makeText(activity, result.success ? result.localPath : activity.downloadErrorDetail, Toast.LENGTH_LONG).show();
	}

	static void removeTrackInfoDialog(Audio606873 activity) {
		// Removing dialog 2 makes the next showDialog(2) call onCreateDialog again, so the dialog
		// is rebuilt from fresh track fields instead of the cached one being reused.
		activity.removeDialog(2);
	}

	static void stopTimeLimit(Audio606873 activity) {
		activity.retriever.stopTimeLimit();
	}

	static void cancelRetriever(Audio606873 activity) {
		activity.retriever.cancel(true);
	}

	static final class TrackDownloadCallback implements Downloader.DownloadCallback {
		final Audio606873 activity;
		private final AudioItem item;

		TrackDownloadCallback(Audio606873 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result) {
			Audio606873.showDownloadResult(activity, this.item,
					result);
		}

		@Override
		public final void onDownloadError(String detailMsg, int reason) {
			// Only codes -3 and -1 record their detail; every other code returns and leaves the
			// previous detail in place.
			if ((reason != -3) && (reason != -1)) {
				return;
			}
			activity.downloadErrorDetail = detailMsg;
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio606873 activity;
		private final AudioItem item;

		TrackInfoCallback(Audio606873 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Close the progress dialog, stop the time limit, fill the fields, drop the old dialog
			// 2, cancel the retriever, then show dialog 2.
			activity.removeDialog(3);
			Audio606873.stopTimeLimit(activity);
			activity.trackUrl = this.item.url;
			// A null info still opens the dialog, with title, author and genre blank.
			if (info != null) {
				activity.trackTitle = info.title;
				activity.trackAuthor = info.author;
				activity.trackGenre = info.genre;
			} else {
				activity.trackTitle = "";
				activity.trackAuthor = "";
				activity.trackGenre = "";
			}
			activity.trackComment = "";
			activity.trackLink = this.item.link;
			Audio606873.removeTrackInfoDialog(activity);
			activity.trackInfoRequested = true;
			Audio606873.cancelRetriever(activity);
			activity.showDialog(2);
		}
	}

	static final class TrackInfoTimeLimit implements Runnable {
		final Audio606873 activity;
		private final AudioItem item;

		TrackInfoTimeLimit(Audio606873 activity, AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Gives the same result as onTrackInfo with null info: blank title, author, genre and
			// comment, plus the item's URL and link.
			activity.removeDialog(3);
			Audio606873.stopTimeLimit(activity);
			Audio606873.cancelRetriever(activity);
			activity.trackUrl = this.item.url;
			activity.trackTitle = "";
			activity.trackAuthor = "";
			activity.trackGenre = "";
			activity.trackComment = "";
			activity.trackLink = this.item.link;
			Audio606873.removeTrackInfoDialog(activity);
			activity.trackInfoRequested = true;
			activity.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audio606873 activity;

		TrackInfoFailure(Audio606873 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Only closes the progress dialog and shows a toast; the track fields and dialog 2
			// stay as they were.
			activity.removeDialog(3);
			Toast.makeText(
					activity,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
