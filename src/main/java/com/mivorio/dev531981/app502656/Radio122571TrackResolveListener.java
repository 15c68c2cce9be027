/*
 * Listener for one item's remote lookup. A resolved StreamInfo goes, together with the item, to
 * the owner's showTrackInfo. On error, the int compared against -3 and -1 decides whether the HTML
 * is stored in lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows the resolved stream info for item on the owner and keeps the HTML from certain errors.
 */
final class Radio122571TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122571 owner;
    final AudioItem item;

    Radio122571TrackResolveListener(Radio122571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int position) {
        // Only positions -3 and -1 store the HTML on the owner. Other error positions are ignored.
        if (position == -3 || position == -1) {
            owner.lastBadHtml = html;
        }
    }
}
