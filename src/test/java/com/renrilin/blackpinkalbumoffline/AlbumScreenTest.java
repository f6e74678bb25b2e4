/*
 * Runs every test once for each of six AudioActivity subclasses, opening the screen with
 * Robolectric and then letting the Host helper run the services the screen started, so expansion,
 * loading, downloads and tag fetches finish before the checks. TrackServer serves given bytes per
 * path and counts the requests each path gets. tearDown clears the playlist, the static cacheMaps
 * of AudioCacheService and the recorded broadcasts, so each run starts apart from the last.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The six album screens, opened as Android would, with the host running their services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * {0} names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
                {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends AudioActivity> screenType;
    private Host host;
    private TrackServer server;
    private AudioActivity screen;

    public AlbumScreenTest(Class<? extends AudioActivity> screenType) {
        this.screenType = screenType;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
        // The first test clears the playlist the same way before its second open, which then reads
        // the saved file.
        screen.setPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Broadcasts.reset();
    }

    private AudioActivity open() {
        // setup() takes the screen through create, start and resume before the services run.
        screen = Robolectric.buildActivity(screenType).setup().get();
        host.runServices();
        return screen;
    }

    private static List<String> titles(AudioActivity screen) {
        final ListView list = (ListView) screen.findViewById(R.id.tracks);
        final List<String> titles = new ArrayList<>();
        // The adapter's items are the track titles.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        return titles;
    }

    private ListView tracks() {
        return (ListView) screen.findViewById(R.id.tracks);
    }

    /** Long-presses the track, then waits for a new track info dialog and gives its title and text. */
    private String trackInfo(int position) {
        final Dialog before = ShadowDialog.getLatestDialog();
        // Calls the long-press listener directly with a null view, passing the position as the id.
        tracks().getOnItemLongClickListener().onItemLongClick(tracks(), null, position, position);
        // Waits for a dialog other than the one that was latest before the press, skipping the
        // ProgressDialog shown during a server fetch, so both an immediate dialog and a fetched
        // one are caught.
        host.await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /** The album's saved playlist, with tracks on the test server. */
    private Playlist savePlaylist(String... paths) throws Exception {
        // Built without setup only to read its playlistFile name, so none of its own loading runs.
        final AudioActivity template = Robolectric.buildActivity(screenType).get();
        final Playlist playlist = new Playlist("test", "Test album");
        for (int i = 0; i < paths.length; i++) {
            playlist.tracks.add(new AudioItem(server.url(paths[i]), "Song " + i, "About song " + i, "audio/mpeg"));
        }
        // Saved before open, so the screen loads these tracks instead of expanding its album.
        new Playlist.PlaylistStore(playlist).save(host.app, template.playlistFile);
        return playlist;
    }

    @Test
    public void firstOpenExpandsAndSavesThenTheNextOpenLoadsTheFile() {
        open();
        // Each album's title array is named after its class: Audio471013 gives the resource
        // audio471013_titles.
        final String album = screen.getClass().getSimpleName().toLowerCase();
        final String[] expected = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(album + "_titles", "array", host.app.getPackageName()));
        assertEquals(3, expected.length);
        assertEquals(Arrays.asList(expected), titles(screen));
        assertTrue(host.app.getFileStreamPath(screen.playlistFile).exists());
        assertEquals(screen.getTitle(), screen.getPlaylist().name);

        // Recording starts after the first open, so only the second open's broadcasts count.
        final Broadcasts broadcasts = new Broadcasts(screen.actionPrefix() + "broadcast.PLAYLIST_LOADED",
                screen.actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        screen.setPlaylist(null);
        open();
        // Only LOADED: with a saved file, the album is not expanded again.
        assertEquals(Arrays.asList(screen.actionPrefix() + "broadcast.PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals(Arrays.asList(expected), titles(screen));
    }

    @Test
    public void tapPlaysTheDownloadedTrackAndLongPressReadsItsCachedTag() throws Exception {
        final byte[] audio = TrackInfoTest.track(TrackInfoTest.tag("Song 0", "Tag artist", "Tag album", "2020", "", 1));
        server.serve("/0.mp3", 200, "audio/mpeg", audio);
        final Playlist playlist = savePlaylist("/0.mp3", "/1.mp3");
        open();

        // The tap downloads track 0; the PLAY intent then names a local file whose bytes match
        // what the server sent.
        shadowOf(tracks()).performItemClick(0);
        host.runServices();
        assertEquals(1, host.audioServiceStarts.size());
        final Intent play = host.audioServiceStarts.get(0);
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals("Song 0", play.getStringExtra(AudioService.EXTRA_TITLE));
        assertArrayEquals(audio, Files.readAllBytes(new File(play.getStringExtra(AudioService.EXTRA_TO_PATH)).toPath()));

        // Offline, tapping track 1 shows unable_to_download and starts no second play.
        host.setNetworkConnected(false);
        shadowOf(tracks()).performItemClick(1);
        host.runServices();
        assertEquals(host.app.getString(R.string.unable_to_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.audioServiceStarts.size());

        // Track 0's tag is found while offline, from the copy that the tap downloaded.
        final String cachedTag = trackInfo(0);
        assertTrue(cachedTag, cachedTag.contains("Tag artist") && cachedTag.contains("Tag album"));

        final String offline = trackInfo(1);
        final AudioItem item = playlist.tracks.get(1);
        // Offline with no local copy, the dialog falls back to the playlist's title or URL, and no
        // request is made.
        assertTrue(offline, offline.contains(item.title) || offline.contains(item.url));
        assertFalse(offline, offline.contains("Tag artist"));
        assertEquals(0, server.requests("/1.mp3"));
    }

    @Test
    public void longPressReadsTheTagFromTheServer() throws Exception {
        server.serve("/0.mp3", 200, "audio/mpeg", TrackInfoTest.track(TrackInfoTest.tag("Song 0", "Tag artist", "Tag album", "2020", "", 1)));
        // 500 zero bytes lack the "TAG" header, so this track reads as untagged.
        server.serve("/1.mp3", 200, "audio/mpeg", new byte[500]);
        // A 500 status makes the fetch fail, which the screen shows as a toast.
        server.serve("/2.mp3", 500, "text/plain", new byte[1]);
        savePlaylist("/0.mp3", "/1.mp3", "/2.mp3");
        open();

        final String tagged = trackInfo(0);
        assertTrue(tagged, tagged.contains("Tag artist") && tagged.contains("Tag album"));
        // Dialog 3, the progress dialog, is gone once a fetched tag is shown.
        assertEquals(null, shadowOf(screen).getDialogById(3));

        final String untagged = trackInfo(1);
        assertFalse(untagged, untagged.contains("Tag"));

        // Called directly rather than through trackInfo, since no info dialog follows a failed
        // fetch.
        tracks().getOnItemLongClickListener().onItemLongClick(tracks(), null, 2, 2);
        // dialog 3 shows while the tag is fetched
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.await(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }
}
