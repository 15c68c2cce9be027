package com.mivorio.dev531981.app502656;

/**
 * Removes the Track Info Loading dialog and shows the track info dialog
 * with only the item's own title and description.
 */
final class TrackInfoRefreshRunnable implements Runnable
{
    final Radio122543 owner;
    final AudioItem item;
    /**
     * Constructor
     *
     * @param owner The containing object
     * @param item The AudioItem containing the information to display
     */
    TrackInfoRefreshRunnable(Radio122543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Show partial track info as a dialog window
        owner.removeDialog(3); // Loading Track Info
        // The fields not taken from the item are set empty, so nothing from an earlier item
        // appears.
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Marks the dialog as showing, the same as when full track info is loaded.
        owner.showingTrackInfo = true;
        owner.showDialog(2); // Track Info
    }
}
