/*
 * Tests AudioCacheService and FileDownloader against local HTTP servers: a download into the cache
 * directory and a repeat request answered from the cache, an HTML content-type or HTTP error
 * answered as an error, a cancel in the middle of a transfer, a delete, and FileDownloader's
 * checks of its extras. start builds the cache service with a DOWNLOAD intent. download also runs
 * the FileDownloader request it queued and idles. again sends a further command and runs any
 * request it queued. Broadcasts are kept in arrival order in lists from TestSupport.record.
 */
package com.mivorio.dev601399.app1046429;

import static com.mivorio.dev601399.app1046429.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Intent;

import com.mivorio.dev601399.app1046429.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefixes for the cache service's broadcasts (B) and the downloader's broadcasts (F).
     */
    static final String P = "com.mivorio.dev601399.app1046429.", B = P + "AudioCache.broadcast.", F = P + "FileDownloader.broadcast.";
    static final String FROM = P + "extra.FROM_URI", TO = P + "extra.TO_PATH";
    /**
     * Served as the body and compared byte for byte with the cached file.
     */
    static final byte[] SONG = "ID3 a short song".getBytes();

    @Before
    public void setUp() throws Exception {
        reset();
    }

    static Intent intent(String action, String uri) {
        // E.g. "DOWNLOAD" gives P + "AudioCache.action.DOWNLOAD", with the URI in FROM.
        return new Intent(P + "AudioCache.action." + action).putExtra(FROM, uri);
    }

    static AudioCacheService start(String uri) {
        // Flags 0 and start id 1, the first command of the service.
        return Robolectric.buildService(AudioCacheService.class, intent("DOWNLOAD", uri)).create().startCommand(0, 1).get();
    }

    static AudioCacheService download(String uri) {
        AudioCacheService service = start(uri);
        runNext(FileDownloader.class);
        idle();
        return service;
    }

    static Intent again(AudioCacheService service, String action, String uri) {
        // Start id 2 marks a later command to the running service. The result is the
        // FileDownloader request that was run, or null if the command queued none.
        service.onStartCommand(intent(action, uri), 0, 2);
        Intent next = runNext(FileDownloader.class);
        idle();
        return next;
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each time so
        // broadcasts sent from other threads are delivered. The final assertion fails if the
        // condition never held.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadThenAlreadyInCache() throws Exception {
        List<Intent> got = record(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE");
        String uri = serve(200, "audio/mpeg", SONG) + "/song.mp3";
        AudioCacheService service = download(uri);

        assertEquals(B + "DOWNLOADING", got.get(0).getAction());
        assertEquals(B + "DOWNLOADED", got.get(1).getAction());
        assertEquals(uri, got.get(1).getStringExtra(FROM));
        File file = new File(got.get(1).getStringExtra(TO));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItemState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).complete);

        // A repeat DOWNLOAD of a cached URI queues no downloader work and leaves the foreground
        // state. It answers ALREADY_IN_CACHE with the path of the existing file.
        assertNull(again(service, "DOWNLOAD", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(B + "ALREADY_IN_CACHE", got.get(2).getAction());
        assertEquals(file.getPath(), got.get(2).getStringExtra(TO));
    }

    @Test
    public void htmlOrHttpErrorIsError() throws Exception {
        List<Intent> errors = record(B + "ERROR");
        // A 200 response typed text/html is refused for its type, and a 503 is refused for its
        // status even though it is typed audio/mpeg. The two errors arrive in this order.
        String html = serve(200, "text/html; charset=utf-8", "<p>".getBytes()) + "/page";
        String broken = serve(503, "audio/mpeg", SONG) + "/song.mp3";
        AudioCacheService service = download(html);
        again(service, "DOWNLOAD", broken);

        assertEquals(CacheItemState.ERROR, service.getItem(html).state);
        assertEquals(CacheItemState.ERROR, service.getItem(broken).state);
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("503"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // started counts down once the first MiB has been flushed. resume holds the handler in the
        // middle of the body until the test releases it or 10 s pass.
        CountDownLatch started = new CountDownLatch(1), resume = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // 3 << 20 is 3 MiB declared. 1 << 20 (1 MiB) is sent first and 2 << 20 (2 MiB) after
            // the pause, 3 MiB in all. The empty catch ignores writes that fail once the client
            // has closed.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                started.countDown();
                resume.await(10, SECONDS);
                out.write(new byte[2 << 20]);
            } catch (Exception clientLeft) {
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
            List<Intent> got = record(F + "CANCELLED", F + "DOWNLOADED");
            AudioCacheService service = start(uri);
            // The downloader request queued by start is taken from the shadow and run through a
            // real onStartCommand instead of runNext, so the transfer is still running when the
            // cancel arrives.
            Intent run = shadowOf(app()).getNextStartedService();
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, run).create();
            downloader.get().onStartCommand(run, 0, 1); // reads on the IntentService's own thread
            // The download is in progress once the server has sent its first MiB.
            assertTrue(started.await(10, SECONDS));
            idle();

            service.cancelDownload(uri);
            // cancelDownload queues a CANCEL request. Passing it with start id 2 sets the
            // listener's cancelled flag and makes the downloader stop itself.
            downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
            assertTrue(downloader.get().listener.cancelled);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy(); // as Android does after stopSelf()
            // Releasing the server lets the download thread's reads go on, so it sees the cancel
            // and ends.
            resume.countDown();
            await(() -> got.size() == 2); // the CANCEL's broadcast, then the stopped download's

            // Index 1 is the broadcast of the stopped download. The partly written file no longer
            // exists and the item is marked CANCELLED.
            assertEquals(F + "CANCELLED", got.get(1).getAction());
            assertEquals(uri, got.get(1).getStringExtra(FROM));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertEquals(CacheItemState.CANCELLED, service.getItem(uri).state);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = serve(200, "audio/mpeg", SONG) + "/song.mp3";
        AudioCacheService service = download(uri);
        // The path is read before the delete, since the check needs the file's former location.
        String path = service.getFilePath(uri);
        List<Intent> deleted = record(B + "DELETED");

        again(service, "DELETE", uri);
        // The DELETED broadcast arrives asynchronously, hence the polling. Afterwards the item is
        // READY and not complete, as if never downloaded.
        await(() -> !deleted.isEmpty());
        assertEquals(path, deleted.get(0).getStringExtra(TO));
        assertFalse(new File(path).exists());
        assertEquals(CacheItemState.READY, service.getItem(uri).state);
        assertFalse(service.getItem(uri).complete);
    }

    @Test
    public void fileDownloaderChecksParametersAndFolder() throws Exception {
        List<Intent> got = record(F + "ERROR", F + "DOWNLOADED");
        String uri = serve(200, "audio/mpeg", SONG) + "/music/tune.mp3";
        File folder = app().getCacheDir();
        // Three cases: TO missing, FROM missing, and both given. Each intent runs through
        // handleIntent, so onHandleIntent runs on the test thread.
        for (String[] c : new String[][]{{uri, null}, {null, folder.getPath()}, {uri, folder.getPath()}}) {
            Intent i = new Intent(app(), FileDownloader.class).putExtra(FROM, c[0]).putExtra(TO, c[1]);
            Robolectric.buildIntentService(FileDownloader.class, i).create().handleIntent();
        }
        // a CANCEL is no download job
        Robolectric.buildIntentService(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM, uri)).create().handleIntent();
        idle();
        // Three broadcasts: two errors and one DOWNLOADED. The CANCEL intent adds none.
        assertEquals(3, got.size());

        for (int n = 0; n < 2; n++)
            assertEquals(app().getString(R.string.error_invalid_parameters), got.get(n).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The file takes the last path segment of /music/tune.mp3 and sits directly in the given
        // folder.
        File file = new File(folder, "tune.mp3");
        assertEquals(F + "DOWNLOADED", got.get(2).getAction());
        assertEquals(file.getAbsolutePath(), got.get(2).getStringExtra(TO));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }
}
