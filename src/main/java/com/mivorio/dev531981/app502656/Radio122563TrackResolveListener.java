/*
 * Listener for a RemoteInfoTask download. A resolved StreamInfo is passed with the stored item to
 * radio.showTrackInfo, while an error shows nothing and at most records the HTML.
 */
package com.mivorio.dev531981.app502656;

final class Radio122563TrackResolveListener implements RemoteInfoTask.DownloadListener2
{
    final Radio122563 radio;
    final AudioItem item;

    Radio122563TrackResolveListener(Radio122563 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
        // ignored.
        if (code == -3 || code == -1)
        {
            // Overwrites any HTML kept from an earlier error.
            radio.lastBadHtml = html;
        }
    }
}
