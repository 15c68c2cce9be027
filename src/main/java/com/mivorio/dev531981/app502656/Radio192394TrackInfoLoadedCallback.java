package com.mivorio.dev531981.app502656;

final class Radio192394TrackInfoLoadedCallback implements TrackInfoCallback {
  Radio192394TrackInfoLoadedCallback(Radio192394 outer, AudioItem itm) {
    super();
    this$0 = outer;
    item = itm;
  }

  final Radio192394 this$0;

  /**
   * A null trackInfo blanks artist, album and year so no values from an earlier item remain.
   * Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    this$0.removeDialog(3);
    Radio192394.resetTrackInfo(this$0);
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared on this path, whatever the lookup returned.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio192394.refreshTrackInfoViews(this$0);

    this$0.showingTrackInfo = true;
    Radio192394.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }

  final com.mivorio.dev531981.app502656.AudioItem item;
}
