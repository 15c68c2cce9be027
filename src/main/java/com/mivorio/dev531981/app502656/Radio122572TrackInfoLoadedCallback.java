/*
 * Callback for a finished track info lookup on one item; its private final fields tie each
 * instance to the radio and item it was built with. Each call clears the radio's track info state
 * through a static helper and fills the shared fields from the item and the result. It then
 * refreshes the views, sets the flag, and prepares and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio122572TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Radio122572 radio;
	private final AudioItem item;

	Radio122572TrackInfoLoadedCallback(Radio122572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info state is cleared and dialog 2 is shown.
		radio.removeDialog(3);
		Radio122572.clearTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with blank artist, album and year.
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
		Radio122572.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Prepared only after the fields are set and the views refreshed.
		Radio122572.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
