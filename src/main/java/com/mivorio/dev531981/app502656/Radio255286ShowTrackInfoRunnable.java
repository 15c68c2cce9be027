/*
 * Runs on the owning Radio255286 to close dialog 3, reset earlier track info and prepare the
 * dialog. It then fills the dialog from the item alone before showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the track info dialog for an item without a lookup, with only the title and description
 * filled in.
 */
final class Radio255286ShowTrackInfoRunnable implements Runnable
{
    final Radio255286 radio;
    final AudioItem item;

    Radio255286ShowTrackInfoRunnable(final Radio255286 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio255286.resetTrackInfo(this.radio);
        // Prepared before the fields are written. Radio255286TrackInfoLoadedCallback prepares only
        // after refreshing the views.
        Radio255286.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Cleared so values left over from an earlier track are not shown.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio255286.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
