/*
 * Shows info for one item on Radio122562 without any lookup result. The working dialog is removed,
 * the activity's static helpers run, and dialog 2 opens with only the title and description.
 */
package com.mivorio.dev531981.app502656;

final class Radio122562ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Radio122562 radio;

  Radio122562ShowTrackInfoRunnable(Radio122562 activity, AudioItem audioItem) {
    this.radio = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio122562.clearTrackInfoState(this.radio);
    Radio122562.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio122562.refreshTrackInfoViews(this.radio);
    this.radio.trackInfoShowing = true;
    this.radio.showDialog(2);
  }
}
