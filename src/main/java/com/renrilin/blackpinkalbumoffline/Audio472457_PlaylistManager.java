/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. Every status change is
 * written to private shared preferences under "STATUS", so the static helpers can query progress
 * from any component without binding to the service. A successful load or expand stores its result
 * in the static lastPlaylist, which later expand and save requests start from, so these need a
 * prior load, expand or setLastPlaylist call. A cancel intent is caught in onStartCommand on the
 * main thread, while the worker may still be busy, and flags the running store or expander.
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

public class Audio472457_PlaylistManager extends IntentService
{
	/**
	 * Prefix of every action string; getActionPrefix hands it to other components.
	 */
	private static final String ACTION_BASE =
					"com.renrilin.blackpinkalbumoffline.Audio472457.PlaylistManager.";
	private static final String BROADCAST_BASE =
					"com.renrilin.blackpinkalbumoffline.Audio472457.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD =
					ACTION_BASE + "action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED =
					BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
					BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND =
					ACTION_BASE + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
					BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE =
					ACTION_BASE + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED =
					BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
					BROADCAST_BASE + "ERROR";
	public static final String ACTION_CANCEL =
					ACTION_BASE + "action.CANCEL";

	public static final String EXTRA_FILENAME =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the maximum age when a load intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
					86400000L;

	/**
	 * Set in onCreate and used for every broadcast, so it is null until the service has been
	 * created.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; broadcastError copies this status into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Set by a cancel intent and not cleared afterwards, so for the rest of this service instance
	 * loads are reported as cancelled and expands return early.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLastPlaylist and setLastPlaylist in the same process.
	 */
	private static Playlist lastPlaylist;

	public Audio472457_PlaylistManager()
	{
		super("Audio472457_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
														Audio472457_PlaylistManager.class);
														
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the store finished without being cancelled or failing and the
	 * file's age is acceptable; otherwise it returns null and leaves STALE, ERROR_LOADING or
	 * NOT_FOUND in the status. The store goes into the loader field so onDestroy and
	 * onStartCommand can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();

		if (loader != null)
		{
			try
			{
				// Taken before the load, so time spent reading does not add to the age; for
				// example, with a max of 86400000 and a timestamp 90000000 before now, the age
				// exceeds the max and the result is STALE.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					// The timestamp is compared directly against currentTimeMillis, so the age is
					// in milliseconds only if the store records its timestamp that way.
					long age = now - loader.timestamp;

					// A file dated in the future or older than the allowed age is stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Only a fresh playlist reaches AudioService. A cancelled load that
						// throws nothing leaves the status unchanged and returns null.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass, which
				// keeps NOT_FOUND apart from general read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored text matches no enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs;

		sharedPrefs = contextWrapper.getSharedPreferences(
										"com.renrilin.blackpinkalbumoffline.Audio472457.PlaylistManager",
										Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
															PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save will use.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it saves, sets SAVED and broadcasts the filename. An IOException also
	 * ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		try
		{
			if (playlist == null || filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}

			// While the status is SAVING, onDestroy leaves the store running, so a save is not cut
			// short when the service stops.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null)
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field, then commits to preferences; commit writes synchronously, so the stored
	 * status is in place before the caller sends its broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPrefs;
		sharedPrefs = getSharedPreferences("com.renrilin.blackpinkalbumoffline.Audio472457.PlaylistManager",
									Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failing status first; the filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running load and any pending or running expansion, but skips the store
	 * during SAVING so a save can finish.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the action; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename =
								intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always passes
				// 0.
				final long maxAgeMillis =
								intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Three cancel sources are checked: the flag from onStartCommand, the store
					// and an expander that may be left over from an earlier expand in this
					// instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
									(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is updated before the broadcast, so receivers that
								// call getLastPlaylist see the new playlist.
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
												filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
												playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Carries the status so receivers can tell STALE from NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from four string-array resources and the metadata of
				// lastPlaylist, then optionally saves it.
				playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = lastPlaylist;

				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;

					// All four resource ids are needed, since each is passed to getStringArray and
					// 0 is not a valid resource id.
					int filesResIdArg = intent.getIntExtra(
																	EXTRA_FILES_RES_ID, 0);
					int titlesResIdArg = intent.getIntExtra(
																	EXTRA_TITLES_RES_ID, 0);
					int descriptionsResIdArg = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResIdArg = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
									intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test and is
					// then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterArg = (!"".equals(filename) &&
																					intent
																									.getBooleanExtra(
																													EXTRA_SAVE_AFTER_EXPANDING,
																													false));

					// Checked before any resources are read, so an early cancel does no work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
															oldPlaylist.name);

							if (expander != null)
							{
								String[] filesArg = resources.getStringArray(filesResIdArg);
								String[] titlesArg = resources.getStringArray(titlesResIdArg);
								String[] descriptionsArg = resources.getStringArray(descriptionsResIdArg);
								String[] trackTypesArg = resources.getStringArray(trackTypesResIdArg);

								// The id and name go through the constructor; these remaining
								// fields are copied so the expanded playlist keeps the old
								// metadata.
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.version = oldPlaylist.version;
								expander.coverArt = oldPlaylist.coverArt;

								playlist = expander.addTracks(filesArg, titlesArg, descriptionsArg, trackTypesArg).build();
							}
						}
					}

					// Tested before the playlist, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist, which also replaces
						// lastPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED before SAVED or the save error.
						if (saveAfterArg)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No earlier playlist exists to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null lastPlaylist or a missing filename is handled inside savePlaylist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist,
								intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * load or expansion already running on the worker; the intent is still passed on and later
	 * handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
