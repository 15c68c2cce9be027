/*
 * TrackInfoCallback that writes item's title and description plus the result's artist, album and
 * year into radio's fields through the static Radio192411 helpers, then shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192411TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio192411 radio;

	Radio192411TrackInfoLoadedCallback(Radio192411 radio192411,
			final AudioItem item) {
		this.radio = radio192411;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio192411.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track never
		// appear in dialog 2.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on both branches, since TrackInfo carries no such value.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192411.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Called after the fields are set; the runnable calls it before.
		Radio192411.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	
}
