package com.mivorio.dev531981.app502656;

/**
 * Gives the same result as Radio192405$16 with null track info: title and artist come from the
 * item and the other fields are blank.
 */
final class Radio192405$17
        implements Runnable
{
    final Radio192405 activity;
    final AudioItem item;
    
    Radio192405$17(Radio192405 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Radio192405.access$5200(this.activity);
        Radio192405.access$5400(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoArtist = this.item.artist;
        Radio192405.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
