/*
 * Shows dialog 2 for an item without fetched metadata. The reset and prepare steps run through
 * Radio122570's static helpers before any field is written. Only title and description come from
 * the item, and updateTrackViews runs before the flag is set.
 */
package com.mivorio.dev531981.app502656;

final class Radio122570ShowTrackInfoRunnable implements Runnable {
    final Radio122570 radio;
    final AudioItem item;

    Radio122570ShowTrackInfoRunnable(Radio122570 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio122570.resetTrackInfo(radio);
        Radio122570.prepareTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio122570.updateTrackViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
