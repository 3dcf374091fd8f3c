package com.garsario.tamilmelody.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private file of a cache into a new AudioCacheMap and
 * registers it with AudioCacheService under the file's name. It replies with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.garsario.tamilmelody.audiosongs.AudioCacheLoader.broadcast.";

    // Set once the service is stopped; a load not yet started then ends as CANCELLED
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        if (cancelled) {
            reply(intent, "CANCELLED");
            return;
        }
        String filename = intent.getStringExtra("com.garsario.tamilmelody.audiosongs.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            reply(intent, "LOADED");
        } catch (FileNotFoundException e) {
            reply(intent, "FILE_NOT_FOUND");
        } catch (IOException | JSONException e) {
            reply(intent, "ERROR");
        }
    }
}
