/*
 * Listener that removes dialog 3 and calls forgetTrackInfoDownload. It fills the dialog fields
 * from the item's title and description plus the received artist, album and year, then removes and
 * reshows dialog 2.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio471013_ShowTrackInfo implements TrackInfoListener
{
final Audio471013 audio;
final AudioItem item;

Audio471013_ShowTrackInfo(Audio471013 audio, AudioItem item)
{
	this.audio = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo track_info)
{
	audio.removeDialog(3);

	audio.forgetTrackInfoDownload();
	audio.dialogTitle = item.title;

	// A null result leaves artist, album and year empty rather than null.
	if(track_info != null) {
		audio.dialogArtist = track_info.artist;
		audio.dialogAlbum = track_info.album;
		audio.dialogYear = track_info.year;
	} else {
		audio.dialogArtist = "";
		audio.dialogAlbum = "";
		audio.dialogYear = "";
	}

	audio.dialogComment = "";
	audio.dialogDescription = item.description;

	Audio471013.applyTrackInfo(audio);
	audio.showingTrackInfo = true;
	audio.removeDialog(2);
	audio.showDialog(2);
}
}
