/*
 * Forwards a resolved StreamInfo for one AudioItem to showTrackInfo on Radio122568.
 */
package com.mivorio.dev531981.app502656;

final class RadioTrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122568 radio;
    final AudioItem item;

    RadioTrackResolveListener(Radio122568 current, AudioItem file) {
        this.radio = current;
        this.item = file;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String str, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = str;
        }
    }
}
