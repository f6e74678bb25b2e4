/*
 * Runs on the UI thread when a tag result has failed. It closes the progress dialog and shows a
 * long toast, leaving the info fields as they were.
 */
package com.renrilin.blackpinkalbumoffline;

import android.widget.Toast;

final class Audio472459_TrackInfoFailure
    implements Runnable
{

    final Audio472459 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472459_TrackInfoFailure(Audio472459 audio472459)
    {
        this$0 = audio472459;
    }
}
