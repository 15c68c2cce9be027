/*
 * TrackInfoCallback for curItem: it drops dialog 3, clears old info, takes title and description
 * from the item and artist, album and year from the result, calls notifyTrackInfoChanged, then
 * prepares and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for curItem and shows dialog 2.
 */
final class Radio192409TrackInfoLoadedCallback implements TrackInfoCallback {

    // Fields
    final Radio192409 radio;
    /**
     * Item the lookup was started for; its title and description are used even when the result is
     * null.
     */
    final AudioItem curItem;

    // Constructors
    Radio192409TrackInfoLoadedCallback(Radio192409 activity, AudioItem audioItem) {
        this.radio = activity;
        this.curItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = curItem.title;
        // A null trackInfo sets artist, album and year to empty strings, so only title and
        // description show.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared in both branches; TrackInfo gives no such value.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = curItem.description;
        this.radio.notifyTrackInfoChanged();
        // All fields are set before prepareTrackInfoDialog and showDialog(2) run.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
