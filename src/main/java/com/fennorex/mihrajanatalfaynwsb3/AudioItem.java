/*
 * Describes one playlist track by its uri, its display texts and a Type, and tells playback and
 * caching how to treat it: isAsset, isRemote and isCacheable each reduce to a check on type, and
 * matches decides whether two items name the same track. Every field goes into a Parcel in one
 * fixed order, and CREATOR reads them back in that same order.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A packaged track's uri is the name of an asset file under the
 * playlist's folder; a remote file's or a live stream's uri is its URL. Parcelable, so it can
 * travel as an intent extra.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The constant names are the values of the Audio1743NN_track_types
     * string-arrays and are stored in the playlist file.
     */
    public enum Type {
        /** An audio file packaged with the app as an asset */
        PACKAGED_FILE,
        /** An audio file at a URL, which may be downloaded into the cache */
        REMOTE_FILE,
        /** A live stream at a URL, with no end and no file to keep */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single instance handed out by every call to empty(); its fields are public and not final.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.PACKAGED_FILE);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    /**
     * album, artist and year stay null until they are assigned directly.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the uri points off the device (a remote file or a live stream), so it is worth
     * showing, e.g. in the share text.
     */
    public boolean isRemote() {
        // A null type also counts as remote, since only PACKAGED_FILE fails this test; isCacheable
        // and isAsset are false for a null type.
        return type != Type.PACKAGED_FILE;
    }

    /**
     * True when the track is a remote file that may be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * True when the uri names an asset file under the playlist's folder.
     */
    public boolean isAsset() {
        return type == Type.PACKAGED_FILE;
    }

    /**
     * True when the other item is the same track: the same uri, type and title. False for null.
     */
    public boolean matches(AudioItem other) {
        // album, artist, year and description are ignored, so an item whose description changed
        // still matches. Example: the same uri and title with type REMOTE_FILE on one side and
        // LIVE_STREAM on the other do not match.
        return other != null && equal(uri, other.uri) && type == other.type && equal(title, other.title);
    }

    /**
     * Null-safe matches: two nulls are the same track, a null and an item are not.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // A null type goes out as a null string and comes back as a null type.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Type.valueOf throws IllegalArgumentException for a name that is not one of the
            // constants.
            AudioItem item = new AudioItem(uri, title, description, type != null ? Type.valueOf(type) : null);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
