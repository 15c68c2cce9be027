package com.mivorio.dev531981.app502656;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link StreamInfoTask} read from a track's
 * file.
 */
public interface TrackInfoCallback {
    /**
     * Called on the thread that executed the task. The info is null when the file could not be
     * read; a file without tags gives empty fields.
     */
    void onTrackInfo(TrackInfo info);
}
