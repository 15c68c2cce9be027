/*
 * A Runnable that removes dialog 3 of the given Radio255281, resets and prepares its track info,
 * and fills in only the AudioItem's title and description, blanking artist, album, year and
 * shoutcast fields before refreshing the views and showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoUpdateRunnable implements Runnable {
    final Radio255281 outer;
    final AudioItem item;

    TrackInfoUpdateRunnable(Radio255281 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio255281.resetTrackInfo(outer);
        Radio255281.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio255281.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
