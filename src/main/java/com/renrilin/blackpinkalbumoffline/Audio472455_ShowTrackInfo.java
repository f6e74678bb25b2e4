/*
 * Listener that, on receiving a TrackInfo, removes dialog 3 and calls forgetTrackInfoDownload,
 * copies title and description from the AudioItem and artist, album and genre from the result,
 * then applies the fields and redisplays dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

/**
 * Fills in the info fields from the received TrackInfo and shows dialog 2.
 */
final class Audio472455_ShowTrackInfo implements TrackInfoListener {

    final Audio472455 this$0;
    final AudioItem val$audioItem;

    Audio472455_ShowTrackInfo(Audio472455 audio472455, AudioItem audioitem) {
        this$0 = audio472455;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.forgetTrackInfoDownload();
        this$0.infoTitle = val$audioItem.title;
        // A null result leaves artist, album and genre empty, the same as the offline runnable
        // does.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = val$audioItem.description;
        Audio472455.applyTrackInfo(this$0);
        this$0.infoReady = true;
        this$0.removeDialog(2);
        this$0.showDialog(2);
    }
}
