package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for val$curItem and shows dialog 2.
 */
final class Radio192409TrackInfoLoadedCallback implements TrackInfoCallback {

    // Fields
    final Radio192409 this$0;
    final AudioItem val$curItem;

    // Constructors
    Radio192409TrackInfoLoadedCallback(Radio192409 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$curItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = val$curItem.title;
        // A null trackInfo sets artist, album and year to empty strings, so only title and
        // description show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$curItem.description;
        this.this$0.notifyTrackInfoChanged();
        // All fields are set before prepareTrackInfoDialog and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
