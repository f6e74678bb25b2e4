/*
 * Adapts AudioActivity to one album. The constructor passes the album's resource ids, the playlist
 * hooks delegate to Audio471013_PlaylistManager, and the two factories create per-item track info
 * objects. A download result enters at onTrackInfoResult, where handleTrackInfo picks either the
 * show listener or the failure runnable. The show path and the offline path fill the fields and
 * turn them into dialog text through applyTrackInfo. The failure path only shows a toast.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 471013, through its own playlist manager. The fields hold what its track info
 * classes (Audio471013_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio471013 extends AudioActivity {
    String errorMessage;
    String dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription;
    boolean showingTrackInfo;

    public Audio471013() {
        // The id "471013" makes the base class use audio471013_playlist.json and
        // audio471013_cache.json.
        super("471013", R.string.audio471013_name, R.array.audio471013_files, R.array.audio471013_titles,
                R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    static void onTrackInfoResult(Audio471013 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio471013_ShowTrackInfo(audio, item), new Audio471013_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio471013 audio) {
        // dialogTitle becomes the dialog title, and the other five become its lines in this order
        // with empty ones dropped, so a null tag leaves only the item's description.
        audio.setTrackInfo(audio.dialogTitle, audio.dialogArtist, audio.dialogAlbum, audio.dialogYear,
                audio.dialogComment, audio.dialogDescription);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio471013_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio471013_OfflineTrackInfo(this, item);
    }
}
