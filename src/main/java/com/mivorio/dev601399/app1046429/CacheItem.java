/*
 * Mutable record of one cached download: key, file path, size, state and complete flag.
 * AudioCacheMap creates these items and guards them with its lock.
 */
package com.mivorio.dev601399.app1046429;

public class CacheItem {
    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String key;
    String filePath = "";
    int size;
    CacheItemState state = CacheItemState.READY;
    boolean complete;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
