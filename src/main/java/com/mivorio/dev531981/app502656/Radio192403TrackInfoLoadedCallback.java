package com.mivorio.dev531981.app502656;

final class Radio192403TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio192403 this$0;
    final AudioItem val$item;

    Radio192403TrackInfoLoadedCallback(final Radio192403 radio192403, final AudioItem val$item) {
        this$0 = radio192403;
        this.val$item = val$item;
    }

    /**
     * Without track info, artist, album and year are set to empty so values from an earlier track
     * are not shown. Every field is set before showDialog(2), which displays them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.removeDialog();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.incrementPlays();
        this$0.showingTrackInfo = true;
        this$0.promptForRatingIfNeeded();
        this$0.showDialog(2);
    }
}
