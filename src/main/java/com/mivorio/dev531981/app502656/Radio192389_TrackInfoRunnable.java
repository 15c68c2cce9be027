/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast fields blank.
 */
package com.mivorio.dev531981.app502656;

final class Radio192389_TrackInfoRunnable implements Runnable
{
	Radio192389_TrackInfoRunnable(Radio192389 r, AudioItem ai)
	{
		radio = r;
		item = ai;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio192389.dismissLoadingState(radio);
		// Unlike the listener, this prepares the dialog before setting the fields;
		// refreshTrackInfoViews then pushes the new values before showDialog(2).
		Radio192389.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192389.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio192389 radio;
	final AudioItem item;
}
