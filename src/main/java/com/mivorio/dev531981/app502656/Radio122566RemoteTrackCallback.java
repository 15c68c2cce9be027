/*
 * Lookup listener for one captured item. On success, the owner's showTrackInfo receives the item
 * with the resolved StreamInfo. On error, only codes -3 and -1 change the owner's lastBadHtml; any
 * other code leaves it as it was.
 */
package com.mivorio.dev531981.app502656;

/**
 * Forwards stream info for the captured item to the owner, and records the error HTML only for two
 * error types.
 */
final class Radio122566RemoteTrackCallback implements RemoteInfoTask.DownloadListener2 {
    final Radio122566 owner;
    final AudioItem item;

    Radio122566RemoteTrackCallback(Radio122566 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only these error types keep the returned HTML
        if ((errorType == -3) || (errorType == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
