/*
 * Listener for one item's stream lookup: a result is handed to outer.showTrackInfo with item,
 * while an error at most updates lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192412TrackResolveListener
        implements RemoteInfoTask.DownloadListener2
{
    final Radio192412 outer;
    final AudioItem item;

    Radio192412TrackResolveListener(Radio192412 radio192412, AudioItem audioItem)
    {
        outer = radio192412;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo)
    {
        // Passes item so the result is shown for the item this listener was made for.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
