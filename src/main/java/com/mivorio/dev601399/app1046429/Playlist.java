/*
 * Models a playlist as fixed id and title, editable metadata and a mutable track list.
 * PlaylistFile saves a playlist as JSON in an app-private file and reads one back: open must come
 * before readPlaylist, and a volatile state lets another thread see progress and stop a read.
 * PlaylistExpander assembles a playlist from parallel string arrays and can be cancelled between
 * tracks. Both helpers share the LoaderState lifecycle, PENDING to RUNNING to DONE, FAILED or
 * CANCELLED.
 */
package com.mivorio.dev601399.app1046429;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track list is handed out live, for instance to TrackListAdapter, so changes to it show
 * wherever it is shared.
 */
class Playlist {
    final String id;
    final String title;
    String author;
    String description;
    String imageUrl;
    String link;
    String album;
    String genre;
    String year;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // Reads a playlist from, or writes it to, a private file of the app as JSON
    static class PlaylistFile {
        /**
         * PlaylistFile has no method that sets CANCELLED; callers assign state directly to stop a
         * read.
         */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the read loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Last-modified time of the file in milliseconds, taken by open.
         */
        long timestamp;
        private final Playlist playlist;
        private String fileName;

        /**
         * For reading only: write uses the playlist given to the other constructor.
         */
        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Does nothing if already cancelled. Opening and closing the file checks that it exists
         * and throws FileNotFoundException before fileName is kept; state then stays RUNNING.
         */
        void open(Context context, String fileName) throws FileNotFoundException, IOException {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            context.openFileInput(fileName).close();
            this.fileName = fileName;
            timestamp = context.getFileStreamPath(fileName).lastModified();
        }

        // Returns null once the read was cancelled
        Playlist readPlaylist(Context context) throws IOException {
            // Uses the fileName stored by open, so open must run first.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int n;
                // State is checked before each 8 KB read, so a cancel stops within one buffer; the
                // check after the loop tells a cancel apart from end of file.
                while (state != LoaderState.CANCELLED && (n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
                if (state == LoaderState.CANCELLED)
                    return null;
                // write omits null fields, because put with null removes a key, and optString
                // gives the null fallback for a missing key, so nulls come back as null. "tracks"
                // is required, and getJSONArray throws without it.
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.year = json.optString("year", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == LoaderState.CANCELLED)
                        return null;
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("link", null),
                            track.optString("type", null)));
                }
                // Keeps CANCELLED rather than DONE. A cancel after the last track check still
                // returns the playlist.
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.DONE;
                return result;
            } catch (JSONException e) {
                // Both error paths mark FAILED; JSON errors become IOException, so callers catch
                // one type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Unlike open, does not check for CANCELLED first. MODE_PRIVATE replaces the file's old
         * contents.
         */
        void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("year", playlist.year);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("link", item.link);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // UTF-8, matching the decoding in readPlaylist.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean hasError() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    // Builds a new playlist with the given id, title and attributes from string arrays of tracks
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String author;
        String description;
        String imageUrl;
        String link;
        String album;
        String genre;
        String year;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Only addTracks, build and cancel change it, and nothing moves it away from CANCELLED, so
         * a cancel is permanent.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: index i of each describes one track, so titles, descriptions
         * and trackTypes must be at least as long as files. The link is left null. The first call
         * moves PENDING to RUNNING. Returns this for chaining.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistFile.LoaderState.PENDING)
                state = PlaylistFile.LoaderState.RUNNING;
            // Cancel is checked before each track, so a concurrent cancel stops the adding part
            // way.
            for (int i = 0; i < files.length && state != PlaylistFile.LoaderState.CANCELLED; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], null, trackTypes[i]));
            return this;
        }

        // Returns null once cancel() was called
        synchronized Playlist build() {
            // Synchronized with cancel, so a build either finishes first or sees CANCELLED. Each
            // call makes a new Playlist with its own copy of the list, though the AudioItems are
            // shared; later addTracks calls do not change an already built playlist.
            if (state == PlaylistFile.LoaderState.CANCELLED)
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.year = year;
            playlist.tracks.addAll(tracks);
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }

        synchronized void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }
    }
}
