package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Receives the tags AssetInfoTask or RemoteInfoTask read from a track's file.
 */
public interface TrackInfoListener {
    /**
     * Called on the main thread when the read has finished.
     * @param info the tags, or null when the file has none or couldn't be read
     */
    void onTrackInfoReceived(TrackInfo info);
}
