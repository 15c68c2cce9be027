/*
 * Forwards the outcome of a remote stream lookup to the Radio192382 activity it was built for.
 * onResolved passes the result, with the bound item, to showTrackInfo, and onError may leave the
 * failure text in the activity's lastBadHtml field.
 */
package com.mivorio.dev531981.app502656;

final class Radio192382TrackResolveListener
    implements RemoteInfoTask.DownloadListener2
{

    /**
     * Each listener is bound to one activity and one item, and onResolved shows track info for
     * that item.
     */
    final Radio192382 radio;

    final AudioItem item;

    Radio192382TrackResolveListener(Radio192382 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onResolved(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }
}
