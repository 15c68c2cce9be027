/*
 * Listener for one item's stream lookup: a result is passed to radio.showTrackInfo with item,
 * while an error at most sets lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192415RemoteTrackCallback implements RemoteInfoTask.DownloadListener2 {
    final Radio192415 radio;
    final AudioItem item;

    Radio192415RemoteTrackCallback(Radio192415 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response body in lastBadHtml; other codes are ignored.
        switch (code) {
        case -3: 
        // -3 falls through to the same assignment as -1.
        case -1: 
            this.radio.lastBadHtml = response;
        }
    }
}
