/*
 * Runs one suite of tests against each of six playlist manager IntentServices. The managers differ
 * only in the names of their factories, accessors, action prefixes and status queries, so each is
 * wrapped in an Album of method references and resource ids. Each test builds a fresh manager and
 * records its local broadcasts. Requests run synchronously through onHandleIntent by reflection,
 * while a cancel goes through onStartCommand first, as Android would deliver it. State shared
 * between calls is the manager's static current playlist, AudioService.playlist and the stored
 * status; setUp and tearDown clear these so one case does not leak into the next.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The six playlist managers, driven through their own factories, action prefixes and readers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed prefix plus a name, the same for all six managers, whereas action
     * and broadcast names use each album's own prefix.
     */
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.";
    /**
     * A bare name in the app's private files directory, so getFileStreamPath finds it for the
     * existence checks.
     */
    private static final String FILE = "playlist.json";

    /** One album's manager, reached through the static names its activity uses. */
    static final class Album {
        final String name;
        final Class<? extends IntentService> manager;
        /**
         * Builds a load request from a context and a filename.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final String prefix;
        /**
         * current and setCurrent read and replace the manager's static playlist, the one expand
         * and save work on.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager last stored, given any context of the app.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Two albums map isLoading and isSaving to methods without "OrExpanding" in their names.
         * The statusQueriesReadWhatTheServiceStored test still expects all three to be true while
         * an expansion is left unfinished.
         */
        final Predicate<ContextWrapper> isExpanding, isLoading, isSaving;
        /**
         * Resource ids in a fixed order: files, titles, descriptions, track types. expandIntent
         * reads them by index 0 to 3.
         */
        final int[] arrays;

        /**
         * The varargs arrays must be passed in the order documented for the arrays field.
         */
        Album(String name, Class<? extends IntentService> manager, BiFunction<Context, String, Intent> loadIntent,
              String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
              Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> isExpanding,
              Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isSaving, int... arrays) {
            this.name = name;
            this.manager = manager;
            this.loadIntent = loadIntent;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.isExpanding = isExpanding;
            this.isLoading = isLoading;
            this.isSaving = isSaving;
            this.arrays = arrays;
        }

        /**
         * The parameter label "{0}" prints this, so each run is named after its album number, such
         * as 471013.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        // One row per album. The references absorb naming differences such as buildLoadIntent
        // versus createLoadIntent, or getPlaylist versus getLastPlaylist.
        return Arrays.asList(new Object[][]{
                {new Album("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::buildLoadIntent,
                        Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager::getPlaylist,
                        Audio471013_PlaylistManager::setPlaylist, Audio471013_PlaylistManager::readStatus,
                        Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
                        Audio471013_PlaylistManager::isSavingOrExpanding, R.array.audio471013_files,
                        R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types)},
                {new Album("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::createLoadIntent,
                        Audio472452_PlaylistManager.getKeyPrefix(), Audio472452_PlaylistManager::getCurrentPlaylist,
                        Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus,
                        Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoading,
                        Audio472452_PlaylistManager::isSaving, R.array.audio472452_files,
                        R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types)},
                {new Album("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
                        Audio472455_PlaylistManager.getActionPrefix(), Audio472455_PlaylistManager::getCurrentPlaylist,
                        Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getStatus,
                        Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
                        Audio472455_PlaylistManager::isSavingOrExpanding, R.array.audio472455_files,
                        R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types)},
                {new Album("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::createLoadIntent,
                        Audio472457_PlaylistManager.getActionPrefix(), Audio472457_PlaylistManager::getLastPlaylist,
                        Audio472457_PlaylistManager::setLastPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
                        Audio472457_PlaylistManager::isSavingOrExpanding, R.array.audio472457_files,
                        R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types)},
                {new Album("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
                        Audio472459_PlaylistManager.getPREFIX(), Audio472459_PlaylistManager::getLoadedPlaylist,
                        Audio472459_PlaylistManager::setLoadedPlaylist, Audio472459_PlaylistManager::getStatus,
                        Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding,
                        Audio472459_PlaylistManager::isSavingOrExpanding, R.array.audio472459_files,
                        R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types)},
                {new Album("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
                        Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager::getCurrentPlaylist,
                        Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::readStatus,
                        Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoading,
                        Audio472461_PlaylistManager::isSaving, R.array.audio472461_files,
                        R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types)},
        });
    }

    private final Album album;
    private final Application app = RuntimeEnvironment.getApplication();
    private IntentService manager;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(Album album) {
        this.album = album;
    }

    /**
     * Runs before each case for every album, since the runner builds a new test instance per
     * parameter.
     */
    @Before
    public void setUp() {
        // Starts with no current playlist, so the expand and save cases can first check the
        // no-playlist errors.
        album.setCurrent.accept(null);
        // Clears the copy AudioService holds, so assertSame checks against it cannot pass on a
        // playlist left by an earlier case.
        AudioService.onPlaylistLoaded(null);
        manager = Robolectric.buildService(album.manager).create().get();
        // Registers the five broadcasts under this album's prefix; Broadcasts keeps them in
        // arrival order.
        broadcasts = new Broadcasts(action("broadcast.PLAYLIST_LOADED"), action("broadcast.PLAYLIST_NOT_LOADED"),
                action("broadcast.PLAYLIST_EXPANDED"), action("broadcast.PLAYLIST_SAVED"), action("broadcast.ERROR"));
    }

    @After
    public void tearDown() {
        album.setCurrent.accept(null);
        // Drops the LocalBroadcastManager singleton, so this case's receiver does not also collect
        // the next case's broadcasts.
        Broadcasts.reset();
    }

    /**
     * For example, "action.CANCEL" becomes the album prefix followed by "action.CANCEL".
     */
    private String action(String name) {
        return album.prefix + name;
    }

    /**
     * onHandleIntent is not public, so it is called by reflection. It runs on the test thread, and
     * an exception it throws reaches the caller, which statusQueriesReadWhatTheServiceStored
     * relies on.
     */
    private void handle(Intent intent) {
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /**
     * Delivered like a queued start. The next request handled afterwards then reports itself
     * cancelled, as the expand and load tests show.
     */
    private void cancel() {
        manager.onStartCommand(new Intent(action("action.CANCEL")), 0, 1);
    }

    /**
     * Carries all four array resource ids, the target filename and whether to save once expansion
     * finishes.
     */
    private Intent expandIntent(String filename, boolean save) {
        return new Intent(action("action.EXPAND"))
                .putExtra(EXTRA + "FILES_RES_ID", album.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", album.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", album.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", album.arrays[3])
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Sets every metadata field to a distinct value, so assertMetadata can tell whether expansion
     * or a save-and-load round trip kept each one.
     */
    private static Playlist source() {
        final Playlist playlist = new Playlist("album-id", "Album name");
        playlist.description = "about";
        playlist.author = "someone";
        playlist.version = "2";
        playlist.coverArt = "cover.png";
        return playlist;
    }

    private PlaylistStatus status() {
        return album.status.apply(app);
    }

    /**
     * Expands with save on, then checks tracks, metadata, the hand-off to AudioService, the
     * broadcasts, the status and the file.
     */
    @Test
    public void expandAddsOneTrackPerFileKeepsMetadataAndSaves() {
        album.setCurrent.accept(source());
        handle(expandIntent(FILE, true));

        final Playlist expanded = album.current.get();
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(album.arrays[0]);
        assertEquals(files.length, expanded.tracks.size());
        // Track index 1 is the second file, so its url is files[1] and its title titles[1].
        assertEquals(files[1], expanded.tracks.get(1).url);
        assertEquals(res.getStringArray(album.arrays[1])[1], expanded.tracks.get(1).title);
        assertEquals(res.getStringArray(album.arrays[2])[2], expanded.tracks.get(2).description);
        assertEquals("audio/mpeg", expanded.tracks.get(0).type);
        // Tracks are named by their one-based position, so index 1 becomes "2.mp3".
        assertEquals("2.mp3", expanded.tracks.get(1).name);
        // The path joins the album number and the track name; for album 471013 it is
        // "/471013/2.mp3".
        assertEquals("/" + album.name + "/2.mp3", expanded.tracks.get(1).path);
        assertMetadata(expanded);
        // The expanded playlist itself, not a copy, is handed to AudioService.
        assertSame(expanded, AudioService.playlist);
        // Expanded is broadcast before saved, and nothing else arrives.
        assertEquals(Arrays.asList(action("broadcast.PLAYLIST_EXPANDED"), action("broadcast.PLAYLIST_SAVED")),
                broadcasts.actions());
        assertEquals("album-id", broadcasts.last(action("broadcast.PLAYLIST_EXPANDED"))
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save step leaves its status as the final one, replacing the expansion's.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    private static void assertMetadata(Playlist playlist) {
        assertEquals("album-id", playlist.id);
        assertEquals("Album name", playlist.name);
        assertEquals("about", playlist.description);
        assertEquals("someone", playlist.author);
        assertEquals("2", playlist.version);
        assertEquals("cover.png", playlist.coverArt);
    }

    /**
     * Covers the two ways an expansion fails: there is no current playlist, or a cancel arrived
     * first.
     */
    @Test
    public void expandWithoutPlaylistOrAfterCancelFails() {
        handle(expandIntent(FILE, true));
        // With no playlist to expand, the manager records ERROR_EXPANDING and sends a single ERROR
        // broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Arrays.asList(action("broadcast.ERROR")), broadcasts.actions());

        final Playlist source = source();
        album.setCurrent.accept(source);
        // This cancel is delivered before the expand request, so that request is the one it stops.
        cancel();
        handle(expandIntent(FILE, true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The size includes the first ERROR, so the cancellation is the broadcast at index 1.
        assertEquals(2, broadcasts.actions().size());
        final Intent cancelled = broadcasts.received.get(1);
        assertEquals(action("broadcast.ERROR"), cancelled.getAction());
        // The STATUS extra carries the enum constant's name, and PLAYLIST_ID tells which playlist
        // was cancelled.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("album-id", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A cancelled expansion keeps the same playlist object and writes no file.
        assertSame(source, album.current.get());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /**
     * Saves an expanded playlist, then loads it back and checks that metadata and tracks survive
     * the round trip.
     */
    @Test
    public void savedPlaylistLoadsBackFresh() {
        album.setCurrent.accept(source());
        handle(expandIntent(FILE, true));
        final Playlist saved = album.current.get();
        // Clearing the current playlist means the load must supply a new one.
        album.setCurrent.accept(null);

        // The load carries no maximum age, and the test expects FRESH.
        handle(album.loadIntent.apply(app, FILE));

        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = album.current.get();
        assertNotNull(loaded);
        assertMetadata(loaded);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        assertEquals(saved.tracks.get(2).url, loaded.tracks.get(2).url);
        assertEquals(saved.tracks.get(2).title, loaded.tracks.get(2).title);
        // A loaded playlist is handed to AudioService just as an expanded one is.
        assertSame(loaded, AudioService.playlist);
        final Intent broadcast = broadcasts.last(action("broadcast.PLAYLIST_LOADED"));
        assertEquals(FILE, broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("album-id", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    /**
     * Walks through the load failures in turn: missing file, stale file, unreadable file, empty
     * filename and cancel.
     */
    @Test
    public void loadReportsMissingStaleUnreadableAndCancelled() throws Exception {
        // A missing file is reported as NOT_FOUND on the PLAYLIST_NOT_LOADED broadcast rather than
        // on ERROR.
        handle(album.loadIntent.apply(app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.last(action("broadcast.PLAYLIST_NOT_LOADED"))
                .getStringExtra(EXTRA + "STATUS"));

        album.setCurrent.accept(source());
        handle(expandIntent(FILE, true));
        // Sleeping 30 ms makes the file older than the 10 ms maximum age passed next, so the load
        // reports STALE.
        Thread.sleep(30);
        handle(album.loadIntent.apply(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());

        // a file that opens but cannot be read
        Files.createSymbolicLink(app.getFileStreamPath("unreadable.json").toPath(), Paths.get("/proc/self/mem"));
        handle(album.loadIntent.apply(app, "unreadable.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty filename ends as ERROR_LOADING and, unlike the missing file, is reported on the
        // ERROR broadcast.
        handle(album.loadIntent.apply(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.last(action("broadcast.ERROR"))
                .getStringExtra(EXTRA + "STATUS"));

        final Playlist expanded = album.current.get();
        // Cancelling before this load stops it, leaving the expanded playlist from earlier as the
        // current one.
        cancel();
        handle(album.loadIntent.apply(app, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertSame(expanded, album.current.get());
    }

    /**
     * Saving fails with no playlist or with no filename, and succeeds once both are present.
     */
    @Test
    public void saveWritesCurrentPlaylistOrReportsError() {
        // There is no current playlist yet, so a save with a filename still fails.
        handle(new Intent(action("action.SAVE")).putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        album.setCurrent.accept(source());
        // There is a playlist but no FILENAME extra, so this save fails too.
        handle(new Intent(action("action.SAVE")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Each failure sends exactly one ERROR broadcast.
        assertEquals(Arrays.asList(action("broadcast.ERROR"), action("broadcast.ERROR")), broadcasts.actions());

        handle(new Intent(action("action.SAVE")).putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(FILE, broadcasts.last(action("broadcast.PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        // A nonzero length shows the save wrote content, not just created the file.
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void statusQueriesReadWhatTheServiceStored() throws Exception {
        // Before any request, nothing is stored and the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());

        // an expansion that throws on its missing arrays is left EXPANDING
        album.setCurrent.accept(source());
        try {
            // The intent carries no array ids, so reading resources throws out of the manager
            // before it can store a final status.
            handle(new Intent(action("action.EXPAND")));
            fail("expected the missing array resource to throw");
        } catch (Resources.NotFoundException expected) {
        }
        // The status stays EXPANDING, and every album's three queries report true for it.
        assertTrue(album.isExpanding.test(app));
        assertTrue(album.isLoading.test(app));
        assertTrue(album.isSaving.test(app));

        // content that cannot be parsed fails without an exception
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // The parse failure is caught inside the manager and stored as ERROR_LOADING.
        handle(album.loadIntent.apply(app, FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // After the status moves to ERROR_LOADING, all three queries report false.
        assertFalse(album.isExpanding.test(app));
        assertFalse(album.isLoading.test(app));
        assertFalse(album.isSaving.test(app));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.last(action("broadcast.PLAYLIST_NOT_LOADED"))
                .getStringExtra(EXTRA + "STATUS"));
    }
}
