package com.mivorio.dev531981.app502656;

/**
 * Shows dialog 2 with only the title and description of val$curItem; the other fields are empty.
 */
final class Radio192409ShowTrackInfoRunnable implements Runnable {

    // Fields
    final Radio192409 this$0;
    final AudioItem val$curItem;

    // Constructors
    Radio192409ShowTrackInfoRunnable(Radio192409 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$curItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in onTrackInfo.
        this.this$0.prepareTrackInfoDialog();

        this.this$0.trackInfoTitle = val$curItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = val$curItem.description;
        this.this$0.notifyTrackInfoChanged();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
