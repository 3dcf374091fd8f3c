/*
 * Drives the PlaylistManager service by passing intents straight to onHandleIntent and checks the
 * result in three places. A Broadcasts recorder captures the named broadcasts, getLoadedPlaylist
 * holds the in-memory playlist, and getStatus returns the stored PlaylistStatus. setUp puts a
 * two-track playlist "mix"/"Mix" in memory before each test, so SAVE has something to write. Files
 * are written to app-private storage, and later loads read them back by filename.
 */
package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every intent extra the tests read or write: FILENAME, STATUS, PLAYLIST_ID,
     * MAX_AGE_MILLISECS and the resource-id keys.
     */
    private static final String EXTRA = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.";

    private PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("mix", "Mix")
                .expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"audio", "audio"})
                .build());
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // Records only broadcasts under this action prefix with these five names; names() lists
        // them in arrival order and last(name) returns the most recent one.
        broadcasts = new Broadcasts(PlaylistManager.getPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_NOT_LOADED");
    }

    /**
     * Builds an action intent by hand, for actions that have no factory method in these tests.
     */
    private void handle(String action, String filename) {
        manager.onHandleIntent(new Intent(PlaylistManager.getPrefix() + "action." + action)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private void load(String filename) {
        manager.onHandleIntent(PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), filename));
    }

    /**
     * Reads the STATUS extra from the latest broadcast with that name, so earlier broadcasts of
     * the same name are ignored.
     */
    private String status(String name) {
        return broadcasts.last(name).getStringExtra(EXTRA + "STATUS");
    }

    private static PlaylistStatus storedStatus() {
        return PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesAndLoadsPlaylist() {
        handle("SAVE", "saved");
        // Clearing memory first makes the later assertions prove the data came from the saved
        // file, not from setUp.
        PlaylistManager.setLoadedPlaylist(null);
        load("saved");

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
        assertEquals("mix", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Mix", loaded.title);
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals(2, loaded.tracks.size());
        // The stored status after a successful load is FRESH, and the loaded object is the same
        // instance AudioService plays from.
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertSame(loaded, AudioService.currentPlaylist);
    }

    @Test
    public void missingUnnamedOrForeignFileIsNotLoaded() throws Exception {
        // Three failures are told apart by broadcast and status. A missing file gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND. An empty filename gives ERROR with ERROR_LOADING. A
        // file that parses but holds no playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        load("absent");
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        load("");
        assertEquals("ERROR_LOADING", status("ERROR"));
        // Mode 0 is MODE_PRIVATE; the file holds a JSON array of one string rather than a
        // playlist.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("foreign", 0)) {
            out.write("[\"not a playlist\"]".getBytes());
        }
        load("foreign");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_NOT_LOADED"), broadcasts.names());
        assertEquals("foreign", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        // The loading flag must be cleared even when the load ended in failure.
        assertFalse(PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void oldFileIsStale() throws Exception {
        handle("SAVE", "old");
        // Sleeping 20 ms and allowing a maximum age of 10 ms makes the file at least 10 ms too
        // old, so the load reports STALE both in the broadcast and in storage.
        Thread.sleep(20);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, storedStatus());
    }

    @Test
    public void expandsAndSavesPlaylist() {
        // Expansion reads the four parallel resource arrays; SAVE_AFTER_EXPANDING chains a save to
        // "expanded", which gives the two broadcasts in that order.
        manager.onHandleIntent(new Intent(PlaylistManager.getPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("mix", expanded.id);
        assertEquals("Mix", expanded.title);
        assertEquals("track_two.mp3", expanded.tracks.get(1).file);
        assertEquals("Track two", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.currentPlaylist);

        // Loading the saved file back confirms the expanded tracks were written.
        load("expanded");
        assertEquals("track_one.mp3", PlaylistManager.getLoadedPlaylist().tracks.get(0).file);

        broadcasts.clear();
        PlaylistManager.setLoadedPlaylist(null);
        // With no resource ids and nothing loaded, expansion fails with ERROR_EXPANDING; clear()
        // makes sure the status is read from this call's broadcast.
        handle("EXPAND", null);
        assertEquals("ERROR_EXPANDING", status("ERROR"));
    }

    @Test
    public void cancelStopsExpanding() {
        // The cancel goes through onStartCommand, as a real start request would, before the expand
        // intent is handled directly.
        manager.onStartCommand(new Intent(PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        handle("EXPAND", null);

        // After the cancel, the expand sends only one ERROR broadcast with CANCELLED_EXPANDING, no
        // PLAYLIST_EXPANDED. The same status is stored, and all three busy flags end up false.
        assertEquals(Collections.singletonList("ERROR"), broadcasts.names());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
        assertFalse(PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
        assertFalse(PlaylistManager.isSaving(RuntimeEnvironment.getApplication()));
        assertFalse(PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));
    }
}
