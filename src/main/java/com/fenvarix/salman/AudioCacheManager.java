/*
 * Declares the listener through which callers of AudioCacheService hear item status changes.
 */
package com.fenvarix.salman;

/**
 * What AudioCacheService offers. A StatusListener hears every status change of an item.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State newState);
    }
}
