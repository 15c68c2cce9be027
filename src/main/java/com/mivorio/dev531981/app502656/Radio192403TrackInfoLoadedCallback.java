/*
 * TrackInfoCallback that merges a fetched TrackInfo with the AudioItem it was built for and shows
 * the result on Radio192403. The item supplies title and description, and the result supplies
 * artist, album and year. Dialog 3 is closed before any field is written.
 */
package com.mivorio.dev531981.app502656;

final class Radio192403TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio192403 radio;
    final AudioItem item;

    Radio192403TrackInfoLoadedCallback(final Radio192403 radio192403, final AudioItem item) {
        radio = radio192403;
        this.item = item;
    }

    /**
     * Without track info, artist, album and year are set to empty so values from an earlier track
     * are not shown. Every field is set before showDialog(2), which displays them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and views are updated, whereas the no-info
        // runnable prepares it before writing them.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
