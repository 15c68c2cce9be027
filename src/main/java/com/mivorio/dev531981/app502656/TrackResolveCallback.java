/*
 * Receives RemoteInfoTask results for one item. A resolved stream goes to the owner's
 * showTrackInfo, and on error the returned html is kept only for codes -3 and -1.
 */
package com.mivorio.dev531981.app502656;

final class TrackResolveCallback implements RemoteInfoTask.DownloadListener2 {
    final Radio192395 owner;
    final AudioItem item;

    TrackResolveCallback(final Radio192395 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public @Override final void onResolved(final StreamInfo outTrack) {
        owner.showTrackInfo(item, outTrack);
    }
    public @Override final void onError(String html, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
