/*
 * Runnable that opens dialog 2 on Radio192404 for one AudioItem using only its title and
 * description. It removes dialog 3, resets and prepares the dialog, writes the fields with artist,
 * album, year and Shoutcast empty, refreshes the views, then sets showingTrackInfo and shows the
 * dialog.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the same dialog as Radio192404TrackInfoLoadListener but without fetched info: artist, album and year
 * are always blanked.
 */
final class Radio192404ShowTrackInfoTask implements Runnable {
    final Radio192404 owner;
    final AudioItem item;

    Radio192404ShowTrackInfoTask(Radio192404 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
