package com.renrilin.blackpinkalbumoffline;

/**
 * Forwards the result for the specified AudioItem and records the message
 * reported with the codes -3 and -1.
 */
final class Audio472455_TrackInfoCallback implements TrackInfoDownloader.DownloadCallback {

    final Audio472455 this$0;

    final AudioItem val$audioItem;

    Audio472455_TrackInfoCallback(Audio472455 audio472455, AudioItem audioitem) {
        this$0 = audio472455;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        // The result is handed to the outer instance together with the item this callback was
        // created for.
        Audio472455.onTrackInfoResult(this$0, val$audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 replace errorMessage; all other status reports are ignored.
        if (code == -3 || code == -1) {
            this$0.errorMessage = message;
        }
    }
}
