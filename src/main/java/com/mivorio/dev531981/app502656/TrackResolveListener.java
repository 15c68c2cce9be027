/*
 * Passes a resolved StreamInfo with the stored AudioItem to radio.showTrackInfo; on error it only
 * keeps the HTML.
 */
package com.mivorio.dev531981.app502656;

final class TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122546 radio;
    final AudioItem item;

    TrackResolveListener(Radio122546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int parseState) {
        // Only parse states -3 and -1 keep the HTML in radio.lastHtml; other errors drop it.
        if (parseState == -3 || parseState == -1)
            radio.lastHtml = html;
    }
}
