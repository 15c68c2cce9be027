/*
 * Fills the Radio122546 track-info fields for an AudioItem from its title and description alone,
 * blanking artist, album, year and shoutcast, then shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio122546 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio122546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fields reset before new values are set and the views
        // refreshed.
        radio.removeDialog(3);
        Radio122546.resetTrackInfo(radio);
        Radio122546.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio122546.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
