/*
 * Fills the radio screen's track-info fields from a fetched TrackInfo, or blanks them when none
 * arrives, then refreshes the display and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class PlaylistInfoHandler
  implements TrackInfoCallback
{
  final Radio192393 radio;
  final AudioItem item;

  PlaylistInfoHandler(Radio192393 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio192393.resetTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with title and description from the item and empty
    // artist, album and year.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192393.updateTrackInfoDisplay(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192393.updateTrackInfoState(this.radio);
    this.radio.showDialog(2);
  }
}
