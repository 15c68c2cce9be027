package com.mivorio.dev531981.app502656;

final class Radio122565TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio122565 this$0;
    final AudioItem val$trackItem;
    
    Radio122565TrackResolveListener(final Radio122565 radio, final AudioItem val$trackItem) {
        this.this$0 = radio;
        this.val$trackItem = val$trackItem;
    }
    
    @Override
    public final void onResolved(final StreamInfo resolvedTrack) {
        this.this$0.showTrackInfo(this.val$trackItem, resolvedTrack);
    }
    
    @Override
    public final void onError(final String content, final int errorCode) {
        // Only error codes -3 and -1 keep the returned content in lastBadHtml. All other errors
        // are dropped here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = content;
        }
    }
}
