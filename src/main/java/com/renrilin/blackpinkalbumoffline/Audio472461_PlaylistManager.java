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
 * Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 * <p>
 * The status of the last operation is kept in shared preferences so the static helpers can read it even when no
 * service instance is available.
 */
public class Audio472461_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "action.LOAD";
  private static final String ACTION_EXPAND = "action.EXPAND";
  private static final String ACTION_SAVE = "action.SAVE";
  private static final String ACTION_CANCEL = "action.CANCEL";
  private static final String ACTION_LOADED = "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_SAVED = "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.renrilin.blackpinkalbumoffline.Audio472461.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance and can be read by the static helpers. It is
   * replaced only after a successful load or expansion.
   */
  private static Playlist currentPlaylist;
  // the worker objects are created in onHandleIntent; onStartCommand and onDestroy only use them to request a cancel
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  // the status is also persisted so that it can be read from other components
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio472461_PlaylistManager() {
    super(Audio472461_PlaylistManager.class.getSimpleName());
  }

  static Intent createLoadIntent(Context c, String filename) {
    Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD, null, c, Audio472461_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the age check off, so this intent always loads the stored playlist.
    // Without this extra, onHandleIntent falls back to a one-day limit.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return loadIntent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistStore();

    if (playlistStore != null) {
      try {
        // The time is taken before the read, so time spent reading does not count towards the
        // playlist's age.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          long age = now - playlistStore.timestamp;
          // A negative age means the stored timestamp is later than now; that counts as stale, not
          // as fresh.
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            // no age limit, or the stored playlist is still fresh
            playlist = playlistStore.getPlaylist(this);
            // The status is only set once load has returned; if load throws IOException, the
            // status becomes ERROR_LOADING instead.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

          } else {
            // The playlist is past our maximum allowed age; flag it as stale
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistStore.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // operation failed
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        // operation failed
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      returnVal = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return returnVal;
  }

  public static String getActionPrefix() {
    return "com.renrilin.blackpinkalbumoffline.Audio472461.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {

    // An empty filename is treated the same as a missing one.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      // operation failed
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

      return;
    }
    // SAVING is set before the write starts, so onDestroy does not cancel a write that is in
    // progress.
    setStatus(PlaylistStatus.SAVING);

    playlistStore = new Playlist.PlaylistStore(playlist);

    if (playlistStore != null) {
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent saved = new Intent();
        saved.setAction(getActionPrefix() + ACTION_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saved);

      } catch (IOException e) {
        e.printStackTrace();
        // operation failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }

  }

  private void setStatus(PlaylistStatus newStatus) {

    status = newStatus;

    // persist the status synchronously so other components can read it
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, newStatus.name());
        // commit() writes before returning, so readStatus in another component sees the new value
        // as soon as this returns.
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reports the current status, so callers must call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper c) {

    PlaylistStatus status = readStatus(c);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper c) {

    PlaylistStatus status = readStatus(c);

    // EXPANDING counts as loading and also as saving, because an expansion can end with a save.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper c) {

    PlaylistStatus status = readStatus(c);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // if file store or expand activity are loading, signal that background operation should cancel.
    if (((status != PlaylistStatus.SAVING)) &&
        (playlistStore != null) &&
        (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String intentAction = intent.getAction();
      if ((getActionPrefix() + ACTION_LOAD).equals(intentAction)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default when the extra is missing: 60 * 60 * 24 * 1000 = 86,400,000 ms, i.e. one day. A
        // value of 0 or less means no age limit.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
        if ((filename == null) || "".equals(filename)) {
          // operation failed
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // loadPlaylist has already set the status; check here whether the operation was cancelled
        if (!cancelled &&
            ((playlistStore == null) || !playlistStore.isCancelled()) &&
            ((expander == null) || !expander.isCancelled())) {

          if (playlist != null) {
            // Playlist was loaded successfully; notify listener(s)
            if (playlist != null) {
              // The current playlist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              setCurrentPlaylist(playlist);

              Intent loaded = new Intent();
              loaded.setAction(getActionPrefix() + ACTION_LOADED);
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              loaded.putExtra(EXTRA_FILENAME, filename);
              loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(loaded);
            }
          } else {
            // Playlist load failed or was skipped; the status is already set so this
            // broadcast just informs clients that there's no new data.
            Intent notLoaded = new Intent();
            notLoaded.setAction(getActionPrefix() + ACTION_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // When no playlist was returned, the status is what loadPlaylist left. That is STALE,
            // NOT_FOUND or ERROR_LOADING.
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            // don't send error for stale as this is part of normal activity
            localBroadcastManager.sendBroadcast(notLoaded);
          }
        } else {
          // operation canceled by user
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }

      } else if ((getActionPrefix() + ACTION_EXPAND).equals(intentAction)) {

        setStatus(PlaylistStatus.EXPANDING);

        Playlist source = getCurrentPlaylist();
        String playlistId = null;
        if (source != null) {
          playlistId = source.id;
          // A missing id extra gives 0, and getStringArray rejects 0 with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename is ruled out here. A missing (null) filename still asks for a
          // save, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpand =
              (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist playlist = null;
          if (cancelled) {
            // operation canceled by user before the expansion started
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = source.description;
                expander.author = source.author;
                expander.version = source.version;
                expander.coverArt = source.coverArt;
                // The expanded playlist keeps the source's id, name, description, author, version and
                // cover art; only the tracks come from the resource arrays.
                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // If no expander was created, playlist is still null and this ends as ERROR_EXPANDING.
          if ((expander == null) || (!expander.isCancelled())) {

            // a null playlist here means the expansion failed
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);

              if (playlist != null) {
                // As with loading, the current playlist is replaced before the broadcast and
                // before any save.
                setCurrentPlaylist(playlist);

                Intent expanded = new Intent();
                expanded.setAction(getActionPrefix() + ACTION_EXPANDED);
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(expanded);
              }

              if (saveAfterExpand) {
                savePlaylist(playlist, filename);
              }
            } else {
              // operation failed
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            // operation canceled by user
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // operation failed
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ((getActionPrefix() + ACTION_SAVE).equals(intentAction)) {

        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);

      } else if ((getActionPrefix() + ACTION_CANCEL).equals(intentAction)) {

        // Don't cancel here; the cancel intent is handled in onStartCommand instead.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String intentAction = intent.getAction();
      // Cancel is handled here, not in onHandleIntent. IntentService queues intents on one worker
      // thread, so a queued cancel would only run after the work it is meant to stop. This runs on
      // the main thread; the volatile fields carry the request to the worker.
      if ((getActionPrefix() + ACTION_CANCEL).equals(intentAction)) {

        // signal that background operation should stop. The status will be set elsewhere depending
        // upon the current operation.
        cancelled = true;

        // if file store or expand activity are running, ask them to stop
        if (playlistStore != null) {

          playlistStore.state = Playlist.PlaylistStore.FileStoreState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // The cancel intent is still passed on to be queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
