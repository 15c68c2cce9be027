/*
 * Connects one remote stream lookup to a Radio192398 activity. A resolved result is passed with
 * the bound item to onTrackInfoLoaded, and a failure may record the returned text in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Listener for remote info about one item. On success it shows that item's track info.
 */
final class Radio192398TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
    final Radio192398 owner;
    final AudioItem item;

    Radio192398TrackResolveListener(Radio192398 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev531981.app502656.RemoteInfoTask.DownloadListener2
    public final void onResolved(StreamInfo streamInfo) {
        // The item is the one bound at construction, so the result is shown for the item that
        // started the lookup.
        this.owner.onTrackInfoLoaded(this.item, streamInfo);
    }

    @Override // com.mivorio.dev531981.app502656.RemoteInfoTask.DownloadListener2
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store s in lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
