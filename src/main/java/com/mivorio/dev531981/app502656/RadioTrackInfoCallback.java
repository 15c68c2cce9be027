/*
 * Fills the Radio122568 track-info fields for one AudioItem once a TrackInfo arrives, then shows
 * dialog 2: it removes dialog 3, cancels the pending request, takes title and description from the
 * item and artist, album and year from the result.
 */
package com.mivorio.dev531981.app502656;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    final Radio122568 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio122568 current, AudioItem file) {
        this.radio = current;
        this.item = file;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
