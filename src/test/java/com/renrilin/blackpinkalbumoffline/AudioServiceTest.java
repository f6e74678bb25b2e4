/*
 * Checks, under Robolectric, what one play start of AudioService does. It prepares and starts the
 * given file. It shows a foreground notification whose title is the expanded playlist's name and
 * whose text is the track title. When the track completes, it leaves the foreground and stops
 * itself. The shadow player is told the file's length and preparation delay, so advancing the main
 * looper's clock drives both preparation and completion.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playPreparesAndStartsTheFileInTheForegroundUntilItCompletes() {
        // The host's part: Robolectric's player needs to know the file's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/track.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 10));
        // The playlist set here supplies the notification title checked below.
        AudioService.onPlaylistExpanded(new Playlist("id", "Album title"));

        final Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra("com.renrilin.blackpinkalbumoffline.extra.TO_PATH", "/data/track.mp3")
                .putExtra("com.renrilin.blackpinkalbumoffline.extra.TITLE", "Track one");
        final AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        // 20 ms passes the 10 ms preparation delay registered above, so preparation has finished
        // and playback has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DataSource.toDataSource("/data/track.mp3"), shadowOf(service.player).getDataSource());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Album title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Track one", notification.extras.getString(Notification.EXTRA_TEXT));

        // A further 1100 ms takes the clock past the 1000 ms track length, so the completion
        // callback runs and the service tears itself down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
