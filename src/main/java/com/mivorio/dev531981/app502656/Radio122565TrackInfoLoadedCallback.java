package com.mivorio.dev531981.app502656;

final class Radio122565TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio122565 this$0;
    final AudioItem val$trackItem;
    
    Radio122565TrackInfoLoadedCallback(final Radio122565 radio, final AudioItem val$trackItem) {
        this.this$0 = radio;
        this.val$trackItem = val$trackItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio122565.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$trackItem.title;
        // A null result clears artist, album and year, so the dialog shows no values left over
        // from an earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the track item, whether or not track info was
        // found.
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        Radio122565.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio122565.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
