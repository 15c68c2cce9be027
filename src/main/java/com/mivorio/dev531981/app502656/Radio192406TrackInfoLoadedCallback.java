/*
 * TrackInfoCallback that shows fetched TrackInfo for one AudioItem on Radio192406. The item gives
 * title and description, and the result gives artist, album and year. The fields are written and
 * the views refreshed before the dialog is prepared and shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio192406TrackInfoLoadedCallback implements TrackInfoCallback
{
	final private Radio192406 owner;
	final private AudioItem item;

	Radio192406TrackInfoLoadedCallback(final Radio192406 theOwner, final AudioItem theItem)
	{
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Old dialogs are removed before the owner's fields are rewritten and dialog 2 is shown
		// again.
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so only the item's title and description
		// appear.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is blanked whatever the result, since nothing here fills it from the
		// TrackInfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
