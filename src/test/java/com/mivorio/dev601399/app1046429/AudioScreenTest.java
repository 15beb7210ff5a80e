/*
 * Robolectric tests for the two track-list screens, Audio606873 and Audio606875. Each test
 * launches a screen and drives its playlist manager until no request is pending, then checks one
 * of these: the listed titles, the details dialog after a tap, the download button's toast, or the
 * Start request that the play button sends to AudioService. setUp sends each AsyncTask the screens
 * start into the background list, so a test chooses when the lookup answers, before or after
 * TrackInfo.TIME_LIMIT_MILLIS. In these checks, dialog id 3 is the progress dialog and id 2 the
 * details dialog.
 */
package com.mivorio.dev601399.app1046429;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Package prefix that the tests join with class and key names to build the action and extra
     * strings of AudioService and FileDownloader, e.g. P + "extra.PATH".
     */
    private static final String P = "com.mivorio.dev601399.app1046429.";
    /**
     * Captured AsyncTask work. Tests run it with remove(0), so tasks run in the order they were
     * queued. A test that calls remove(0) with nothing queued gets IndexOutOfBoundsException.
     */
    private final List<Runnable> background = new ArrayList<>();
    private String[] files;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Sending tasks to the list instead of a thread keeps every lookup unrun until a test runs
        // it by hand on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Track paths in resource order. The tests register metadata under files[n] and tap row n,
        // which assumes row n of the list shows files[n].
        files = TestSupport.app().getResources().getStringArray(R.array.track_files);
    }

    // Launches a screen and runs its playlist manager for as long as the screen asks it something
    static <T extends Activity> T launch(Class<T> screen, Class<? extends Service> manager) {
        // setup() takes the activity through create, start and resume, so the screen has already
        // sent its first requests to the manager.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Each pass runs one pending request of the manager and then idles the main looper, so the
        // manager's broadcasts reach the screen, which may send the next request. The loop ends
        // when runNext returns null.
        while (TestSupport.runNext(manager) != null) {
            TestSupport.idle();
        }
        return activity;
    }

    private static ViewGroup list(Activity a) {
        // The track list. titles() casts each child to TextView.
        return (ViewGroup) a.findViewById(R.id.tracks);
    }

    private static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in child order, so the comparisons also check the order of the
        // list.
        for (int i = 0; i < list(a).getChildCount(); i++) {
            titles.add(((TextView) list(a).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    // Taps a track and lets the background task answer
    private AlertDialog answered(Activity a, int position) {
        // The click queues the lookup task. remove(0).run() runs it, and idle() delivers its
        // result to the main thread before dialog 2 is read. The cast fails if dialog 2 is not an
        // AlertDialog. The result is null if no dialog 2 was shown.
        list(a).getChildAt(position).performClick();
        background.remove(0).run();
        TestSupport.idle();
        return (AlertDialog) shadowOf(a).getDialogById(2);
    }

    // Taps a track and lets the time limit run out
    private static AlertDialog timedOut(Activity a, int position) {
        list(a).getChildAt(position).performClick();
        // Advances the main looper's clock by exactly the time limit, so the screen's timeout
        // fires while the lookup task stays unrun in the background list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TrackInfo.TIME_LIMIT_MILLIS));
        return (AlertDialog) shadowOf(a).getDialogById(2);
    }

    @Test
    public void listsTracksOnceExpandedThenFromSavedPlaylist() throws Exception {
        // The expected titles come straight from the resource array. On a first launch the list
        // shows these titles once the manager has finished.
        List<String> expected = Arrays.asList(TestSupport.app().getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, titles(launch(Audio606873.class, Audio606873_PlaylistManager.class)));

        TestSupport.reset();
        // The second launch is driven by hand. After one manager request, runNext returns null, so
        // that single request fills the list with the same titles. The test name calls this the
        // saved playlist.
        Audio606873 again = Robolectric.buildActivity(Audio606873.class).setup().get();
        TestSupport.runNext(Audio606873_PlaylistManager.class);
        TestSupport.idle();
        assertNull(TestSupport.runNext(Audio606873_PlaylistManager.class));
        assertEquals(expected, titles(again));
    }

    @Test
    public void tapShowsProgressThenDetails_failureToast_noAnswerInTime() {
        Audio606873 a = launch(Audio606873.class, Audio606873_PlaylistManager.class);
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_AUTHOR, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_GENRE, "Ambient");
        list(a).getChildAt(0).performClick();
        // Read right after the click, before the task has run: the progress dialog is already up
        // while the lookup is pending.
        Dialog progress = shadowOf(a).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        background.remove(0).run();
        TestSupport.idle();
        AlertDialog details = (AlertDialog) shadowOf(a).getDialogById(2);
        assertNull(shadowOf(a).getDialogById(3)); // Robolectric's removeDialog forgets it without dismissing
        assertEquals("Dawn", shadowOf(details).getTitle());
        String message = shadowOf(details).getMessage().toString();
        // Passing the message as the assertion text prints it if one of the fields is missing.
        assertTrue(message, message.contains("Ann") && message.contains("Ambient"));

        // a failed retrieval answers with the toast; its time limit no longer runs
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());
        // Row 1 is tapped with a failing retrieval registered. Dialog 2 is still the same object
        // built for row 0, so the failure does not rebuild it.
        assertSame(details, answered(a, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TrackInfo.TIME_LIMIT_MILLIS));
        assertSame(details, shadowOf(a).getDialogById(2));
        assertNull(shadowOf(a).getDialogById(3));
        // The toast shows the resource string for a failed lookup, not the exception's text.
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // no answer in time: dialog 2 without details, and the late answer is dropped
        ShadowMediaMetadataRetriever.addMetadata(files[2], METADATA_KEY_TITLE, "Late");
        // The metadata for files[2] is registered before the tap, but the task only runs after the
        // limit. The timeout shows a new dialog 2 with an empty title.
        AlertDialog bare = timedOut(a, 2);
        assertNotSame(details, bare);
        assertTrue(bare.isShowing());
        assertEquals("", shadowOf(bare).getTitle());
        // The late task now runs and delivers its result. Dialog 2 stays the bare one, and the
        // screen's trackTitle field stays empty instead of taking "Late".
        background.remove(0).run();
        TestSupport.idle();
        assertSame(bare, shadowOf(a).getDialogById(2));
        assertEquals("", a.trackTitle);
    }

    @Test
    public void downloadPutsFileInCacheAndToastsIt_failingUrlToastsError() throws Exception {
        // The value returned by TestSupport.serve is used as a URL base with a path appended. The
        // 404 server gives an empty text body.
        String ok = TestSupport.serve(200, "audio/mpeg", "sound".getBytes()) + "/ok.mp3";
        String bad = TestSupport.serve(404, "text/plain", new byte[0]) + "/bad.mp3";
        // A playlist holding the two served URLs is written under the name "audio606873_playlist"
        // before launch. Rows 0 and 1 of the screen are then these remote tracks.
        Playlist saved = new Playlist("local", "Local");
        saved.tracks.add(new AudioItem(ok, "Ok", "", null, "audio/mpeg"));
        saved.tracks.add(new AudioItem(bad, "Bad", "", null, "audio/mpeg"));
        new Playlist.PlaylistFile(saved).write(TestSupport.app(), "audio606873_playlist");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService now returns the binder of this very instance, so the
        // screen's download lands in the cache directory checked below.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), AudioCacheService.class), cache.onBind(new Intent()));
        Audio606873 a = launch(Audio606873.class, Audio606873_PlaylistManager.class);

        download(a, 0);
        // The toast after a successful download holds the path of the cached file. That path lies
        // under the service's cache directory and holds the served bytes "sound".
        String path = ShadowToast.getTextOfLatestToast();
        assertTrue(path, path.startsWith(cache.getCacheDirectory()));
        assertEquals("sound", new String(Files.readAllBytes(new File(path).toPath())));

        // Recording starts before the failing download, so the first recorded error belongs to row
        // 1.
        List<Intent> errors = TestSupport.record(P + "FileDownloader.broadcast.ERROR");
        download(a, 1);
        String error = errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(error, error.contains("404"));
        // The broadcast's error text mentions the 404 status, and the screen shows that same text
        // as its toast.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    private static void download(Activity a, int position) {
        // timedOut opens a bare dialog 2 without running the lookup, which is enough for the
        // neutral button. That button leads to a FileDownloader request, which runNext runs; the
        // last idle delivers the result broadcast that raises the toast. The lookup task is left
        // queued.
        timedOut(a, position).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        TestSupport.runNext(FileDownloader.class);
        TestSupport.idle();
    }

    // A first launch of both screens: Play in each hands AudioService the track and the playlist that screen shows
    @Test
    public void playStartsAudioServiceWithTrackAndScreensPlaylist() {
        Audio606873 a = launch(Audio606873.class, Audio606873_PlaylistManager.class);
        Audio606875 b = launch(Audio606875.class, Audio606875_PlaylistManager.class);
        // Screen b is launched after a but played first, then a. AudioService.playlist matches the
        // screen whose Play was pressed each time, not the screen launched last.
        play(b, R.string.audio606875_playlist_id);
        play(a, R.string.audio606873_playlist_id);
    }

    private void play(Activity a, int playlistId) {
        // Play is reached through the bare timeout dialog of row 1, so the started intent must
        // carry files[1].
        timedOut(a, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // getNextStartedService returns the next start intent recorded by the shadow application.
        // The checks are its target class, its action and its PATH extra.
        Intent play = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(P + "AudioService.action.PLAY", play.getAction());
        assertEquals(files[1], play.getStringExtra(P + "extra.PATH"));
        assertEquals(a.getString(playlistId), AudioService.playlist.id);
        // AudioService.playlist is static. Its track titles must equal the screen's list in order.
        List<String> held = new ArrayList<>();
        for (AudioItem track : AudioService.playlist.tracks) {
            held.add(track.title);
        }
        assertEquals(titles(a), held);
    }

    @Test
    public void audio606875UsesItsManagerAndShowsItsFields() {
        Audio606875 a = launch(Audio606875.class, Audio606875_PlaylistManager.class);
        // Launching Audio606875 leaves its own manager holding a playlist with this screen's id.
        assertEquals(a.getString(R.string.audio606875_playlist_id), Audio606875_PlaylistManager.getLoadedPlaylist().id);
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(files[0], METADATA_KEY_YEAR, "2016");
        AlertDialog details = answered(a, 0);
        // No title metadata is registered, and the dialog title equals the title of list row 0.
        assertEquals(titles(a).get(0), shadowOf(details).getTitle());
        String message = shadowOf(details).getMessage().toString();
        // The message combines the registered artist, album and year with the track's description
        // from the resource array at the same index.
        String description = a.getResources().getStringArray(R.array.track_descriptions)[0];
        for (String part : new String[] {"Ann", "Dawn", "2016", description}) {
            assertTrue(message, message.contains(part));
        }
    }
}
