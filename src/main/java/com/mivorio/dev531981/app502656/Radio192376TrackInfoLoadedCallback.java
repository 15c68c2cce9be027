/*
 * Callback for a finished track info lookup on one item. It removes dialog 3, resets the owner's
 * track info, and writes the item's title and description plus the result's artist, album and year
 * into the owner's fields. It then calls updatePlaybackUi, sets showingTrackInfo, updates the
 * views through a static helper and shows dialog 2. Radio192376ShowTrackInfoRunnable, used when no
 * lookup result exists, writes the same six fields, so either path overwrites all of them.
 */
package com.mivorio.dev531981.app502656;

final class Radio192376TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Radio192376 owner;

    Radio192376TrackInfoLoadedCallback(Radio192376 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the fields are rebuilt and dialog 2 is shown.
        this.owner.removeDialog(3);
        // Cleared first, so no value from a previous track survives.
        Radio192376.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Without track info, the artist, album and year are shown as empty strings, not null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, even when track info was found.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updatePlaybackUi();
        // Flag and views are updated only after all fields are filled, so the views read the new
        // values.
        this.owner.showingTrackInfo = true;
        Radio192376.updateTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
