/*
 * Holds the per-track state that the cache and the screens share: a CacheState, a cached flag and
 * a file name. All fields are public and written in place, and nothing here ties cached, fileName
 * and state to one another.
 */
package com.mivorio.dev531981.app502656;

/**
 * One record of the audio cache, keyed by the track's uri: its download or playback state, whether
 * its file is recorded as cached, and the name of that file.
 */
public class CacheItem {
    /**
     * AudioCacheService moves a record through QUEUED, DOWNLOADING and DOWNLOADED (or CANCELLED,
     * ERROR), READY when it was cached already. The screens mark the playing track STREAMING,
     * PLAYING or PAUSED, and STOPPED again when another track plays. The name is broadcast.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * NONE is what empty() hands back for a uri the cache does not hold.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Starts false. It is set apart from fileName, so one can change without the other.
     */
    public boolean cached;
    /** Name of the cached file, null or empty while there is none. */
    public String fileName;

    /** A record with no state and no file, for a uri the cache does not hold. */
    public static CacheItem empty() {
        // Returns a new instance on every call, so a caller can change it without affecting other
        // records.
        return new CacheItem();
    }
}
