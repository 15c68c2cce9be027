/*
 * Forwards one remote stream lookup to the Radio192394 activity: a resolved StreamInfo goes to
 * showTrackInfo together with the bound item, and an error may keep the rejected HTML in
 * lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Bound to one item, which is passed along with each stream result.
 */
final class Radio192394TrackResolveListener implements RemoteInfoTask.DownloadListener2 {

  final Radio192394 radio;

  Radio192394TrackResolveListener(Radio192394 outer, AudioItem itm) {
    super();
    radio = outer;
    item = itm;
  }

  final com.mivorio.dev531981.app502656.AudioItem item;

  @Override
  public final void onResolved(StreamInfo stream) {
    // Passes the item given at construction, so the result is shown for the item that started this
    // lookup.
    radio.showTrackInfo(item, stream);
  }

  @Override
  public final void onError(String rejectedHTML, int reason) {
    // Only reasons -3 and -1 keep the HTML. Any other reason leaves lastBadHtml unchanged.
    if(reason == -3 || reason == -1) {
      radio.lastBadHtml = rejectedHTML;
    }
  }
}
