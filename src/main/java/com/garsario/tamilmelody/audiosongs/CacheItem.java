package com.garsario.tamilmelody.audiosongs;

/**
 * One song of an audio cache, keyed by its URI in an AudioCacheMap
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // Local path of the downloaded file
    public String path = "";
    // True once the file is downloaded to local disk
    public boolean downloaded;
    public Status status = Status.READY;
    // Lower priorities are evicted first
    public int priority;

    /**
     * The item answered for a missing cache or key
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
