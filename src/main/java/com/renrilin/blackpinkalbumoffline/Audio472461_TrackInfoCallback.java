/*
 * Relays one item's tag download to Audio472461. Results are forwarded with the captured item, and
 * some status messages are stored in statusMessage.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472461_TrackInfoCallback implements TrackInfoDownloader.DownloadCallback {

final Audio472461 this$0;
final AudioItem val$item;

Audio472461_TrackInfoCallback(Audio472461 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
}

@Override
public final void onResult(TrackInfoResult result) {
    Audio472461.onTrackInfoResult(this$0, val$item, result);
}

@Override
public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep the message; every other code is ignored.
    switch (code) {
    // Case -3 falls through to -1, so both store the message and return.
    case -3: 
    case -1: 
        this$0.statusMessage = message;
        return;
    }
}
}
