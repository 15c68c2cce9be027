/*
 * Relays a remote lookup for one AudioItem to the activity. onResolved passes the StreamInfo with
 * the stored item to showTrackInfo, and onError changes nothing on screen.
 */
package com.mivorio.dev531981.app502656;

final class Radio122541TrackResolveListener implements RemoteInfoTask.DownloadListener2
{
    final Radio122541 outer;
    final AudioItem track;
    
    Radio122541TrackResolveListener(Radio122541 arg0, AudioItem audioitem)
    {
        outer = arg0;
        track = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo)
    {
        outer.showTrackInfo(track, streaminfo);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
