/*
 * Holds one playlist's metadata and ordered tracks, plus two helpers that build it. PlaylistLoader
 * reads or writes a JSON object with a timestamp, the metadata and a tracks array in an
 * app-private file, and the Playlist constructor copies what it read. PlaylistExpander starts from
 * an id and title, appends one track per index of four parallel arrays, and build fills in the
 * metadata. Both helpers check a volatile state between steps, so another thread can cancel them.
 */
package com.garsario.tamilmelody.audiosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, with the loader that reads and writes it as JSON in the app's
 * private files and the expander that builds it from parallel arrays
 */
public class Playlist {
    String id;
    String title;
    String description;
    String language;
    String category;
    String artwork;
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Sets only id and title; every other field starts null and is filled by the loader, the copy
     * constructor or build.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loader read
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Requires loader.playlist to be set, by a finished load or the saving constructor, or
        // this throws NullPointerException. The list is new, but its Track objects are shared;
        // their fields are final.
        this(loader.playlist.id, loader.playlist.title);
        description = loader.playlist.description;
        language = loader.playlist.language;
        category = loader.playlist.category;
        artwork = loader.playlist.artwork;
        tracks.addAll(loader.playlist.tracks);
    }

    static class PlaylistLoader {
        enum LoadState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile because a cancel can be written from another thread while load runs.
         */
        volatile LoadState state = LoadState.PENDING;
        // When the file was saved
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Read the app's private file filename. The state turns FAILED when it holds no playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after every 8 KiB chunk, so a cancel stops the read
                // early.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancel leaves playlist and timestamp as they were and discards the bytes read so
            // far.
            if (isCancelled()) {
                return;
            }
            try {
                // The keys id, title, tracks and timestamp and all four keys of each track are
                // required; a missing one throws JSONException and the state turns FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(json.getString("id"), json.getString("title"));
                // The optional fields come back as null when absent; save leaves null values out,
                // since put with null removes the key.
                read.description = json.optString("description", null);
                read.language = json.optString("language", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                // Parsing into a local first means a failure anywhere leaves the previous playlist
                // in place; only a full parse replaces it.
                playlist = read;
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                // An IOException from opening or reading is not caught here; it reaches the caller
                // with the state still RUNNING.
                state = LoadState.FAILED;
            }
        }

        /**
         * Write the playlist to the app's private file filename, stamped with the current time
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The stamp is set before writing, so it changes even when the write then fails;
            // PlaylistManager measures a loaded file's age from it.
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                data = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("language", playlist.language)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("tracks", tracks).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type; nothing has been written yet when
                // this throws.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Reached only after the file is written and closed; an IOException leaves the state
            // RUNNING.
            state = LoadState.FINISHED;
        }
    }

    static class PlaylistExpander {
        enum ExpandState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four are held apart from the playlist and copied into it only by build.
         */
        String description;
        String language;
        String category;
        String artwork;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Add a track for each file, from the entries at the same index of each array
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each of titles, descriptions and trackTypes needs at least files.length entries:
            // with 3 files and 2 titles, two tracks are added and then index 2 throws
            // ArrayIndexOutOfBoundsException. Extra entries are ignored.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // A cancel stops before the next track, keeping those added so far and leaving the
                // state CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.FINISHED;
            return this;
        }

        /**
         * Returns the same instance each time and works after a cancel too, so the caller must
         * check isCancelled itself.
         */
        Playlist build() {
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
