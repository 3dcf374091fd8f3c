package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes a registered AudioCacheMap to the app's private file of the same name, in the foreground
 */
public class AudioCacheSaver extends CacheWorker {
    // Id of the foreground notification while saving
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(NOTIFICATION_ID, android.R.drawable.ic_menu_save);
        try {
            String filename = intent.getStringExtra(EXTRA + "FILENAME");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cancelled) {
                send(reply(intent, "CANCELLED"));
            } else if (cache == null) {
                send(reply(intent, "ERROR"));
            } else {
                cache.write(this, filename);
                send(reply(intent, "SAVED"));
            }
        } catch (IOException | JSONException e) {
            send(reply(intent, "ERROR"));
        } finally {
            stopForeground(true);
        }
    }
}
