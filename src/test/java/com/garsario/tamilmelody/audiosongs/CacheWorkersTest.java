/*
 * End-to-end tests of AudioCacheService with the worker services it starts: the file downloader,
 * the cache loader and the saver. A loopback HttpServer serves a fixed payload. Requests go in as
 * start intents, and the workers run only when the test runs them, through
 * Broadcasts.runStartedServices or by hand. Broadcasts records the progress and result actions for
 * each check. Saved caches live in the app's files directory under their file names and are
 * registered before the service switches to them.
 */
package com.garsario.tamilmelody.audiosongs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static com.garsario.tamilmelody.audiosongs.AudioCacheServiceTest.EXTRA;
import static com.garsario.tamilmelody.audiosongs.AudioCacheServiceTest.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    /**
     * The payload's content does not matter; it is compared byte for byte with the downloaded
     * file.
     */
    private static final byte[] SONG = "not really an mp3 but bytes all the same".getBytes();

    private HttpServer server;
    private String base;
    private Context context;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and base at 363 is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, so they can be checked as rejected by
            // content type; all others are served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths containing "missing" get a 404, still with the full payload as the body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts = new Broadcasts(PKG + "AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "CANCELLED");
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop(0);
        ShadowPausedAsyncTask.reset();
    }

    /**
     * AUTOPLAY is true exactly when a completion PendingIntent is given.
     */
    private void download(String uri, PendingIntent onCompletion) {
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", onCompletion != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", onCompletion), 0, 1);
    }

    /**
     * Switch the service to a cache file that isn't saved yet
     */
    private void switchToNew(String filename) throws Exception {
        // Loading a file that was never saved ends in an ERROR broadcast. The assert checks that,
        // and the record is then cleared so each test starts empty.
        service.switchCache(filename, false);
        Broadcasts.runStartedServices();
        assertEquals("ERROR", broadcasts.names().get(broadcasts.names().size() - 1));
        broadcasts.clear();
    }

    @Test
    public void downloadsSongsIntoCache() throws Exception {
        download(base + "one.mp3", null);
        download(base + "two.mp3", null);
        // Only the first started service is run by hand; the second download stays queued.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, first).create().get();
        downloader.onHandleIntent(first);
        Broadcasts.idle();
        // The progress of the first song is shown while the second is still to come
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the second download waits, the download notification's text (the android.text
        // extra) shows the first song's file name.
        assertEquals("one.mp3", shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence("android.text").toString());
        Broadcasts.runStartedServices();

        // Each download broadcasts DOWNLOADING then DOWNLOADED, in the order requested.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), broadcasts.names());
        String path = broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(base + "two.mp3"), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(base + "one.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "one.mp3").status);

        broadcasts.clear();
        // A second request for a song already cached is answered at once with ALREADY_IN_CACHE and
        // starts no worker.
        download(base + "one.mp3", null);
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), broadcasts.names());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The last download took the notification down, and a song found in the cache puts none up
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void rejectedDownloadsLeaveNoFile() throws Exception {
        // page.html is refused for its content type and missing.mp3 for its 404. Both end in
        // DOWNLOADING then ERROR, with the item in state ERROR and no file left behind.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            broadcasts.clear();
            download(base + name, null);
            Broadcasts.runStartedServices();

            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.names());
            assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "FILE").contains(name));
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getItemPath(base + name)).exists());
            assertFalse(service.isItemCached(base + name));
        }
    }

    @Test
    public void autoplaySendsCompletionIntent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        download(base + "autoplay.mp3", play);
        // The completion intent is not sent until the downloader has run.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        Broadcasts.runStartedServices();

        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void savesAndReopensCache() throws Exception {
        switchToNew("a");
        download(base + "one.mp3", null);
        download(base + "two.mp3", null);
        Broadcasts.runStartedServices();
        broadcasts.clear();
        // SAVE_CACHE with a FILENAME starts a worker that writes the file and reports SAVED with
        // that name.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "a"), 0, 1);
        Broadcasts.runStartedServices();
        assertEquals(Collections.singletonList("SAVED"), broadcasts.names());
        assertEquals("a", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("a").exists());
        // Nothing changed since that save
        service.onStartCommand(new Intent(PKG + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // As in a new process
        service.onDestroy();
        // Runs any worker the destroyed service started before a fresh service is built.
        Broadcasts.runStartedServices();
        AudioCacheService.registerCache("a", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts.clear();
        service.switchCache("a", false);
        // Right after switchCache the items are not there yet; they arrive only when the loader
        // runs.
        assertFalse(service.isItemCached(base + "one.mp3"));
        Broadcasts.runStartedServices();

        assertEquals(Collections.singletonList("LOADED"), broadcasts.names());
        assertTrue(service.isItemCached(base + "one.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "two.mp3").status);
        // LOAD_CACHE with no file name loads the active cache again, giving a second LOADED.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.LOAD_CACHE"), 0, 1);
        Broadcasts.runStartedServices();
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts.names());
        assertTrue(service.isItemCached(base + "two.mp3"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        switchToNew("first");
        download(base + "elsewhere.mp3", null);
        // The switch happens before the downloader runs. DOWNLOADED still comes, but the item is
        // not in "second"; once "first" is reopened it is cached there.
        service.switchCache("second", false);
        Broadcasts.runStartedServices();

        assertTrue(broadcasts.names().contains("DOWNLOADED"));
        assertFalse(service.hasItem(base + "elsewhere.mp3"));
        AudioCacheService.registerCache("first", null);
        broadcasts.clear();
        service.switchCache("first", false);
        Broadcasts.runStartedServices();
        assertEquals(Collections.singletonList("LOADED"), broadcasts.names());
        assertTrue(service.isItemCached(base + "elsewhere.mp3"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherSavedCache() throws Exception {
        // "old" is saved holding one downloaded item, then "current" becomes active with an item
        // of its own.
        switchToNew("old");
        service.setItemDownloaded("http://localhost/old.mp3", true);
        service.saveCache("old");
        Broadcasts.runStartedServices();
        switchToNew("current");
        service.setItemState("http://localhost/current.mp3", CacheItem.Status.READY);

        // The loader is started directly with MERGE_AND_DELETE. Its items join the active cache,
        // and its file and registration are removed.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Broadcasts.runStartedServices();

        assertEquals(Collections.singletonList("LOADED"), broadcasts.names());
        assertTrue(service.isItemCached("http://localhost/old.mp3"));
        assertTrue(service.hasItem("http://localhost/current.mp3"));
        assertFalse(context.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));
    }

    @Test
    public void stoppedDownloaderCancels() throws Exception {
        download(base + "stopped.mp3", null);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The downloader is created and destroyed before onHandleIntent runs, so it handles the
        // intent as a stopped service.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().destroy().get();
        downloader.onHandleIntent(request);
        Broadcasts.idle();

        // A stopped download ends CANCELLED and leaves no file.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(base + "stopped.mp3").status);
        assertFalse(new File(service.getItemPath(base + "stopped.mp3")).exists());
    }
}
