/*
 * Forwards the outcome of a remote info lookup for one AudioItem to its Radio122569 screen.
 */
package com.mivorio.dev531981.app502656;

final class RemoteInfoListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122569 outer;
    final AudioItem item;
    RemoteInfoListener(final Radio122569 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResolved(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (status == -3 ||
                status == -1) {
            outer.lastBadHtml = message;
	    }
    }
}
