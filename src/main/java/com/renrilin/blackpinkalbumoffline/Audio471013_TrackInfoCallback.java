package com.renrilin.blackpinkalbumoffline;

/**
 * Passes downloaded track data to onTrackInfoResult together with the item captured at creation.
 */
final class Audio471013_TrackInfoCallback implements TrackInfoDownloader.DownloadCallback
{
final Audio471013 audio;
final AudioItem item;

Audio471013_TrackInfoCallback(Audio471013 audio, AudioItem item)
{
	this.audio = audio;
	this.item = item;
}

@Override
public final void onResult(TrackInfoResult result)
{
	Audio471013.onTrackInfoResult(audio, item, result);
}

@Override
public final void onStatus(String message, int code)
{
	// Only codes -3 and -1 record the message in errorMessage. All other codes are ignored.
	switch(code)
	{
		case -3:
			audio.errorMessage = message;
			break;
		case -1:
			audio.errorMessage = message;
	}
}
}
