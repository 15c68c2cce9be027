/*
 * Hands one item's stream lookup result back to owner.showTrackInfo, and on failure may store the
 * error text in lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for a stream info lookup - shows the result for the audio item,
 * and keeps the response body when the lookup reports status -3 or -1.
 */
final class Radio192417TrackResolveListener 
  implements RemoteInfoTask.DownloadListener2
{
  final Radio192417 owner;
  final AudioItem item;
  
  Radio192417TrackResolveListener(Radio192417 parent, AudioItem audio) {
    this.owner = parent;
    this.item = audio;
  }
  
  @Override
  public final void onResolved(StreamInfo streamRef)
  {
    // item travels with the result so owner shows it for the item this listener was made for.
    owner.showTrackInfo(item, streamRef);
  }

  @Override
  public final void onError(String responseBody, int statusCode) {
    // Only status codes -3 and -1 keep the response body. Every other code is ignored.
    if (statusCode == -3 || statusCode == -1) {
      owner.lastBadHtml = responseBody;
    }
  }
}
