/*
 * Shows dialog 2 on Radio122552 with only the item's title and description. Before that it removes
 * dialog 3, clears infoTask and pendingItem, blanks the artist, album, year and shoutcast fields,
 * and resets the scroll position to 0.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoFallbackTask implements Runnable {
    final Radio122552 outer;
    final AudioItem item;

    TrackInfoFallbackTask(Radio122552 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null; outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
