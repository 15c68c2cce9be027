/*
 * Listener for one item's stream lookup: a result goes to outer.showTrackInfo together with item,
 * while an error at most updates lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192414TrackResolveListener implements RemoteInfoTask.DownloadListener2 {

    final Radio192414 outer;
    final AudioItem item;

    Radio192414TrackResolveListener(final Radio192414 radio192414, final AudioItem audioItem) {

        outer = radio192414;
        item = audioItem;
    }

    @Override
    public final void onResolved(final StreamInfo streamInfo) {

        // Passes the result on together with the item this request was made for.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {

        // Only codes -1 and -3 keep the HTML; all other codes are ignored.
        switch (errorCode) {
            case -1:
            // -1 falls through to here; as the last case it needs no break, but a case added below
            // would run this assignment unless a break is added first.
            case -3:
                outer.lastBadHtml = html;
        }
    }
}
