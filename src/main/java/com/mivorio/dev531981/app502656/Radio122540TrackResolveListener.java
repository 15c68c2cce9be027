/*
 * Passes a remote stream lookup for one AudioItem back to the activity. onResolved gives the
 * StreamInfo and the stored item to showTrackInfo. onError changes nothing on screen and can only
 * record the returned text.
 */
package com.mivorio.dev531981.app502656;

    final class Radio122540TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
        final Radio122540 radio;
        final AudioItem item;

        Radio122540TrackResolveListener(Radio122540 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onResolved(StreamInfo streamInfo) {
            this.radio.showTrackInfo(this.item, streamInfo);
        }

        @Override
        public final void onError(String str, int i) {
            // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is
            // dropped with no effect.
            if (i == -3 || i == -1) {
                this.radio.lastBadHtml = str;
            }
        }
    }
