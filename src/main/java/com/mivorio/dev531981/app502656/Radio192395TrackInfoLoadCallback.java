/*
 * Turns a finished track-info lookup for one AudioItem into dialog 2 on the Radio192395 activity.
 * It removes dialog 3, clears the activity's track-info state and fills the fields from the item
 * and the result. It then runs the refresh, flag and text steps before showing the dialog.
 */
package com.mivorio.dev531981.app502656;

final class Radio192395TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio192395 owner;
    final AudioItem item;

    Radio192395TrackInfoLoadCallback(final Radio192395 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null info still opens dialog 2, with blank artist, album and year. Title and description
     * always come from the item. The refresh runs before showingTrackInfo is set, and the text
     * update runs after.
     */
    public @Override final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Called before the fields are written, so whatever it resets cannot overwrite the values
        // set below.
        Radio192395.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (info == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        else {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        // The stream text is blanked on every call, whether or not info is null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio192395.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio192395.updateTrackInfoText(owner);
        owner.showDialog(2);
    }
}
