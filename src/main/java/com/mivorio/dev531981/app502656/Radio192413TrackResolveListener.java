/*
 * Routes one item's stream lookup back to radio: a result goes to showTrackInfo with item, while
 * an error can only update lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for resolving one item's stream. Error text is kept in lastBadHtml only for statuses -3
 * and -1.
 */
final class Radio192413TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final AudioItem item;
    final Radio192413 radio;

    Radio192413TrackResolveListener(Radio192413 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String text, int status) {
        // For example, status -2 matches neither code, so lastBadHtml keeps its earlier value.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = text;
        }
    }
}
