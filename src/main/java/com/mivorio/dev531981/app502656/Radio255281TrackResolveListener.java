/*
 * Forwards a RemoteInfoTask result for one item to the owning Radio255281.
 */
package com.mivorio.dev531981.app502656;

final class Radio255281TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio255281 outer;
    final AudioItem item;

    Radio255281TrackResolveListener(Radio255281 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        // streamInfo is null when the lookup failed, since RemoteInfoTask calls onError and then
        // this method with null.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int cause) {
        // Only causes -3 and -1 keep the returned html. Other errors leave lastBadHtml unchanged.
        if (cause == -3 || cause == -1) {
            outer.lastBadHtml = html;
        }
    }
}
