package com.garsario.tamilmelody.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes a registered AudioCacheMap to the app's private file of the same name.
 * It is started as a foreground service, and replies with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.garsario.tamilmelody.audiosongs.AudioCacheSaver.broadcast.";

    // Id of the foreground notification while saving
    private static final int NOTIFICATION_ID = 1;

    // Set once the service is stopped; a save not yet written then ends as CANCELLED
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }
        // Started through startForegroundService, so it must come to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        try {
            String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cancelled) {
                reply(intent, "CANCELLED");
            } else if (cache == null) {
                reply(intent, "ERROR");
            } else {
                cache.write(this, filename);
                reply(intent, "SAVED");
            }
        } catch (IOException | JSONException e) {
            reply(intent, "ERROR");
        } finally {
            stopForeground(true);
        }
    }
}
