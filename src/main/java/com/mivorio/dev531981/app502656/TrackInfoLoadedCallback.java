package com.mivorio.dev531981.app502656;

/**
 * Runs after track information is loaded to display it
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio122543 owner;
    final AudioItem item;

    /**
     * Constructor
     *
     * @param owner The containing object
     * @param item The AudioItem containing the information to display
     */
    TrackInfoLoadedCallback(Radio122543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Show track info as a dialog window
        owner.removeDialog(3); // Loading Track Info
        // Cleared first, so no field from a previously shown item remains.
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With no track info, the dialog still opens, showing the item's title and description and
        // leaving the other fields empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before the dialog is shown.
        owner.showingTrackInfo = true;

        // Display it
        owner.trackInfoScrollY = 0;
        owner.showDialog(2); // Track Info
    }
}
