/*
 * Holds cache items keyed by track url in a ConcurrentHashMap. Reading an absent key returns a
 * detached empty item, while the setters create and store one on first use. Status changes go to
 * the optional statusListener. merge lets another map's items win, deleting local files the
 * incoming item no longer uses and reporting each deletion to mapListener. write and read store
 * the map in a file in the app's private storage as one JSON object per url with status, cached,
 * progress and path fields, so read rebuilds what write saved.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the track's url), kept in an app-private JSON file per map.
 */
public class AudioCacheMap {
    /**
     * A single shared instance with no map listener; anything set on it is seen by every holder of
     * EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Both listeners are volatile and are copied to a local before the null check, so a listener
     * cleared on another thread cannot be nulled between the check and the call.
     */
    volatile CacheController.StatusListener statusListener;
    volatile MapListener mapListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why hasItem and getItem test the key before
     * looking it up.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The item for the key, or an empty one that is not in the map. */
    CacheItem getItem(String key) {
        // Changes made to a returned empty item are lost, because that item is never put in the
        // map.
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        // A null key throws here, since ConcurrentHashMap rejects null keys.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // The setters act on the item stored here, so their changes persist.
            items.put(key, item);
        }
        return item;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        final CacheItem item = item(key);
        // Notifies only on a real change: setting the same status twice fires the listener once.
        if (item.status != status) {
            item.status = status;
            final CacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setLocalPath(String key, String path) {
        // Null is stored as an empty string, so localPath is never null when hasLocalFile and
        // merge call length() on it.
        item(key).localPath = path != null ? path : "";
    }

    String getLocalPath(String key) {
        return getItem(key).localPath;
    }

    boolean hasLocalFile(String key) {
        final CacheItem item = getItem(key);
        // Both are needed: an item can hold a path while its download is not marked cached.
        return item.cached && item.localPath.length() > 0;
    }

    /** A file in the cache directory, unique to the uri and ending in the uri's file name. */
    String createLocalPath(String uri) {
        // getLastPathSegment is null for a uri with no path segments, and the name is then just
        // the UUID.
        final String name = Uri.parse(uri).getLastPathSegment();
        // nameUUIDFromBytes is a name-based, MD5-derived UUID, so the same uri gives the same file
        // on every call. For example, ".../song.mp3" becomes "<uuid>_song.mp3" in audio_cache.
        final String unique = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        return new File(getCacheDirectory(), name != null ? unique + "_" + name : unique).getPath();
    }

    String getCacheDirectory() {
        // Depends on AudioApplication.onCreate having stored the context.
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Takes in the other map's items over this map's. A local file of this map that the item
     * taking its place no longer uses is deleted, and the result reported to the map listener.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // The other map's CacheItem objects are stored as they are, so afterwards both maps
            // hold the same objects. Keys found only in this map are kept.
            final CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // Example: the old path is A and the new one B, so A is deleted. When the paths are
            // equal, or the old one is empty, nothing is deleted.
            if (replaced != null && replaced.localPath.length() > 0
                    && !replaced.localPath.equals(entry.getValue().localPath)) {
                final File file = new File(replaced.localPath);
                // When the file is already gone, there is no delete and no listener call.
                if (file.exists()) {
                    final boolean deleted = file.delete();
                    final MapListener listener = mapListener;
                    if (listener != null) listener.onFileDeleted(entry.getKey(), replaced.localPath, deleted);
                }
            }
        }
    }

    /** Writes the map to the app-private file. */
    void write(Context context, String filename) throws IOException {
        try {
            final JSONObject json = new JSONObject();
            // Iteration over a ConcurrentHashMap is weakly consistent, so items changed during a
            // write may or may not reach the file.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("cached", item.cached).put("progress", item.progress).put("path", item.localPath));
            }
            // The JSON is complete before the file is opened, so a JSONException leaves the old
            // file untouched; MODE_PRIVATE then replaces its contents.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    /** Reads a map from the app-private file; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException here and it propagates uncaught.
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        }
        try {
            // Decodes only after all bytes are read, so a multibyte character split across buffer
            // reads stays intact.
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map has no listeners; the caller must attach them.
            final AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject saved = json.getJSONObject(key);
                final CacheItem item = CacheItem.empty();
                // valueOf throws IllegalArgumentException for an unknown status name; caught
                // below, so one bad entry fails the whole read.
                item.status = CacheItem.Status.valueOf(saved.getString("status"));
                item.cached = saved.getBoolean("cached");
                item.progress = saved.getInt("progress");
                item.localPath = saved.getString("path");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
