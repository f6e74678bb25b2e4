/*
 * Runnable that removes dialog 3 from the held Audio472455, then shows a long toast using that
 * object as the Context.
 */
package com.renrilin.blackpinkalbumoffline;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audio472455_TrackInfoFailure implements Runnable {

    final Audio472455 this$0;

    Audio472455_TrackInfoFailure(Audio472455 audio472455) {
        this$0 = audio472455;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
