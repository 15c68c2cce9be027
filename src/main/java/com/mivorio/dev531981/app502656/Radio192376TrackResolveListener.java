/*
 * Each instance is bound to one owner and one item. A success passes both to showTrackInfo along
 * with the resolved StreamInfo, and a failure can only change the owner's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Receives the stream lookup result for one item of the owner.
 */
final class Radio192376TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    private final AudioItem item;
    private final Radio192376 owner;

    Radio192376TrackResolveListener(Radio192376 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorId) {
        // Only error ids -3 and -1 keep the returned html; other errors are ignored.
        if (errorId == -3 || errorId == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
