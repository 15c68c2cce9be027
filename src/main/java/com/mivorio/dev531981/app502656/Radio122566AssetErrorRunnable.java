/*
 * Runnable that closes dialog 3, cancels the owner's pending track info download and prepares the
 * dialog. It then fills the owner's fields from the item, leaving artist, album, year and
 * shoutcast blank, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * This is the fallback when no track info is fetched. Only the item's title and description are
 * filled in, and the album art is hidden before the fields are applied.
 */
final class Radio122566AssetErrorRunnable implements Runnable {
    final Radio122566 owner;
    final AudioItem item;

    Radio122566AssetErrorRunnable(Radio122566 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelDownloadTrackInfo();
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
