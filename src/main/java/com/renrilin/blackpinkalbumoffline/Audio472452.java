/*
 * Adapts AudioActivity to one album, with its playlist kept through static calls on
 * Audio472452_PlaylistManager rather than in this activity. The constructor supplies the album's
 * arrays, and the factories bind track info objects to one item. onTrackInfoResult hands
 * handleTrackInfo a show listener and a failure runnable. Of these two, only the listener, like
 * the offline runnable, reaches applyTrackInfo, which builds the dialog text from the fields.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472452, through its own playlist manager. The fields hold what its track info
 * classes (Audio472452_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio472452 extends AudioActivity {
    String errorMessage;
    String dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription;
    boolean showingTrackInfo;

    public Audio472452() {
        // The id "472452" makes the base class use audio472452_playlist.json and
        // audio472452_cache.json.
        super("472452", R.string.audio472452_name, R.array.audio472452_files, R.array.audio472452_titles,
                R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    static void onTrackInfoResult(Audio472452 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472452_ShowTrackInfo(audio, item), new Audio472452_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio472452 audio) {
        // The title comes from dialogTitle. The year, comment and the rest follow as one line
        // each, and empty values are skipped, so the offline fallback shows only the description.
        audio.setTrackInfo(audio.dialogTitle, audio.dialogArtist, audio.dialogAlbum, audio.dialogYear,
                audio.dialogComment, audio.dialogDescription);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getKeyPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio472452_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472452_OfflineTrackInfo(this, item);
    }
}
