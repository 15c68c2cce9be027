/*
 * Callback run when a track info lookup finishes for one item. It closes dialog 3 and resets the
 * radio's track info. It then copies the item's title and description, plus the result's artist,
 * album and year, into the radio's fields. Last, it refreshes the views, sets showingTrackInfo,
 * and prepares and shows dialog 2. All shared state lives on the radio; this object only holds the
 * radio and the item captured at construction.
 */
package com.mivorio.dev531981.app502656;

final class Radio122565TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio122565 radio;
    final AudioItem trackItem;
    
    Radio122565TrackInfoLoadedCallback(final Radio122565 radio, final AudioItem trackItem) {
        this.radio = radio;
        this.trackItem = trackItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio122565.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.trackItem.title;
        // A null result clears artist, album and year, so the dialog shows no values left over
        // from an earlier track.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches; the result is never read for it.
        this.radio.trackInfoShoutcast = "";
        // Title and description always come from the track item, whether or not track info was
        // found.
        this.radio.trackInfoDescription = this.trackItem.description;
        Radio122565.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio122565.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
