/*
 * Passes a resolved StreamInfo straight to showTrackInfoDialog on Radio192391, for the item given
 * at construction. On failure it only records some error messages.
 */
package com.mivorio.dev531981.app502656;

/**
 * Resolves stream info for an item and opens the track info dialog with it.
 */
final class Radio192391TrackResolveListener
  implements RemoteInfoTask.DownloadListener2
{
  final Radio192391 radio;
  final AudioItem item;

  Radio192391TrackResolveListener(Radio192391 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamInfo streamInfo)
  {
    // The resolved StreamInfo is forwarded unchanged, together with the stored item.
    this.radio.showTrackInfoDialog(this.item, streamInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Every other error is dropped without
    // notice.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = message;
  }
}
