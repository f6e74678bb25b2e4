/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renrilin.blackpinkalbumoffline;

import android.widget.Toast;

final class Audio471013_TrackInfoFailure implements Runnable
{
final Audio471013 audio;

Audio471013_TrackInfoFailure(Audio471013 audio)
{
	this.audio = audio;
}

@Override
public final void run()
{
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
