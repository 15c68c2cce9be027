/*
 * Callback that receives looked-up track info for one item, copies it into the radio's track-info
 * fields along with the item's title and description, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev531981.app502656;

final class Radio122558TrackInfoListener implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle=item.title;
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // left from an earlier item.
        if (info != null) {
            radio.trackInfoArtist=info.artist;
            radio.trackInfoAlbum=info.album;
            radio.trackInfoYear=info.year;
        } else {
            radio.trackInfoArtist="";
            radio.trackInfoAlbum="";
            radio.trackInfoYear="";
        }
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription=item.description;
        radio.showingTrackInfo=true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }

    private final Radio122558 radio;
    private final AudioItem item;

    /**
     * Creates a new Radio122558TrackInfoListener.
     */
    Radio122558TrackInfoListener(Radio122558 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }
}
