/*
 * Declares what a bound client can do with cached songs: read or set an item's priority, status
 * and downloaded flag by key, start a download, download or delete an item, and look up the item,
 * its local path and file name.
 */
package com.garsario.tamilmelody.audiosongs;

import android.app.PendingIntent;

/**
 * The item methods of AudioCacheService, as a bound client holds the service
 */
public interface CacheApi {
    void setItemPriority(String key, int priority);

    void setItemStateWithPriority(String key, int priority, CacheItem.Status status);

    void setItemState(String key, CacheItem.Status status);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onCompletion);

    String getCachePath();

    void setItemDownloaded(String key, boolean downloaded);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
