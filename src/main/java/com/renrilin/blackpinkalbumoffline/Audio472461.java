package com.renrilin.blackpinkalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472461, through its own playlist manager. The fields hold what its track info
 * classes (Audio472461$16 to $19) fill in.
 */
public class Audio472461 extends AudioActivity {
    String statusMessage;
    String trackTitle, trackArtist, trackAlbum, trackDescription, trackComment, trackPath;
    boolean trackInfoLoaded;

    public Audio472461() {
        super("472461", R.string.audio472461_name, R.array.audio472461_files, R.array.audio472461_titles,
                R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    static void access$3300(Audio472461 audio, AudioItem item, TrackInfoResult result) {
        audio.handleTrackInfo(result, new Audio472461$17(audio, item), new Audio472461$19(audio));
    }

    static void access$5100(Audio472461 audio) {
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackDescription,
                audio.trackComment, audio.trackPath);
    }

    static void access$5300(Audio472461 audio) {
        audio.forgetTrackInfoDownload();
    }

    static void access$5500(Audio472461 audio) {
        audio.removeDialog(2);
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
        return new Audio472461$16(this, item);
    }

    @Override
    Runnable offlineTrackInfo(AudioItem item) {
        return new Audio472461$18(this, item);
    }
}
