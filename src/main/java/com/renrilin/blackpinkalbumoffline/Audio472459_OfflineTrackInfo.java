/*
 * Fallback for a track that is neither cached nor reachable. It closes the progress dialog, drops
 * the download reference, and fills the info fields from the item's title and path alone before
 * showing dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472459_OfflineTrackInfo
    implements Runnable
{

    final Audio472459 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.forgetTrackInfoDownload();
        // Dialog 2 is removed so onCreateDialog builds it again from the new text.
        this$0.removeDialog(2);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audio472459.applyTrackInfo(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }

    Audio472459_OfflineTrackInfo(Audio472459 audio472459, AudioItem item)
    {
        this$0 = audio472459;
        val$item = item;
    }
}
