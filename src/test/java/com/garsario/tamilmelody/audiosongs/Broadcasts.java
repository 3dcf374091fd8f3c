package com.garsario.tamilmelody.audiosongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: records the local broadcasts of the given actions, and runs the services that
 * the code under test started the way Android would hand them their intents.
 */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last part of each received action, in order
     */
    List<String> names() {
        idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    void clear() {
        idle();
        received.clear();
    }

    Intent last(String name) {
        idle();
        Intent result = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith("." + name)) {
                result = intent;
            }
        }
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Create each started service with its intent and hand it the intent, until none is left
     */
    static void runStartedServices() throws Exception {
        idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class), next).create().get();
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, next);
            idle();
        }
    }
}
