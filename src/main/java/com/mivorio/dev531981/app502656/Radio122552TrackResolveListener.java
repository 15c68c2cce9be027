/*
 * Passes one item's stream-info lookup result back to a Radio122552 screen. A resolved StreamInfo
 * goes to its showTrackInfo, and some failures set its lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio122552TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122552 outer;
    final AudioItem item;

    /**
     * Holds the screen and the item whose track is being resolved.
     */
    Radio122552TrackResolveListener(Radio122552 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo track) {
        // The item passed on is the one fixed at construction, not one read from the screen.
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int response) {
        // Only responses -3 and -1 keep the message in lastBadHtml. All other errors are ignored.
        if ((response == -3) || (response == -1)) {
            outer.lastBadHtml = message;
        }
    }
}
