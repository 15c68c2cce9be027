/*
 * Connects a RemoteInfoTask for one item with the owning Radio255282. It holds both, so the result
 * reaches the screen together with the item it was asked for.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for stream info about one item; results go to the owning Radio255282.
 */
final class Radio255282TrackResolveListener
  implements RemoteInfoTask.DownloadListener2
{
  final Radio255282 radio;
  final AudioItem item;

  Radio255282TrackResolveListener(Radio255282 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamInfo streaminfo)
  {
    // Reached with null as well, right after onError, when the lookup failed.
    this.radio.showTrackInfo(this.item, streaminfo);
  }

  @Override
  public final void onError(String html, int statusCode)
  {
    // Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
    if ((statusCode == -3) || (statusCode == -1))
    {
      this.radio.lastBadHtml = html;
    }
  }
}
