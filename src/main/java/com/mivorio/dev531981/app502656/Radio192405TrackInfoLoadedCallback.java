/*
 * Runs when a TrackInfo request for one AudioItem completes. It closes dialog 3, resets the fields
 * through the static Radio192405.resetTrackInfo, fills them, refreshes the views, raises
 * showingTrackInfo, and only then prepares and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the activity's info fields for one item from fetched track info, then shows dialog 2.
 */
final class Radio192405TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Radio192405 activity;
    final AudioItem item;
    
    Radio192405TrackInfoLoadedCallback(Radio192405 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        Radio192405.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        // No TrackInfo value feeds the Shoutcast field, so it is blanked on every call, with or
        // without a result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio192405.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Preparation comes after the fields are written, whereas the no-info runnable prepares
        // the dialog before writing them.
        Radio192405.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
