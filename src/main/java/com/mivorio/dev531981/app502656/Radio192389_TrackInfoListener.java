/*
 * Fills the activity's track-info fields from a TrackInfo lookup and shows dialog 2 after closing
 * dialog 3 and the loading state.
 */
package com.mivorio.dev531981.app502656;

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
		// The title and description always come from the item; artist, album and year come from
		// ti, or are blanked when ti is null.
		radio.removeDialog(3);
		Radio192389.dismissLoadingState(radio);
		radio.trackInfoTitle = item.title;
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are all set before the views are refreshed and the dialog is shown, so the
		// dialog displays the new values.
		Radio192389.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192389.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
