/*
 * Holds an album playlist with its metadata and AudioItem tracks. PlaylistStore saves one with a
 * timestamp to an app-private JSON file or loads it back, and PlaylistExpander builds a new one
 * from parallel arrays of track fields. Both report progress through a volatile FileStoreState,
 * and their loops check for CANCELLED between steps.
 */
package com.renrilin.blackpinkalbumoffline;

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
 * An album's playlist: its metadata and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String author;
    String version;
    String coverArt;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private JSON file.
     */
    static class PlaylistStore {
        enum FileStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state written on one thread, such as CANCELLED, is seen by the loop
         * running on another.
         */
        volatile FileStoreState state = FileStoreState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Content that cannot be parsed leaves the store FAILED; a store
         * cancelled before or during the read stops without a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A store already cancelled opens no file and stays CANCELLED.
            if (isCancelled()) return;
            state = FileStoreState.RUNNING;
            final String text;
            // openFileInput throws FileNotFoundException for a missing file, so a never-saved
            // playlist ends FAILED and the exception reaches the caller.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read, so once a cancel lands at most one more
                // 8192-byte chunk is read, and it is not kept.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // Decoding once after the loop keeps multi-byte UTF-8 characters whole even when a
                // buffer boundary splits them.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = FileStoreState.FAILED;
                throw e;
            }
            // A cancel during the read leaves partial text; this return drops it unparsed and sets
            // no playlist.
            if (isCancelled()) return;
            try {
                final JSONObject json = new JSONObject(text);
                // id, tracks and timestamp are required and throw JSONException when absent; the
                // other fields fall back to null, and since save's put of a null value removes the
                // key, a null field round-trips as null.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.version = json.optString("version", null);
                loaded.coverArt = json.optString("coverArt", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Only url is required; one-argument optString gives "" for a missing title,
                    // description or type.
                    loaded.tracks.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only once everything has parsed, so a malformed file leaves any earlier
                // playlist in place.
                playlist = loaded;
                state = FileStoreState.DONE;
            } catch (JSONException e) {
                // Parse errors return normally with FAILED, unlike I/O errors, so callers need
                // isFailed to tell them from success.
                state = FileStoreState.FAILED;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            state = FileStoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped before anything is written, so after a failed write the field still
                // holds this attempt's time.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("coverArt", playlist.coverArt);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileStoreState.DONE;
            } catch (JSONException e) {
                state = FileStoreState.FAILED;
                // Wrapped so every save failure reaches the caller as an IOException, with FAILED
                // set first.
                throw new IOException(e);
            } catch (IOException e) {
                state = FileStoreState.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == FileStoreState.PENDING;
        }

        boolean isRunning() {
            return state == FileStoreState.RUNNING;
        }

        boolean isCancelled() {
            return state == FileStoreState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileStoreState.FAILED;
        }
    }

    /**
     * Builds a new playlist with the given id, name and metadata from the album's track arrays.
     */
    static class PlaylistExpander {
        String description;
        String author;
        String version;
        String coverArt;
        private final Playlist playlist;
        private volatile PlaylistStore.FileStoreState state = PlaylistStore.FileStoreState.PENDING;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per entry of files; a shorter array gives "" for the missing entries.
         * Stops between tracks once cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Returns this even when cancelled, so a chained addTracks(...).build() still yields
            // the playlist with whatever tracks were added.
            if (isCancelled()) return this;
            state = PlaylistStore.FileStoreState.RUNNING;
            // Only files sets the count; extra entries elsewhere are ignored, so files of 2 and
            // titles of 3 give two tracks.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return this;
                playlist.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            state = PlaylistStore.FileStoreState.DONE;
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Returns the same instance on each call, overwriting its metadata with the current
         * fields, nulls included.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.coverArt = coverArt;
            return playlist;
        }

        /**
         * Takes effect at the next track; tracks added so far stay in the playlist.
         */
        void cancel() {
            state = PlaylistStore.FileStoreState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStore.FileStoreState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStore.FileStoreState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.FileStoreState.RUNNING;
        }
    }
}
