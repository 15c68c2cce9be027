/*
 * Connects RemoteInfoTask and Radio192405 for a single request. The item captured at construction
 * is paired with whatever StreamInfo arrives in onResolved, and onError filters by code before it
 * touches the shared lastBadHtml field.
 */
package com.mivorio.dev531981.app502656;

/**
 * Callback for resolving one AudioItem. It passes the resolved track back to the activity along
 * with the item.
 */
final class Radio192405TrackResolveListener
        implements RemoteInfoTask.DownloadListener2
{
    final Radio192405 activity;
    final AudioItem item;
    
    Radio192405TrackResolveListener(Radio192405 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo resolvedTrack)
    {
        // showTrackInfo receives the stored item, not anything taken from the StreamInfo.
        this.activity.showTrackInfo(this.item, resolvedTrack);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only the codes -3 and -1 keep their message
        if ((code != -3) && (code != -1)) {
            return;
        }
        // Overwrites any earlier message, so only the latest kept one remains.
        this.activity.lastBadHtml = message;
    }
}
