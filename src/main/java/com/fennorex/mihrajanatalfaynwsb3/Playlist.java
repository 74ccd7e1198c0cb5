/*
 * Holds a playlist's tracks, its current index and the settings that travel with it.
 * PlaylistExpander fills a track list from parallel string arrays and builds a Playlist from it;
 * PlaylistStorage turns a Playlist into JSON and back, in a file, with a state that another thread
 * may set to CANCELLED. The track list and current index are guarded by the playlist's own lock,
 * and the list's size never changes after construction, so a valid index stays valid; only shuffle
 * reorders it.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current track, the shuffle and repeat modes, and the state of
 * the player that runs it. A screen builds its playlist from its resource arrays with a
 * PlaylistExpander; a playlist manager expands one on its worker thread and keeps it in a file
 * through a PlaylistStorage.
 */
public class Playlist {
    /**
     * Saved by name and read back with valueOf, so renaming a constant of these enums makes older
     * saved files fail to read.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended, so the repeat
     * mode decides what comes next.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC: built by the app from its resource arrays. USER: put together by the user.
     */
    public enum PlaylistType { AUTOMATIC, USER }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** The playlist's path, "Folder/name"; two playlists with the same id are the same playlist */
    public String id;
    public String title;
    /** "Folder/name": the folder is the asset sub-folder of the packaged tracks */
    public String path;
    /** Asset sub-folder of the packaged tracks; may be null or "" (tracks at the assets' top) */
    public String folder;
    public String description;
    public String album;
    public String creator;
    public String artwork;
    public String info;
    public String category;
    public String tag;
    /**
     * streamIndex, trackIndex, trackSegmentIndex and position are copied from the expander and
     * saved and restored as they are; Playlist itself never reads them.
     */
    public int streamIndex;
    public int trackIndex;
    public int trackSegmentIndex;
    public int position;
    /**
     * Null when never set; then it isn't written to the file, and read leaves it null.
     */
    public PlaylistType type;
    /** Class name of the screen that shows this playlist */
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** State of the player running this playlist, as the screens last saw it; not saved */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Read and changed only inside synchronized methods, under this playlist's lock.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: every write goes through a check or through previous, advance or
     * shuffle, which only pick indexes inside the list.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        // A copy, so later changes to the list passed in don't reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * True when any track of the arrays is not a packaged file (a remote file or a live stream).
     * Such a playlist is expanded and kept up to date by its playlist manager; one of packaged
     * files only is built from the arrays on the spot.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // Only indexes present in both arrays count: 3 types and 2 files check the first two types
        // only; empty arrays give false.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            // Names are compared after trimming, so " PACKAGED_FILE " counts as packaged.
            if (!AudioItem.Type.PACKAGED_FILE.name().equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a new playlist over to the player. Playlists hold no shared
     * state, so there is nothing to prepare.
     */
    public static void beginUpdate() {
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * The item at the index, or null for a bad index.
     */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at the index, or null for a bad index.
     */
    public synchronized String getUri(int index) {
        // Null also for a track whose uri is null.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the current track; -1 when there is none.
     */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at the index current; -1 clears it. Any other bad index is ignored.
     */
    public synchronized void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            // With 3 tracks, 5 is ignored and the current index stays as it was.
            currentIndex = index;
        }
    }

    /**
     * Null when no track is current.
     */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The index of the first item that is the given item or the same track; -1 when not found.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is tried first, then AudioItem.matches.
            if (items.get(i) == item || items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with the uri; -1 when not found.
     */
    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Tracks without a uri are skipped, and a null uri is never found.
            if (itemUri != null && itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other playlist is the same logical playlist (the same id), whatever its
     * tracks and their order. False for null.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * True when the other playlist is this one, or holds the same tracks in the same order. False
     * for null.
     */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Each copy is taken under its own playlist's lock, so the comparison never holds both
        // locks at once.
        List<AudioItem> otherItems = other.copyItems();
        List<AudioItem> ownItems = copyItems();
        if (otherItems.size() != ownItems.size()) {
            return false;
        }
        for (int i = 0; i < ownItems.size(); i++) {
            if (!ownItems.get(i).matches(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new index.
     */
    public synchronized void shuffle() {
        // Taken before the shuffle, while the index still points at it.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Looks the current track up again, since shuffling moved it.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the previous track; from the first (or from none) to the last. Returns the new
     * current item, or null when the playlist is empty.
     */
    public synchronized AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // With 3 tracks: current 0 gives 2, current -1 gives 2, current 2 gives 1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return items.get(currentIndex);
    }

    /**
     * Moves to the next track. MANUAL always moves on, from the last track to the first.
     * AUTOMATIC follows the repeat mode: ONE_TRACK stays on the current track, ALL_TRACKS goes
     * from the last to the first, OFF stops after the last. Returns the new current item, or null
     * when there is none (an empty playlist, or the end with repeat off, where the index stays).
     */
    public synchronized AudioItem advance(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return null;
        }
        int next;
        // ONE_TRACK repeats only when a track is current; with -1 the next branch picks index 0.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            next = currentIndex;
        } else if (currentIndex + 1 < count) {
            next = currentIndex + 1;
        } else if (mode != AdvanceMode.AUTOMATIC || repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return null;
        }
        currentIndex = next;
        return items.get(next);
    }

    private synchronized List<AudioItem> copyItems() {
        // A snapshot taken under the lock, for callers that read the tracks without holding it.
        return new ArrayList<AudioItem>(items);
    }

    /**
     * Builds a playlist. A screen makes a shell (no tracks) for its playlist manager to expand,
     * or fills it from its resource arrays at once with withResources; a manager expands a shell
     * from the arrays on its worker thread with expand, which cancel() may stop from another
     * thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts, RUNNING during it, then DONE, or FAILED on a bad type name.
         */
        private enum Stage { PENDING, RUNNING, DONE, FAILED }

        /**
         * Set only by the manager's constructor; build falls back to id when path is null.
         */
        String id;
        String title;
        /** "Folder/name": gives the playlist its id and its asset folder */
        public String path;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;
        public String description;
        public String album;
        public String creator;
        public String artwork;
        public String info;
        public String category;
        public String tag;
        public String folder;
        public int streamIndex;
        public int trackIndex;
        public int trackSegmentIndex;
        public int position;

        /**
         * Filled by expand; build copies it into the playlist, so calling expand twice appends to
         * the tracks already read.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, as cancel and the is-methods may run on a thread other than the expanding one.
         */
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;

        /**
         * For a screen: set path and the modes, then build a shell or fill it with withResources.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * For a playlist manager: expands the shell with this id (its path) and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four parallel resource arrays at once, on the calling thread.
         * Returns the expander to go on with.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file: its title (the file name when missing), description and type
         * (an AudioItem.Type name). A type that is no AudioItem.Type name fails the expansion.
         * Stops early when cancelled. Returns the expander to build from.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.RUNNING;
            try {
                // The files array sets the count; shorter title, description or type arrays fill
                // in the file name, "" and "".
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = i < types.length ? types[i].trim() : "";
                    // An empty or unknown type makes valueOf throw IllegalArgumentException: with
                    // 3 files and 2 types, the third track fails the whole expansion, though the
                    // first two stay in items.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                            i < descriptions.length ? descriptions[i] : "", AudioItem.Type.valueOf(type)));
                }
                // Also reached after a cancel stops the loop; build still returns null then, since
                // it checks cancelled.
                stage = Stage.DONE;
            } catch (IllegalArgumentException e) {
                stage = Stage.FAILED;
            }
            return this;
        }

        /**
         * The playlist, with its id and (unless set) folder taken from path, or from the id when
         * no path is set; null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A never-expanded (PENDING) expander still builds: that is the shell with no tracks.
            if (cancelled || stage == Stage.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            String name = path != null ? path : id;
            playlist.id = name;
            playlist.path = name;
            if (folder != null) {
                playlist.folder = folder;
            } else if (name != null) {
                // The folder is the path up to its last slash: "Rock/Hits" gives "Rock", "Hits"
                // gives ""; with no path and no id it stays null.
                playlist.folder = name.lastIndexOf('/') >= 0 ? name.substring(0, name.lastIndexOf('/')) : "";
            }
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.creator = creator;
            playlist.artwork = artwork;
            playlist.info = info;
            playlist.category = category;
            playlist.tag = tag;
            playlist.streamIndex = streamIndex;
            playlist.trackIndex = trackIndex;
            playlist.trackSegmentIndex = trackSegmentIndex;
            playlist.position = position;
            playlist.type = type;
            playlist.activityClassName = activityClassName;
            // Null modes keep the playlist's defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        /**
         * Stops a pending or running expansion; safe to call from another thread.
         */
        public void cancel() {
            // Never reset, so a cancelled expander always builds null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files directory. A playlist
     * manager loads or saves on its worker thread; setting state to CANCELLED from another thread
     * stops a load (a save in progress is left to finish).
     */
    public static class PlaylistStorage {
        /**
         * A load moves LOADING to LOADED and a save SAVING to SAVED, with FAILED on an error;
         * CANCELLED, once set, stays.
         */
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        private static final Charset UTF_8 = Charset.forName("UTF-8");
        /**
         * Works on the volatile field named "state"; renaming that field makes newUpdater throw
         * when the class is initialized.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStorage, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, State.class, "state");

        /**
         * Public, so another thread may set CANCELLED directly; every move made by this class goes
         * through moveTo, which never overwrites that value.
         */
        public volatile State state = State.IDLE;
        /** Epoch milliseconds of the save, known after load (or save) */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set only by a load that got through; read builds the playlist from it.
         */
        private JSONObject json;

        public PlaylistStorage() {
            this(null);
        }

        /**
         * The playlist to save; null from the no-argument constructor, which suits load and read
         * only.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none, and IOException when
         * it cannot be read or is no playlist. Returns quietly, with nothing read, when cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            // False only when the state is already CANCELLED.
            if (!moveTo(State.LOADING)) {
                return;
            }
            try {
                String text;
                InputStream in = context.openFileInput(fileName);
                try {
                    text = new String(readAll(in), UTF_8);
                } finally {
                    in.close();
                }
                // A cancel doesn't interrupt the read; it is seen only here, after the whole file
                // is in memory.
                if (isCancelled()) {
                    return;
                }
                JSONObject loaded = new JSONObject(text);
                long saved = loaded.getLong("saved");
                // Both saved and items must be present before anything is kept, so a bad file
                // leaves the last loaded JSON and lastModified as they were.
                loaded.getJSONArray("items");
                json = loaded;
                lastModified = saved;
                // If a cancel lands just before this, the state stays CANCELLED though json is
                // already set.
                moveTo(State.LOADED);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load, with its saved current index; its player state is Stopped.
         */
        public Playlist read(Context context) throws IOException {
            // Needs an earlier load that got through; the state itself isn't checked.
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // The type key is required and must be an AudioItem.Type name; missing text
                    // keys give null.
                    AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                            string(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.album = string(object, "album");
                    item.artist = string(object, "artist");
                    item.year = string(object, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = string(json, "id");
                playlist.title = string(json, "title");
                playlist.path = string(json, "path");
                playlist.folder = string(json, "folder");
                playlist.description = string(json, "description");
                playlist.album = string(json, "album");
                playlist.creator = string(json, "creator");
                playlist.artwork = string(json, "artwork");
                playlist.info = string(json, "info");
                playlist.category = string(json, "category");
                playlist.tag = string(json, "tag");
                // Missing numbers read as 0.
                playlist.streamIndex = json.optInt("streamIndex");
                playlist.trackIndex = json.optInt("trackIndex");
                playlist.trackSegmentIndex = json.optInt("trackSegmentIndex");
                playlist.position = json.optInt("position");
                playlist.activityClassName = string(json, "activityClassName");
                // type is optional, since save writes no key for a null type.
                if (json.has("type")) {
                    playlist.type = PlaylistType.valueOf(json.getString("type"));
                }
                // Both modes are required; a missing key or an unknown name ends in IOException.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing index reads as -1, and one out of range for the tracks read is
                // ignored, leaving -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            } catch (IllegalArgumentException e) {
                // valueOf throws IllegalArgumentException for an unknown name; it becomes
                // IOException like a JSON error.
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, replacing the file whole.
         */
        public void save(Context context, String fileName) throws IOException {
            // The result is ignored: a save runs even after a cancel, and the state then stays
            // CANCELLED.
            moveTo(State.SAVING);
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // The same time goes into the file's saved key and into lastModified, so they
                // match after save and after a later load.
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes(UTF_8);
                File file = context.getFileStreamPath(fileName);
                // Writes to fileName plus ".tmp" and renames it over the file, so a failed write
                // leaves the old file as it was.
                File temp = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    // A failed rename deletes the temp file before reporting the error.
                    temp.delete();
                    throw new IOException("Cannot write " + file);
                }
                lastModified = now;
                moveTo(State.SAVED);
            } catch (JSONException e) {
                // Only JSON errors from building the object land here; both catch paths end FAILED
                // and throw IOException.
                moveTo(State.FAILED);
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Moves to the next state unless cancelled; a cancel set from another thread is never
         * overwritten.
         */
        private boolean moveTo(State next) {
            State current;
            // Compare-and-set retries when another thread changed the state between the read and
            // the set; seeing CANCELLED ends it with false.
            do {
                current = state;
                if (current == State.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        private static JSONObject toJson(Playlist playlist, long saved) throws JSONException {
            JSONObject object = new JSONObject();
            // load requires this key.
            object.put("saved", saved);
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("path", playlist.path);
            object.put("folder", playlist.folder);
            object.put("description", playlist.description);
            object.put("album", playlist.album);
            object.put("creator", playlist.creator);
            object.put("artwork", playlist.artwork);
            object.put("info", playlist.info);
            object.put("category", playlist.category);
            object.put("tag", playlist.tag);
            object.put("streamIndex", playlist.streamIndex);
            object.put("trackIndex", playlist.trackIndex);
            object.put("trackSegmentIndex", playlist.trackSegmentIndex);
            object.put("position", playlist.position);
            object.put("activityClassName", playlist.activityClassName);
            // org.json drops a key whose value is null, so null fields, including a null type,
            // leave no key; string() and has() in read cope with that.
            object.put("type", playlist.type != null ? playlist.type.name() : null);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("currentIndex", playlist.getCurrentIndex());
            JSONArray array = new JSONArray();
            // A snapshot taken under the playlist's lock, so a shuffle can't reorder it while the
            // JSON is built.
            for (AudioItem item : playlist.copyItems()) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("description", item.description);
                // By name, matching AudioItem.Type.valueOf in read.
                entry.put("type", item.type.name());
                array.put(entry);
            }
            object.put("items", array);
            return object;
        }

        private static String string(JSONObject object, String key) throws JSONException {
            // A missing key and a JSON null both give null.
            return object.has(key) && !object.isNull(key) ? object.getString(key) : null;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads to the end of the stream, 8192 bytes at a time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
