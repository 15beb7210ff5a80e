/*
 * Static HTTP download helpers, used in order: openConnection configures a connection,
 * hasUnacceptableType checks the response type against a list, and download streams the body into
 * a file. download reports progress in chunks, lets the callback cancel, and disconnects the
 * connection when done.
 */
package com.mivorio.dev601399.app1046429;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class FileTransfer {

    /**
     * Progress is reported at least every getChunkSize() bytes, plus once at the end;
     * setTotalBytes gets -1 when the length is unknown.
     */
    interface TransferCallback {
        int getChunkSize();

        // Returns true when the transfer is to stop (cancelled)
        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Timeouts are in milliseconds; a null accept or userAgent leaves that header unset. The
     * connection is returned unconnected.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * Reading the content type connects the request. No Content-Type header gives false, so the
     * download is accepted.
     */
    static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so types must hold lowercase
        // names without parameters.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return types.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    static void download(HttpURLConnection connection, File file, TransferCallback callback) throws IOException {
        try {
            // A 4xx or 5xx status throws before the file is opened, so an existing file is left as
            // it was.
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP error " + status + " " + connection.getResponseMessage());

            callback.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = callback.getChunkSize();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long transferred = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        transferred += count;
                        // Reports once at least chunkSize bytes have come in since the last
                        // report. With chunk 65536 and full 8192-byte reads, that is every 8
                        // reads; short reads stretch the gap, and a chunk size of 0 or less
                        // reports on every read.
                        if (transferred - reported >= chunkSize) {
                            reported = transferred;
                            if (callback.onProgress(transferred)) {
                                cancelled = true;
                                break;
                            }
                        }
                    }
                    // Final report with the full total, even if a chunk report just sent the same
                    // number. An empty body gives one call with 0. A cancel here also deletes the
                    // file.
                    if (!cancelled)
                        cancelled = callback.onProgress(transferred);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel deletes the partial file and returns without an exception. An IOException
            // during reading leaves the partial file in place.
            if (cancelled)
                file.delete();
        } finally {
            // Runs on success, cancel or exception alike.
            connection.disconnect();
        }
    }
}
