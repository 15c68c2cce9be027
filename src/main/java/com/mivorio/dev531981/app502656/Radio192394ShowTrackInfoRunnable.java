/*
 * Opens dialog 2 on Radio192394 with track info taken only from the AudioItem. Dialog 3 is
 * removed, the state is reset and prepared, artist, album, year and shoutcast are blanked, and the
 * views are refreshed.
 */
package com.mivorio.dev531981.app502656;

final class Radio192394ShowTrackInfoRunnable implements Runnable {
  Radio192394ShowTrackInfoRunnable(Radio192394 outer, AudioItem itm) {
    super();
    radio = outer;
    item = itm;
  }

  final Radio192394 radio;

  @Override
  public final void run() {

    radio.removeDialog(3);
    Radio192394.resetTrackInfo(radio);
    Radio192394.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192394.refreshTrackInfoViews(radio);

    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final com.mivorio.dev531981.app502656.AudioItem item;
}
