package com.renrilin.blackpinkalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves a playlist. Each intent runs on one worker
 * thread, in arrival order. The current status is kept in a field and in shared preferences, so
 * the static queries can read it without a service instance. The last playlist loaded or expanded
 * is kept in a static field.
 */
public class Audio472455_PlaylistManager extends IntentService {

	/**
	 * Action for loading playlist.
	 */
	static final String ACTION_LOAD = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.action.LOAD";

	/**
	 * Action for expanding a playlist.
	 */
	static final String ACTION_EXPAND = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.action.EXPAND";

	/**
	 * Action for saving a playlist.
	 */
	static final String ACTION_SAVE = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.action.SAVE";

	/**
	 * Action for cancelling loading/expanding a playlist.
	 */
	static final String ACTION_CANCEL = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.action.CANCEL";

	/**
	 * Action broadcast when a playlist is loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Action broadcast when a playlist is expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action broadcast when a playlist is saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Not loaded action broadcast.
	 * */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action broadcast when an error occurred.
	 */
	static final String BROADCAST_ERROR = "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent's extra for the file name.
	 */
	static final String EXTRA_FILENAME = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILENAME";

	/**
	 * Intent's extra for the playlist's ID.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent's extra for the maximum age of the playlist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent's extra for whether the playlist should be saved after expanding
	 * is done.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent's extra for the resource id that references the file name keys.
	 */
	static final String EXTRA_FILES_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent's extra for the resource id that references the title keys.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent's extra for the resource id that references the description keys.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent's extra for the resource id that references the track type keys.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent's extra for the status.
	 */
	static final String EXTRA_STATUS = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.STATUS";

	/**
	 * We save the state of the manager using Shared Preferences. These field
	 * constants are used to identify the state field.
	 */
	private static final String PREF_FIELD_STATUS = "STATUS";

	/**
	 * The currently loaded playlist, shared with other activities and the
	 * playback service.
	 */
	private static Playlist cachedPlaylist;

	/**
	 * The handler for sending Intent messages to the local broadcast receivers.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Whether the handling of the last intent was cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current loader object.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * The current expander object.
	 */
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * Creates an intent for an action to load a playlist.
	 * 
	 * @param context
	 *            The context for the service to execute within.
	 * @param filename
	 *            The playlist's file name.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the stored file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Gets the current status stored in preference of the manager.
	 * 
	 * @param context
	 *            The context for the service to execute within.
	 * 
	 * @return The current status of the manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_FIELD_STATUS)) {
				// The stored text must match an enum constant name, so renaming a PlaylistStatus
				// constant makes an older stored value throw here.
				newStatus = PlaylistStatus.valueOf(preferences.getString(PREF_FIELD_STATUS, PlaylistStatus.UNKNOWN
						.name()));
			}
		}

		return newStatus;
	}

	/**
	 * Helper method used to set the action prefix for unique identification of
	 * intents.
	 * 
	 * @return A string with the appropriate prefix.
	 */
	public static String getActionPrefix() {
		return "com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager.";
	}

	/**
	 * Sets the current playlist in cached memory. Used by the PlaylistManager
	 * to allow the cached playlist to be used by other activities and/or
	 * threads.
	 * 
	 * @param playlist
	 *            The playlist to cache.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {

		cachedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the given file name.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				// Status is SAVING during the write, so onDestroy leaves this loader running.
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistStore(playlist);
				if (loader == null) {
					return;
				}

				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedIntent = new Intent();

					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

					// only send a broadcast within the app
					broadcastManager.sendBroadcast(playlistSavedIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty file name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the manager to the given value and also stores it in
	 * preferences.
	 * 
	 * @param newStatus
	 *            The new status that the manager should be set to.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// The field is set first because broadcastError reads it.
		status = newStatus;

		SharedPreferences preferences = this.getSharedPreferences(
				"com.renrilin.blackpinkalbumoffline.Audio472455.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_FIELD_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus reads the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error to any listeners of the PlaylistManager.
	 * 
	 * @param filename
	 *            The filename to send with the error.
	 * @param playlistId
	 *            The playlist ID to send with the error.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before calling this, because the intent carries the status at the
		// time of the call.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Used to access the cached playlist object.
	 * 
	 * @return The active playlist object.
	 */
	static Playlist getCurrentPlaylist() {

		return cachedPlaylist;
	}

	/**
	 * Retrieves the current status of the PlaylistManager and returns true if
	 * expanding.
	 * 
	 * @param context
	 *            The context for the service to execute within.
	 * @return True if expanding. false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieves the current status of the PlaylistManager and returns true if
	 * loading or expanding.
	 * 
	 * @param context
	 *            The context for the service to execute within.
	 * @return True if loading or expanding. false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieves the current status of the PlaylistManager and returns true if
	 * saving or expanding.
	 * 
	 * @param context
	 *            The context for the service to execute within.
	 * @return True if saving or expanding. false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Calls super to set the IntentService name for this specific class
	 * implementation.
	 * */
	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Called by the system on service startup. Creates an instance of
	 * LocalBroadcastManager for broadcasting messages locally to this app only.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by system on service shutdown. Ensures that any outstanding work
	 * is signalled to stop.
	 */
	@Override
	public void onDestroy() {

		// if not saving
		if (status != PlaylistStatus.SAVING) {

			// A running save is never cancelled here, only a read.
			if (loader != null) {

				if (loader.isPending() || loader.isRunning()) {

					// signal to stop reading
					loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status.
		if (expander != null) {

			if (expander.isPending() || expander.isRunning()) {

				// signal to stop processing
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called by the superclass when an intent has been received by the service.
	 * This method handles the specific action in the intent and calls the
	 * appropriate method for the desired action if the action is recognized.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			Playlist playlist = null; // last loaded or expanded playlist

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the extras are checked, so isLoadingOrExpanding is true
				// from the start of the attempt.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);
					// A cancel wins even when a playlist was read. onStartCommand sets these flags
					// from the main thread while this call runs.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {

							Intent playlistLoadedIntent = new Intent();

							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							cachedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// only send a broadcast within the app
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();

						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works only on the playlist already cached by an earlier load or
				// expand.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {

					// The id is kept here so that the error broadcasts below can name the
					// playlist.
					final String playlistId = currentPlaylist.id;

					// A missing extra leaves 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. With the flag set, savePlaylist then ends
					// in ERROR_SAVING.
					final boolean saveAfter = ((!"".equals(filename)) && (intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {

						Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {

								final String[] keysForFiles = resources.getStringArray(filesResId);
								final String[] keysForTitles = resources.getStringArray(titlesResId);
								final String[] keysForDescriptions = resources.getStringArray(descriptionsResId);
								final String[] keysForTrackTypes = resources.getStringArray(trackTypesResId);

								// The constructor takes only the id and the name, so the rest of
								// the metadata is copied by hand.
								expander.description = currentPlaylist.description;
								expander.version = currentPlaylist.version;
								expander.author = currentPlaylist.author;
								expander.coverArt = currentPlaylist.coverArt;
								playlist = expander.addTracks(keysForFiles, keysForTitles,
										keysForDescriptions, keysForTrackTypes).build();
							}
						}
					}

					// A cancel during expand() wins over any result it returned.
					if ((expander != null) && (expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, which also replaces the cache
						// just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							Intent playlistExpandedIntent = new Intent();

							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// only send a broadcast within the app
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs only after the expanded broadcast, so listeners see
						// EXPANDED first, then SAVED or an error.
						if (saveAfter) {

							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// The status is set here as well as in savePlaylist, so a null cached playlist
				// still moves from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist using the given file name, unless the stored file is
	 * older than the given maximum age.
	 * 
	 * @param filename
	 *            The file name of the playlist to load.
	 * @param maxAgeMilliseconds
	 *            The number milliseconds. This value is compared to the age of
	 *            the current playlist file. If the age if greater than this
	 *            value the playlist will be flagged as stale.
	 * @return Playlist The playlist object that was loaded, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the file's age.
			long currentTime = System.currentTimeMillis();

			loader.load(this, filename);

			// Returns null, with ERROR_LOADING for a failed read; the caller checks for a cancel.
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}

			long ageInMillisecs = currentTime - loader.timestamp;

			// A maximum age of zero or less accepts any file. A negative age, meaning the file's
			// time is in the future, counts as stale. Example: with a limit of 86400000 and an age
			// of 90000000, the file is STALE and null is returned.
			if ((maxAgeMilliseconds <= 0) || ((ageInMillisecs >= 0) &&
					(ageInMillisecs <= maxAgeMilliseconds))) {

				playlist = loader.getPlaylist(this);
				// FRESH is set only after getPlaylist returns, so an exception from it leaves the
				// status at LOADING or ERROR_LOADING.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {

			// This handler must come before the IOException one, because FileNotFoundException is
			// its subclass. A missing file gives NOT_FOUND, not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Runs on the main thread each time the service is started, before the intent is queued. That
	 * lets a cancel reach the loader or expander of an intent that is already being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// set the cancelled flag for specific incoming intents
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					// signal that reading should stop
					loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
				}

				if (expander != null) {

					// signal that processing should stop
					expander.cancel();
				}

				// ask the system to stop and destroy this service
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
