/*
 * A plain holder of a stream server's figures. Every field starts at 0 or "", which is also what
 * empty() returns.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * The stats of a live stream's server, as its stats page gives them (see MetadataFetchTask).
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero when the server has a source on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * The title is package-private, so only classes in this package can set it; getStreamTitle
     * reads it.
     */
    String streamTitle = "";

    /** The one "no stats" instance; screens compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
