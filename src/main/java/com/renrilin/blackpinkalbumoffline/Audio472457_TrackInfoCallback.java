/*
 * Relays one item's tag download to Audio472457. onResult forwards the result with the item fixed
 * at construction, so the dialog describes the item that was long-pressed.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472457_TrackInfoCallback implements TrackInfoDownloader.DownloadCallback {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457_TrackInfoCallback(final Audio472457 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfoResult result)
	{
		// Passing this.item rather than any current selection keeps each result tied to its own
		// request.
		Audio472457.onTrackInfoResult(owner, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 update downloadMessage. All other codes are ignored.
		if ((code == -3) || (code == -1))
		{
			owner.downloadMessage = message;
		}
	}
}
