/*
 * Runs on the worker thread of AudioCacheWriter, so it is in the foreground while saving. It looks
 * up the map for FILENAME with AudioCacheService.getCacheMap, writes it with AudioCacheMap.write,
 * and broadcasts SAVED or ERROR with the filename.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the in-memory cache map of FILENAME to that file and broadcasts the outcome.
 */
public class AudioCacheSaver extends AudioCacheWriter {
    private static final String BROADCAST = "com.renrilin.blackpinkalbumoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.renrilin.blackpinkalbumoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request no broadcast is sent.
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starting at ERROR means that both a missing map and a failed write report it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
