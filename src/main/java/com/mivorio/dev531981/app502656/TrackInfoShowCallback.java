/*
 * Fills the activity's track-info fields for one AudioItem once the lookup finishes, then
 * refreshes the views and shows the dialog. Title and description come from the item; the other
 * fields come from the result.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoShowCallback implements TrackInfoCallback {
  final AudioItem item;
  final Radio122562 radio;

  TrackInfoShowCallback(Radio122562 activity, AudioItem audioItem) {
    this.radio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    Radio122562.clearTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Fields are set before the refresh and the dialog setup so that both read the new values.
    Radio122562.refreshTrackInfoViews(this.radio);
    this.radio.trackInfoShowing = true;
    Radio122562.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
