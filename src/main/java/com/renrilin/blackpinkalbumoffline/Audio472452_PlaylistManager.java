package com.renrilin.blackpinkalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous PLAYLIST task requests in
 * a service on a separate handler thread. It broadcasts the status of all tasks, and also
 * maintains state about the status of the last task attempted. The current playlist is also
 * maintained.
 */
public class Audio472452_PlaylistManager extends IntentService {

    /**
     * This prefix also names the SharedPreferences file that holds the persisted status, so
     * changing it leaves any earlier stored status behind, unread.
     */
    private static final String KEYPREFIX
            = "com.renrilin.blackpinkalbumoffline.Audio472452.PlaylistManager.";

    // Intent extras use a prefix without the "Audio472452" part.
    private static final String EXTRA_PREFIX
            = "com.renrilin.blackpinkalbumoffline.PlaylistManager.";

    /**
     * getStatus and setStatus both open this file under the key "STATUS"; the two must agree.
     */
    private static final String SHAREDPREFS
            = KEYPREFIX;

    private static final String ACTION_LOAD
            = KEYPREFIX + "action.LOAD";

    private static final String ACTION_EXPAND
            = KEYPREFIX + "action.EXPAND";

    private static final String ACTION_SAVE
            = KEYPREFIX + "action.SAVE";

    private static final String ACTION_CANCEL
            = KEYPREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED
            = KEYPREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = KEYPREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = KEYPREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = KEYPREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR
            = KEYPREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000. This is only the default age limit for a LOAD
     * intent that carries no max-age extra.
     */
    private static final int ONE_DAY_MILLISECONDS = 86400000;

    /**
     * This is static, so it outlives any one service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    /**
     * This is volatile because onDestroy reads it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * onStartCommand and onDestroy run on the main thread and cancel this store while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistStore loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Once set, this stays true for the rest of this service instance, so every later LOAD or
     * EXPAND in it reports cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster = null;

    /**
     * Constructor for the service.
     */
    public Audio472452_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472452_PlaylistManager");
    }

    /**
     * Static factory method to load the playlist. The intent that is created
     * by this method is for immediate consumption.
     *
     * @param context the Context the intent is being created within.
     * @param filename the name of the file to load the playlist from.
     * @return the Intent that is created.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means load regardless of age, overriding the one-day default that onHandleIntent
        // applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The method loads and returns a Playlist object from the specified file.
     *
     * @param filename the name of the file to load the playlist from. The file
     * should reside within the app's data storage directory.
     * @param maxAgeMilliseconds - Only load the playlist if it is younger or
     * equal to this age. Use "0" to always load the playlist without regard to
     * age.
     * @return the Playlist that was loaded from the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {

            try {

                // Taking the time before the load means time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                // Loads the file from the PlaylistStore.
                loader.load(this, filename);

                // If the load has not had an error or been cancelled, then processing continues.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // determines whether the file too old. A playlist whose
                    // creation time lies in the future is also considered stale.
                    long ageMilliseconds = now - loader.timestamp;
                    // Example with a one-day limit: a playlist created 25 h ago has an age of
                    // 90000000 ms, which is more than 86400000, so it is STALE. A limit of 0 or
                    // less skips the check entirely.
                    if (maxAgeMilliseconds <= 0 ||
                            (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {

                        // The file is in a fresh state. The Playlist is loaded.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified that it needs to update its MediaPlayer
                        // with the new Playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // data is presume stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {

                // The file could not be found.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                // Only IOException is caught; any other exception from the store propagates out of
                // onHandleIntent.
                ioe.printStackTrace();

                // some other error occurred
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // This is null whenever the playlist was stale, missing, failed, cancelled or hit an
        // error.
        return playlist;
    }

    /**
     * Static method to return the current PlaylistStatus the
     * service is in. The value is persisted and can be queried even if the
     * service is not running.
     *
     * @param context the context to get the status for.
     * @return the PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHAREDPREFS,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a current
            // PlaylistStatus constant name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix of SharedPreferences keys used by Audio472452_PlaylistManager.
     *
     * @return a String representing the prefix.
     */
    public static String getKeyPrefix() {
        return KEYPREFIX;
    }

    /**
     * Sets the currentPlaylist static class variable.
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // No broadcast is sent and the persisted status is not changed here.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file. The file will reside within the
     * app's private data storage directory.
     *
     * @param playlist the playlist to be saved.
     * @param filename the name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty name is rejected the same way as null. broadcastError then omits the filename
        // extra when it is null.
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // Data is in the process of being saved
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so that cancel requests and onDestroy see this save
            // rather than an earlier load.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {

                    // Saves the file to the PlaylistStore.
                    loader.save(this, filename);
                    // SAVED is reached only when save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Notifies others the file is saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // broadcaster is created in onCreate, which always runs before onHandleIntent.
                    broadcaster.sendBroadcast(intent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Persists the specified status for retrieval at a later time.
     *
     * @param newStatus the PlaylistStatus to persist
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it right after most setStatus
        // calls.
        this.status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(SHAREDPREFS,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error with information about the status and the file that
     * caused the error.
     *
     * @param filename name of the file associated with the error. Can be null.
     * @param playlistId ID of the Playlist associated with the error. Can be
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets status just before calling this, so the extra names the failure that
        // triggered it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static factory method to get the current playlist. The current playlist
     * is the one that is associated with the AudioService.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     *
     * @param context the context the status should be get for.
     *
     * @return whether the manager is in the process of expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context the context the status should be get for.
     * @return whether the manager is in the process of loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context the context the status should be get for.
     * @return whether the manager is in the process of saving the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an expand request may go straight on to
        // savePlaylist.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Before starting the service, onCreate creates a broadcaster.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Upon destroying the service, onDestroy makes sure the loading does not
     * continue in the background.
     */
    @Override
    public void onDestroy() {

        // A save in progress is deliberately left running when the service is destroyed; only
        // pending or running loads are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handler for starting the intent service. When the action is "LOAD", "EXPAND", or "SAVE",
     * onHandleIntent handles it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Loads the playlist from the specified file. Updates the status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means one day. createLoadIntent always sends 0, so its loads ignore
                // age.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel wins over a successful load: the loaded playlist is not broadcast
                    // and currentPlaylist is not replaced.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            // The loaded playlist is broadcast.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else {

                        // Data was either not loaded for some reason and a status
                        // is broadcast.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // When the playlist expands, its files, titles, descriptions,
                // and track types contain an expanded set of values.
                // Expands the playlist and obtains all data from the specified resources.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the same playlist for the whole request even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {

                    String originalPlaylistId = playlistToExpand.id;
                    // All four resource ids are required. A missing extra gives 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename still lets the save
                    // run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Cancellation is checked only before expanding starts; a cancel that arrives
                    // later is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {

                                // Reads the arrays from the resources.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist takes over the original's description, author,
                                // version and cover art.
                                expander.description =
                                        playlistToExpand.description;
                                expander.author =
                                        playlistToExpand.author;
                                expander.version =
                                        playlistToExpand.version;
                                expander.coverArt =
                                        playlistToExpand.coverArt;

                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified that it needs to update its MediaPlayer
                        // with the new Playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            // The expanded playlist is broadcast.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the optional save,
                            // which reads it as its argument.
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        // The status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when build returned null or getResources gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // The playlist is saved to the specified file.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current when the request is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, then passes the intent on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handles the cancelling of processing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a task already running on the worker thread instead of waiting behind it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if requests are still queued;
            // onDestroy then runs.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
