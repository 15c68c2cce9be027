/*
 * Opens the track-info dialog for an item with only its title and description, clearing artist,
 * album, year and the shoutcast field.
 */
package com.mivorio.dev531981.app502656;

final class ResetTrackRunnable
  implements Runnable
{
  final Radio192393 radio;
  final AudioItem item;

  ResetTrackRunnable(Radio192393 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio192393.resetTrackInfo(this.radio);
    // Runs before the fields below are filled and before showingTrackInfo is set, the reverse of
    // PlaylistInfoHandler's order.
    Radio192393.updateTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192393.updateTrackInfoDisplay(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
