package com.mivorio.dev531981.app502656;

/**
 * Fills the track fields from the lookup result, then reopens dialog 2.
 */
final class Radio192389_TrackInfoListener implements TrackInfoCallback
{
	final Radio192389 radio;
	final AudioItem item;

	Radio192389_TrackInfoListener(Radio192389 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		radio.removeDialog(3);
		Radio192389.dismissLoadingState(radio);
		radio.trackTitle = item.title;
		// Null info clears artist, album and year so values from the previous track are not shown.
		if (ti != null)
		{
			radio.trackArtist = ti.artist;
			radio.trackAlbum = ti.album;
			radio.trackYear = ti.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio192389.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192389.saveScrollPosition(radio);
		radio.showDialog(2);
	}
}
