/*
 * Invoked once with the tag lookup result for one item. It closes dialog 3 on Radio255282 and
 * clears old info. It then copies title and description from the item and artist, album and year
 * from the result, before refreshing and showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fills the track info fields for one item and shows the dialog once its info arrives.
 */
final class Radio255282TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio255282 radio;
  final AudioItem item;

  Radio255282TrackInfoLoadedCallback(Radio255282 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.radio.removeDialog(3);
    // Called before any field is written, so the values set below are the ones that remain.
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null result clears the artist, album and year to empty strings, so values from an earlier
    // track are not shown.
    if (trackinfo != null)
    {
      this.radio.trackInfoArtist = trackinfo.artist;
      this.radio.trackInfoAlbum = trackinfo.album;
      this.radio.trackInfoYear = trackinfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Blank on both branches; this callback never fills the shoutcast field.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoFields();
    // The fields are refreshed and the flag is set before showDialog, so the dialog opens with the
    // current values.
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
