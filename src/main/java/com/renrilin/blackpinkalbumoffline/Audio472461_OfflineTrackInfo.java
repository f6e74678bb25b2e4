/*
 * Fills the Audio472461 track fields using only the AudioItem: its title and path, with every
 * other text blank. It then applies them, flags the info as loaded and shows dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472461_OfflineTrackInfo implements Runnable {

final Audio472461 this$0;
final AudioItem val$item;

Audio472461_OfflineTrackInfo(Audio472461 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    this$0.forgetTrackInfoDownload();
    this$0.removeDialog(2);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackDescription = "";
    this$0.trackComment = "";
    this$0.trackPath = val$item.path;
    Audio472461.applyTrackInfo(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
}
}
