/*
 * Holds a track's title, author, artist, album, genre and year as read from its media metadata.
 * Retriever fills them on a background thread, turning absent values into empty strings, and
 * delivers the result on the main thread. Alongside it, Retriever posts a time-limit runnable on a
 * main-thread handler; the failure path removes it, and stopTimeLimit lets callers remove it too.
 */
package com.mivorio.dev601399.app1046429;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

final class TrackInfo {
    /**
     * Ten seconds, counted from onPreExecute.
     */
    static final long TIME_LIMIT_MILLIS = 10000;

    String title;
    String author;
    String artist;
    String album;
    String genre;
    String year;

    /**
     * An absent metadata key gives null, which becomes "".
     */
    static String text(String value) {
        return value == null ? "" : value;
    }

    // Reads a track's metadata in the background. The answer goes to the listener, a failure runs the failure
    // runnable (both on the main thread); the time limit runs if neither came in time. Once cancelled, nothing runs.
    static final class Retriever extends AsyncTask<String, Void, TrackInfo> {
        /**
         * Tied to the main looper, so the time limit runs on the main thread whichever thread
         * built the Retriever.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final TrackInfoListener listener;
        private final Runnable failure;
        private final Runnable timeLimit;

        Retriever(TrackInfoListener listener, Runnable failure, Runnable timeLimit) {
            this.listener = listener;
            this.failure = failure;
            this.timeLimit = timeLimit;
        }

        /**
         * Only the failure path calls this. On success the listener's side must call it, or the
         * time limit still fires after ten seconds.
         */
        void stopTimeLimit() {
            handler.removeCallbacks(timeLimit);
        }

        @Override
        protected void onPreExecute() {
            handler.postDelayed(timeLimit, TIME_LIMIT_MILLIS);
        }

        @Override
        protected TrackInfo doInBackground(String... urls) {
            // Only urls[0] is used; the empty map sends no extra headers.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                TrackInfo info = new TrackInfo();
                info.title = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                info.author = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                info.genre = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                return info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                // release runs whether reading worked or not, and its checked IOException is
                // ignored.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Runs on the main thread.
         */
        @Override
        protected void onPostExecute(TrackInfo info) {
            if (info != null) {
                listener.onTrackInfo(info);
            } else {
                stopTimeLimit();
                failure.run();
            }
        }
    }
}
