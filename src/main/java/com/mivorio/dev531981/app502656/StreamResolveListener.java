package com.mivorio.dev531981.app502656;

/**
 * Passes the stream information loaded for an item on to the owning activity.
 */
final class StreamResolveListener implements
        RemoteInfoTask.DownloadListener2
{
    final Radio122543 owner;
    final AudioItem item;
    /**
     * Constructor
     *
     * @param owner The containing object
     * @param item The AudioItem the information is loaded for
     */
    StreamResolveListener(Radio122543 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResolved(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String loadedText, int errorCode) {
        // Only error codes -3 and -1 keep the loaded text on the owner. All other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = loadedText;
        }
    }
}
