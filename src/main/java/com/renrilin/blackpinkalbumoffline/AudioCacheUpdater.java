/*
 * Handles only ACTION_SET_DOWNLOADED. It sets the key's local path and cached flag and writes the
 * map back to AUDIO_CACHE_FILENAME. The map held by AudioCacheService is used when there is one,
 * so memory and file agree. Otherwise the map is read from the file, or started empty when no file
 * exists. Success broadcasts SAVED with all the request's extras; an IOException broadcasts ERROR
 * with only the key.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the current one: the in-memory map
 * of that file if there is one, else the file itself.
 */
public class AudioCacheUpdater extends AudioCacheWriter {
    static final String ACTION_SET_DOWNLOADED = "com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or no request, does nothing and sends no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds only this item, and write
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the path and the cached flag change; status and progress keep their values,
            // which are READY and 0 for a new item.
            map.setLocalPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.write(this, filename);
            broadcaster.sendBroadcast(new Intent(BROADCAST + "SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(intent));
        } catch (IOException e) {
            e.printStackTrace();
            broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "KEY", key));
        }
    }
}
