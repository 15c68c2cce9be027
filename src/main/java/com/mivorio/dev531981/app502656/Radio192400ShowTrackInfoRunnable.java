/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem, using the item alone. It works only
 * through the shared Radio192400 fields: reset, prepare, write, refresh, then set the flag and
 * show.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Radio192400ShowTrackInfoRunnable implements Runnable {
	final Radio192400 radio;
	final AudioItem item;

	Radio192400ShowTrackInfoRunnable(final Radio192400 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();

		// showingTrackInfo is set just before showDialog(2), so the flag is already true when this
		// path opens the dialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
