/*
 * Background service that loads, expands and saves one shared playlist, handling one queued intent
 * at a time on the IntentService worker thread. Each step writes a PlaylistStatus to a volatile
 * field and to shared preferences, so the static helpers can report progress without a reference
 * to the service. Each outcome goes out as a local broadcast. A load reads a saved store and
 * rejects copies older than the allowed age; an expansion rebuilds the current playlist with
 * tracks from four resource string arrays and may save it; a save writes the current playlist.
 * Cancel intents act at once in onStartCommand, ahead of the queue.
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

public class Audio471013_PlaylistManager extends IntentService {
	// Intents handled and broadcast by this IntentService
	private static String ACTION_PREFIX = "com.renrilin.blackpinkalbumoffline.Audio471013.PlaylistManager.";
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extras for the above Intents
    private static final String EXTRA_NAME_PREFIX = "com.renrilin.blackpinkalbumoffline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";
    // Shared preferences file holding the last status
    private static final String PREFS_NAME = "com.renrilin.blackpinkalbumoffline.Audio471013.PlaylistManager";
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel running work, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileStore;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. It is set by successful loads and expansions
     * and by setPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * Builds an intent that loads a playlist file, accepting a saved copy of any age.
     * 
     * @param ctx Context in which to create the intent.
     * @param filename The name of the playlist file to load.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist; an intent without this extra gets
        // the 86400000 ms (24 hour) default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
    
    /**
     * Attempt to load the playlist file given in <code>filename</code>, explicitly setting the acceptable
     * age limit for any saved copy as <code>maxAgeMillisecs</code>.
     * 
     * @param filename The name of the playlist file that holds the most recently saved copy of the playlist.
     * @param maxAgeMillisecs The acceptable age (in milliseconds) of the most recently saved copy of the
     * playlist - effectively the age at which it has become <em>stale</em>
     * @return A new Playlist object loaded from the specified filename, or null if loading fails for any reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	
    	// Each load replaces the store, so cancelling from onStartCommand or onDestroy reaches the
    	// latest one.
    	fileStore = new Playlist.PlaylistStore();

    	if(fileStore != null) {
    	
    		// Age is measured from the moment before the file is read.
    		long time = System.currentTimeMillis();
	    
	    	try {
	    		fileStore.load(this, filename);
	    	} catch (FileNotFoundException fnfe) {
	    		// A missing file is reported without a stack trace; the caller then broadcasts
	    		// NOT_LOADED with this status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		return result;
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		return result;
	    	}
	    	
	    	// A cancelled store returns null without setting a status, and the caller checks for
	    	// cancellation afterwards. A failed one sets ERROR_LOADING.
	    	if(fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    	if(fileStore.isCancelled() || fileStore.isFailed()) return result;
	    	
	    	// A positive maximum age rejects copies saved too long ago (or apparently in the future)
            if(maxAgeMillisecs > 0) {
                // Example: with the 24 hour default, a copy saved 25 hours ago gives 90000000 ms,
                // above the limit, so it is STALE. A timestamp later than now gives a negative age
                // and is also stale.
                long ms = time - fileStore.timestamp;
                if((ms < 0) || (ms > maxAgeMillisecs)) {
               		setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
	                            
            result = fileStore.getPlaylist(this);
            // FRESH is recorded before AudioService is told, and only for a playlist that passed
            // every check above.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
    	}
        
    	return result;
    }
    
    /**
     * Reads the persisted status, or UNKNOWN when none was ever written; the stored string must be
     * a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(pref != null && pref.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	/**
	 * Lets other components choose the playlist that later expand and save intents act on.
	 */
	static void setPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
	
    /**
     * Needs a playlist and a non-empty filename; otherwise, or on an IOException, it ends with
     * ERROR_SAVING and an error broadcast. Success records SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {	
		if((pl != null && filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistStore(pl);
			
			if(fileStore == null) return;
			
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(pref != null) {
    		SharedPreferences.Editor mEditor = pref.edit();
    		if(mEditor != null) {
    			mEditor.putString("STATUS", status.name());
    			mEditor.commit();
    		}
    	}
    }
    
    /**
     * Sends the status currently held in the field, so callers must set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they need only a context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // onCreate runs first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
	 * Cancel any active load or expansion before going; a save in progress is left to finish.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && fileStore != null) {
    		if(fileStore.isPending() || fileStore.isRunning())
    			fileStore.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
    	}
    	if(expander != null) {
    		if(expander.isPending() || expander.isRunning())
    			expander.cancel();
    	}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		
    		String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
            	// Recorded first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist pl = null;
                
                // A missing or empty filename fails at once, without touching the store.
                if(filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                pl = loadPlaylist(filename, maxAge);
                // Any of the three cancellation signals overrides the load result and the status
                // that loadPlaylist set.
                if(cancelled ||
                   ((fileStore != null) && (fileStore.isCancelled())) ||
                   ((expander != null) && (expander.isCancelled()))) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if(pl != null) {
                	if(pl != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The shared playlist is replaced before the broadcast, so receivers
                		// calling getPlaylist see the new one.
                		currentPlaylist = pl;
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                		broadcaster.sendBroadcast(broadcast);
                	}
                } else {
                	Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status here was set by loadPlaylist: NOT_FOUND, ERROR_LOADING or STALE.
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcaster.sendBroadcast(broadcast);
                }
                return;
            }
            
            if(ACTION_EXPAND.equals(action)) {

                final Playlist pl;
                final String playlistId;
                Playlist expandedplaylist = null;
                final int files_resid;
                final int titles_resid;
                final int descriptions_resid;
                final int track_types_resid;
                final String filename;
                final boolean save_after_expanding;
                
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the shared playlist; with none, the error broadcast
            	// carries neither a filename nor an id.
            	pl = getPlaylist(); 
                if(pl != null) {
	                playlistId = pl.id;
	                // Each array id defaults to 0 when absent, and getStringArray throws
	                // Resources.NotFoundException for an id it cannot find, so the intent must
	                // carry all four.
	                files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag and a filename other than the empty string. A null
	                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
	                save_after_expanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
	                Resources res = null;

	                if(cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, pl.id);
	                	return;
	                } else {
		                res = getResources();
		                
		                if(pl != null && res != null) {
		                	// The expander gets the current playlist's id, name and metadata, and
		                	// the four parallel arrays then become its tracks.
		                	expander = new Playlist.PlaylistExpander(pl.id, pl.name);
		                	if(expander != null) {
			                	String[] files = res.getStringArray(files_resid);
			                	String[] titles = res.getStringArray(titles_resid);
			                	String[] descriptions = res.getStringArray(descriptions_resid);
			                	String[] trackTypes = res.getStringArray(track_types_resid);
		                		expander.description = pl.description;
		                		expander.author = pl.author;
		                		expander.version = pl.version;
		                		expander.coverArt = pl.coverArt;
			                	expandedplaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		                }
	                }
	                
	                // A cancel that arrives during the build wins even if build returned a
	                // playlist.
	                if(expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	                }
	                if(expandedplaylist != null) {
	                	// Order after success: status EXPANDED, AudioService notified, shared
	                	// playlist replaced, broadcast sent, then the optional save, which sends
	                	// its own SAVED or error broadcast.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(expandedplaylist);
	                	if(expandedplaylist != null) {
		                	Intent broadcast = new Intent();
		                	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	currentPlaylist = expandedplaylist;
		                	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
		                	broadcaster.sendBroadcast(broadcast);
	                	}
	                	if(save_after_expanding) savePlaylist(expandedplaylist, filename);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, pl.id);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                return;
            }
            
            if(ACTION_SAVE.equals(action)) {
            	// Set here for isSavingOrExpanding; savePlaylist sets it again when its inputs are
            	// valid.
            	setStatus(PlaylistStatus.SAVING);
                final Playlist pl = getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            	return;
            }
            
            if(ACTION_CANCEL.equals(action)) {
            	// The cancel work is done in onStartCommand, so by the time the queued intent
            	// reaches the worker there is nothing left to do.
            	return;
            }
        }
    }

    /**
     * Handles the cancellation intent as soon as it arrives, ahead of the queued work:
     * flags the service as cancelled, cancels any active load or expansion and stops the service.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread as the intent arrives, so it can stop work already running
			// on the worker. The flag is never cleared within this instance.
			cancelled = true;
			
			if(fileStore != null) {
				fileStore.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
