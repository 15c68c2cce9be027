/*
 * TrackInfoCallback that merges a fetched TrackInfo with the AudioItem it was built for. Title and
 * description always come from the item, artist, album and year come from the result, and the
 * Shoutcast field is always blanked.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track-info fields and shows dialog 2 in place of dialog 3.
 */
final class Radio192400TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio192400 radio;
	final AudioItem item;

	Radio192400TrackInfoLoadedCallback(final Radio192400 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear   = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear   = "";
		}
		// Nothing from the TrackInfo fills this field, so no earlier Shoutcast text carries over.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		// The fields are set before the dialog is prepared, so it reads the new values.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
