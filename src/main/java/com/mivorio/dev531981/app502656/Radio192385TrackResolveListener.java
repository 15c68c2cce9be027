/*
 * Links a remote stream lookup back to Radio192385 for one item: onResolved hands the result and
 * the bound item to showTrackInfo, and onError may keep the failure text in lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192385TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192385 activity;
    final AudioItem item;

    Radio192385TrackResolveListener(Radio192385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errno) {
        // Only error codes -3 and -1 keep the returned page in lastBadHtml. Any other code leaves
        // it unchanged.
        if (errno == -3 || errno == -1) {
            activity.lastBadHtml = html;
        }
    }
}
