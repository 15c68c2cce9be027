/*
 * Fills the Radio192401 track-info fields from one AudioItem alone, blanking artist, album, year
 * and Shoutcast. It then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev531981.app502656;

final class Radio192401ShowTrackInfoRunnable implements Runnable {
    final Radio192401 radio;
    final AudioItem item;

    Radio192401ShowTrackInfoRunnable(Radio192401 radio1,AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // On this path the dialog is prepared before the fields are written, and refreshTrackInfo
        // runs after them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
