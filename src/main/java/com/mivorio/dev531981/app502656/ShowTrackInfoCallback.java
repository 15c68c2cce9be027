/*
 * Fills the outer screen's track info fields from a TrackInfo result and the AudioItem, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class ShowTrackInfoCallback
        implements TrackInfoCallback {
    final Radio122569 outer;
    final AudioItem item;
    ShowTrackInfoCallback(final Radio122569 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Both calls run after every field is assigned and before the dialog is shown.
        outer.initTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

}
