/*
 * Runnable that opens dialog 2 for item with only its own title and description, calling the
 * static Radio192411 helpers on radio to reset, prepare and refresh the track info.
 */
package com.mivorio.dev531981.app502656;

final class Radio192411ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio192411 radio;

	Radio192411ShowTrackInfoRunnable(Radio192411 radio192411,
			final AudioItem item) {
		this.radio = radio192411;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192411.resetTrackInfo(radio);
		Radio192411.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192411.refreshTrackInfoViews(radio);
		// Set after the views are refreshed, before dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
