/*
 * Started with ACTION_PLAY, a path and a title. It resets one reused MediaPlayer to that path and
 * prepares it asynchronously. onPrepared starts playback and puts the service in the foreground
 * with a low-importance notification showing the playlist name and track title. At the end of the
 * track the service leaves the foreground and stops itself, and onDestroy releases the player. The
 * static playlist is set through onPlaylistLoaded and onPlaylistExpanded and is kept between
 * service instances.
 */
package com.renrilin.blackpinkalbumoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track of the album's playlist with a MediaPlayer, in the foreground while it plays.
 * The playlist managers hand it the playlist they loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.renrilin.blackpinkalbumoffline.AudioService.action.PLAY";
    static final String EXTRA_TO_PATH = "com.renrilin.blackpinkalbumoffline.extra.TO_PATH";
    static final String EXTRA_TITLE = "com.renrilin.blackpinkalbumoffline.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist of the album being played; its name titles the notification. */
    static volatile Playlist playlist;

    /**
     * Created lazily by play and released in onDestroy; null before the first play and after
     * destruction.
     */
    MediaPlayer player;
    private String title = "";

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; older versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_TO_PATH), intent.getStringExtra(EXTRA_TITLE));
        }
        // Not sticky: the system does not recreate the service to replay a play command after the
        // process is killed.
        return START_NOT_STICKY;
    }

    private void play(String path, String trackTitle) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // Kept for onPrepared, which builds the notification later.
        title = trackTitle != null ? trackTitle : "";
        // reset returns the player to idle, so a new data source can be set while an earlier track
        // is still playing or preparing; that track stops.
        player.reset();
        try {
            player.setDataSource(path);
            // Returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // The volatile field is read once, so the whole notification uses one value.
        final Playlist current = playlist;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(current != null ? current.name : "")
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
