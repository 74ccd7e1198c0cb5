/*
 * Holds four tag strings read in one pass from a MediaMetadataRetriever. tag reads each key, and
 * read never leaves a field null.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file. A tag the file lacks is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags from a retriever whose data source is set.
     * @return the tags, or null when the file has none of them
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        // When all four tags are empty no object is returned, so a null result means an untagged
        // file.
        boolean none = info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty()
            && info.genre.isEmpty();
        return none ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming makes a tag of only spaces count as missing, e.g. "  " becomes "".
        return value != null ? value.trim() : "";
    }
}
