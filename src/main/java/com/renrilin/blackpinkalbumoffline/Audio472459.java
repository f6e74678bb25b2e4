/*
 * Adapts AudioActivity to one album, using Audio472459_PlaylistManager for the load intent, the
 * prefix and the loaded playlist. A result arriving at onTrackInfoResult goes through
 * handleTrackInfo to either the show listener or the failure runnable. The show and offline
 * classes fill the info fields, which applyTrackInfo turns into dialog 2's text.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472459, through its own playlist manager. The fields hold what its track info
 * classes (Audio472459_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio472459 extends AudioActivity {
    String downloadMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoLoaded;

    public Audio472459() {
        // The id "472459" makes the base class use audio472459_playlist.json and
        // audio472459_cache.json.
        super("472459", R.string.audio472459_name, R.array.audio472459_files, R.array.audio472459_titles,
                R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    static void onTrackInfoResult(Audio472459 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472459_ShowTrackInfo(audio, item), new Audio472459_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio472459 audio) {
        // The item title heads the dialog. Artist, album, genre, comment and the item's path
        // follow as lines, and empty ones are dropped, so the comment, empty in both fill paths,
        // never shows.
        audio.setTrackInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
                audio.infoPath);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getPREFIX();
    }

    @Override
    Playlist getPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio472459_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472459_OfflineTrackInfo(this, item);
    }
}
