/*
 * Runnable bound to a Radio192398 activity and one AudioItem, used when dialog 2 opens without a
 * lookup result. run closes dialog 3, calls clearTrackInfo and prepares the dialog. It then writes
 * the fields, refreshes the views and sets showingTrackInfo before showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows track info for the item using only its title and description.
 */
final class Radio192398ShowTrackInfoRunnable implements Runnable {
    final Radio192398 owner;
    final AudioItem item;

    Radio192398ShowTrackInfoRunnable(Radio192398 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike the callback in Radio192398TrackInfoLoadedCallback, prepareTrackInfoDialog runs here before the
        // fields are filled.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and stream text are blanked, so nothing from an earlier item stays
        // in them.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
