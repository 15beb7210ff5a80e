/*
 * Tests the three playlist manager IntentServices through their SAVE, LOAD, EXPAND and CANCEL
 * actions. The checks cover the broadcasts, with their STATUS and PLAYLIST_ID extras, the stored
 * status, and the playlist each manager holds. Each manager has its own action and broadcast
 * prefix (P2, P3, P5) but shares the extra prefix X. The classes name the same steps differently:
 * setCurrentPlaylist or setLoadedPlaylist, buildLoadIntent, createLoadIntent or getLoadIntent, and
 * readStatus or getStatus. A playlist that is loaded or expanded also becomes
 * AudioService.playlist.
 */
package com.mivorio.dev601399.app1046429;

import static com.mivorio.dev601399.app1046429.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P2 = "com.mivorio.dev601399.app1046429.Audio606872.PlaylistManager.";
    private static final String P3 = "com.mivorio.dev601399.app1046429.Audio606873.PlaylistManager.";
    private static final String P5 = "com.mivorio.dev601399.app1046429.Audio606875.PlaylistManager.";
    private static final String X = "com.mivorio.dev601399.app1046429.PlaylistManager.extra.";
    private static final Class<Audio606872_PlaylistManager> M2 = Audio606872_PlaylistManager.class;
    private static final Class<Audio606873_PlaylistManager> M3 = Audio606873_PlaylistManager.class;
    private static final Class<Audio606875_PlaylistManager> M5 = Audio606875_PlaylistManager.class;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Playlist playlist() {
        // Every playlist field is set and the two tracks differ, with the second lacking a link.
        // Round trips and expansions can then be checked field by field.
        Playlist p = new Playlist("pl", "Title");
        p.author = "Ann";
        p.link = "http://example.com";
        p.description = "Sounds";
        p.imageUrl = "http://example.com/i.png";
        p.album = "Album";
        p.genre = "Ambient";
        p.year = "2001";
        p.tracks.add(new AudioItem("http://example.com/a.mp3", "A", "a", "http://example.com/a", "audio/mpeg"));
        p.tracks.add(new AudioItem("http://example.com/b.mp3", "B", "b", null, "audio/mpeg"));
        return p;
    }

    private static Intent intent(String prefix, String action, Class<?> cls, String file) {
        // An explicit intent carrying both an action and a component. FILENAME may be null, as in
        // expand and CANCEL.
        return new Intent(prefix + "action." + action, null, app(), cls).putExtra(X + "FILENAME", file);
    }

    private static Intent expand(String prefix, Class<?> cls) {
        // Expansion reads four parallel string arrays whose entries at the same index describe one
        // track.
        return intent(prefix, "EXPAND", cls, null).putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private static void run(Class<? extends IntentService> cls, Intent intent) {
        // handleIntent calls onHandleIntent on the test thread. idle() then delivers the
        // broadcasts to the recorders.
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        TestSupport.idle();
    }

    private static List<String> urls(Playlist p) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            urls.add(item.url);
        }
        return urls;
    }

    @Test
    public void savesThenLoadsPlaylist() {
        List<Intent> got = TestSupport.record(P3 + "broadcast.PLAYLIST_SAVED", P3 + "broadcast.PLAYLIST_LOADED");
        Playlist saved = playlist();
        // SAVE writes the playlist the manager holds. Clearing it afterwards makes sure the later
        // load builds a new object from the file.
        Audio606873_PlaylistManager.setCurrentPlaylist(saved);
        run(M3, intent(P3, "SAVE", M3, "p.json"));
        assertEquals(PlaylistStatus.SAVED, Audio606873_PlaylistManager.readStatus(app()));
        Audio606873_PlaylistManager.setCurrentPlaylist(null);

        run(M3, Audio606873_PlaylistManager.buildLoadIntent(app(), "p.json"));
        assertEquals(P3 + "broadcast.PLAYLIST_SAVED", got.get(0).getAction());
        assertEquals(P3 + "broadcast.PLAYLIST_LOADED", got.get(1).getAction());
        assertEquals("pl", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
        // A file just written, loaded with no max age, counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio606873_PlaylistManager.readStatus(app()));
        Playlist loaded = Audio606873_PlaylistManager.getCurrentPlaylist();
        assertEquals(urls(saved), urls(loaded));
        // Playlist and track fields survive the JSON round trip, including the first track's link.
        assertEquals("Ann|http://example.com/a", loaded.author + "|" + loaded.tracks.get(0).link);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void errorPaths() {
        List<Intent> got = TestSupport.record(P3 + "broadcast.PLAYLIST_NOT_LOADED", P3 + "broadcast.ERROR",
                P5 + "broadcast.PLAYLIST_NOT_LOADED");
        // No playlist is set in this test before these four calls. A missing file gives NOT_FOUND,
        // an empty file name gives ERROR_LOADING, and SAVE and EXPAND with nothing held give
        // ERROR_SAVING and ERROR_EXPANDING.
        run(M3, Audio606873_PlaylistManager.buildLoadIntent(app(), "none.json"));
        run(M3, Audio606873_PlaylistManager.buildLoadIntent(app(), ""));
        run(M3, intent(P3, "SAVE", M3, "p.json"));
        run(M3, expand(P3, M3));

        // older than the max age: stale (606875 words that check its own way)
        Audio606873_PlaylistManager.setCurrentPlaylist(playlist());
        run(M3, intent(P3, "SAVE", M3, "old.json"));
        // The file is backdated by 7200000 ms (2 h) and loaded with a max age of 3600000 ms (1 h),
        // so it is one hour past the limit for both managers.
        app().getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000L);
        run(M3, Audio606873_PlaylistManager.buildLoadIntent(app(), "old.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L));
        run(M5, Audio606875_PlaylistManager.createLoadIntent(app(), "old.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L));

        String[] expected = {"PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING",
                "ERROR ERROR_EXPANDING", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE"};
        assertEquals(expected.length, got.size());
        for (int i = 0; i < expected.length; i++) {
            // The first five broadcasts come from the 606873 manager and the sixth from 606875,
            // hence i < 5.
            assertEquals((i < 5 ? P3 : P5) + "broadcast." + expected[i],
                    got.get(i).getAction() + " " + got.get(i).getStringExtra(X + "STATUS"));
        }
        assertEquals(PlaylistStatus.STALE, Audio606875_PlaylistManager.readStatus(app()));
    }

    @Test
    public void expandsSavesAndReloads() {
        List<Intent> got = TestSupport.record(P5 + "broadcast.PLAYLIST_EXPANDED", P5 + "broadcast.PLAYLIST_SAVED");
        Playlist old = playlist();
        // The old playlist is held both by the manager and by AudioService, so the check below
        // shows that expansion replaces it in both.
        Audio606875_PlaylistManager.setLoadedPlaylist(old);
        AudioService.onPlaylistLoaded(old);
        // FILENAME is set again after expand() put null there. With SAVE_AFTER_EXPANDING, the
        // manager broadcasts EXPANDED and then SAVED.
        run(M5, expand(P5, M5).putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(P5 + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("pl", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P5 + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        Playlist expanded = Audio606875_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The expanded track list is exactly the resource files, in order. Index 1 takes its
        // title, description and type from index 1 of the arrays, while the playlist's own fields
        // are kept from the old one.
        assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.track_files)), urls(expanded));
        AudioItem river = expanded.tracks.get(1);
        assertEquals("River|Water over stones|audio/mpeg", river.title + "|" + river.description + "|" + river.type);
        assertEquals("Title|Ann|Album|Ambient|2001", expanded.title + "|" + expanded.author + "|" + expanded.album
                + "|" + expanded.genre + "|" + expanded.year);

        // Reloading the file saved after expansion gives the same track URLs.
        run(M5, Audio606875_PlaylistManager.createLoadIntent(app(), "e.json"));
        assertEquals(urls(expanded), urls(Audio606875_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expandsWithoutSaving() {
        List<Intent> got = TestSupport.record(P3 + "broadcast.PLAYLIST_EXPANDED", P3 + "broadcast.PLAYLIST_SAVED");
        Audio606873_PlaylistManager.setCurrentPlaylist(playlist());
        run(M3, expand(P3, M3));
        // Without SAVE_AFTER_EXPANDING, the manager only broadcasts EXPANDED. The playlist's
        // author, link, description and image URL survive the expansion.
        assertEquals(PlaylistStatus.EXPANDED, Audio606873_PlaylistManager.readStatus(app()));
        Playlist p = Audio606873_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, p.tracks.size());
        assertSame(p, AudioService.playlist);
        assertEquals("Ann|http://example.com|Sounds|http://example.com/i.png",
                p.author + "|" + p.link + "|" + p.description + "|" + p.imageUrl);
        assertEquals(1, got.size());
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        List<Intent> got = TestSupport.record(P2 + "broadcast.ERROR");
        Audio606872_PlaylistManager.setCurrentPlaylist(playlist());
        // an expansion has run when the CANCEL start command reaches onStartCommand; what follows ends cancelled
        ServiceController<Audio606872_PlaylistManager> controller =
                Robolectric.buildService(M2, intent(P2, "CANCEL", M2, null)).create();
        Audio606872_PlaylistManager service = controller.get();
        service.onHandleIntent(expand(P2, M2));
        assertEquals(PlaylistStatus.EXPANDED, Audio606872_PlaylistManager.getStatus(app()));
        assertSame(Audio606872_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        controller.startCommand(0, 1);
        // After the cancel, a load ends as CANCELLED_LOADING and a following expansion as
        // CANCELLED_EXPANDING, and the stored status follows each.
        service.onHandleIntent(Audio606872_PlaylistManager.getLoadIntent(app(), "c.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio606872_PlaylistManager.getStatus(app()));
        service.onHandleIntent(expand(P2, M2));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio606872_PlaylistManager.getStatus(app()));
        TestSupport.idle();
        // The first recorded ERROR is the cancelled load, so the expansion before the cancel sent
        // no ERROR. The last one carries the held playlist's id.
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
        Intent last = got.get(got.size() - 1);
        assertEquals("CANCELLED_EXPANDING pl", last.getStringExtra(X + "STATUS") + " "
                + last.getStringExtra(X + "PLAYLIST_ID"));
    }
}
