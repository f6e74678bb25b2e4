/*
 * Adapts AudioActivity to one album, keeping its playlist through getLastPlaylist and
 * setLastPlaylist on Audio472457_PlaylistManager. onTrackInfoResult passes a result to
 * handleTrackInfo with a show listener and a failure runnable for the pressed item. The show and
 * offline classes fill the edit fields, and applyTrackInfo turns them into dialog 2's title and
 * text.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472457, through its own playlist manager. The fields hold what its track info
 * classes (Audio472457_TrackInfoCallback, _ShowTrackInfo, _OfflineTrackInfo and _TrackInfoFailure)
 * fill in.
 */
public class Audio472457 extends AudioActivity {
    String downloadMessage;
    String editTrackUrl, editTrackTitle, editTrackArtist, editTrackAlbum, editTrackComment, editTrackName;
    boolean editingTrack;

    public Audio472457() {
        // The id "472457" makes the base class use audio472457_playlist.json and
        // audio472457_cache.json.
        super("472457", R.string.audio472457_name, R.array.audio472457_files, R.array.audio472457_titles,
                R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    static void onTrackInfoResult(Audio472457 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472457_ShowTrackInfo(audio, item), new Audio472457_TrackInfoFailure(audio));
    }

    static void applyTrackInfo(Audio472457 audio) {
        // Unlike the other albums, the dialog title is editTrackTitle, which is the tag's title or
        // empty, so the offline fallback opens with an empty title. The lines are artist, album,
        // comment, item name and url, with empty ones dropped.
        audio.setTrackInfo(audio.editTrackTitle, audio.editTrackArtist, audio.editTrackAlbum, audio.editTrackComment,
                audio.editTrackName, audio.editTrackUrl);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackInfoDownloader.DownloadCallback trackInfoCallback(AudioItem item) {
        return new Audio472457_TrackInfoCallback(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472457_OfflineTrackInfo(this, item);
    }
}
