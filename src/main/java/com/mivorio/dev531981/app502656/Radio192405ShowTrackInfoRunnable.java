/*
 * Runnable for the Radio192405 activity that opens dialog 2 for one AudioItem without fetched
 * data. Reset, prepare and refresh are static Radio192405 methods that are given the activity.
 * Dialog 3 is removed first, and showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev531981.app502656;

/**
 * Gives the same result as Radio192405TrackInfoLoadedCallback with null track info: title and description come from
 * the item and the other fields are blank.
 */
final class Radio192405ShowTrackInfoRunnable
        implements Runnable
{
    final Radio192405 activity;
    final AudioItem item;
    
    Radio192405ShowTrackInfoRunnable(Radio192405 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Radio192405.resetTrackInfo(this.activity);
        Radio192405.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        // The Shoutcast field is cleared on this path as on the loaded one, so no earlier value is
        // shown.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio192405.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
