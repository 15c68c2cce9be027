/*
 * Receives the tag result of a track info lookup for one item and shows it on the owning
 * Radio192419. Title and description come from the item, and artist, album and year come from the
 * result. Dialog 2 is then prepared and shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio192419TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio192419 radio;
    final AudioItem item;
    
    Radio192419TrackInfoLoadedCallback(final Radio192419 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown. The shoutcast field is always cleared.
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
        this.radio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the lookup result.
        this.radio.trackInfoDescription = this.item.description;
        // Fields are set before updateTrackInfoFields runs.
        this.radio.updateTrackInfoFields();
        // showingTrackInfo is set before prepareTrackInfoDialog runs.
        // Radio192419ShowTrackInfoRunnable instead prepares the dialog before it fills any field.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
