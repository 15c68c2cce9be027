/*
 * Runnable that shows dialog 2 for item when lookup data is missing: it drops dialog 3, resets and
 * prepares the dialog through static Radio192415 helpers, then fills the fields from the item
 * alone.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the same dialog as onTrackInfo in Radio192415AssetTrackCallback, but with only the item's title and
 * description. Artist, album, year and shoutcast are blanked.
 */
final class Radio192415AssetLoadErrorRunnable implements Runnable {
    final Radio192415 radio;
    final AudioItem item;

    Radio192415AssetLoadErrorRunnable(Radio192415 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio192415.resetTrackInfo(this.radio);
        // Prepared before the fields are filled, the reverse of the callback's order.
        Radio192415.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio192415.refreshTrackInfoViews(this.radio);
        // Set after the views are refreshed, just before showDialog(2).
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
