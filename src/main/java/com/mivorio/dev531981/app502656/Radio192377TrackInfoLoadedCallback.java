/*
 * Callback for a finished track info lookup on one item. It removes dialog 3, then fills the
 * owner's title and description from the item and its artist, album and year from the result. It
 * then calls clearTrackInfoState, raises the flag and prepares dialog 2 before showing it.
 */
package com.mivorio.dev531981.app502656;

final class Radio192377TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Radio192377 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown. The shoutcast field is always blank here.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is written, as in Radio192377ShowTrackInfoTask.
        owner.clearTrackInfoState();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Radio192377TrackInfoLoadedCallback(Radio192377 radio192377, AudioItem audioItem) {
        owner = radio192377;
        item = audioItem;
    }
}
