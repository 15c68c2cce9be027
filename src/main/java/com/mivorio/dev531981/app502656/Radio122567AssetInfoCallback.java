/*
 * Callback for a finished track info lookup on one item. It swaps dialog 3 for dialog 2, resetting
 * the radio's track info first. It writes the item's title and description, together with the
 * result's artist, album and year, into the radio's shared fields.
 */
package com.mivorio.dev531981.app502656;

final class Radio122567AssetInfoCallback implements TrackInfoCallback {
	final Radio122567 radio;
	final AudioItem item;
    
	Radio122567AssetInfoCallback(Radio122567 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
        // Blank in both branches; the result never supplies it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before the views refresh and the dialog opens, so it shows this
        // item's values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
