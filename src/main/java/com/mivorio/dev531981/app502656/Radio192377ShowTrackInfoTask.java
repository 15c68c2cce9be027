/*
 * Fallback that shows dialog 2 for one item without looked-up metadata; the owner holds all shared
 * fields and this task holds only the owner and the item. It calls refreshTrackInfoViews first and
 * clearTrackInfoState last, after the fields are written, the same order as the loaded callback.
 */
package com.mivorio.dev531981.app502656;

final class Radio192377ShowTrackInfoTask
        implements Runnable {
    final Radio192377 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Shows the item's own title and description with every metadata field blank. Unlike
        // TrackInfoLoadedCallback, it prepares the dialog before the fields are set.
        owner.removeDialog(3);
        owner.refreshTrackInfoViews();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearTrackInfoState();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio192377ShowTrackInfoTask(Radio192377 radio192377, AudioItem audioItem) {
        owner = radio192377;
        item = audioItem;
    }
}
