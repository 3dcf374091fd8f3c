/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. The current step is kept in a volatile field and also
 * written to private shared preferences, so the static isLoading, isSaving and isExpanding helpers
 * can read it from any context without holding the service. The last loaded or expanded playlist
 * lives in a static field; an expand job reads it as input and then replaces it with the result.
 * Cancel intents are handled in onStartCommand on the main thread, so they reach the running
 * loader or expander without waiting behind the current job.
 */
package com.garsario.tamilmelody.audiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; each starts with the string getPrefix returns.
     */
    private static final String ACTION_LOAD = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_ERROR = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getPrefix.
     */
    private static final String EXTRA_FILENAME = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsario.tamilmelody.audiosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit of one day (24 * 60 * 60 * 1000 = 86400000 ms), used only when a load
     * intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static so the playlist outlives a single service instance; callers reach it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent; once true, any later load or expand job on this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for both loading and saving, so a cancel or onDestroy can reach whichever
     * one is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    public static String getPrefix() {
        return "com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, because that check only
     * applies when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as saving and as loading, so during an expansion both isSaving and
     * isLoading return true.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method needs it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a load or expansion that is still pending or
        // running is marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // stop a load that is still in progress
            if ((loader != null) && ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
                    || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel takes effect at once instead of after the
        // current job; the intent is still passed on and queued afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //force load and expansion to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an error broadcast carries
                // LOADING-related status rather than a stale one.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel from onStartCommand or onDestroy wins even when loadPlaylist returned a
                // playlist.
                if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that name
                // goes out as EXTRA_STATUS so receivers can tell why nothing loaded.
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // sees the new playlist.
                    loadedPlaylist = playlist;
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, taken before the expanded playlist replaces it.
                final Playlist loadedPlaylist = PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = loadedPlaylist.id;

                // All four ids must be supplied; 0 is not a valid resource id, so getStringArray
                // would throw for a missing one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag is set and the filename is not empty; a null
                // filename gets past this test but then savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                // Checks the cancel flag before reading resources, so a job cancelled while queued
                // does no expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    if (loadedPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Kept in the field so that a cancel arriving during expand can stop
                            // it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist takes its metadata from the one it
                                // replaces, and its id and title come from the constructor.
                                expander.description = loadedPlaylist.description;
                                expander.language = loadedPlaylist.language;
                                expander.category = loadedPlaylist.category;
                                expander.artwork = loadedPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that happened during expand wins over any playlist the expander built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist directly, and the static field
                    // is replaced before the broadcast, so receivers read the new one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistManager.loadedPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                    // Runs on the same worker thread, so status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING, and the saved broadcast follows the expanded
                    // one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at that moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the preference serves the static
     * readers; setting both keeps the two views the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Either a missing playlist or an empty or null filename ends the save with ERROR_SAVING
        // and an error broadcast carrying the filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel during a save targets this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * The status name lets receivers tell which step failed; filename and playlist id are added
     * only when known, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PLAYLIST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }


    private void putStatus(String key, PlaylistStatus status) {
        // Same preference file and key that getStatus reads; commit writes synchronously, so the
        // new value is stored once setStatus returns.
        SharedPreferences dispPref = getSharedPreferences("com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE);
        if (dispPref != null) {
            SharedPreferences.Editor editor = dispPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the first job runs.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences dispPref = c.getSharedPreferences("com.garsario.tamilmelody.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE);
        if ((dispPref != null) && (dispPref.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(dispPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IO error. Each case except
     * cancel sets its own status; FAILED sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Creates a fresh loader for each load, so a cancel flag left on an earlier loader does
        // not carry over.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // Taken before load runs, so the age is measured from the start of the load rather
            // than its end.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing status, so onHandleIntent can set
            // CANCELLED_LOADING itself.
            if (loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with a limit of 86400000 ms, a timestamp 3600000 ms before now gives an age
            // of 3600000 and counts as fresh; a timestamp in the future gives a negative age and
            // counts as stale.
            final long age = now - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                //playlist is stale. We should refresh it
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist here, before onHandleIntent sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

}
