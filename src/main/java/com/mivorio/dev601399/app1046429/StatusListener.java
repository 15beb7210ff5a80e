/*
 * Called by AudioCacheMap.setItemState only when an item's state actually changes.
 */
package com.mivorio.dev601399.app1046429;

public interface StatusListener {
    void onStatusChanged(String itemName, CacheItem.CacheItemState newState);
}
