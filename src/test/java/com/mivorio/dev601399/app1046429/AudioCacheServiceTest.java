/*
 * Exercises AudioCacheService together with its loader, saver and updater services under
 * Robolectric. Each test starts the service and records the broadcasts it cares about. It then
 * runs the helper services the service started, in the order they must finish. Finally it checks
 * both the broadcasts and the index file read back from storage.
 */
package com.mivorio.dev601399.app1046429;

import static com.mivorio.dev601399.app1046429.TestSupport.app;
import static com.mivorio.dev601399.app1046429.TestSupport.idle;
import static com.mivorio.dev601399.app1046429.TestSupport.record;
import static com.mivorio.dev601399.app1046429.TestSupport.reset;
import static com.mivorio.dev601399.app1046429.TestSupport.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev601399.app1046429.CacheItem.CacheItemState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev601399.app1046429.";
    private static final String FILENAME = P + "extra.FILENAME";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String A = "http://h/a.mp3";
    private static final String B = "http://h/b.mp3";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static AudioCacheService start() {
        // Builds the service with create and one start command, and returns the instance so tests
        // can call its methods directly.
        Intent intent = new Intent(P + "AudioCache.action.START");
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    private static Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    // Fixtures: an index file written, and one read back
    private static void write(String name, AudioCacheMap map) throws Exception {
        // Fixture files are written straight through AudioCacheMap, without any service involved.
        map.save(app(), name, new SimpleCancelToken());
    }

    private static AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app(), name, new SimpleCancelToken());
        return map;
    }

    /**
     * A map with one QUEUED entry, the smallest index the tests write.
     */
    private static AudioCacheMap index(String key) {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemState(key, CacheItemState.QUEUED);
        return map;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent i : intents) {
            // Every recorded action must start with P; stripping it keeps the expected lists
            // short.
            result.add(i.getAction().substring(P.length()));
        }
        return result;
    }

    @Test
    public void saveCacheWritesTheIndexThenSaysSaved() throws Exception {
        List<Intent> saved = record(SAVED);
        AudioCacheService svc = start();
        svc.setItemComplete(A, true);
        svc.setItemState(A, CacheItemState.DOWNLOADED);
        svc.onStartCommand(command("SAVE_CACHE").putExtra(FILENAME, "s.json"), 0, 2);
        // Runs the saver that SAVE_CACHE started; the SAVED broadcast must carry the file name
        // back.
        runNext(AudioCacheSaver.class);
        idle();
        assertEquals(1, saved.size());
        assertEquals("s.json", saved.get(0).getStringExtra(FILENAME));
        AudioCacheMap stored = read("s.json");
        assertTrue(stored.isCached(A));
        assertEquals(CacheItemState.DOWNLOADED, stored.getItemState(A));

        // Nothing changed since: ONLY_IF_CHANGED saves nothing
        svc.onStartCommand(command("SAVE_CACHE").putExtra(FILENAME, "s.json").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        // No saver was started at all, so runNext returns null.
        assertNull(runNext(AudioCacheSaver.class));
    }

    @Test
    public void setCurrentFileLoadsAndMergesAndSavesTheFileItLeaves() throws Exception {
        write("b.json", index(A));
        List<Intent> got = record(SAVED, LOADED, ERROR);
        AudioCacheService svc = start();
        // B is added after the switch but before the loader runs, so finding both A and B
        // afterwards shows that the load merges into the map instead of replacing it.
        svc.setCurrentFile("b.json");
        svc.setItemState(B, CacheItemState.QUEUED);
        runNext(AudioCacheLoader.class);
        idle();
        assertTrue(svc.containsItem(A));
        assertTrue(svc.containsItem(B));

        // Reloading the current file yields the second LOADED in the expected list.
        svc.onStartCommand(command("LOAD_CACHE"), 0, 2);
        runNext(AudioCacheLoader.class);
        idle();

        // Switching saves b.json; the new file is missing, which answers ERROR
        svc.setCurrentFile("missing.json");
        // Leaving b.json starts a saver for it and a loader for the new file, in that order.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        idle();
        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR"), actions(got));
        // The save on leaving kept B, which until then existed only in memory.
        assertTrue(read("b.json").containsItem(B));
    }

    @Test
    public void loadAndMergeTakesTheFileInOnceAndDeletesIt() throws Exception {
        write("old.json", index(A));
        List<Intent> loaded = record(LOADED);
        AudioCacheService svc = start();
        svc.setItemState(B, CacheItemState.QUEUED);
        // Merges old.json into a map that already holds B.
        svc.loadAndMerge("old.json");
        runNext(AudioCacheLoader.class);
        idle();
        assertEquals(1, loaded.size());
        assertTrue(svc.containsItem(A));
        assertTrue(svc.containsItem(B));
        File old = app().getFileStreamPath("old.json");
        // Polls for the deletion up to 250 times, 20 ms apart, about five seconds in all, before
        // asserting the file is gone.
        for (int i = 0; i < 250 && old.exists(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(old.exists());
        svc.loadAndMerge("old.json");
        // A name already merged once starts no further service.
        assertNull(shadowOf(app()).getNextStartedService());

        // A missing file is marked not found as well
        svc.loadAndMerge("none.json");
        runNext(AudioCacheLoader.class);
        idle();
        svc.loadAndMerge("none.json");
        assertNull(shadowOf(app()).getNextStartedService());
        // Still one LOADED, so the missing file added none.
        assertEquals(1, loaded.size());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        write("other.json", index(A));
        String updater = P + "AudioCacheUpdater.broadcast.";
        List<Intent> got = record(updater + "SAVED", updater + "ERROR", updater + "CANCELLED", P + "AudioCache.broadcast.DOWNLOADED");
        start();
        // other.json exists and fresh.json does not; both must end up with A marked downloaded at
        // /x/a.mp3.
        for (String name : new String[]{"other.json", "fresh.json"}) {
            // A finished download names a cache file other than the service's current one, and the
            // service passes the update to AudioCacheUpdater.
            Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", name)
                    .putExtra(P + "extra.FROM_URI", A).putExtra(P + "extra.TO_PATH", "/x/a.mp3");
            LocalBroadcastManager.getInstance(app()).sendBroadcast(done);
            idle();
            runNext(AudioCacheUpdater.class);
            idle();
            AudioCacheMap stored = read(name);
            assertTrue(stored.isCached(A));
            assertEquals(CacheItemState.DOWNLOADED, stored.getItemState(A));
            assertEquals("/x/a.mp3", stored.getFilePath(A));
        }

        // This intent has no extra.KEY, and the expected list answers it with ERROR.
        Intent noKey = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.json").putExtra(P + "extra.PATH", "/x/b.mp3");
        Robolectric.buildIntentService(AudioCacheUpdater.class, noKey).create().handleIntent();
        // putExtra changes noKey itself, so this second run has key B; StoppedWhileSaving makes it
        // end in CANCELLED.
        Robolectric.buildIntentService(StoppedWhileSaving.class, noKey.putExtra(P + "extra.KEY", B)).create().handleIntent();
        idle();
        // Each download gives the updater's SAVED and then the service's DOWNLOADED, before the
        // ERROR and CANCELLED runs.
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED"), actions(got));
    }

    // Stopped on the main thread while its worker writes the index: the save ends cancelled
    public static class StoppedWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
        File file = new File(app().getCacheDir(), "u1.mp3");
        // u1's file, which the eviction must delete.
        assertTrue(file.createNewFile());
        File busy = new File(app().getCacheDir(), "busy");
        // A directory that still holds a child, which File.delete cannot remove, so the eviction
        // of u2 fails.
        assertTrue(new File(busy, "x").mkdirs());
        AudioCacheMap full = new AudioCacheMap();
        // Exactly defaultCacheSize entries, so the loaded map is full; only u1 and u2 point at
        // real paths.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            full.setItemFileName("u" + i, i == 1 ? file.getPath() : i == 2 ? busy.getPath() : "");
        }
        write("big.json", full);
        List<Intent> got = record(P + "AudioCache.broadcast.DELETED", ERROR);
        AudioCacheService svc = start();
        svc.setCurrentFile("big.json");
        runNext(AudioCacheLoader.class);
        idle();
        // Touching u0 leaves u1 and u2 as the least recently used, so adding A and B evicts those
        // two and keeps u0.
        svc.getItem("u0");
        svc.setItemState(A, CacheItemState.QUEUED);
        svc.setItemState(B, CacheItemState.QUEUED);
        idle();
        assertFalse(file.exists());
        assertFalse(svc.containsItem("u1"));
        assertTrue(svc.containsItem("u0"));
        // Two broadcasts: DELETED for u1 with its key and path, then ERROR for u2.
        assertEquals(2, got.size());
        assertEquals("u1", got.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), got.get(0).getStringExtra(P + "extra.TO_PATH"));
        // A file that cannot be deleted answers ERROR
        assertEquals(ERROR, got.get(1).getAction());
        assertEquals("u2", got.get(1).getStringExtra(P + "extra.FILE"));
    }
}
