/*
 * Fills the track-info dialog with fallback values when no details can be found for an audio item:
 * it removes dialog 3, clears and prepares the views, shows only the item's basic text, marks
 * track info as showing, and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

//  Handler for when an audio item's track information cannot be located.
final class TrackInfoDefaultRunnable implements Runnable {

    TrackInfoDefaultRunnable(Radio192388 outerInstance, AudioItem item) {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    final Radio192388 outerInstance;
    final AudioItem item;

    @Override
    public final void run() {
        outerInstance.removeDialog(3);
        outerInstance.clearTrackInfoViews();
        outerInstance.prepareTrackInfoDialog();
        // Only the title and description come from the item. The other fields are set to empty
        // strings so text from a previous track is not shown.
        outerInstance.trackTitle = item.title;
        outerInstance.trackArtist = "";
        outerInstance.trackAlbum = "";
        outerInstance.trackYear = "";
        outerInstance.trackShoutcast = "";
        outerInstance.trackDescription = item.description;
        outerInstance.updateTrackInfoViews();
        outerInstance.showingTrackInfo = true;
        outerInstance.showDialog(2);
    }
}
