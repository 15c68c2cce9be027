/*
 * Listener for one item's remote lookup. Success passes the item and the resolved StreamInfo to
 * the activity's showTrackInfo, and an error can only change its lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192379TrackResolveListener
  implements RemoteInfoTask.DownloadListener2
{
  final Radio192379 activity;
  final AudioItem item;

  Radio192379TrackResolveListener(Radio192379 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void onResolved(StreamInfo streamInfo)
  {
    activity.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response in lastBadHtml; other errors are ignored.
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = response;
  }
}
