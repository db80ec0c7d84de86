/*
 * AudioCacheMap.setState calls it after each change, outside the map's lock.
 */
package com.telretra.wahiliaudiobible;

/**
 * Told of each state change of a cache record, by the record's key (the track URL).
 */
public interface AudioCacheListener {
    void onStateChanged(String from, CacheItem.CacheState state);
}
