/*
 * Runnable for Radio192403 that shows dialog 2 for one AudioItem without fetched data. Dialog 3 is
 * removed first; then the fields are reset, the dialog prepared, the six fields written, the views
 * refreshed and showingTrackInfo raised.
 */
package com.mivorio.dev531981.app502656;

final class Radio192403ShowTrackInfoRunnable implements Runnable {
    final Radio192403 radio;
    final AudioItem item;

    Radio192403ShowTrackInfoRunnable(final Radio192403 radio192403, final AudioItem item) {
        radio = radio192403;
        this.item = item;
    }

    /**
     * Shows the item with only its title and description. The other fields are set to empty before
     * showDialog(2) displays them.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
