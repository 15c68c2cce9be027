/*
 * Fills the Radio192391 track info fields when a TrackInfo arrives for one AudioItem, then
 * refreshes the views and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the callback argument, or are blanked when it is null.
 */
package com.mivorio.dev531981.app502656;

final class Radio192391TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio192391 radio;
  final AudioItem item;

  Radio192391TrackInfoLoadedCallback(Radio192391 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before the fields are rebuilt and dialog 2 is shown.
    this.radio.removeDialog(3);
    // The reset runs first, so state from any earlier track is cleared before the new values are
    // written.
    Radio192391.clearTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo blanks artist, album and year so no values from a previous track remain.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192391.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192391.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
