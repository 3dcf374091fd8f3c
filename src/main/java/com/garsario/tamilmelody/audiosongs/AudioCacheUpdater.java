package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it was started for, when that file is not
 * the current one, in the foreground
 */
public class AudioCacheUpdater extends CacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Id of the foreground notification while updating
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        showForegroundNotification(NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);
        try {
            if (cancelled) {
                send(reply(intent, "CANCELLED"));
                return;
            }
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // Not registered: read the saved file, or start an empty cache without one
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Nothing saved yet
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            send(reply(intent, "SAVED"));
        } catch (IOException | JSONException e) {
            send(reply(intent, "ERROR"));
        } finally {
            stopForeground(true);
        }
    }
}
