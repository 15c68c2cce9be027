/*
 * TrackInfoCallback that merges item's title and description with the result's artist, album and
 * year into radio's fields, refreshes them through static Radio192415 helpers and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192415AssetTrackCallback implements TrackInfoCallback {
    final Radio192415 radio;
    /**
     * Item the lookup was made for; its title and description are used even when info is null.
     */
    final AudioItem item;

    Radio192415AssetTrackCallback(Radio192415 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio192415.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null info gives empty strings, not null, for artist, album and year.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Always blank for this item, whatever info holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio192415.refreshTrackInfoViews(this.radio);
        // Set before showDialog(2) is called.
        this.radio.showingTrackInfo = true;
        Radio192415.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
