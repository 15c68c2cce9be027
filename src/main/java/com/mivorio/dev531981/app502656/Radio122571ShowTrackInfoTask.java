/*
 * Shows dialog 2 for an item without fetched metadata. After dialog 3 is removed and the owner's
 * track info is reset, updateTrackInfoState runs before the fields are set. Only title and
 * description come from the item, and applyTrackInfoViews runs before the flag is raised.
 */
package com.mivorio.dev531981.app502656;

final class Radio122571ShowTrackInfoTask implements Runnable {
    final Radio122571 owner;
    final AudioItem item;

    Radio122571ShowTrackInfoTask(Radio122571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
