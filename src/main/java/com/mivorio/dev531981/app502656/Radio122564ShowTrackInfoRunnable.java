/*
 * Runnable that opens dialog 2 for an item with no looked-up data. It removes dialog 3, clears the
 * activity's track-info state and resets its scroll. It then sets title and description from the
 * item, leaves artist, album, year and Shoutcast blank, refreshes the views and marks the info as
 * showing.
 */
package com.mivorio.dev531981.app502656;

final class Radio122564ShowTrackInfoRunnable implements Runnable {

	final Radio122564 activity;
	final AudioItem item;
	
Radio122564ShowTrackInfoRunnable(Radio122564 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	// Same steps as the track-info callback, but with no track info: only the item's title and
	// description are kept.
	this.activity.removeDialog(3);
	Radio122564.clearTrackInfo(this.activity);
	Radio122564.resetTrackInfoScroll(this.activity);
	this.activity.trackInfoTitle = this.item.title;
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	// Must follow the field assignments so the views show this item.
	Radio122564.updateTrackInfoViews(this.activity);
	// Set just before the dialog opens, after the views are filled.
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
}
}
