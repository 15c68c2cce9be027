/*
 * Runnable that swaps dialog 3 for dialog 2, showing the given item's title and description with
 * the other track fields left blank.
 */
package com.mivorio.dev531981.app502656;

//shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable {

	private final Radio122572 radio;
	private final AudioItem item;

	TrackInfoFallback(Radio122572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
			// Old state is cleared and the dialog prepared before the fields are set, and the
			// views are refreshed before showDialog so the dialog opens with these values.
			radio.removeDialog(3);
			Radio122572.clearTrackInfoState(radio);
			Radio122572.prepareTrackInfoDialog(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio122572.refreshTrackInfoViews(radio);
			radio.showingTrackInfo = true;
			radio.showDialog(2);
	}
}
