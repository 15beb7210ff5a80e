/*
 * Tests AudioService playback with shadowed MediaPlayers. The service is given a two-track
 * playlist through onPlaylistLoaded and started with a PLAY intent for the first URL. It is
 * expected to play that track and, when it completes, the next one of the held playlist, and then
 * nothing more. The create listener keeps each player's shadow in creation order. An empty task
 * submitted to the service's executor is awaited after each step, so the checks run after the
 * queued work.
 */
package com.mivorio.dev601399.app1046429;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void playsTrackThenNextOfHeldPlaylist() throws Exception {
        Playlist playlist = new Playlist("pl", "Title");
        for (String url : new String[] {"http://example.com/a.mp3", "http://example.com/b.mp3"}) {
            playlist.tracks.add(new AudioItem(url, "", "", null, "audio/mpeg"));
            // MediaInfo(1000, 0) gives each URL a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The playlist must be held before the PLAY command, so the service can find the track
        // that follows.
        AudioService.onPlaylistLoaded(playlist);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
                new Intent("com.mivorio.dev601399.app1046429.AudioService.action.PLAY")
                        .putExtra("com.mivorio.dev601399.app1046429.extra.PATH", "http://example.com/a.mp3"))
                .create().startCommand(0, 1);
        AudioService service = controller.get();
        // Waiting on an empty task queued behind the PLAY work lets the player exist and be
        // started before the assertions.
        service.executor.submit(() -> { }).get();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("http://example.com/a.mp3"), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // the track ends: the next one of the held playlist plays; after the last one nothing follows
        for (int i = 0; i < 2; i++) {
            // 1500 ms is longer than the 1000 ms track. Pass one completes a.mp3 and the service
            // creates a player for b.mp3. Pass two completes b.mp3, and no third player appears.
            // Each pass then waits on the executor again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            service.executor.submit(() -> { }).get();
        }
        assertEquals(2, players.size());
        // The first player is in state END, released after its track completed. The last one stays
        // PLAYBACK_COMPLETED.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource("http://example.com/b.mp3"), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(1).getState());
        controller.destroy();
    }
}
