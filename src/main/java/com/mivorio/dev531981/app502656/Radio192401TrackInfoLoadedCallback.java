/*
 * Receives fetched TrackInfo for one AudioItem and shows it on Radio192401. Title and description
 * come from the item, artist, album and year come from the result, and the Shoutcast field is
 * always blank.
 */
package com.mivorio.dev531981.app502656;

final class Radio192401TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio192401 radio;
    final AudioItem item;

    Radio192401TrackInfoLoadedCallback(Radio192401 radio1,AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blank so no earlier
        // track's values remain.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
