/*
 * When track info arrives for one item, fills the owner's info fields from it, or blanks them if
 * it is null, applies them and shows dialog 2 again.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472459_ShowTrackInfo
    implements TrackInfoListener
{

    final Audio472459 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.forgetTrackInfoDownload();
        this$0.infoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio472459.applyTrackInfo(this$0);
        this$0.trackInfoLoaded = true;
        // Removing the managed dialog first makes the activity build it anew, so it shows the new
        // values rather than a cached dialog.
        this$0.removeDialog(2);
        this$0.showDialog(2);
    }

    Audio472459_ShowTrackInfo(Audio472459 audio472459, AudioItem item)
    {
        this$0 = audio472459;
        val$item = item;
    }
}
