package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Radio255286TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio255286 this$0;
    final AudioItem val$item;

    Radio255286TrackInfoLoadedCallback(final Radio255286 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio255286.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no lookup result, artist, album and year are blanked so values from an earlier
        // track do not remain.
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
        // Always cleared, since this path has no stream metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio255286.resetTrackInfo(this.this$0);
        // All fields are set before showDialog so the dialog is built from this item.
        this.this$0.showingTrackInfo = true;
        Radio255286.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
