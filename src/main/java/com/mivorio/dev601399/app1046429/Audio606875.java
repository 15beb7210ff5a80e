/*
 * Shows a playlist of tracks and, for a tapped track, a details dialog with play and download
 * buttons. The screen registers a local receiver for the playlist manager's three broadcasts and
 * starts a load of PLAYLIST_FILE. If nothing is loaded, it seeds an empty playlist and sends an
 * EXPAND request with the resource arrays; otherwise it lists the loaded playlist. Action names
 * are built from the manager's prefix, and the request extras use literal keys. A tap runs a
 * TrackInfo.Retriever behind progress dialog 3. Whichever callback fires sets the info fields and
 * rebuilds dialog 2 from them; its title and description come from the tapped item, not from the
 * retrieved info.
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

public class Audio606875 extends Activity {
    private static final String PLAYLIST_FILE = "audio606875_playlist";
    private static final String CACHE_FILE = "audio606875_cache";

    /**
     * Set only by TrackDownloadCallback, for codes -3 and -1, and shown in the toast when a
     * download does not succeed.
     */
    String downloadErrorDetail;
    /**
     * The info fields feed dialog 2; infoTitle and infoDescription come from the item, and artist,
     * album and year come from the retrieved TrackInfo when there is one.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoRequested;

    /**
     * The tapped track, copied by onCreateDialog so dialog 2's buttons act on it.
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
            // Action names are the manager's prefix plus a suffix; onCreate registers the same
            // three suffixes, and the two places must agree or nothing matches.
            if ((Audio606875_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The seed playlist has only an id and a title; the EXPAND request supplies its
                // tracks and asks the manager to save the result under PLAYLIST_FILE.
                Audio606875_PlaylistManager.setLoadedPlaylist(new Playlist(getString(R.string.audio606875_playlist_id),
                        getString(R.string.audio606875_playlist_title)));
                Intent expand = new Intent(Audio606875_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audio606875.this, Audio606875_PlaylistManager.class);
                // These extras use literal key strings, so each must equal the key the manager
                // reads.
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expand.putExtra("com.mivorio.dev601399.app1046429.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Covers both the loaded and the expanded broadcasts, the only other actions the
                // filter admits.
                showPlaylist(Audio606875_PlaylistManager.getLoadedPlaylist());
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
        filter.addAction(Audio606875_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio606875_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audio606875_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // An intent's categories must all be in the filter, so broadcasts that add the default
        // category need it listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The manager answers this load with one of the three broadcasts registered above.
        startService(Audio606875_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The process-wide LocalBroadcastManager holds the receiver, and this activity with it,
        // until it is unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // Each row view's tag must hold its AudioItem for the cast in the click handler.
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
        // The outcome returns through exactly one of the three callbacks built above.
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
            // A final copy, so the buttons keep this track even if a later tap replaces item.
            final AudioItem track = item;
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.audio606875_track_details, infoArtist, infoAlbum, infoYear,
                            infoComment, TrackInfo.text(infoDescription)))
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Gives AudioService the playlist before playing, so that when this
                            // track completes it can queue the next one.
                            AudioService.onPlaylistLoaded(Audio606875_PlaylistManager.getLoadedPlaylist());
                            startService(new Intent("com.mivorio.dev601399.app1046429.AudioService.action.PLAY", null,
                                    Audio606875.this, AudioService.class)
                                    .putExtra("com.mivorio.dev601399.app1046429.extra.PATH", track.url));
                        }
                    })
                    .setNeutralButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only constructs the Downloader; TrackDownloadCallback reports its
                            // result with a toast.
                            new Downloader(Audio606875.this, CACHE_FILE, track.url,
                                    new TrackDownloadCallback(Audio606875.this, track));
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    static void showDownloadResult(Audio606875 activity, AudioItem item, DownloadResult result) {
        // For a failure, the detail stored by the last -3 or -1 error is shown; if none was
        // stored, the field is still whatever it was before.
        Toast.makeText(activity, result.success ? result.localPath : activity.downloadErrorDetail, Toast.LENGTH_LONG).show();
    }

    static void removeTrackInfoDialog(Audio606875 activity) {
        // Removing dialog 2 forces onCreateDialog to build it again from the current info fields
        // on the next showDialog(2).
        activity.removeDialog(2);
    }

    static void stopTimeLimit(Audio606875 activity) {
        activity.retriever.stopTimeLimit();
    }

    static void cancelRetriever(Audio606875 activity) {
        activity.retriever.cancel(true);
    }

    static final class TrackDownloadCallback implements Downloader.DownloadCallback {
        final Audio606875 owner;
        final AudioItem item;

        TrackDownloadCallback(Audio606875 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onDownloadComplete(DownloadResult result) {
            Audio606875.showDownloadResult(owner, item, result);
        }

        @Override
        public final void onDownloadError(String detailMsg, int code) {
            // Codes -3 and -1 share one branch; any other code leaves the earlier detail
            // untouched.
            switch (code) {
                case -3:
                case -1:
                    owner.downloadErrorDetail = detailMsg;
                    break;
                default:
                    break;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio606875 owner;
        final AudioItem item;

        TrackInfoCallback(Audio606875 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        //When we've got the track info, display the details
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // 3 is the retrieving dialog, 2 the track info dialog
            owner.removeDialog(3);
            // Stops the time limit before the fields change, so the two callbacks do not both fill
            // them for one tap.
            Audio606875.stopTimeLimit(owner);
            // The title comes from the item even when info is present.
            owner.infoTitle = item.title;
            // With null info, artist, album and year are blanked, but the dialog still opens with
            // the item's title and description.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoYear = info.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // The old dialog 2 is dropped before showDialog(2), so the new values appear instead
            // of those of an earlier track.
            Audio606875.removeTrackInfoDialog(owner);
            owner.trackInfoRequested = true;
            // Cancelled only after the fields are set; TrackInfoTimeLimit cancels it before
            // setting them.
            Audio606875.cancelRetriever(owner);
            owner.showDialog(2);
        }
    }

    static final class TrackInfoTimeLimit implements Runnable {
        final Audio606875 owner;
        final AudioItem item;

        TrackInfoTimeLimit(Audio606875 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // 3 is the retrieving dialog, 2 the track info dialog
            owner.removeDialog(3);
            Audio606875.stopTimeLimit(owner);
            Audio606875.cancelRetriever(owner);
            // Same fields as onTrackInfo with null info: the item's title and description,
            // everything else blank.
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            Audio606875.removeTrackInfoDialog(owner);
            owner.trackInfoRequested = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio606875 owner;

        TrackInfoFailure(Audio606875 owner) {
            this.owner = owner;
        }

        //Remove the progress dialog and show an error
        @Override
        public final void run() {
            // Closes the progress dialog but leaves the info fields and dialog 2 as they were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
