/*
 * Callback that receives the lookup result for the item captured at construction and writes it
 * into the owner's shared track info fields before dialog 2 is shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio122571TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio122571 owner;
    final AudioItem item;

    Radio122571TrackInfoLoadedCallback(Radio122571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2. A null info blanks artist, album and year, while title and
     * description still come from item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blank on both branches, since the result is never read for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs only after the fields, views and flag are updated, unlike
        // Radio122571ShowTrackInfoTask, which calls it before setting the fields.
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
