package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.fennorex.mihrajanatalfaynwsb3.Playlist.PlaylistExpander;
import com.fennorex.mihrajanatalfaynwsb3.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load playlists from storage, expand indexed playlists from array resources and save
 * playlists to storage. The current status is persisted in the shared preferences.
 */
public class Audio174395_PlaylistManager extends IntentService {
    /**
     * Shared preferences identifier. All activities and receivers using shared prefs from this
     * class should use this name.
     */
    static final String SHARED_PREFS_NAME = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager";
    
    /**
     * Preference name for persisting the current playlist status.
     */
    static final String PREF_STATUS = "STATUS";
    
    /**
     * Action to load a playlist.
     */
    static final String ACTION_LOAD = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.LOAD";
    
    /**
     * Action to save the current playlist.
     */
    static final String ACTION_SAVE = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.SAVE";
    
    /**
     * Action to request expansion of the current playlist.
     */
    static final String ACTION_EXPAND = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.EXPAND";
    
    /**
     * Action to cancel any action (LOAD, SAVE or EXPAND) currently in progress.
     */
    static final String ACTION_CANCEL = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast action to indicate that a playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action to indicate that a playlist could not be loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action to indicate that a playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action to indicate that a playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action used as a generic error indicator for playlist load, save and expand
     * operations.
     */
    static final String BROADCAST_ERROR = "com.fennorex.mihrajanatalfaynwsb3.Audio174395.PlaylistManager.broadcast.ERROR";
    
    /**
     * String extra parameter key. The value of this extra indicates the filename that a playlist
     * is loaded from or saved to.
     */
    static final String EXTRA_FILENAME = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME";
    
    /**
     * String extra parameter key. The value of this extra indicates the identification key of the
     * playlist that was expanded or failed to expand.
     */
    static final String EXTRA_PLAYLIST_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Integer extra parameter key. The intent containing this extra must also have a valid
     * ACTION_EXPAND action. The value of this extra indicates the array resource identifier of
     * playlist item file identifiers for an indexed playlist which has not yet been expanded
     * with item details.
     */
    static final String EXTRA_FILES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Integer extra parameter key. The intent containing this extra must also have a valid
     * ACTION_EXPAND action. The value of this extra indicates the array resource identifier of
     * playlist item titles for an indexed playlist which has not yet been expanded with item
     * details.
     */
    static final String EXTRA_TITLES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Integer extra parameter key. The intent containing this extra must also have a valid
     * ACTION_EXPAND action. The value of this extra indicates the array resource identifier of
     * playlist item descriptions for an indexed playlist which has not yet been expanded with item
     * details.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Integer extra parameter key. The intent containing this extra must also have a valid
     * ACTION_EXPAND action. The value of this extra indicates the array resource identifier of
     * playlist item track types for an indexed playlist which has not yet been expanded with item
     * details.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Boolean extra. The intent containing this extra must also have a valid ACTION_EXPAND action.
     * If the value of this extra is "true", and a filename has been supplied, then the playlist
     * will be saved to the filename after expansion completes.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Long extra. The intent containing this extra must also have a valid ACTION_LOAD action. The
     * value of this extra indicates the maximum age, in milliseconds, that a playlist should be
     * considered fresh.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * String extra. Accompanies both the {@link #BROADCAST_PLAYLIST_NOT_LOADED} and
     * {@link #BROADCAST_ERROR} broadcast actions. The value corresponds to a
     * {@link PlaylistStatus#name()} value, indicating the playlist status when the broadcast
     * was sent.
     */
    static final String EXTRA_STATUS = "com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS";
    
    /**
     * Static copy of the current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Summarises the playlist manager status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The helper for the latest load or save, or <code>null</code> if none has started.
     */
    private volatile PlaylistStorage storage;
    
    /**
     * The helper for the latest expansion of an indexed playlist, or <code>null</code> if none
     * has started.
     */
    private volatile PlaylistExpander builder;
    
    /**
     * Indicates whether playlist manager processing has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Gets the current playlist.
     * 
     * @return the {@link Playlist} instance last loaded, expanded or set, or <code>null</code> if
     * there is none.
     */
    static Playlist getCurrentPlaylist() {
        return Audio174395_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Loads a playlist.
     * 
     * @param filename the filename to load the playlist from.
     * @param maxAge the maximum age of the playlist, in milliseconds.
     * @return the {@link Playlist} loaded from the device, or <code>null</code> if none could be
     *        loaded or it is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loaded = null;
        // Each load replaces the storage helper, so a cancel from onStartCommand or onDestroy
        // reaches only the latest one.
        this.storage = new PlaylistStorage();
        if (this.storage != null) {
            try {
                // The time is taken before open, so the age counts from when the load began rather
                // than from when the file was opened.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // A cancelled or failed open reads nothing and sets no status here, so the status
                // stays LOADING and null is returned.
                if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                    long age = now - this.storage.lastModified;
                    // A maxAge of zero or less turns the age check off. Example: maxAge 86400000
                    // with a file saved 90000000 ms ago gives STALE. A timestamp ahead of now
                    // gives a negative age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old, or saved in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set even if read returns null, and the caller then broadcasts
                        // PLAYLIST_NOT_LOADED with status FRESH.
                        loaded = this.storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch comes first because FileNotFoundException is an IOException; a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    
    /**
     * Reads the playlist status saved in the shared preferences.
     * 
     * @param context A context wrapper
     * @return The saved status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME,
            MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Sets the current playlist.
     * <p>Note that this does <em>not</em> set any playlist status, and does not persist the
     * given playlist or broadcast it.</p>
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio174395_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves the given playlist to the device.
     * 
     * @param playlist the playlist to save.
     * @param filename the filename to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, reports ERROR_SAVING and never passes through
        // SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new PlaylistStorage(playlist);
            if (this.storage == null) {
                return;
            }
            // Success returns after the SAVED broadcast. Only an IOException falls through to the
            // error path below; other exceptions propagate.
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Changes the status of the service. Clients can read the status via the associated shared
     * preference. No action is taken if the shared prefs are not available.
     * 
     * @param status The new playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, so broadcastError and the NOT_LOADED broadcast carry this value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
            MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the persisted status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error, with details of the current status and optional filename and/or
     * playlist identifier.
     * 
     * @param filename
     *            The filename that is relevant to the error (to load, save etc).
     * @param playlist_id
     *            The playlist identifier that is relevant to the error (to expand etc).
     */
    private void broadcastError(final String filename, final String playlist_id) {
        // EXTRA_STATUS takes the status field at send time, so setStatus must run before this.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out rather than added as an extra.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcast);
    }
    
    /**
     * Indicates whether the playlist manager has started an expansion operation. Doesn't indicate
     * whether the operation has completed, only whether the service has not given up on expansion.
     * 
     * @param wrapper A context wrapper, typically an Activity or BroadcastReceiver
     * @return <code>true</code> if expansion has started.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Indicates whether the playlist manager has started either a 'load' or an 'expand' operation.
     * Doesn't indicate whether the operation has completed, only whether the service has not given
     * up on either process.
     * 
     * @param wrapper A context wrapper, typically an Activity or BroadcastReceiver
     * @return <code>true</code> if either activity has started.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // Reads the persisted value, so a status left at LOADING by a cancelled or failed open
        // still counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Indicates whether the playlist manager has started either a 'save' or an 'expand' operation.
     * Doesn't indicate whether the operation has completed, only whether the service has not given
     * up on either operation.
     * 
     * @param wrapper A context wrapper, typically an Activity or BroadcastReceiver
     * @return <code>true</code> if either activity has started.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Constructor. Creates an instance with the given name (used by the base class for
     * debugging).
     */
    public Audio174395_PlaylistManager() {
        super("Audio174395_PlaylistManager");
    }
    
    /**
     * Called when the service is created. Nothing is done here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Called when the service is destroyed. Unless the playlist manager is saving, a running
     * load or save is cancelled; a running expansion is cancelled as well.
     * 
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running load is cancelled by setting the storage
        // state directly.
        if (this.status != PlaylistStatus.SAVING && this.storage != null) {
            if (this.storage.isLoading() || this.storage.isSaving()) {
                this.storage.state = PlaylistStorage.State.CANCELLED;
            }
        }
        // A running expansion is cancelled whatever the status is.
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Handles incoming playlist manager commands. Commands can request a load, an expansion or a
     * save of a playlist. Cancellation is handled in {@link #onStartCommand(Intent, int, int)}.
     * 
     * @param intent A command intent. If <code>null</code> then no action is taken.
     * @see #ACTION_LOAD
     * @see #ACTION_CANCEL
     * @see #ACTION_SAVE
     * @see #ACTION_EXPAND
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. onStartCommand runs on
        // the main thread, which is why the cancel flags and helpers are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the intent gives no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // any loaded playlist, which is then dropped. A builder cancelled during an
                    // earlier expansion in this instance also counts.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                            || (this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio174395_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached after STALE, NOT_FOUND, ERROR_LOADING, a FRESH read that
                        // returned null, or a failed open that left LOADING. EXTRA_STATUS tells
                        // these cases apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads the array resources named in the extras. It keeps the id, title,
                // creator, annotation, info and image of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expand the current playlist if possible, else an error is broadcast.
                final Playlist indexed = Audio174395_PlaylistManager.currentPlaylist;
                String playlist_id;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean save;
                if (indexed != null) {
                    playlist_id = indexed.id;
                    // A missing resource extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns save off. A null filename still lets save through,
                    // and savePlaylist then reports ERROR_SAVING.
                    save = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, indexed.id);
                        return;
                    } else if (indexed != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.builder = new PlaylistExpander(indexed.id, indexed.title);
                            if (this.builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.creator = indexed.creator;
                                this.builder.description = indexed.description;
                                this.builder.info = indexed.info;
                                this.builder.artwork = indexed.artwork;
                                playlist = this.builder.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel or a builder cancelled during the build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (this.cancelled || (this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, the static playlist is set before the broadcast.
                            Audio174395_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers learn of the
                        // expansion before any save result.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects
                // its inputs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may have
                // come from an earlier load or expansion in the queue.
                savePlaylist(Audio174395_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Processes start commands. If the associated intent is an ACTION_CANCEL command, processing
     * is flagged as cancelled, any running load, save or expansion is cancelled and the service
     * is stopped.
     * 
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of queued intents, so a
        // cancel can reach a load or expansion that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Cancel anything outstanding
                if (this.storage != null) {
                    this.storage.state = PlaylistStorage.State.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Intents still queued behind the running one are not handled after the service
                // stops.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the base class for onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
