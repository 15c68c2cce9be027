/*
 * Immutable holder for the figures RemoteInfoTask parses from a status page. Its constructor is
 * package-private, so instances come from the parser or from the shared empty value.
 */
package com.mivorio.dev531981.app502656;

/**
 * A live stream's status as its Shoutcast server reports it on its status page (7.html), read by
 * {@link RemoteInfoTask}. A status other than 0 means the stream is on air.
 */
public class StreamInfo {
    /**
     * All zeros with an empty title. Its status of 0 also marks it as not on air.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the field order, not the page order; RemoteInfoTask does the remapping.
     */
    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
               int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Stored as given. RemoteInfoTask always passes the last split piece, which split never
        // makes null.
        this.songTitle = songTitle;
    }

    /**
     * The shared value for "no status": screens show it when they skip or fail a lookup, and test
     * for it by identity, so only this instance counts as empty.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song on air; an empty string when the server names none, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
