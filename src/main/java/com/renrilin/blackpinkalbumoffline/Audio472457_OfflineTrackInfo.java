/*
 * Opens the owner's track editor for an item with blank tag fields, filling in only its url and
 * name, then shows dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472457_OfflineTrackInfo implements Runnable {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457_OfflineTrackInfo(final Audio472457 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.forgetTrackInfoDownload();
		// Removing dialog 2 first makes showDialog(2) build it anew from the fields set below.
		owner.removeDialog(2);
		
		owner.editTrackUrl = item.url;
		owner.editTrackTitle = "";
		owner.editTrackArtist = "";
		owner.editTrackAlbum = "";
		owner.editTrackComment = "";
		owner.editTrackName = item.name;
		Audio472457.applyTrackInfo(owner);
		owner.editingTrack = true;
		
		owner.showDialog(2);
		return;
	}
}
