/*
 * Shows dialog 2 for one item on the owning Radio192419 without any looked-up data. It closes
 * dialog 3, stops loading and prepares the dialog, then fills title and description from the item
 * and blanks the rest.
 */
package com.mivorio.dev531981.app502656;

final class Radio192419ShowTrackInfoRunnable implements Runnable
{
    final Radio192419 radio;
    final AudioItem item;
    
    Radio192419ShowTrackInfoRunnable(final Radio192419 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        // prepareTrackInfoDialog runs here before the fields are filled.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track are not shown.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
