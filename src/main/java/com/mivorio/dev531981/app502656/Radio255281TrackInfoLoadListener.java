/*
 * Takes a track info result for one item and displays it on the owning Radio255281. resetTrackInfo
 * clears earlier state, the trackInfo fields are filled from the item and the result, and the
 * views are refreshed. Dialog 2 is then prepared and shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio255281TrackInfoLoadListener implements TrackInfoCallback {
    final Radio255281 outer;
    final AudioItem item;

    Radio255281TrackInfoLoadListener(Radio255281 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Radio255281.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on both branches; this listener never fills the shoutcast field.
        outer.trackInfoShoutcast = "";
        // The description comes from the item whether or not the lookup returned anything.
        outer.trackInfoDescription = item.description;
        Radio255281.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Prepared after the fields are filled in.
        Radio255281.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
