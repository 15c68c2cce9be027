/*
 * Callback for a finished track info lookup on one captured item. It replaces dialog 3 with dialog
 * 2, cancelling the owner's pending download first. It writes the item's title and description,
 * plus the result's artist, album and year, into the owner's fields before the views refresh.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the owner's track info fields from the result, using empty strings when trackInfo is null.
 * The shoutcast field is always cleared, and dialog 3 is removed before dialog 2 is shown.
 */
final class Radio122566LocalTrackCallback implements TrackInfoCallback {
    final Radio122566 owner;
    final AudioItem item;

    Radio122566LocalTrackCallback(Radio122566 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelDownloadTrackInfo();
        owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepared only after the fields and the flag are set, so it runs with this item's values
        // in place.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
