/*
 * Runnable that opens dialog 2 for curItem without lookup data: it drops dialog 3, clears and
 * prepares the dialog, fills radio's fields from the item and calls notifyTrackInfoChanged before
 * showing.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows dialog 2 with only the title and description of curItem; the other fields are empty.
 */
final class Radio192409ShowTrackInfoRunnable implements Runnable {

    // Fields
    final Radio192409 radio;
    /**
     * Source of the only values shown, title and description.
     */
    final AudioItem curItem;

    // Constructors
    Radio192409ShowTrackInfoRunnable(Radio192409 activity, AudioItem audioItem) {
        this.radio = activity;
        this.curItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in onTrackInfo.
        this.radio.prepareTrackInfoDialog();

        this.radio.trackInfoTitle = curItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";

        this.radio.trackInfoDescription = curItem.description;
        this.radio.notifyTrackInfoChanged();
        // Set after notifyTrackInfoChanged and before showDialog(2).
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
