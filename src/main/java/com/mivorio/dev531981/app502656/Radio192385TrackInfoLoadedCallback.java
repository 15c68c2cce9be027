/*
 * Callback that delivers a finished track info lookup to Radio192385 for the item it was built
 * with. It removes progress dialog 3, resets the lookup state, fills the shared track fields from
 * the item and the optional TrackInfo, and then shows dialog 2. Unlike the show runnable, it calls
 * refreshTrackInfo after the fields are filled, not before.
 */
package com.mivorio.dev531981.app502656;

final class Radio192385TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio192385 activity;
    final AudioItem item;

    Radio192385TrackInfoLoadedCallback(Radio192385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Previous state is cleared first. Title and description always come from the item.
        activity.removeDialog(3);
        Radio192385.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings so nothing from an earlier track
        // remains.
        if (trackInfo != null) {
            // Values are copied unchanged, so a null field inside a non-null trackInfo reaches the
            // activity as null.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog is prepared and the flag set before it is shown.
        Radio192385.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Radio192385.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
