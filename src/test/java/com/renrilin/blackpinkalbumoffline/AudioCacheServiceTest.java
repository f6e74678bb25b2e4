/*
 * Drives AudioCacheService both through onStartCommand with its action intents and through the
 * CacheController its binder returns, with a local TrackServer as the download source. Broadcasts
 * records the service's local broadcasts so the tests can check their order and extras. The Host
 * helper's runServices and await let queued work finish before the checks, and tearDown nulls the
 * static cacheMaps so no map from one test carries into the next.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService driven by its own action intents and its CacheController. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Literal prefixes, so the tests check the action, broadcast and extra names themselves.
     */
    private static final String ACTION = "com.renrilin.blackpinkalbumoffline.AudioCache.action.";
    private static final String BROADCAST = "com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.extra.";
    /**
     * Filled in setUp with (byte) i, which wraps, so the bytes cycle through all 256 values and a
     * lost or shifted chunk fails the byte comparisons.
     */
    private static final byte[] AUDIO = new byte[70000];

    private Host host;
    private CacheController controller;
    private TrackServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = new TrackServer();
        host = new Host();
        @SuppressWarnings("unchecked")
        final ServiceBinder<CacheController> binder = (ServiceBinder<CacheController>) host.cache.onBind(null);
        controller = binder.getService();
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.close();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Broadcasts.reset();
    }

    private Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private void start(Intent intent) {
        // Calls the service directly with start id 1, then lets its work run.
        host.cache.onStartCommand(intent, 0, 1);
        host.runServices();
    }

    private List<String> statuses(String key) {
        broadcasts.actions();
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Keeps, in order, the STATUS values of the STATUS_CHANGE broadcasts whose FILE extra
            // is this key.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private static IntentFilter progressFilter() {
        final IntentFilter filter = new IntentFilter("com.renrilin.blackpinkalbumoffline.FileDownloader.broadcast.PROGRESS");
        // Matches PROGRESS intents whether or not they carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void downloadFetchesOnceThenServesFromCache() throws Exception {
        final String uri = server.serve("/album/1.mp3", 200, "audio/mpeg", AUDIO);
        controller.selectCache("album.json");
        host.runServices();
        // A broadcast PendingIntent for AUTOPLAY_INTENT; its action "autoplay" shows up once the
        // finished download fires it.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // the progress notification, as it stands when the downloader's PROGRESS has been handled
        final List<Notification> progress = new ArrayList<>();
        // Snapshots the download notification each time a PROGRESS broadcast arrives, for the text
        // check below.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progressFilter());

        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        final String path = controller.getLocalPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.endsWith("1.mp3"));
        // A fresh download moves through exactly these three statuses.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        final Intent downloading = broadcasts.last(BROADCAST + "DOWNLOADING");
        assertEquals(uri, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloading.getStringExtra(EXTRA + "TO_PATH"));
        final Intent downloaded = broadcasts.last(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(controller.hasLocalFile(uri));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The progress notification's text is the local file's name.
        assertEquals(new File(path).getName(), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(1, server.requests("/album/1.mp3"));

        // A second request without OVERWRITE finds the file cached, broadcasts ALREADY_IN_CACHE
        // and makes no new server request.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(1, server.requests("/album/1.mp3"));

        // OVERWRITE fetches again, giving a second request and the same bytes.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, server.requests("/album/1.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadFailsWithoutNetworkOnHttpErrorAndOnHtml() {
        host.setNetworkConnected(false);
        // Offline, downloadFile refuses at once, returning false, and no foreground notification
        // appears.
        assertFalse(controller.downloadFile(server.url("/album/1.mp3")));
        assertNull(shadowOf(host.cache).getLastForegroundNotification());

        host.setNetworkConnected(true);
        final String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        // A 404 is still accepted as a queued download; the failure arrives later as ERROR status
        // and an ERROR broadcast naming the code and the URI.
        assertTrue(controller.downloadFile(missing));
        host.runServices();
        assertEquals(CacheItem.Status.ERROR, controller.getCacheItem(missing).status);
        assertTrue(broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(missing, broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));

        // A 200 reply typed text/html counts as an error too, and it leaves no file behind.
        final String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        assertTrue(controller.downloadFile(page));
        host.runServices();
        assertEquals(CacheItem.Status.ERROR, controller.getCacheItem(page).status);
        assertTrue(broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(controller.getLocalPath(page)).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        final String uri = server.serve("/album/1.mp3", 200, "audio/mpeg", AUDIO);
        assertTrue(controller.downloadFile(uri));
        // Cancelled before the queued work runs: status CANCELLED, neither the file nor its .part
        // file exists, and no request is made.
        controller.cancelDownload(uri);
        host.runServices();

        assertEquals(CacheItem.Status.CANCELLED, controller.getCacheItem(uri).status);
        assertFalse(new File(controller.getLocalPath(uri)).exists());
        assertFalse(new File(controller.getLocalPath(uri) + ".part").exists());
        assertEquals(0, server.requests("/album/1.mp3"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        final String uri = server.serve("/album/1.mp3", 200, "audio/mpeg", AUDIO);
        controller.downloadFile(uri);
        host.runServices();
        final String path = controller.getLocalPath(uri);
        assertTrue(new File(path).exists());

        // Deletion completes later, so the test waits for DELETED.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> broadcasts.last(BROADCAST + "DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(controller.hasLocalFile(uri));
        assertEquals(path, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        controller.selectCache("album.json");
        host.runServices();
        controller.setItemCached("http://host/a.mp3", true);
        ((AudioCacheService) controller).cacheMap.setLocalPath("http://host/a.mp3", "/files/a.mp3");
        host.cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        // Gives the queued save time to start before the change below.
        Thread.sleep(2);
        // a change made while the save runs is not counted as saved
        controller.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        host.runServices();
        // SAVED names the file the map was written to.
        assertEquals("album.json", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        final File file = host.app.getFileStreamPath("album.json");
        // An old modification time shows whether the next save rewrites the file.
        file.setLastModified(1000);
        // The status change made during the first save is still unsaved, so ONLY_IF_CHANGED
        // writes.
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(file.lastModified() != 1000);
        file.setLastModified(1000);
        // Nothing has changed since, so this save leaves the file alone.
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(1000, file.lastModified());

        // Clearing the static maps makes the new service read album.json instead of reusing the
        // map held in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("album.json");
        host.runServices();
        assertTrue(fresh.hasLocalFile("http://host/a.mp3"));
        assertEquals("/files/a.mp3", fresh.getLocalPath("http://host/a.mp3"));
        // The status comes from the second save, the one run with ONLY_IF_CHANGED.
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem("http://host/a.mp3").status);


        // LOAD_CACHE reads the current file again; the items in memory win
        final AudioCacheMap changed = new AudioCacheMap(null);
        changed.setCached("http://host/d.mp3", true);
        // The file now lists only d.mp3, yet a.mp3 must survive the load.
        changed.write(host.app, "album.json");
        fresh.onStartCommand(action("LOAD_CACHE"), 0, 1);
        host.runServices();
        assertTrue(fresh.hasItem("http://host/d.mp3"));
        assertTrue(fresh.hasLocalFile("http://host/a.mp3"));
    }

    @Test
    public void selectSavesThePreviousMapAndMergeTakesInAnotherOnce() throws Exception {
        // the first map selected takes in the default map's items
        final AudioCacheMap stored = new AudioCacheMap(null);
        stored.setCached("http://host/stored.mp3", true);
        stored.write(host.app, "a.json");
        // Set before any map is selected, so it lands in the default map.
        controller.setItemCached("http://host/default.mp3", true);
        controller.selectCache("a.json");
        host.runServices();
        assertTrue(controller.hasItem("http://host/default.mp3"));
        assertTrue(controller.hasItem("http://host/stored.mp3"));
        controller.setItemCached("http://host/a.mp3", true);
        // Switching saves a.json first and then works from b.json's items, so a.mp3, set only
        // under a.json, is gone.
        controller.selectCache("b.json");
        host.runServices();
        assertTrue(host.app.getFileStreamPath("a.json").exists());
        assertFalse(controller.hasItem("http://host/a.mp3"));

        final AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://host/c.mp3", true);
        other.setLocalPath("http://host/c.mp3", "/files/c.mp3");
        other.write(host.app, "c.json");
        controller.setItemCached("http://host/b.mp3", true);
        // Merging deletes c.json once its items are in; the wait is for that file to disappear.
        controller.mergeCache("c.json");
        host.await(() -> !host.app.getFileStreamPath("c.json").exists());

        assertTrue(controller.hasLocalFile("http://host/c.mp3"));
        // Items already in the current map stay after the merge.
        assertTrue(controller.hasItem("http://host/b.mp3"));
        assertEquals("c.json", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        other.write(host.app, "c.json");
        // The same file name is not merged a second time, so the rewritten c.json stays.
        controller.mergeCache("c.json");
        host.runServices();
        assertTrue(host.app.getFileStreamPath("c.json").exists());
    }

    @Test
    public void downloadForAnotherMapIsRecordedInThatFile() throws Exception {
        final String uri = server.serve("/album/1.mp3", 200, "audio/mpeg", AUDIO);
        controller.selectCache("other.json");
        host.runServices();
        // Queued while other.json is the selected map.
        assertTrue(controller.downloadFile(uri));
        // the album switches maps while the download is queued
        controller.selectCache("album.json");
        final Broadcasts updater = new Broadcasts("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.SAVED",
                BROADCAST + "DOWNLOADED");
        host.runServices();

        final List<String> order = updater.actions();
        // other.json is updated, with AudioCacheUpdater's SAVED, before DOWNLOADED is broadcast,
        // so a listener hearing DOWNLOADED can already read the file.
        assertEquals(Arrays.asList("com.renrilin.blackpinkalbumoffline.AudioCacheUpdater.broadcast.SAVED",
                BROADCAST + "DOWNLOADED"), order);
        final AudioCacheMap recorded = AudioCacheMap.read(host.app, "other.json");
        // The download is recorded in the map it was queued for.
        assertTrue(recorded.hasLocalFile(uri));
        assertTrue(new File(recorded.getLocalPath(uri)).exists());
    }

    @Test
    public void controllerQueriesReadTheCurrentMap() {
        final String key = "http://host/a.mp3";
        assertFalse(controller.hasItem(key));
        // An unknown key still gives an item object, and its local path is "" rather than null.
        assertNotNull(controller.getCacheItem(key));
        assertEquals("", controller.getLocalPath(key));

        controller.setStatus(key, CacheItem.Status.DOWNLOADING);
        controller.updateProgress(key, 40);
        assertTrue(controller.hasItem(key));
        assertEquals(40, controller.getCacheItem(key).progress);
        // updateProgress sends no STATUS_CHANGE for this key; only setStatus does.
        assertEquals(Arrays.asList("DOWNLOADING"), statuses(key));

        ((AudioCacheService) controller).cacheMap.setLocalPath(key, "/files/a.mp3");
        // A path alone doesn't count as a local file; the item must also be cached.
        assertFalse(controller.hasLocalFile(key));
        controller.setItemCached(key, true);
        assertTrue(controller.hasLocalFile(key));
        assertEquals("/files/a.mp3", controller.getLocalPath(key));
    }
}
