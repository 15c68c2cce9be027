package com.mivorio.dev531981.app502656;

/**
 * Fills the activity's info fields for one item from fetched track info, then shows dialog 2.
 */
final class Radio192405$16
        implements TrackInfoListener
{
    final Radio192405 activity;
    final AudioItem item;
    
    Radio192405$16(Radio192405 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Radio192405.access$5200(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with album, genre and year left blank. Title and
        // artist always come from the item.
        if (trackInfo != null)
        {
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoArtist = this.item.artist;
        Radio192405.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio192405.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
