package com.garsario.tamilmelody.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of AudioCacheService: it handles one intent at a time on its worker thread and
 * replies with local broadcasts that carry the request's extras back.
 */
abstract class CacheWorker extends IntentService {
    static final String EXTRA = "com.garsario.tamilmelody.audiosongs.extra.";

    private final String broadcastPrefix;

    // Set once the service is stopped; work not done by then ends as CANCELLED
    volatile boolean cancelled;

    /**
     * @param name The class's simple name, which also names its broadcasts
     */
    CacheWorker(String name) {
        super(name);
        broadcastPrefix = "com.garsario.tamilmelody.audiosongs." + name + ".broadcast.";
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A reply that carries the request's extras
     */
    Intent reply(Intent request, String name) {
        return new Intent(broadcastPrefix + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Come to the foreground, as a service started through startForegroundService must
     */
    void showForegroundNotification(int id, int icon) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(icon).build());
    }
}
