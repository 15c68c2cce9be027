/*
 * Shows dialog 2 on a Radio192397 activity for one AudioItem without any lookup. Dialog removal,
 * progress hiding and dialog preparation run before the field writes, and the view update, the
 * flag and showDialog run after them.
 */
package com.mivorio.dev531981.app502656;

final class Radio192397ShowTrackInfoRunnable implements Runnable {
	
	final Radio192397 radio;
	final AudioItem item;
	
	Radio192397ShowTrackInfoRunnable(Radio192397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows track info from the item alone, with no looked-up details. Only title and
		// description are filled; the other fields are cleared.
		radio.removeDialog(3);		
		radio.hideTrackInfoProgress();
		radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after every field is written, so the views get this item's values.
        radio.updateTrackInfoTextViews();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
	}
}
