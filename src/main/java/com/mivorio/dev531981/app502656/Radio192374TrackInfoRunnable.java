/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, blanking
 * the other track-info fields. It follows the callback's null-TrackInfo path, except that
 * prepareTrackInfoDialog runs before the fields are set.
 */
package com.mivorio.dev531981.app502656;

final class Radio192374TrackInfoRunnable implements Runnable {
	final Radio192374 radio;
	final AudioItem item;
	
	Radio192374TrackInfoRunnable(Radio192374 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
