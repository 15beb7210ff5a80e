/*
 * Plays audio from a path on one background thread, with at most one MediaPlayer at a time. PLAY
 * intents are queued on a single-thread executor. When a track completes, the service looks it up
 * in the static playlist that screens publish and queues the following track. Player release on
 * destroy is also queued on that executor.
 */
package com.mivorio.dev601399.app1046429;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Plays a track, then the tracks that follow it in the playlist that a playlist manager loaded
public class AudioService extends Service {
    private static final String TAG = "AudioService";
    private static final String ACTION_PLAY = "com.mivorio.dev601399.app1046429.AudioService.action.PLAY";
    private static final String EXTRA_PATH = "com.mivorio.dev601399.app1046429.extra.PATH";

    /**
     * volatile because screens write it on their thread and playNext reads it from another.
     */
    static volatile Playlist playlist;

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions and a null intent are ignored; START_NOT_STICKY keeps the system from
        // restarting the service without an intent.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
            executor.execute(new ServiceRunnable(this, intent.getStringExtra(EXTRA_PATH)));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued instead of called, so the release happens after any pending play and on the
        // thread that uses the player; shutdown still lets tasks already queued run.
        executor.execute(this::releasePlayer);
        executor.shutdown();
        super.onDestroy();
    }

    // Runs on the executor's thread
    void processPath(String path) {
        releasePlayer();
        player = new MediaPlayer();
        // The listener keeps this path so playNext can find its successor; the next track is
        // queued on the executor rather than played in the callback.
        player.setOnCompletionListener(mp -> playNext(path));
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "Unable to play " + path, e);
            releasePlayer();
        }
    }

    private void playNext(String path) {
        Playlist current = playlist;
        if (current == null)
            return;
        List<AudioItem> tracks = current.tracks;
        // The loop stops one short of the end, so the last track has no successor: with tracks a,
        // b, c, finishing b queues c and finishing c queues nothing. A URL listed twice advances
        // from its first position, and an empty list skips the loop.
        for (int i = 0; i < tracks.size() - 1; i++) {
            if (path.equals(tracks.get(i).url)) {
                executor.execute(new ServiceRunnable(this, tracks.get(i + 1).url));
                return;
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
