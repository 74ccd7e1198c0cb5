/*
 * Background task that reads the tags of a bundled audio file. load() points a
 * MediaMetadataRetriever at the asset's byte range, turns the result into a TrackInfo through
 * TrackInfo.read, and releases the retriever and closes the descriptor in every outcome.
 * onPostExecute hands the TrackInfo, or null when reading failed, to the listener given at
 * construction.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track from its asset file descriptor (the asset must be stored
 * uncompressed), and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor belongs to the whole package file, so the track is addressed by its
            // start offset and length within it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to read from it
            }
            try {
                afd.close();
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
