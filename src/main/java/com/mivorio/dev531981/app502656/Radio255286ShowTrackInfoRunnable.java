package com.mivorio.dev531981.app502656;

/**
 * Shows the track info dialog for an item without a lookup, with only the title and description
 * filled in.
 */
final class Radio255286ShowTrackInfoRunnable implements Runnable
{
    final Radio255286 this$0;
    final AudioItem val$item;

    Radio255286ShowTrackInfoRunnable(final Radio255286 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio255286.updateTrackInfoViews(this.this$0);
        Radio255286.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Cleared so values left over from an earlier track are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio255286.resetTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
