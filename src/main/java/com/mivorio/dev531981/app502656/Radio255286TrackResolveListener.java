/*
 * Keeps the item so the stream status is shown for the item it was requested for. Both go to
 * showTrackInfo on the owning Radio255286.
 */
package com.mivorio.dev531981.app502656;

/**
 * Receives the result of resolving a stream for one item of the Radio255286 activity.
 */
final class Radio255286TrackResolveListener implements RemoteInfoTask.DownloadListener2
{
    final Radio255286 radio;
    final AudioItem item;

    Radio255286TrackResolveListener(final Radio255286 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        // Also called with null right after onError when the lookup failed.
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String errorMessage, final int n) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = errorMessage;
        }
    }
}
