/*
 * Closes dialog 3 and shows a long toast for the failed track info request, leaving the owner's
 * edit fields untouched.
 */
package com.renrilin.blackpinkalbumoffline;

import android.widget.Toast;

final class Audio472457_TrackInfoFailure implements Runnable {
	final Audio472457 owner;

	Audio472457_TrackInfoFailure(final Audio472457 owner)
	{
	this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
		return;
	}
}
