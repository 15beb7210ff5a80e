/*
 * Shared helpers for Robolectric tests. reset clears static state between tests: it stops the
 * servers started by serve, drops the LocalBroadcastManager singleton, empties AudioCacheService's
 * cache map and clears the playlist holders. record collects local broadcasts into a list, and
 * serve starts a loopback HTTP server that gives one fixed response to every path. runNext runs
 * the next queued start of a given service. The servers list is the only state kept here, so reset
 * must run before each test to stop servers left from the one before.
 */
package com.mivorio.dev601399.app1046429;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What many tests need: the app's state cleared, broadcasts recorded, a local HTTP server, the next service run. */
final class TestSupport {
    private static final List<HttpServer> servers = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() throws Exception {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
        servers.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With mInstance null, the next getInstance builds a new manager, so receivers registered
        // by record in an earlier test get no more broadcasts.
        instance.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("sCacheMap");
        caches.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) caches.get(null);
        // The cache map may never have been created; in that case there is nothing to clear.
        if (map != null) {
            map.clear();
        }
        Audio606872_PlaylistManager.setCurrentPlaylist(null);
        Audio606873_PlaylistManager.setCurrentPlaylist(null);
        Audio606875_PlaylistManager.setLoadedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter lists each of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only as broadcasts are delivered, which can need idle() before it is
        // read.
        return received;
    }

    static String serve(final int status, final String contentType, final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked
            // body; with an empty array the write below sends nothing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The URL has no trailing slash; any path appended to it is handled by the "/" context.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    static Intent runNext(Class<? extends Service> cls) {
        Intent intent;
        // Each queued start for another service is taken off the queue and skipped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                if (IntentService.class.isAssignableFrom(cls)) {
                    // An IntentService is run synchronously through handleIntent; other services
                    // get onStartCommand with flags 0 and startId 1.
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
                } else {
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                }
                return intent;
            }
        }
        // Returned when the queue runs out with no start aimed at cls.
        return null;
    }
}
