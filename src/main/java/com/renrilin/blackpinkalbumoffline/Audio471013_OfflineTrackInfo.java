/*
 * Runnable that removes dialogs 3 and 2 and calls forgetTrackInfoDownload. It fills the dialog
 * fields from the item's title and description alone, leaving the others empty, applies them and
 * shows dialog 2 again.
 */
package com.renrilin.blackpinkalbumoffline;

final class Audio471013_OfflineTrackInfo implements Runnable
{
final Audio471013 audio;
final AudioItem item;

Audio471013_OfflineTrackInfo(Audio471013 audio, AudioItem item)
{
	this.audio = audio;
	this.item = item;
}

@Override
public final void run()
{
	audio.removeDialog(3);
	audio.forgetTrackInfoDownload();
	audio.removeDialog(2);
	audio.dialogTitle = item.title;
	audio.dialogArtist = "";
	audio.dialogAlbum = "";
	audio.dialogYear = "";
	audio.dialogComment = "";
	audio.dialogDescription = item.description;
	Audio471013.applyTrackInfo(audio);
	audio.showingTrackInfo = true;
	audio.showDialog(2);
}
}
