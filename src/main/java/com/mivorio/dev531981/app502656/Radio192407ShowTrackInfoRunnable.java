/*
 * Runnable that puts up the track info dialog for one AudioItem without any lookup result: it
 * drops dialog 3, fills radio_'s shared track info fields from the item alone and then shows
 * dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the track info dialog with only the item's title and description. The fields a lookup
 * would fill are cleared.
 */
final class Radio192407ShowTrackInfoRunnable implements Runnable
{
	final Radio192407 radio_;
	final AudioItem audioItem_;

    Radio192407ShowTrackInfoRunnable(Radio192407 radio, AudioItem audioItem)
	{
		radio_ = radio;
		audioItem_ = audioItem;
	}

	@Override
	public final void run()
	{
		// track info progress dialog
		radio_.removeDialog(3);
		radio_.dismissTrackInfoProgress();

		radio_.resetTrackInfoView();
		radio_.trackInfoTitle = audioItem_.title;
		radio_.trackInfoArtist = "";
		radio_.trackInfoAlbum = "";
		radio_.trackInfoYear = "";
		radio_.trackInfoShoutcast = "";
		radio_.trackInfoDescription = audioItem_.description;
		radio_.updateTrackInfoViews();
		// Set only after every field and view update is done, just before dialog 2 opens.
		radio_.showingTrackInfo = true;

		// track info dialog
        radio_.showDialog(2);
	}
}
