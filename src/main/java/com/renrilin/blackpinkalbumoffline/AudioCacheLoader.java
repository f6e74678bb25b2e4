/*
 * Runs on the IntentService worker thread: reads the named cache map file with AudioCacheMap.read,
 * hands the map to AudioCacheService.putCacheMap, and broadcasts locally whether it loaded, was
 * missing or failed. The broadcast carries the filename and passes the request's merge-and-delete
 * flag back unchanged, false when the request had none.
 */
package com.renrilin.blackpinkalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file into AudioCacheService's collection of maps and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended to this prefix, so receivers match on actions such as the prefix
     * plus LOADED.
     */
    private static final String BROADCAST = "com.renrilin.blackpinkalbumoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.renrilin.blackpinkalbumoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renrilin.blackpinkalbumoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no request there is nothing to load, and no broadcast is sent.
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The read runs first, so a failed read never reaches putCacheMap and leaves
            // AudioCacheService's maps as they were.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
