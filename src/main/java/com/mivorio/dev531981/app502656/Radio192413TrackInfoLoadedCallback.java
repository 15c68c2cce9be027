/*
 * TrackInfoCallback for item: title and description come from the item, and artist, album and year
 * come from the result or become empty strings. The fields are pushed to the dialog by
 * updateTrackInfoDialog before dialog 2 opens.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track-info dialog for one item once lookup ends: it closes dialog 3, stops the lookup
 * and shows dialog 2.
 */
final class Radio192413TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio192413 radio;

    Radio192413TrackInfoLoadedCallback(Radio192413 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfo();
        radio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings rather than keeping
        // earlier values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared in both branches, as TrackInfo has no such value.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        // Called after every field is set and showingTrackInfo is true.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
