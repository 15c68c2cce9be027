/*
 * Callback for a finished track info lookup on one item. It replaces dialog 3 with dialog 2. It
 * writes the item's title and description, plus the result's artist, album and year, into the
 * radio's track fields. Radio122570's static helpers reset the state, update the views and prepare
 * the dialog.
 */
package com.mivorio.dev531981.app502656;

final class Radio122570TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio122570 radio;
    final AudioItem item;

    Radio122570TrackInfoLoadedCallback(Radio122570 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);

        Radio122570.resetTrackInfo(radio);

        radio.trackTitle = item.title;
        // A null result sets empty strings, so values from the previous track never remain on
        // screen.
        if (result != null) {
            radio.trackArtist = result.artist;
            radio.trackAlbum = result.album;
            radio.trackYear = result.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Blank in both branches; the result is never read for it.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The views are refreshed after every field is set and before the dialog is shown.
        Radio122570.updateTrackViews(radio);
        radio.showingTrackInfo = true;
        Radio122570.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
