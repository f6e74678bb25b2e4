/*
 * Drives the shared album screen: the list of tracks, playback through the cache service, and the
 * track info dialogs. Loading is asynchronous: onCreate starts the album's playlist manager, and
 * the local broadcast receiver expands, shows or reports the playlist. A tap asks the bound cache
 * to download, and the matching cache broadcast starts AudioService with the local path. A long
 * press shows progress dialog 3 while TrackInfoDownloader reads the tag. The subclass's callback
 * then reaches handleTrackInfo, and setTrackInfo supplies dialog 2's text.
 */
package com.renrilin.blackpinkalbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An album screen: lists the album's playlist from its playlist manager, plays a tapped track once
 * the audio cache has it on disk, and shows a long-pressed track's tag. Each album's screen
 * supplies its own manager and resources.
 */
public abstract class AudioActivity extends Activity {
    /**
     * Prefix of the extras carried by cache broadcasts; the receiver reads FROM_URI and TO_PATH
     * under it.
     */
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.extra.";
    /**
     * Prefix of the extras sent with the EXPAND action in expandPlaylist.
     */
    private static final String MANAGER_EXTRA = "com.renrilin.blackpinkalbumoffline.PlaylistManager.extra.";
    /**
     * Prefix of the cache's broadcast actions; DOWNLOADED and ALREADY_IN_CACHE are registered in
     * onCreate.
     */
    private static final String CACHE_BROADCAST = "com.renrilin.blackpinkalbumoffline.AudioCache.broadcast.";

    private final String albumId;
    /**
     * Resource ids. albumName is resolved with getString in expandPlaylist, and the four array ids
     * are sent to the playlist manager unresolved.
     */
    private final int albumName, files, titles, descriptions, trackTypes;
    /**
     * For albumId "472461" this is "audio472461_playlist.json", and cacheFile is
     * "audio472461_cache.json".
     */
    final String playlistFile;
    final String cacheFile;

    /**
     * Kept in the same order as the adapter's titles, so a list position indexes this list
     * directly.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null until onServiceConnected runs and again after a disconnect; play and showTrackInfo
     * check for this.
     */
    private CacheController cacheController;
    /** The tapped track, played once the cache has it. */
    private AudioItem trackToPlay;
    /**
     * The current tag download, kept so cancelling dialog 3 can stop it.
     */
    private TrackInfoDownloader trackInfoDownloader;
    /**
     * Read only when onCreateDialog builds dialog 2, so they must be set before that dialog is
     * created.
     */
    private String infoTitle = "", infoText = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The checks run in this order because the two exact playlist actions must be caught
            // before the general prefix match sends everything else to showPlaylist.
            final String action = intent.getAction();
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((actionPrefix() + "broadcast.ERROR").equals(action)) {
                Toast.makeText(AudioActivity.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else if (action.startsWith(actionPrefix())) {
                showPlaylist();
            } else if (trackToPlay != null && trackToPlay.url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                startService(new Intent(AudioService.ACTION_PLAY, null, AudioActivity.this, AudioService.class)
                        .putExtra(AudioService.EXTRA_TO_PATH, intent.getStringExtra(EXTRA + "TO_PATH"))
                        .putExtra(AudioService.EXTRA_TITLE, trackToPlay.title));
                // Cleared so a later broadcast for the same url does not start playback again.
                trackToPlay = null;
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the cache service returns a ServiceBinder of CacheController, and
            // any other binder throws ClassCastException.
            cacheController = ((ServiceBinder<CacheController>) service).getService();
            // Points the cache at this album's own cache file.
            cacheController.selectCache(cacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    AudioActivity(String albumId, int albumName, int files, int titles, int descriptions, int trackTypes) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        playlistFile = "audio" + albumId + "_playlist.json";
        cacheFile = "audio" + albumId + "_cache.json";
    }

    /** The album's playlist manager's load intent for the file. */
    abstract Intent loadIntent(String filename);

    /**
     * Prefix for both the manager's broadcasts and its actions, used as prefix + "broadcast.ERROR"
     * or prefix + "action.EXPAND".
     */
    abstract String actionPrefix();

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The album's callback for a track's tag bytes. */
    abstract TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item);

    /** The album's track info from the item alone, for when the tag cannot be had. */
    abstract Runnable offlineTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match items because showPlaylist fills the adapter from items in
                // order.
                play(items.get(position));
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(items.get(position));
                // Returning true consumes the long press, so the tap handler does not also start
                // playback.
                return true;
            }
        });

        final IntentFilter filter = new IntentFilter();
        // Registers the four playlist broadcasts under this album's prefix, such as prefix +
        // "broadcast.PLAYLIST_LOADED".
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(actionPrefix() + "broadcast." + name);
        }
        filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // broadcasts tagged with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the manager is started, so its broadcasts already have a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(loadIntent(playlistFile));
        // The cache service is started as well as bound, so it keeps running after onDestroy
        // unbinds.
        startService(new Intent("com.renrilin.blackpinkalbumoffline.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** No saved playlist: a new one is made from the album's arrays and saved. */
    private void expandPlaylist() {
        // The in-memory playlist is replaced with an empty one for this album before the manager
        // fills it from the arrays.
        setPlaylist(new Playlist(albumId, getString(albumName)));
        // The manager's intent is reused with its action changed to EXPAND, and the array ids plus
        // a save flag are attached.
        startService(loadIntent(playlistFile).setAction(actionPrefix() + "action.EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", trackTypes)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        final Playlist playlist = getPlaylist();
        // With no playlist the list keeps what it showed before.
        if (playlist == null) return;
        // items and the adapter are rebuilt together so positions stay aligned.
        items.clear();
        items.addAll(playlist.tracks);
        adapter.clear();
        for (AudioItem item : items) adapter.add(item.title);
    }

    private void play(AudioItem item) {
        // If the cache is not yet bound or refuses the download, the user gets a toast and nothing
        // is queued.
        if (cacheController != null && cacheController.downloadFile(item.url)) {
            // Only one track waits at a time; a new tap replaces the previous one.
            trackToPlay = item;
        } else {
            Toast.makeText(this, R.string.unable_to_download, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog opens first. The offline, show and failure paths each remove it
        // again.
        showDialog(3);
        final boolean cached = cacheController != null && cacheController.hasLocalFile(item.url);
        // A cached file is read even without a network; only an uncached track while offline goes
        // to the fallback.
        if (!cached && !NetworkUtils.isAvailable()) {
            offlineTrackInfo(item).run();
            return;
        }
        try {
            // A cached track is read through a file URL of its local path, otherwise from the
            // item's url. A malformed url is an IOException and lands in the catch.
            final URL url = cached ? new File(cacheController.getLocalPath(item.url)).toURI().toURL() : new URL(item.url);
            trackInfoDownloader = new TrackInfoDownloader(url, trackInfoCallback(item));
            trackInfoDownloader.start();
        } catch (IOException e) {
            // A setup error goes through the same callback: the exception text is reported with
            // code -1, then a result with no data is passed on.
            final TrackInfoDownloader.DownloadCallback callback = trackInfoCallback(item);
            callback.onStatus(e.toString(), -1);
            callback.onResult(new TrackInfoResult(null));
        }
    }

    /** A failed result runs the failure; else the tag goes to the listener, on the UI thread. */
    final void handleTrackInfo(TrackInfoResult result, final TrackInfoListener listener, Runnable failure) {
        // A failed result skips parsing and only runs the failure runnable on the UI thread.
        if (result.isFailed()) {
            runOnUiThread(failure);
            return;
        }
        // Parsing happens on the calling thread; only the listener call is posted to the UI
        // thread.
        final TrackInfo info = TrackInfo.parse(result.data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTrackInfo(info);
            }
        });
    }

    /**
     * The album listeners call this when a result arrives, so the cancel listener no longer refers
     * to that download.
     */
    final void forgetTrackInfoDownload() {
        trackInfoDownloader = null;
    }

    /** The track info dialog's title, and its other values one per line. */
    final void setTrackInfo(String title, String... values) {
        // For setTrackInfo("T", "A", "", null, "D") the title is "T" and the text is "A\nD"; null
        // and empty values add no blank lines.
        infoTitle = title;
        final StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(value);
        }
        infoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is built from infoTitle and infoText at creation. A managed dialog is reused,
        // so the album classes remove dialog 2 before showing it to get fresh text.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Back cancels the progress dialog, which also stops the pending download.
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The field is null after forgetTrackInfoDownload or before any download has
                    // started.
                    if (trackInfoDownloader != null) trackInfoDownloader.cancel();
                    trackInfoDownloader = null;
                }
            });
            return progress;
        }
        // Dialog ids other than 2 and 3 go to the default handling.
        return super.onCreateDialog(id);
    }
}
