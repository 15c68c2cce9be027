/*
 * TrackInfoCallback for Radio192404 that combines one AudioItem with the TrackInfo fetched for it.
 * Title and description always come from the item, artist, album and year come from the result,
 * and the Shoutcast field is always blanked.
 */
package com.mivorio.dev531981.app502656;

/**
 * Closes dialog 3 and shows dialog 2 with the loaded fields. A null TrackInfo blanks artist, album
 * and year rather than keeping the previous track's values.
 */
final class Radio192404TrackInfoLoadListener implements TrackInfoCallback {
    final Radio192404 owner;
    final AudioItem item;

    Radio192404TrackInfoLoadListener(Radio192404 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = this.item.title;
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
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Preparation runs after the fields and views are set and showingTrackInfo is raised, just
        // before showDialog(2).
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
