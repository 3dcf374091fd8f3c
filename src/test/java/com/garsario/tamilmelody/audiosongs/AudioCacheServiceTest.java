/*
 * Robolectric tests of AudioCacheService, driven directly, through its binder and through DELETE
 * start intents, and of AudioCacheMap on its own. They check item states, file paths, eviction
 * order and the local broadcasts the service sends. setUp makes AsyncTask background work run
 * inline and records the STATUS_CHANGE, DELETED and ERROR broadcasts. tearDown destroys the
 * service and resets the AsyncTask shadow so the next test starts clean. Every broadcast check
 * goes through Broadcasts, which idles the main looper first so deliveries still queued are
 * counted.
 */
package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Both prefixes end in a dot and are imported by CacheWorkersTest, so action, broadcast and
     * extra names are built the same way in both suites.
     */
    static final String PKG = "com.garsario.tamilmelody.audiosongs.";
    static final String EXTRA = PKG + "extra.";

    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Background work of AsyncTasks runs at once; its result still waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Only the three listed actions are recorded, so any other broadcast the service sends
        // never shows up in names().
        broadcasts = new Broadcasts(PKG + "AudioCache.broadcast.",
                "STATUS_CHANGE", "DELETED", "ERROR");
    }

    @After
    public void tearDown() {
        service.onDestroy();
        ShadowPausedAsyncTask.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientUsesCacheApi() {
        // onBind returns a ServiceBinder whose service is cast to CacheApi; the cast is unchecked,
        // hence the suppression.
        CacheApi api = ((ServiceBinder<CacheApi>) service.onBind(new Intent())).getService();
        api.downloadItem("http://localhost/songs/one.mp3");
        api.setItemDownloaded("http://localhost/songs/one.mp3", true);
        api.setItemState("http://localhost/songs/one.mp3", CacheItem.Status.DOWNLOADED);
        // two.mp3 is only ever given a priority, yet hasItem later finds it, so setItemPriority on
        // an unknown key adds the item.
        api.setItemPriority("http://localhost/songs/two.mp3", 3);

        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("http://localhost/songs/one.mp3").status);
        assertTrue(api.isItemCached("http://localhost/songs/one.mp3"));
        assertEquals(new File(api.getCachePath(), "one.mp3").getPath(), api.getItemPath("http://localhost/songs/one.mp3"));
        assertEquals("one.mp3", api.getItemFileName("http://localhost/songs/one.mp3"));
        assertTrue(api.hasItem("http://localhost/songs/two.mp3"));
        assertEquals(3, api.getItem("http://localhost/songs/two.mp3").priority);
        assertFalse(api.isItemCached("http://localhost/songs/two.mp3"));
        assertEquals("", api.getItemFileName("http://localhost/songs/two.mp3"));
        assertFalse(api.hasItem("http://localhost/songs/three.mp3"));
        // An unknown key still yields an item from getItem, in state READY.
        assertEquals(CacheItem.Status.READY, api.getItem("http://localhost/songs/three.mp3").status);

        // The three calls on one.mp3 yield just two status broadcasts, and none are sent for
        // two.mp3.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.names());
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            assertEquals("http://localhost/songs/one.mp3", intent.getStringExtra(EXTRA + "FILE"));
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), statuses);
    }

    @Test
    public void deleteRemovesDownloadedSong() throws Exception {
        String uri = "http://localhost/songs/kept.mp3";
        service.downloadItem(uri);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.createNewFile());
        service.setItemDownloaded(uri, true);
        broadcasts.clear();

        // The DELETE action goes through onStartCommand with flags 0 and start id 1, as Android
        // would deliver it.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);

        // A delete sends the status change back to READY first, then DELETED carrying the uri and
        // the path of the removed file.
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), broadcasts.names());
        assertEquals(uri, broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        broadcasts.clear();
        // Deleting a key that was never added returns false and sends no broadcast at all.
        assertFalse(service.deleteItem("http://localhost/songs/never.mp3"));
        assertEquals(Collections.emptyList(), broadcasts.names());
    }

    @Test
    public void mapEvictsLowestPriorityOldestFirst() throws Exception {
        final List<String> removed = new ArrayList<>();
        // The map is built with a capacity of 2: adding a third item evicts one. The listener logs
        // each eviction's uri, path and cleanup flag.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.RemovalListener() {
            @Override
            public void onRemoved(String fromUri, String toPath, boolean queueCleanup) {
                removed.add(fromUri + " " + toPath + " " + queueCleanup);
            }
        });
        // Real temp files let the test see that eviction deletes the item's file.
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        map.setPath("first", first.getPath());
        map.setPath("second", second.getPath());
        // Trace: first keeps its default priority, second gets 1, and third arrives as the third
        // item. That is one over capacity, and first is the lowest-priority item other than the
        // newcomer, so it goes.
        map.setPriority("second", 1);
        // The new item has the lowest priority, but it is never the one evicted
        map.setState("third", CacheItem.Status.QUEUED);

        assertEquals(Collections.singletonList("first " + first.getPath() + " true"), removed);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertFalse(map.hasItem("first"));
        assertTrue(map.hasItem("third"));

        // Among equal priorities the oldest goes
        map.setPriority("third", 1);
        // second and third both have priority 1 and fourth is new, so second goes as the oldest of
        // the two.
        map.setPriority("fourth", 1);
        assertEquals("second " + second.getPath() + " true", removed.get(1));
        assertFalse(second.exists());
        assertTrue(map.hasItem("third"));
    }

    @Test
    public void failedEvictionBroadcastsError() {
        // A folder that is not empty can't be deleted
        File folder = new File(service.getCachePath(), "full");
        assertTrue(new File(folder, "inner").mkdirs());
        // A capacity-1 map reuses the service's own removal listener, so a failed eviction is
        // reported by the service as an ERROR broadcast.
        service.activeCache = new AudioCacheMap(1, service.activeCache.removalListener);
        service.activeCache.setPath("http://localhost/full", folder.getPath());
        // A second item exceeds capacity 1 and evicts the folder's item, whose deletion fails.
        service.setItemState("http://localhost/other", CacheItem.Status.READY);

        assertEquals(Collections.singletonList("ERROR"), broadcasts.names());
        assertEquals("http://localhost/full", broadcasts.last("ERROR").getStringExtra(EXTRA + "FILE"));
        // The error message names the folder path that could not be removed.
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
    }
}
