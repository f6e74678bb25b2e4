/*
 * Checks FileDownloader's cancel rule against a local TrackServer. A cancel carrying a timestamp
 * stops the download requests for that URI stamped at or before it, and lets later ones through.
 * The cancel goes through onStartCommand, as an IntentService receives it at once. Each request is
 * run directly through onHandleIntent by reflection, so both are handled on the test thread, in
 * order.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.extra.";
    private static final String BROADCAST = "com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.";

    /**
     * LocalBroadcastManager is a singleton, so without this reset this test's receiver would stay
     * registered in later tests.
     */
    @After
    public void tearDown() {
        Broadcasts.reset();
    }

    @Test
    public void aCancelOnlyStopsRequestsMadeAtOrBeforeIt() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final String uri = server.serve("/1.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
            final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.mp3");
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            final Broadcasts broadcasts = new Broadcasts(BROADCAST + "CANCELLED", BROADCAST + "DOWNLOADED");
            // A cancel stamped 2000 for the same URI, delivered before either request runs.
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                    .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 2000L), 0, 1);

            // The 2000 request is at the cancel's time, so it is dropped; 2001 is after it, so it
            // proceeds.
            for (long requested : new long[]{2000L, 2001L}) {
                ReflectionHelpers.callInstanceMethod(downloader, "onHandleIntent", ClassParameter.from(Intent.class,
                        new Intent().putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", target.getPath())
                                .putExtra(EXTRA + "TIMESTAMP", requested)));
            }

            // One CANCELLED for the 2000 request, then one DOWNLOADED for 2001. A single server
            // hit shows the cancelled request never fetched anything.
            assertEquals(Arrays.asList(BROADCAST + "CANCELLED", BROADCAST + "DOWNLOADED"), broadcasts.actions());
            assertTrue(target.exists());
            assertEquals(1, server.requests("/1.mp3"));
        }
    }
}
