/*
 * Holds one AudioItem so a RemoteInfoTask result reaches Radio192404 together with the item that
 * requested it. Success goes to onTrackInfoLoaded rather than showTrackInfo, and errors only
 * update the owner's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192404TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192404 owner;
    final AudioItem item;

    Radio192404TrackResolveListener(Radio192404 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        owner.onTrackInfoLoaded(this.item, streamInfo);
    }

    @Override
    public final void onError(final String bad_content, int code) {
        // Only codes -3 and -1 store the bad content on the owner. All other error codes are
        // ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = bad_content;
        }
    }
}
