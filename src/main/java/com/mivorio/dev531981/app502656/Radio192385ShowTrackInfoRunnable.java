/*
 * Runnable that replaces the progress dialog (id 3) with the track info dialog (id 2) for one item
 * on Radio192385, showing only the item's title and description. It works through Radio192385's
 * static helpers and shared fields, and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev531981.app502656;

final class Radio192385ShowTrackInfoRunnable implements Runnable {
    final Radio192385 activity;
    final AudioItem item;

    Radio192385ShowTrackInfoRunnable(Radio192385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears the state left by any earlier track before filling the fields.
        activity.removeDialog(3);
        Radio192385.clearTrackInfoState(activity);
        Radio192385.refreshTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio192385.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
