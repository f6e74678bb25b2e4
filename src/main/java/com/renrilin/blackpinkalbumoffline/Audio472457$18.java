package com.renrilin.blackpinkalbumoffline;

final class Audio472457$18 implements Runnable {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457$18(final Audio472457 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio472457.access$5300(owner);
		Audio472457.access$5500(owner);
		
		// Fallback when no track info is available. Every tag field starts empty, and only the url
		// and the name come from the item.
		owner.editTrackUrl = item.url;
		owner.editTrackTitle = "";
		owner.editTrackArtist = "";
		owner.editTrackAlbum = "";
		owner.editTrackComment = "";
		owner.editTrackName = item.name;
		Audio472457.access$5100(owner);
		owner.editingTrack = true;
		
		owner.showDialog(2);
		return;
	}
}
