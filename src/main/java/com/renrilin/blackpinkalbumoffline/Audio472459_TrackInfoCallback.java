/*
 * Forwards the track info download result for one item to the owner's static handler, and keeps
 * status messages for codes -3 and -1 in downloadMessage.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472459_TrackInfoCallback
    implements TrackInfoDownloader.DownloadCallback
{

    final Audio472459 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackInfoResult result)
    {
        // Passes the owner and item captured in the constructor, so the handler knows which item
        // the result belongs to.
        Audio472459.onTrackInfoResult(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 carry a message worth keeping
        if (code != -3 && code != -1)
        {
            return;
        }
        this$0.downloadMessage = message;
    }

    Audio472459_TrackInfoCallback(Audio472459 audio472459, AudioItem item)
    {
        this$0 = audio472459;
        val$item = item;
    }
}
