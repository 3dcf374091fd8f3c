package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file of a cache into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (cancelled) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            send(reply(intent, "LOADED"));
        } catch (FileNotFoundException e) {
            send(reply(intent, "FILE_NOT_FOUND"));
        } catch (IOException | JSONException e) {
            send(reply(intent, "ERROR"));
        }
    }
}
