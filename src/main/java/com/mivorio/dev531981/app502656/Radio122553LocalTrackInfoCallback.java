/*
 * Turns one item's TrackInfo result into the activity's track-info fields and opens dialog 2. The
 * title and description always come from the item, while artist, album and year come from the
 * result.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2.
 */
final class Radio122553LocalTrackInfoCallback implements TrackInfoCallback {
	final Radio122553 activity;
	final AudioItem audioItem;

	Radio122553LocalTrackInfoCallback(Radio122553 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The working dialog is removed and the lookup fields are cleared before anything is
		// shown, so the finished task is no longer referenced.
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.gettingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year empty, so only the item's title and
		// description are shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
