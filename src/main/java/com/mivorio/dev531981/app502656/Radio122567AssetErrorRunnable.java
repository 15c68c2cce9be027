/*
 * Shows dialog 2 for an item without looked-up info. After dialog 3 is removed and the radio is
 * reset and prepared, only title and description come from the item, and the other fields stay
 * blank.
 */
package com.mivorio.dev531981.app502656;

final class Radio122567AssetErrorRunnable implements Runnable {
	final Radio122567 radio;
	final AudioItem item;
    
	Radio122567AssetErrorRunnable(Radio122567 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
