/*
 * Passes the stream info resolved for one audio item on to the radio screen, and stores the
 * returned page text on it for error codes -3 and -1.
 */
package com.mivorio.dev531981.app502656;

final class AudioLoadListener
  implements RemoteInfoTask.DownloadListener2
{
  final Radio192393 radio;
  final AudioItem item;

  AudioLoadListener(Radio192393 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
