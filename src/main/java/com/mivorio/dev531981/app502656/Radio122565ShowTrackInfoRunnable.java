/*
 * Runnable that opens the Radio122565 track-info dialog without looked-up data. It removes dialog
 * 3, resets and prepares the track-info state, and writes the item's title and description. It
 * blanks artist, album, year and Shoutcast, refreshes the views, and sets showingTrackInfo before
 * showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio122565ShowTrackInfoRunnable implements Runnable {
    final Radio122565 radio;
    final AudioItem trackItem;
    
    Radio122565ShowTrackInfoRunnable(final Radio122565 radio, final AudioItem trackItem) {
        this.radio = radio;
        this.trackItem = trackItem;
    }
    
    @Override
    public final void run() {
        // Fills the same fields as a null result does in Radio122565TrackInfoLoadedCallback. Only title and
        // description come from the track item.
        this.radio.removeDialog(3);
        Radio122565.resetTrackInfo(this.radio);
        Radio122565.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.trackItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.trackItem.description;
        // Placed after every assignment so the refresh sees this item's values.
        Radio122565.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
