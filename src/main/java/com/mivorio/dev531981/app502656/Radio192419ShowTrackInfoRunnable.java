package com.mivorio.dev531981.app502656;

final class Radio192419ShowTrackInfoRunnable implements Runnable
{
    final Radio192419 this$0;
    final AudioItem item;
    
    Radio192419ShowTrackInfoRunnable(final Radio192419 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        // prepareTrackInfoDialog runs here before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
