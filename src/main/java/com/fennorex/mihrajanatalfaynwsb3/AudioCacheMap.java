/*
 * Keeps per-URI cache state: whether the file is cached, its download status, its final and
 * temporary paths, and a playback position. Writers such as setPath, setStatus and setPosition
 * create an entry on first use through obtain, while readers report defaults for URIs they have
 * never seen and add nothing. The same fields move in two fixed orders, write/read for the cache
 * file and writeToParcel/CREATOR for intents, and each pair must stay in step field by field.
 * Status changes are pushed to a single StatusListener.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URI. It travels whole in intents (to AudioCacheSaver, back from
 * AudioCacheLoader), so it is Parcelable; the listener does not travel with it. The screens read
 * it from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

    /**
     * Shared and never written to: AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the track URI and touched only while this object's lock is held, apart from maps
     * that are still being built by read or CREATOR.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the entry for a URI, adding a fresh CacheItem when there is none. It takes no lock
     * itself: its callers are the synchronized methods, plus read and createFromParcel, which fill
     * a map that no other thread holds yet.
     */
    private CacheItem obtain(final String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String from) {
        final CacheItem item = items.get(from);
        // An unknown URI gets CacheItem.empty() and is not added, so contains stays false for it.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage, the one Context.getExternalCacheDir() names.
     */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fennorex.mihrajanatalfaynwsb3/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPosition(final String from, final int position) {
        obtain(from).position = position;
    }

    @Override
    public void setPosition(final String from, final int position, final CacheItem.Status status) {
        // Two separately locked steps, so another thread may see the new position before the new
        // status.
        setPosition(from, position);
        setStatus(from, status);
    }

    /**
     * The listener is told only when the status differs from the one held, outside the lock.
     */
    @Override
    public void setStatus(final String from, final CacheItem.Status status) {
        final StatusListener told;
        synchronized (this) {
            // obtain runs before the comparison, so an unchanged status still adds an entry for a
            // URI that was not yet held.
            final CacheItem item = obtain(from);
            if (item.status == status) {
                return;
            }
            item.status = status;
            // The listener is read inside the lock and called after the lock is released, so a
            // listener that calls back into this map does not run while the lock is held.
            told = listener;
        }
        if (told != null) {
            told.onStatusChanged(from, status);
        }
    }

    /**
     * FileDownloader writes the file next to its path first, under the same name with
     * FileDownloader.TEMP_SUFFIX.
     */
    @Override
    public synchronized void setPath(final String from, final String to) {
        final CacheItem item = obtain(from);
        // A null path clears both paths to empty. Example: "/c/a.mp3" gives the path "/c/a.mp3"
        // and the temp path "/c/a.mp3" followed by FileDownloader.TEMP_SUFFIX.
        item.path = to != null ? to : "";
        item.tempPath = to != null ? to + FileDownloader.TEMP_SUFFIX : "";
    }

    @Override
    public synchronized void setCached(final String from, final boolean value) {
        obtain(from).cached = value;
    }

    @Override
    public synchronized boolean contains(final String path) {
        // True for any URI that a setter has touched, even one that is not cached.
        return items.containsKey(path);
    }

    @Override
    public synchronized boolean isCached(final String path) {
        final CacheItem item = items.get(path);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.Status getStatus(final String path) {
        final CacheItem item = items.get(path);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(final String path) {
        final CacheItem item = items.get(path);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(final String path) {
        final CacheItem item = items.get(path);
        return item != null ? item.tempPath : "";
    }

    /**
     * A random name keeps the URI's file extension, if it has one.
     */
    @Override
    public String createPath(final String path) {
        // getFileExtensionFromUrl gives an empty string when the URI has no extension, which
        // leaves a bare UUID name; for example ".../song.mp3" gives "<random UUID>.mp3" inside
        // getDirectory(). A random name lets two URIs that end in the same file name sit side by
        // side.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        final String name = UUID.randomUUID().toString()
                + (extension != null && extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cache file's format (AudioCacheSaver, AudioCacheLoader): the item count, then each URI
     * with its item's fields.
     */
    synchronized void write(final DataOutputStream out) throws IOException {
        // Fields go out in exactly the order read expects. writeUTF throws UTFDataFormatException,
        // an IOException, for a string over 65535 encoded bytes, and AudioCacheSaver then reports
        // ERROR.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
            out.writeInt(item.position);
        }
    }

    /**
     * Builds a fresh map. A count of zero or below gives an empty map, a URI that appears twice
     * keeps the fields of its last record, and a file that ends early fails with the EOFException
     * of DataInputStream.
     */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final CacheItem item = map.obtain(in.readUTF());
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapped so that a bad status name reaches callers as the same IOException as any
                // other unreadable file.
                throw new IOException(e);
            }
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // Same field order as write, with cached sent as 1 or 0; createFromParcel must read the
        // fields back in this order.
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeString(item.tempPath);
            dest.writeInt(item.position);
        }
    }

    /**
     * Parcelable requires this exact field name. Unmarshalling rebuilds the entries through obtain
     * on a new map that no other thread sees yet.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = source.readInt();
            for (int i = 0; i < count; i++) {
                final CacheItem item = map.obtain(source.readString());
                item.cached = source.readInt() != 0;
                item.status = CacheItem.Status.valueOf(source.readString());
                item.path = source.readString();
                item.tempPath = source.readString();
                item.position = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
