/*
 * TrackInfoCallback that receives the lookup result for audioItem_, writes title and description
 * from the item and artist, album and year from the result into radio_'s fields, then opens dialog
 * 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills radio_'s track info fields from a loaded TrackInfo, then replaces the progress dialog with
 * the track info dialog.
 */
final class Radio192407TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio192407 radio_;
	final AudioItem audioItem_;

    Radio192407TrackInfoLoadedCallback(Radio192407 radio, AudioItem audioItem)
	{
		radio_ = radio;
		audioItem_ = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo newTrackInfo)
	{
		// track info progress dialog
		radio_.removeDialog(3);
		radio_.dismissTrackInfoProgress();
		radio_.trackInfoTitle = audioItem_.title;
		// Null info blanks artist, album and year, so values from an earlier track are not shown.
		if (null != newTrackInfo)
		{
			radio_.trackInfoArtist = newTrackInfo.artist;
			radio_.trackInfoAlbum = newTrackInfo.album;
			radio_.trackInfoYear = newTrackInfo.year;
		}
		else
		{
			radio_.trackInfoArtist = "";
			radio_.trackInfoAlbum = "";
			radio_.trackInfoYear = "";
		}
		// Cleared in both branches, since TrackInfo supplies no value for it.
		radio_.trackInfoShoutcast = "";
		radio_.trackInfoDescription = audioItem_.description;
		radio_.updateTrackInfoViews();
		radio_.showingTrackInfo = true;

		// Here resetTrackInfoView runs after the fields and views are updated, whereas the
		// runnable calls it before filling them.
		radio_.resetTrackInfoView();
		// track info dialog
		radio_.showDialog(2);
	}
}
