/*
 * Relays a remote lookup for one audio item back to the radio: resolved info goes to
 * showTrackInfo, and some failures store the response.
 */
package com.mivorio.dev531981.app502656;

final class Radio122558ResultListener implements RemoteInfoTask.DownloadListener2 {

    @Override
    public final void onResolved(StreamInfo track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response body; any other error is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml=response;
        }
    }

    private final Radio122558 radio;
    private final AudioItem item;

    /**
     * Creates a new Radio122558ResultListener.
     */
    Radio122558ResultListener(Radio122558 radio, AudioItem item) {
        this.radio=radio;
        this.item=item;
    }
}
