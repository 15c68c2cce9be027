/*
 * Shows dialog 2 for one AudioItem with no fetched details: it removes dialog 3, cancels any
 * pending request, sets title and description from the item and leaves artist, album, year and
 * shoutcast empty.
 */
package com.mivorio.dev531981.app502656;

final class ShowTrackInfoTask implements Runnable {
    final Radio122568 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio122568 current, AudioItem file) {
        this.radio = current;
        this.item = file;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.cancelTrackInfoRequest();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // Blanking these fields clears values left from an earlier track.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
