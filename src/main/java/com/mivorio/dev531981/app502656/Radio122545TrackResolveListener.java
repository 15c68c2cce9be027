/*
 * Relays a remote lookup for one AudioItem back to the activity. A resolved StreamInfo goes to
 * showTrackInfo with the stored item. An error changes nothing on screen and at most keeps the
 * returned HTML.
 */
package com.mivorio.dev531981.app502656;

final class Radio122545TrackResolveListener implements RemoteInfoTask.DownloadListener2
{
/**
 * Keeps the activity and the item so the resolved stream is shown for this item.
 */
Radio122545TrackResolveListener(final com.mivorio.dev531981.app502656.Radio122545 owner, final AudioItem audioItem)
{
radio = owner;
item = audioItem;
}

@Override
public final void onResolved(StreamInfo info)
{
radio.showTrackInfo(item, info);
}

@Override
public final void onError(String html, int error)
{
// Only errors -3 and -1 keep the returned HTML. Other errors are dropped without notice.
boolean badHtml = error == -3 || error == -1;
if (badHtml) {
radio.lastBadHtml = html;
}
}

final AudioItem item;
final com.mivorio.dev531981.app502656.Radio122545 radio;
}
