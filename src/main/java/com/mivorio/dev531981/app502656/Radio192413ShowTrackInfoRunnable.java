/*
 * Runnable that shows dialog 2 for item without lookup data, calling stopTrackInfo and
 * prepareTrackInfoDialog before it fills radio's fields from the item and calls
 * updateTrackInfoDialog.
 */
package com.mivorio.dev531981.app502656;

/**
 * Same dialog as the track-info callback, but with only the item's title and description and every
 * other field cleared.
 */
final class Radio192413ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio192413 radio;

    Radio192413ShowTrackInfoRunnable(Radio192413 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfo();
        // Runs before the fields are set, the reverse of the callback's order.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoDialog();
        // Set after updateTrackInfoDialog and before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
