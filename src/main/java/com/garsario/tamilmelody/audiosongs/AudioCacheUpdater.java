package com.garsario.tamilmelody.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in the cache file it was started for, when that
 * file is not the current one. It is started as a foreground service, and replies with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST = "com.garsario.tamilmelody.audiosongs.AudioCacheUpdater.broadcast.";

    private static final String EXTRA = "com.garsario.tamilmelody.audiosongs.extra.";

    // Id of the foreground notification while updating
    private static final int NOTIFICATION_ID = 2;

    // Set once the service is stopped; an update not yet started then ends as CANCELLED
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void reply(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // Started through startForegroundService, so it must come to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        try {
            if (cancelled) {
                reply(intent, "CANCELLED");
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
            reply(intent, "SAVED");
        } catch (IOException | JSONException e) {
            reply(intent, "ERROR");
        } finally {
            stopForeground(true);
        }
    }
}
