/*
 * Adapts AudioActivity to one album through Audio472461_PlaylistManager's load intent, prefix and
 * current playlist. onTrackInfoResult routes a result through handleTrackInfo to the show listener
 * or the failure runnable. The show and offline classes fill the track fields, and applyTrackInfo
 * renders them as dialog 2's title and lines.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472461, through its own playlist manager. The fields hold what its track info
 * classes (Audio472461_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio472461 extends AudioActivity {
    String statusMessage;
    String trackTitle, trackArtist, trackAlbum, trackDescription, trackComment, trackPath;
    boolean trackInfoLoaded;

    public Audio472461() {
        // The id "472461" makes the base class use audio472461_playlist.json and
        // audio472461_cache.json.
        super("472461", R.string.audio472461_name, R.array.audio472461_files, R.array.audio472461_titles,
                R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    static void onTrackInfoResult(Audio472461 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472461_ShowTrackInfo(audio, item), new Audio472461_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio472461 audio) {
        // trackDescription comes from the tag's description, not the item, so the offline path
        // shows only the title and path. The lines are artist, album, description, comment and
        // path, with empty ones skipped.
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackDescription,
                audio.trackComment, audio.trackPath);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio472461_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472461_OfflineTrackInfo(this, item);
    }
}
