/*
 * Listener for one item's remote lookup. Success passes the item and the resolved StreamInfo to
 * the radio's showTrackInfo; an error can only change the radio's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio122570TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122570 radio;
    final AudioItem item;

    Radio122570TrackResolveListener(Radio122570 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned html. Any other failure leaves lastBadHtml
        // unchanged.
        if(reason == -3 || reason == -1) {
            radio.lastBadHtml = html;
        }
    }

}
