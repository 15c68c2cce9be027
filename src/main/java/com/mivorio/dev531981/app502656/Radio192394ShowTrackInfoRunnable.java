package com.mivorio.dev531981.app502656;

final class Radio192394ShowTrackInfoRunnable implements Runnable {
  Radio192394ShowTrackInfoRunnable(Radio192394 outer, AudioItem itm) {
    super();
    this$0 = outer;
    item = itm;
  }

  final Radio192394 this$0;

  @Override
  public final void run() {

    this$0.removeDialog(3);
    Radio192394.resetTrackInfo(this$0);
    Radio192394.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio192394.refreshTrackInfoViews(this$0);

    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final com.mivorio.dev531981.app502656.AudioItem item;
}
