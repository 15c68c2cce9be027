/*
 * Each instance serves one radio and one item. It resets the radio's track info, writes the item's
 * title and description and the result's artist, album and year, and refreshes the views. It then
 * sets the flag and prepares dialog 2 just before showing it; Radio192381ShowTrackInfoRunnable
 * writes the same fields but prepares the dialog first.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for one item and shows dialog 2 once track info has been fetched.
 */
final class Radio192381TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio192381 radio;
	final AudioItem item;

	Radio192381TrackInfoLoadedCallback(Radio192381 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio192381.resetTrackInfo(radio);

		radio.trackInfoTitle = item.title;
		// A null result gives empty strings, so the artist, album and year fields are never null
		// after this.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared here, so an earlier stream's value does not carry over.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192381.refreshTrackInfoViews(radio);

		// Show the track info dialog.
		radio.showingTrackInfo = true;
		Radio192381.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
