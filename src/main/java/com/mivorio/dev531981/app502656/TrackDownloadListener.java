/*
 * Passes a resolved stream for one item back to its Radio192388 screen through showTrackInfo, and
 * records the URL of some failures on that screen.
 */
package com.mivorio.dev531981.app502656;

//  Receives the result of resolving an audio item's stream.
final class TrackDownloadListener implements RemoteInfoTask.DownloadListener2 {

    TrackDownloadListener(Radio192388 outerInstance, AudioItem item) {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    /**
     * Both are set once in the constructor; item is handed back unchanged with each resolved
     * StreamInfo.
     */
    final Radio192388 outerInstance;
    final AudioItem item;

    @Override
    public final void onResolved(StreamInfo info) {
        outerInstance.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errno) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl; other failures leave it
        // unchanged.
        if (errno == -3 || errno == -1)
            outerInstance.lastFailedUrl = url;
    }
}
