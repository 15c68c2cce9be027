/*
 * Binds one AudioItem to a RemoteInfoTask request for Radio192403, so the result is shown against
 * the item that started it. onResolved calls showTrackInfo with both, and onError may overwrite
 * the activity's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Passes a resolved track on for display. Of the errors, only codes -3 and -1 keep their text in
 * lastBadHtml; others are ignored.
 */
final class Radio192403TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192403 radio;
    final AudioItem item;

    Radio192403TrackResolveListener(final Radio192403 radio192403, final AudioItem item) {
        radio = radio192403;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo resolvedTrack) {
        radio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String text, int n) {
        if (n == -3 || n == -1) {
            radio.lastBadHtml = text;
        }
    }
}
