/*
 * Runnable that shows dialog 2 for an item when no metadata was fetched. It removes dialog 3,
 * resets the owner's track info and fills the fields from the item, with artist, album, year and
 * shoutcast blank. It then calls updatePlaybackUi and raises the flag before showing the dialog.
 * Its order differs from the loaded callback, which updates the views after the fields instead of
 * before them.
 */
package com.mivorio.dev531981.app502656;

final class Radio192376ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Radio192376 owner;

    Radio192376ShowTrackInfoRunnable(Radio192376 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio192376.resetTrackInfo(this.owner);
        // Views are refreshed right after the reset, before the new title is set; the fields are
        // then filled from the item only.
        Radio192376.updateTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updatePlaybackUi();
        this.owner.showingTrackInfo = true;
        // Shows dialog 2 even though no track info was fetched.
        this.owner.showDialog(2);
    }
}
