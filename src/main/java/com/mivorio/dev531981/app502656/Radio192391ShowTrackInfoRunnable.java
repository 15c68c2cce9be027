/*
 * Runs on Radio192391 to dismiss dialog 3 and then, through its static helpers, reset and prepare
 * the track info state. It fills that state from the AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Radio192391ShowTrackInfoRunnable
  implements Runnable
{
  final Radio192391 radio;
  final AudioItem item;

  Radio192391ShowTrackInfoRunnable(Radio192391 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio192391.clearTrackInfoState(this.radio);
    // Prepared before the fields are assigned, whereas the loaded callback prepares only after
    // refreshing the views.
    Radio192391.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192391.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
