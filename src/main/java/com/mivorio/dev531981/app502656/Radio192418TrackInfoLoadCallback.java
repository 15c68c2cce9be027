/*
 * Receives the tag lookup result for one audio item and moves the owning Radio192418 from dialog 3
 * to dialog 2. The trackInfo fields are filled from the item and the result before the dialog is
 * prepared and shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio192418TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio192418 radio;
	final AudioItem item;
	Radio192418TrackInfoLoadCallback(Radio192418 r, AudioItem i) {
		this.radio = r;
		this.item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is closed and the pending request cleared before the fields are filled. A null
		// result blanks artist, album and year.
		radio.removeDialog(3);
		Radio192418.clearTrackInfoRequest(radio);
		radio.trackInfoTitle = item.title;
		if (null != ti) {
		radio.trackInfoArtist = ti.artist;
		radio.trackInfoAlbum = ti.album;
		radio.trackInfoYear = ti.year;
		} else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		}
		// Blanked on both branches. Only the title and description come from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192418.updateTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio192418.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
