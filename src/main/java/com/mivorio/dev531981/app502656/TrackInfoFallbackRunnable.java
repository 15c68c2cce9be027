/*
 * Shows the plain track-info dialog for an item: it removes dialog 3, resets the owner's track
 * info, fills in only the item's title and description, then shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio192395 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio192395 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public @Override final void run() {
        owner.removeDialog(3);
        Radio192395.clearTrackInfoState(owner);
        Radio192395.updateTrackInfoText(owner);
        // Artist, album, year and shoutcast are cleared because the item supplies only a title and
        // description.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio192395.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
