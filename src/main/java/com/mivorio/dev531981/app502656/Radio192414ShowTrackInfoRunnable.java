/*
 * Runnable that opens dialog 2 for item with only its title and description, using the static
 * Radio192414 helpers on outer to reset, prepare and refresh the track info.
 */
package com.mivorio.dev531981.app502656;

final class Radio192414ShowTrackInfoRunnable implements Runnable {
    /**
     * Host whose track info fields and dialogs are used.
     */
    final Radio192414 outer;
    final AudioItem item;

    Radio192414ShowTrackInfoRunnable(final Radio192414 radio192414, final AudioItem audioItem) {

        outer = radio192414;
        item = audioItem;
    }

    @Override
    public final void run() {

        // Same fields as with track info, but prepareTrackInfoDialog runs before the fields are set here.
        outer.removeDialog(3);
        Radio192414.resetTrackInfo(outer);
        Radio192414.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;

        // No track info available:
        // Show title and description only.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio192414.refreshTrackInfoViews(outer);
        // Set after the views are refreshed and before dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
