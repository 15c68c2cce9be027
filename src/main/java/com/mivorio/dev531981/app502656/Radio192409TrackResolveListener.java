/*
 * Routes a stream resolution for curItem back to radio: success goes to showTrackInfo, while
 * failure at most stores the error text.
 */
package com.mivorio.dev531981.app502656;

/**
 * Passes the resolved stream info for curItem to showTrackInfo.
 */
final class Radio192409TrackResolveListener implements RemoteInfoTask.DownloadListener2 {

    // Fields
    final Radio192409 radio;
    /**
     * Passed with the result so showTrackInfo knows which item the stream info belongs to.
     */
    final AudioItem curItem;

    // Constructors
    Radio192409TrackResolveListener(Radio192409 activity, AudioItem audioItem) {
        this.radio = activity;
        this.curItem = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        this.radio.showTrackInfo(curItem, streamInfo);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only error codes -3 and -1 keep s in lastBadHtml; other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = s;
        }
    }
}
