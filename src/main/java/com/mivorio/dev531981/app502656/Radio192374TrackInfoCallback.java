/*
 * Removes dialog 3, fills the track-info fields of the Radio192374 from the AudioItem and a
 * TrackInfo, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192374TrackInfoCallback implements TrackInfoCallback {
	final Radio192374 radio;
	final AudioItem item;
	
	Radio192374TrackInfoCallback(Radio192374 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year, so no values from an earlier track stay
		// beside the new title.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are updated, then shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
