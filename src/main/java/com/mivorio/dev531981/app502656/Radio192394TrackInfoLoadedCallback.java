/*
 * Receives a finished track-info lookup for one AudioItem and turns it into dialog 2 on the
 * Radio192394 activity. The item supplies title and description, and the lookup result supplies
 * artist, album and year. The activity's static helpers resetTrackInfo, refreshTrackInfoViews and
 * prepareTrackInfoDialog run around the field writes in a fixed order.
 */
package com.mivorio.dev531981.app502656;

final class Radio192394TrackInfoLoadedCallback implements TrackInfoCallback {
  Radio192394TrackInfoLoadedCallback(Radio192394 outer, AudioItem itm) {
    super();
    radio = outer;
    item = itm;
  }

  final Radio192394 radio;

  /**
   * A null trackInfo blanks artist, album and year so no values from an earlier item remain.
   * Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    radio.removeDialog(3);
    // Runs before any field below is written, so nothing it resets can overwrite this item's
    // values.
    Radio192394.resetTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Always cleared on this path, whatever the lookup returned.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192394.refreshTrackInfoViews(radio);

    radio.showingTrackInfo = true;
    Radio192394.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }

  final com.mivorio.dev531981.app502656.AudioItem item;
}
