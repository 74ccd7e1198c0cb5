/*
 * Declares what can be read and changed in the download cache for each URI: its CacheItem, status,
 * position, file path, temporary path and cached flag. It also gives the cache folder and a fresh
 * path inside it for each new file. A single StatusListener, set through setListener, is told
 * about each status change.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * The cache's record of downloaded tracks, kept by URI. AudioCacheMap holds the records and
 * AudioCacheService answers these calls on the map it has loaded.
 */
public interface PlaylistLoader {

    /**
     * Told of every status change, with the URI whose status changed.
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }

    CacheItem getItem(String from);

    /**
     * The folder the cached files are kept in.
     */
    String getDirectory();

    /**
     * A null listener stops the reports.
     */
    void setListener(StatusListener listener);

    void setPosition(String from, int position);

    /**
     * Takes a position and a status for one URI in a single call.
     */
    void setPosition(String from, int position, CacheItem.Status status);

    /**
     * Adds the URI when it is not held yet.
     */
    void setStatus(String from, CacheItem.Status status);

    void setPath(String from, String to);

    void setCached(String from, boolean value);

    boolean contains(String path);

    boolean isCached(String path);

    CacheItem.Status getStatus(String path);

    String getPath(String path);

    String getTempPath(String path);

    /**
     * A new file path under getDirectory() for the URI, different on every call.
     */
    String createPath(String path);
}
