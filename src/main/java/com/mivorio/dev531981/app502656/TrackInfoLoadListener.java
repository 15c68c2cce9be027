/*
 * Callback that fills Radio122552's track-info fields from a TrackInfo result and shows dialog 2,
 * after removing dialog 3 and clearing infoTask and pendingItem. Title and description always come
 * from the AudioItem; artist, album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Radio122552 outer;
    final AudioItem item;

    TrackInfoLoadListener(Radio122552 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
