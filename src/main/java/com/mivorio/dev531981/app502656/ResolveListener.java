/*
 * Forwards resolved stream info for one audio item to its owner, and on error codes -3 or -1 keeps
 * the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class ResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192377 owner;
    final AudioItem item;

    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String html, final int what) {
        if (what == -3 || what == -1)
            owner.lastBadHtml = html;
    }

    ResolveListener(Radio192377 radio192377, AudioItem audioItem) {
        owner = radio192377;
        item = audioItem;
    }
}
