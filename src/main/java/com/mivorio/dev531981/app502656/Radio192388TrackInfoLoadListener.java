/*
 * Receives the result of a track info request for one AudioItem and writes it into the track
 * fields of Radio192388. It then refreshes the views and opens dialog 2. The callback argument
 * supplies artist, album and year; the stored item supplies title and description.
 */
package com.mivorio.dev531981.app502656;

//  Handler for when an audio item's track information is received.
final class Radio192388TrackInfoLoadListener implements TrackInfoCallback {

    Radio192388TrackInfoLoadListener(Radio192388 outerInstance, AudioItem item) {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    final Radio192388 outerInstance;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown. Title and description always come from the
        // item.
        outerInstance.removeDialog(3);
        // The old view contents are cleared before any field is written.
        outerInstance.clearTrackInfoViews();
        outerInstance.trackTitle = item.title;
        // A null info blanks artist, album and year instead of keeping the previous track's
        // values.
        if (info != null) {
            outerInstance.trackArtist = info.artist;
            outerInstance.trackAlbum = info.album;
            outerInstance.trackYear = info.year;
        } else {
            outerInstance.trackArtist = "";
            outerInstance.trackAlbum = "";
            outerInstance.trackYear = "";
        }
        // Shoutcast is blanked on every call, so no earlier stream's value is shown for this item.
        outerInstance.trackShoutcast = "";
        outerInstance.trackDescription = item.description;
        // The views refresh only after all six fields are assigned, so they never show a mix of
        // old and new values.
        outerInstance.updateTrackInfoViews();
        outerInstance.showingTrackInfo = true;
        // Runs after the fields are set, unlike TrackInfoDefaultRunnable.
        outerInstance.prepareTrackInfoDialog();
        outerInstance.showDialog(2);
    }
}
