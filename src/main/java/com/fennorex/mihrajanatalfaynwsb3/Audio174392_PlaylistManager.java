/*
 * Background IntentService that loads, expands and saves one playlist, handling queued intents one
 * at a time on a worker thread. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. Each
 * step records a PlaylistStatus, which setStatus writes to private shared preferences so that
 * readStatus and the is… checks can query it from any context, and each outcome is announced by
 * broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is intercepted in
 * onStartCommand on the main thread, where it sets the cancel flag and cancels the shared storage
 * and expander.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174392_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives service instances. It is set only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read this on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL in onStartCommand and checked by onHandleIntent after each load or expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio174392_PlaylistManager() {
        super("Audio174392_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if storage loads without cancellation or failure and the file is
     * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, while
     * a cancelled or failed load leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when the slow load finished.
                long now = System.currentTimeMillis();

                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = (now - storage.lastModified);
                    // A maxPlaylistAge of zero or less turns the check off, and a negative age
                    // (file time ahead of the clock) counts as stale. Example: with a max of
                    // 86,400,000 ms, a file modified 25 hours earlier has an age of 90,000,000 ms,
                    // so it is STALE and null is returned.
                    if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
                        // Playlist restored but is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist has been saved
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance and returns UNKNOWN before the first setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving requires a non-null playlist and a non-empty filename; otherwise the status becomes
     * ERROR_SAVING and an error is broadcast. On success the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent pubIntent;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the given playlist
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    pubIntent = new Intent();
                    pubIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    pubIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(pubIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The status is set before broadcastError because that method copies the
                    // current status into the error intent.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is persisted so other components see it through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;

        this.status = status;
        prefs = getSharedPreferences("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // thread moves on; the cost is a blocking disk write per status change.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must set the status first. The filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent pubIntent;

        pubIntent = new Intent();
        pubIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.broadcast.ERROR");
        pubIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(pubIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the neighbouring checks, this reflects only the last persisted status, not whether work
     * is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-flight load is marked cancelled unless the status is SAVING, so a save in progress is
     * not cut off. A pending or running expansion is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving()) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action;
        boolean saveAfterExpanding;
        Intent pubIntent;

        if (workIntent != null) {
            action = workIntent.getAction();
            // LOAD: reads the file into currentPlaylist. Broadcasts PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or an error.
            if ("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 24 hours.
                long maxPlaylistAge = workIntent.getLongExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation is checked after loading returns: a CANCEL, a storage marked
                    // cancelled, or a cancelled expander all turn the result into
                    // CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Announce updated playlist
                        if (playlist != null) {
                            pubIntent = new Intent();
                            pubIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            pubIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(pubIntent);
                        }
                    } else {
                        // Announce that no playlist was loaded
                        pubIntent = new Intent();
                        pubIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        pubIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded. It can be STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if storage failed without
                        // throwing.
                        pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS", status.name());
                        pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(pubIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept separately because playlist is reassigned below, and error
                    // broadcasts need the original id.
                    String playlistId = playlist.id;
                    // Each extra is the id of a string-array resource, read through getStringArray
                    // further down.
                    int filesArrId = workIntent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrId = workIntent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrId = workIntent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrId = workIntent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
                    saveAfterExpanding = false;
                    // Only the empty string disables saving; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = workIntent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that CANCEL and onDestroy can
                            // stop it. The id and title go to the constructor, and the remaining
                            // metadata is copied over next.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArr = resources.getStringArray(filesArrId);
                                String[] titlesArr = resources.getStringArray(titlesArrId);
                                String[] descriptionsArr = resources.getStringArray(descriptionsArrId);
                                String[] trackTypesArr = resources.getStringArray(trackTypesArrId);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.creator = playlist.creator;
                                expander.artwork = playlist.artwork;

                                // The expanded result replaces the local reference;
                                // currentPlaylist changes only after the cancellation check below
                                // passes.
                                playlist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked again after expansion, so a CANCEL that arrives
                    // mid-expansion still discards the result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Announce expanded playlist
                        if (playlist != null) {
                            pubIntent = new Intent();
                            pubIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            pubIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            pubIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(pubIntent);
                        }

                        // Saving runs within this same intent, after EXPANDED is broadcast, so the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static currentPlaylist; savePlaylist sets SAVING again and
                // validates the playlist and filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = workIntent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because intents queued for onHandleIntent
            // run only after earlier work finishes, which would be too late to interrupt it.
            if ("com.fennorex.mihrajanatalfaynwsb3.Audio174392.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag cancellation, stop any running load, save or expansion and stop the service
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels any load or expansion
                // still in progress.
                stopSelf();
            }
        }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
