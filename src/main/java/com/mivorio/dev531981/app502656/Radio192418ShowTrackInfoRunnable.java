/*
 * Runnable that opens dialog 2 for item with only its title and description, calling the static
 * Radio192418 helpers clearTrackInfoRequest, prepareTrackInfoDialog and updateTrackInfo on radio.
 */
package com.mivorio.dev531981.app502656;

final class Radio192418ShowTrackInfoRunnable implements Runnable {
	final Radio192418 radio;
	final AudioItem item;
	Radio192418ShowTrackInfoRunnable(Radio192418 r, AudioItem i) {
		this.radio = r;
		this.item = i;
	}
	@Override
	public final void run() {
		// Only title and description from the item are shown. prepareTrackInfoDialog runs before
		// the fields are set, unlike the callback path.
		radio.removeDialog(3);
		Radio192418.clearTrackInfoRequest(radio);
		Radio192418.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192418.updateTrackInfo(radio);
		// Set after updateTrackInfo, before dialog 2 opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
