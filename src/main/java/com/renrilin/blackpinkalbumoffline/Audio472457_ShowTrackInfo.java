/*
 * Receives fetched track info for an item, closes dialog 3, copies title, artist and album into
 * the owner's edit fields, then rebuilds and shows dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio472457_ShowTrackInfo implements TrackInfoListener {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457_ShowTrackInfo(final Audio472457 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.forgetTrackInfoDownload();
		
		owner.editTrackUrl = item.url;
		// A null info still opens the editor, just with empty title, artist and album.
		if (info != null)
		{
			owner.editTrackTitle = info.title;
			owner.editTrackArtist = info.artist;
			owner.editTrackAlbum = info.album;
		}
		else
		{
			owner.editTrackTitle = "";
			owner.editTrackArtist = "";
			owner.editTrackAlbum = "";
		}
		owner.editTrackComment = "";
		owner.editTrackName = item.name;
		Audio472457.applyTrackInfo(owner);
		owner.editingTrack = true;

		owner.removeDialog(2);

		owner.showDialog(2);
		
		return;
	}
}
