/*
 * TrackInfoCallback that fills the Radio192402 track-info fields for one AudioItem and opens
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * the result. Reset, refresh and prepare run through static Radio192402 methods.
 */
package com.mivorio.dev531981.app502656;

final class Radio192402TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio192402 radio;
	final AudioItem item;

	Radio192402TrackInfoLoadedCallback(Radio192402 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio192402.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blanked rather than
		// left from an earlier track.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This field is never filled from the result, so it is blanked on every call.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192402.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192402.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
