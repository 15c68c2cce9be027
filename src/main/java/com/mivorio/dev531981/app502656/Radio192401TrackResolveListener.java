/*
 * Holds one AudioItem so a RemoteInfoTask result can be tied back to it. onResolved forwards the
 * item and the StreamInfo to Radio192401.showTrackInfo, and onError only writes the shared
 * lastBadHtml field.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for resolving stream info for one audio item on the given radio screen.
 */
final class Radio192401TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192401 radio;
    final AudioItem item;

    Radio192401TrackResolveListener(Radio192401 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo) {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // dropped.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
