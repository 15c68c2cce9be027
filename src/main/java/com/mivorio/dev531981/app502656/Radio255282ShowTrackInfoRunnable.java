/*
 * Opens dialog 2 on the owning Radio255282 for one item without waiting for a lookup. Unlike the
 * loaded callback, it prepares the dialog before setting any field, and it leaves artist, album,
 * year and shoutcast empty.
 */
package com.mivorio.dev531981.app502656;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Radio255282ShowTrackInfoRunnable
  implements Runnable
{
  final Radio255282 radio;
  final AudioItem item;

  Radio255282ShowTrackInfoRunnable(Radio255282 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // clearTrackInfo runs right after dialog 3 closes, in the same order as in the loaded
    // callback.
    this.radio.clearTrackInfo();
    // The old dialog is dismissed before the fields change, and they are refreshed before
    // showDialog.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
