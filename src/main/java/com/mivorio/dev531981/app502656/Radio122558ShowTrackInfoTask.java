/*
 * Runnable that shows track info for an item using only its own title and description, dropping
 * any pending lookup and resetting scroll before opening dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio122558ShowTrackInfoTask implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle=item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item do not
        // carry over.
        radio.trackInfoArtist="";
        radio.trackInfoAlbum="";
        radio.trackInfoYear="";
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription=item.description;
        radio.showingTrackInfo=true;
        radio.showDialog(2);
    }

    private final Radio122558 radio;
    private final AudioItem item;

    /**
     * Creates a new Radio122558ShowTrackInfoTask.
     */
    Radio122558ShowTrackInfoTask(Radio122558 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }
}
