/*
 * Outcome Downloader reports: the URL, the local path (null on failure) and whether a path came
 * back.
 */
package com.mivorio.dev601399.app1046429;

final class DownloadResult {
    final String url;
    final String localPath;
    final boolean success;

    DownloadResult(String url, String localPath, boolean success) {
        this.url = url;
        this.localPath = localPath;
        this.success = success;
    }
}
