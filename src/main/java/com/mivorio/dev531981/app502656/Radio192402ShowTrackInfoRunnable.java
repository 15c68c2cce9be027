/*
 * Runnable that shows dialog 2 for one AudioItem on Radio192402 without fetched track info. The
 * reset, prepare and refresh steps are static Radio192402 methods that take the activity as their
 * argument, and showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev531981.app502656;

final class Radio192402ShowTrackInfoRunnable implements Runnable {
	final Radio192402 radio;
	final AudioItem item;

	Radio192402ShowTrackInfoRunnable(Radio192402 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * With no track info, shows the dialog using only the item's title and description, and clears
	 * every other field.
	 */
	@Override
    public final void run() {
		radio.removeDialog(3);
		Radio192402.resetTrackInfo(radio);
		Radio192402.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192402.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
