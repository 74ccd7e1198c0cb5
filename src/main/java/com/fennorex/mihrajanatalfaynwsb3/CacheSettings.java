/*
 * Static switches read by the download cache. One asks the platform whether external storage is
 * mounted. The other two return fixed constants, so callers' branches on them always go the same
 * way.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Environment;

/**
 * The download cache's settings. The app has no settings screen for them, so caching is always on
 * and queued tracks are not downloaded by the screens' refresh passes.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cached files are kept on external storage, which must be mounted and writable.
     */
    static boolean isStorageAvailable() {
        // Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only, which reports
        // MEDIA_MOUNTED_READ_ONLY, returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * While false, the screens clear every cached flag.
     */
    static boolean isCachingEnabled() {
        return true;
    }

    /**
     * A QUEUED item is also one that download() has just handed to FileDownloader, so a refresh
     * pass that downloaded queued items again would start a second download of the same track.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
