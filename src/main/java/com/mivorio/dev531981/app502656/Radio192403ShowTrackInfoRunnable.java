package com.mivorio.dev531981.app502656;

final class Radio192403ShowTrackInfoRunnable implements Runnable {
    final Radio192403 this$0;
    final AudioItem val$item;

    Radio192403ShowTrackInfoRunnable(final Radio192403 radio192403, final AudioItem val$item) {
        this$0 = radio192403;
        this.val$item = val$item;
    }

    /**
     * Shows the item with only its title and description. The other fields are set to empty before
     * showDialog(2) displays them.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.removeDialog();
        this$0.promptForRatingIfNeeded();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.incrementPlays();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
