/*
 * Passes the result of one track-info lookup to the Radio122562 activity. A resolved StreamInfo
 * goes to showTrackInfo; an error keeps the HTML only for codes -3 and -1.
 */
package com.mivorio.dev531981.app502656;

final class TrackInfoResolveListener implements RemoteInfoTask.DownloadListener2 {
  final AudioItem item;
  final Radio122562 radio;

  TrackInfoResolveListener(Radio122562 activity, AudioItem audioItem) {
    this.radio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResolved(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int httpStatus) {
    if (httpStatus == -3 || httpStatus == -1) {
      this.radio.lastBadHtml = html;
    }
  }
}
