package com.mivorio.dev531981.app502656;

final class Radio122565ShowTrackInfoRunnable implements Runnable {
    final Radio122565 this$0;
    final AudioItem val$trackItem;
    
    Radio122565ShowTrackInfoRunnable(final Radio122565 radio, final AudioItem val$trackItem) {
        this.this$0 = radio;
        this.val$trackItem = val$trackItem;
    }
    
    @Override
    public final void run() {
        // Fills the same fields as a null result does in Radio122565TrackInfoLoadedCallback. Only title and
        // description come from the track item.
        this.this$0.removeDialog(3);
        Radio122565.resetTrackInfo(this.this$0);
        Radio122565.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$trackItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackItem.description;
        Radio122565.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
