package com.renrilin.blackpinkalbumoffline;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * A service that writes a cache map file. AudioCacheService starts it with startForegroundService,
 * so it goes to the foreground, on AudioCacheService's "audio_cache" channel, while it works.
 */
abstract class AudioCacheWriter extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    AudioCacheWriter(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
