/*
 * Adapts AudioActivity to one album, with playlist storage and the action prefix taken from
 * Audio472455_PlaylistManager. A tag download result goes through onTrackInfoResult to
 * handleTrackInfo, which runs either Audio472455_ShowTrackInfo or Audio472455_TrackInfoFailure.
 * The show and offline classes fill the info fields, and applyTrackInfo turns them into the text
 * of dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472455, through its own playlist manager. The fields hold what its track info
 * classes (Audio472455_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio472455 extends AudioActivity {
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoExtra, infoDescription;
    boolean infoReady;

    public Audio472455() {
        // The id "472455" makes the base class use audio472455_playlist.json and
        // audio472455_cache.json.
        super("472455", R.string.audio472455_name, R.array.audio472455_files, R.array.audio472455_titles,
                R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    static void onTrackInfoResult(Audio472455 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472455_ShowTrackInfo(audio, item), new Audio472455_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio472455 audio) {
        // infoGenre takes the slot that other albums give a year. Both shown track info classes
        // set infoExtra to empty, so it never adds a line.
        audio.setTrackInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoExtra,
                audio.infoDescription);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio472455_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472455_OfflineTrackInfo(this, item);
    }
}
