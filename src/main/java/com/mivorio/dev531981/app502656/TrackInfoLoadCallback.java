/*
 * Receives a TrackInfo lookup result, fills the Radio122546 track-info fields from it and from the
 * AudioItem, then shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio122546 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio122546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio122546.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with title and description from the item and empty
        // artist, album and year.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio122546.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the views refreshed.
        Radio122546.prepareTrackInfoDialog(radio);
        radio.showDialog(2);;
    }
}
