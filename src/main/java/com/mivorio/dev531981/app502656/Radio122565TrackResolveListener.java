/*
 * Listener for a remote stream lookup on one captured item. A success hands the item and the
 * resolved StreamInfo to the radio's showTrackInfo. A failure can only update the radio's
 * lastBadHtml, and only for two error codes.
 */
package com.mivorio.dev531981.app502656;

final class Radio122565TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122565 radio;
    final AudioItem trackItem;
    
    Radio122565TrackResolveListener(final Radio122565 radio, final AudioItem trackItem) {
        this.radio = radio;
        this.trackItem = trackItem;
    }
    
    @Override
    public final void onResolved(final StreamInfo resolvedTrack) {
        this.radio.showTrackInfo(this.trackItem, resolvedTrack);
    }
    
    @Override
    public final void onError(final String content, final int errorCode) {
        // Only error codes -3 and -1 keep the returned content in lastBadHtml. All other errors
        // are dropped here.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = content;
        }
    }
}
