package com.garsario.tamilmelody.audiosongs;

/**
 * Callback for status changes of the items of an AudioCacheMap
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
