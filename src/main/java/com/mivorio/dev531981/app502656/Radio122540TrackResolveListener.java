package com.mivorio.dev531981.app502656;

    final class Radio122540TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
        final Radio122540 this$0;
        final AudioItem var$item;

        Radio122540TrackResolveListener(Radio122540 radio, AudioItem audioItem) {
            this.this$0 = radio;
            this.var$item = audioItem;
        }

        @Override
        public final void onResolved(StreamInfo streamInfo) {
            this.this$0.showTrackInfo(this.var$item, streamInfo);
        }

        @Override
        public final void onError(String str, int i) {
            // Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is
            // dropped with no effect.
            if (i == -3 || i == -1) {
                this.this$0.lastBadHtml = str;
            }
        }
    }
