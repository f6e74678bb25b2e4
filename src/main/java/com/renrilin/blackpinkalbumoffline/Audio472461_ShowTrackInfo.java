/*
 * Takes the TrackInfo result for one AudioItem and copies artist, album and description into the
 * Audio472461 fields, with title and path from the item. It then applies them, flags the info as
 * loaded and shows dialog 2 again.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472461_ShowTrackInfo implements TrackInfoListener {

final Audio472461 this$0;
final AudioItem val$item;

Audio472461_ShowTrackInfo(Audio472461 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    this$0.forgetTrackInfoDownload();
    this$0.trackTitle = val$item.title;
    // A null result leaves artist, album and description blank, the same as the offline runnable
    // does.
    if (trackinfo != null) {
        this$0.trackArtist = trackinfo.artist;
        this$0.trackAlbum = trackinfo.album;
        this$0.trackDescription = trackinfo.description;
    } else {
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackDescription = "";
    }
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    Audio472461.applyTrackInfo(this$0);
    this$0.trackInfoLoaded = true;
    // Dialog 2 is removed before it is shown, so it is rebuilt with the new fields.
    this$0.removeDialog(2);
    this$0.showDialog(2);
}
}
