/*
 * Reads a remote track's tags on an AsyncTask worker thread and passes them, or null, to the
 * listener given to the constructor.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) track from its uri.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra HTTP headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            // TrackInfo.read gives null when every tag is empty, so an untagged file and an
            // unreadable one both reach the listener as null.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
