/*
 * Hands the outcome of a RemoteInfoTask for one item to the owning Radio192419.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for one item's stream lookup.
 */
final class Radio192419TrackResolveListener implements RemoteInfoTask.DownloadListener2
{
    final Radio192419 radio;
    final AudioItem item;
    
    Radio192419TrackResolveListener(final Radio192419 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        // Also reached with null after onError, since RemoteInfoTask calls onResolved after every
        // run that was not cancelled. showTrackInfo must accept a null stream.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code leaves
        // it unchanged.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
