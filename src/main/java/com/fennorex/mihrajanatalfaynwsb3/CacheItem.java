/*
 * Holds one URI's cache state as plain package-visible fields that callers read and set directly.
 * A new item starts uncached, with status NONE, empty paths and position 0.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * What the cache knows about one URI: whether its file is cached, its download or playback status,
 * where the file is kept and where it is written while downloading, and the playback position.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED,
        STREAMING
    }

    boolean cached;
    Status status = Status.NONE;
    String path = "";
    String tempPath = "";
    int position;

    /**
     * An item for a URI the cache does not hold. A new one each time, so a caller cannot change
     * the answer for others.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
