/*
 * Called with one item's tag lookup result. It removes dialog 3 and resets earlier track info on
 * the owning Radio255286, then takes title and description from the item and artist, album and
 * year from the result. The views are refreshed before dialog 2 is prepared and shown.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Radio255286TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio255286 radio;
    final AudioItem item;

    Radio255286TrackInfoLoadedCallback(final Radio255286 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Reset runs before any field is written, so the values set below are the ones the dialog
        // gets.
        Radio255286.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // With no lookup result, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata.
        this.radio.trackInfoShoutcast = "";
        // The description always comes from the item, even when the lookup returned tags.
        this.radio.trackInfoDescription = this.item.description;
        Radio255286.refreshTrackInfoViews(this.radio);
        // All fields are set before showDialog so the dialog is built from this item.
        this.radio.showingTrackInfo = true;
        Radio255286.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
