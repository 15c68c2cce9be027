/*
 * Callback that turns a track-info result into the Radio122564 dialog. It clears the activity's
 * state and writes title and description from the item and artist, album and year from the result.
 * It then blanks Shoutcast, refreshes the views, sets showingTrackInfo, resets the scroll and
 * opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio122564TrackInfoLoadedCallback
implements TrackInfoCallback {

	final Radio122564 activity;
	final AudioItem item;
	
Radio122564TrackInfoLoadedCallback(Radio122564 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	// Removes dialog 3 before filling the fields and showing dialog 2.
	this.activity.removeDialog(3);
	Radio122564.clearTrackInfo(this.activity);
	this.activity.trackInfoTitle = this.item.title;
	// Without track info, the artist, album and year are blanked so no values from an earlier item
	// remain.
	if(trackInfo != null) {
		// A non-null result is copied field by field, so any null field inside it is stored as
		// null, not blanked.
		this.activity.trackInfoArtist = trackInfo.artist;
		this.activity.trackInfoAlbum = trackInfo.album;
		this.activity.trackInfoYear = trackInfo.year;
	} else {
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
	}

	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	// The views are updated from the fields just set, so this must come after them and before the
	// dialog is shown.
	Radio122564.updateTrackInfoViews(this.activity);
	this.activity.showingTrackInfo = true;
	Radio122564.resetTrackInfoScroll(this.activity);
	this.activity.showDialog(2);
}
}
