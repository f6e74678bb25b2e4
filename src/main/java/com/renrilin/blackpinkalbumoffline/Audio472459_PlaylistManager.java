/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, choosing the
 * job from the intent action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a field and in shared preferences, so the static helpers can query progress
 * from any context. The current playlist sits in a static field: LOAD or expansion fills it, and
 * EXPAND and SAVE read it, so a LOAD or a setLoadedPlaylist call must come first. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running store or expander;
 * onHandleIntent checks those flags after the work to pick its broadcast.
 */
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

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use PREFIX, but extras use EXTRA_PREFIX, which lacks the Audio472459
     * segment; senders and receivers must use these exact strings.
     */
    private static final String PREFIX =
        "com.renrilin.blackpinkalbumoffline.Audio472459.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.renrilin.blackpinkalbumoffline.PlaylistManager.";
    /**
     * This preferences file holds just one entry, the status under PREF_STATUS.
     */
    private static final String PREFS_NAME =
        "com.renrilin.blackpinkalbumoffline.Audio472459.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Being static, this outlives any one service instance while the process lives; it is written
     * by LOAD, by EXPAND and by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The store and expander of the current job are kept in fields so that onStartCommand and
     * onDestroy can reach and cancel them from another thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name to
     * receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The value is in milliseconds; when the extra is absent, the LOAD branch uses 86400000, which
     * is 24 hours.
     */
    private static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        PREFIX + "broadcast.ERROR";



    /**
     * Builds the explicit intent for the LOAD branch, which reads the filename and max age from
     * these extras.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set max age of the file to zero so that it always loads an existing
        // file as long as it's valid
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        
        return intent;
    }
    
    public static String getPREFIX() {
        return PREFIX;
    }
    
    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
     * files no status is set here, so the status stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeOfFile) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStore();
        if (null != playlistFile) {
            try {
                // The clock is read before the load, so the time spent reading does not count
                // toward the file's age.
                long currentTimeInMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with a max age of 86400000, now 100000000 and a timestamp of
                    // 10000000, the age is 90000000, so the file is STALE; a timestamp later than
                    // now makes the age negative, which is also STALE.
                    long fileAgeInMillis = currentTimeInMillis - playlistFile.timestamp;
                    // If max age of the file is not zero and the age of the file is
                    // negative or greater than the max age of the file,
                    // then return null and set status to STALE
                    if ((maxAgeOfFile > 0) && 
                        ((fileAgeInMillis < 0) ||
                         (fileAgeInMillis > maxAgeOfFile))) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // The file is not stale
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; valueOf throws
     * IllegalArgumentException for a string that names no constant, which holds only while
     * setStatus keeps storing name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && 
            (sharedPreferences.contains(PREF_STATUS))) {
            status = 
                PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Lets a caller supply the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success the status goes SAVING then SAVED, followed by a saved broadcast; bad input or an
     * IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!((playlist != null) &&
              (filename != null) &&
              (!"".equals(filename)))) {
            // An invalid filename or playlist is considered an error when saving
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null filename the error broadcast carries no filename extra.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the field lets a CANCEL reach this store, but onDestroy leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Keeps the status in shared preferences so that it can be queried statically
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it right
        // after this call.
        this.status= status;
        SharedPreferences sharedPreferences = 
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the static queries see the new status before
                // any broadcast about it goes out.
                editor.commit();
            }
        }
    }
    
    /**
     * The status name lets receivers tell the kinds of error apart; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(
        String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These checks read the persisted value, which is the last one written, even if an earlier run
     * of the process wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) ==
                    PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    // Overridden methods from superclass
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so no job can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, except while saving, so a save is allowed
        // to finish; the expander is cancelled in either case.
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.playlistFile != null) &&
            (this.playlistFile.isPending() || 
             this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
        }
        if ((this.playlistBuilder != null) &&
            (this.playlistBuilder.isPending() ||
             this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time; a null intent does
        // nothing.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the work, so isLoadingOrExpanding reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent pass 0, which turns off the age check; other
                // senders that omit the extra get a one-day limit.
                long maxAgeOfFile = intent.getLongExtra(
                        EXTRA_MAX_AGE, 86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING, before any file
                // is touched.
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeOfFile);
                    // Cancellation is checked after the load and takes precedence over its result,
                    // so a playlist that did load is thrown away and CANCELLED_LOADING is
                    // broadcast.
                    if (cancelled ||
                        ((playlistFile != null) && 
                                playlistFile.isCancelled()) ||
                        ((playlistBuilder != null) && 
                                playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Reached for a STALE, NOT_FOUND or ERROR_LOADING result; the status extra
                        // tells receivers which one it was.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers calling
                        // getLoadedPlaylist get it.
                        loadedPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the playlist already in loadedPlaylist; without one, ERROR_EXPANDING is
                // broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four array resource ids are required; if an extra is missing, the id is
                    // 0 and getStringArray throws Resources.NotFoundException.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false; a null filename with the flag set
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !("".equals(filename)) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    // A cancel that arrived before the build ends the job here, with one error
                    // broadcast and nothing expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the loaded playlist's id and name and is kept in
                            // the field so a CANCEL can stop it during addTracks.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                final String[] resourceFiles = 
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's description, author,
                                // version and cover art.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.version = playlist.version;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.coverArt = playlist.coverArt;
                                expandedPlaylist = 
                                    playlistBuilder.addTracks(resourceFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during the build takes precedence over any playlist it returned.
                    if ((playlistBuilder != null) &&
                        (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then loadedPlaylist is replaced, so any
                        // later SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVED, and the status moves from EXPANDED through SAVING to
                        // SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread even while another intent is being handled, so it can flag
        // the job in progress; stopSelf then asks the service to stop, and onDestroy cancels
        // again.
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
