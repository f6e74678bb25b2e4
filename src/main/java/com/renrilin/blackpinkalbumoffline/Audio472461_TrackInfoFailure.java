/*
 * Runs on the UI thread for a failed tag result. It closes the progress dialog and shows a long
 * toast instead of dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

import android.widget.Toast;

final class Audio472461_TrackInfoFailure implements Runnable {

final Audio472461 this$0;

Audio472461_TrackInfoFailure(Audio472461 audio) {
    this$0 = audio;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
