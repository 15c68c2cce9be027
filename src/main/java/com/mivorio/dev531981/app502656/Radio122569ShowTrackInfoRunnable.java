/*
 * Shows dialog 2 for an item with no fetched metadata. It removes dialog 3, resets the track info
 * and prepares the dialog. It then fills title and description from the item with the other fields
 * blank, and calls initTrackInfo and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the same dialog as ShowTrackInfoCallback but without a lookup. Only title and description
 * come from the item.
 */
final class Radio122569ShowTrackInfoRunnable implements Runnable {
    final Radio122569 outer;
    final AudioItem item;
    Radio122569ShowTrackInfoRunnable(final Radio122569 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
        // Unlike the callback, setupShuffle runs here before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
