package com.garsario.tamilmelody.audiosongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one audio cache file, keyed by URI. Past maxSize the item with the lowest
 * priority, oldest first among equals, is evicted and its file deleted.
 */
public class AudioCacheMap {
    /**
     * Reports an evicted item: queueCleanup is true when its file was deleted or there was none
     */
    public interface RemovalListener {
        void onRemoved(String fromUri, String toPath, boolean queueCleanup);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Items in insertion order, so the oldest comes first
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final int maxSize;
    StatusListener statusListener;
    RemovalListener removalListener;

    public AudioCacheMap(int maxSize, RemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /**
     * Get the item of a key, adding it if it is new
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict(key);
        }
        return item;
    }

    /**
     * Remove the lowest priority items while over maxSize
     *
     * @param keep A key that is not to be evicted, or null
     */
    private synchronized void evict(String keep) {
        while (items.size() > maxSize) {
            String lowest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(keep) &&
                        (lowest == null || entry.getValue().priority < items.get(lowest).priority)) {
                    lowest = entry.getKey();
                }
            }
            if (lowest == null) {
                return;
            }
            String path = items.remove(lowest).path;
            File file = new File(path);
            boolean deleted = path.length() == 0 || !file.exists() || file.delete();
            if (removalListener != null) {
                removalListener.onRemoved(lowest, path, deleted);
            }
        }
    }

    public void setState(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public void setStateWithPriority(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setState(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return boolean True if the item is held in memory
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return boolean True if the item is downloaded to local disk
     */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * @return String The folder that songs are downloaded to
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * @return String The local path for a URI: the directory plus the URI's last path segment
     */
    public String createPath(String fromUri) {
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Put the items of another map into this one; the other's win for a key that both hold
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
            evict(null);
        }
    }

    /**
     * Write the items as JSON to the app's private file filename
     */
    public synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("priority", item.priority));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Read the items that write put in the app's private file filename into this map
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public synchronized void read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = json.getString("path");
            item.downloaded = json.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.priority = json.getInt("priority");
            items.put(json.getString("key"), item);
        }
        evict(null);
    }
}
