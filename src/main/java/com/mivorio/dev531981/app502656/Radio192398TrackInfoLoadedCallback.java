/*
 * Completes a track-info lookup on a Radio192398 activity for the item it was built with. After
 * removing dialog 3 it calls clearTrackInfo, then writes title and description from the item and
 * artist, album and year from the result. Those three are blanked when the result is null, and the
 * views are refreshed only once every field is set.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the owner's track-info fields from the item and the result, then swaps dialog 3 for dialog
 * 2.
 */
final class Radio192398TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio192398 owner;
    final AudioItem item;

    Radio192398TrackInfoLoadedCallback(Radio192398 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev531981.app502656.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Runs before the writes below, so whatever it resets cannot overwrite this item's values.
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        // showingTrackInfo is set before the dialog is prepared and shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
