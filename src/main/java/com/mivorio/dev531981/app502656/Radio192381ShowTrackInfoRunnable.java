/*
 * Runnable used when no lookup result exists for an item. It removes dialog 3, then resets the
 * radio's track info and prepares the dialog through static helpers. It copies the title and
 * description from the item with every other field blank and refreshes the views. Only then does
 * it raise showingTrackInfo and show dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows dialog 2 with only the item's own title and description; every fetched field is cleared.
 */
final class Radio192381ShowTrackInfoRunnable implements Runnable {
	final Radio192381 radio;
	final AudioItem item;

	Radio192381ShowTrackInfoRunnable(Radio192381 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192381.resetTrackInfo(radio);
		// Here prepareTrackInfoDialog runs before the fields are set and before the flag is raised.
		Radio192381.prepareTrackInfoDialog(radio);

		// Set the info.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio192381.refreshTrackInfoViews(radio);

		// Show the track info dialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
