/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each Intent's action string. LOAD reads a file through
 * Playlist.PlaylistStorage, EXPAND builds a new playlist from the static currentPlaylist and four
 * string-array resources, and SAVE writes currentPlaylist to a file. Results go out as broadcasts,
 * and a successful load or expand replaces currentPlaylist. Every status change goes through
 * setStatus, which stores it in a volatile field and in private SharedPreferences so that the
 * static readStatus and is* helpers can query it from other components. CANCEL is handled in
 * onStartCommand by setting flags that the worker checks after each long step.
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

/**
 * An {@link IntentService} subclass for handling playlist loading,
 * expanding, and saving requests in a background thread.
 *
 *
 * @see IntentService
 */
public class Audio174399_PlaylistManager extends IntentService
{
    /**
     * Holds the last value passed to setStatus. onDestroy reads it to spare a running save, and
     * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and never reset in this class, so every later load
     * or expand in this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save. It is volatile because the worker thread writes it while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Replaced by each expand and shared across threads in the same way as playlistStorage.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Shared through getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE take it as their
     * input, so a successful LOAD or a setCurrentPlaylist call must come before them.
     */
    private static Playlist currentPlaylist;


    /**
     * The constructor required by the IntentService class.<br/>
     * The service has a worker thread.
     */
    public Audio174399_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Audio174399_PlaylistManager");
    }


    /**
     * Get currentPlaylist.
     *
     * @return a {@link Playlist}
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio174399_PlaylistManager.currentPlaylist;
    }


    /**
     * Load a serialized {@link Playlist} from a file.
     *
     * @param filename The name of the file to load the playlist from.
     * @param maxAgeMillis The maximum age, in milliseconds, allowed for
     *                     the playlist. Used only if greater than zero.
     *
     * @return The deserialized {@link Playlist}, or `null` in case of
     * an error or if the playlist is stale (too old).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stays null on every failure path, and onHandleIntent treats null as not loaded.
        Playlist p = null;

        playlistStorage = new Playlist.PlaylistStorage();

        if (playlistStorage != null)
            try
            {
                // The clock is read before the load, so the age is measured from when the load
                // started.
                long timeNow = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                // If the storage was cancelled or failed without throwing, no status is set here
                // and null is returned, leaving the caller's LOADING in place.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
                {
                    // Uses the lastModified value held by the storage after load. For example, a
                    // file written 30 hours earlier has an age of 108,000,000 ms, which exceeds a
                    // one-day maxAgeMillis of 86,400,000, so the playlist is STALE and is not
                    // read.
                    long age = timeNow - playlistStorage.lastModified;

                    // A maxAgeMillis of zero or less turns the age check off. When the check is
                    // on, a negative age from a future timestamp counts as stale.
                    if (maxAgeMillis <= 0 ||
                        (age >= 0 && age <= maxAgeMillis))
                    {
                        p = playlistStorage.read(this);

                        // FRESH is set once read returns, whatever read returned.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return p;
    }


    /**
     *
     * @param context A {@link ContextWrapper}
     *
     * @return A {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned when the preferences hold no STATUS entry.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one setStatus writes to.
        SharedPreferences sp = context.getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager", MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Set currentPlaylist.
     *
     * @param p A {@link Playlist}
     */
    static void setCurrentPlaylist(Playlist p)
    {
        Audio174399_PlaylistManager.currentPlaylist = p;
    }


    /**
     * Save a serialized {@link Playlist} to a file.
     *
     * @param p The {@link Playlist} to serialize.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        // A null playlist, a null filename or an empty filename falls through to the error tail at
        // the end.
        if (p != null && filename != null && !filename.equals(""))
        {
            // SAVING is set before the storage exists, so an onDestroy that runs during the save
            // leaves the storage running.
            setStatus(PlaylistStatus.SAVING);

            playlistStorage = new Playlist.PlaylistStorage(p);

            if (playlistStorage == null)
                return;

            try
            {
                // On success this broadcasts PLAYLIST_SAVED with the filename and returns early so
                // the error tail is skipped.
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedBroadcastIntent = new Intent();
                savedBroadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedBroadcastIntent);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for invalid inputs or an IOException. The filename passed on may be null, in
        // which case the broadcast omits it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     *
     * @param status A {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, so same-thread readers see the new value before the
        // preferences write.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(
            "com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager", MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                // commit writes synchronously on the worker thread, so a readStatus call from
                // another component afterwards sees the new value.
                editor.commit();
            }
        }
    }


    /**
     *
     * @param filename The name of a file.
     * @param playlistID The ID of a playlist.
     */
    private void broadcastError(String filename, String playlistID)
    {
        // The error broadcast always carries the current status name. The filename and playlist ID
        // extras are added only when they are non-null.
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errorBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);

        if (playlistID != null)
            errorBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        sendBroadcast(errorBroadcastIntent);
    }


    /**
     *
     * @param context A {@link ContextWrapper}
     *
     * @return `True` if the current status is {@link PlaylistStatus#EXPANDING};
     * `false` otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the persisted status rather than the field, so they work without a
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     *
     * @param context A {@link ContextWrapper}
     *
     * @return `True` if the current status is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}; `false` otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }


    /**
     *
     * @param context A {@link ContextWrapper}
     *
     * @return `True` if the current status is {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}; `false` otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the storage is left running so the save can complete.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
            (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;

        // The expander is cancelled only while it is running or pending.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with no object has no action and is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is set before the filename is checked, so an invalid filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");

            // When the extra is absent, the limit defaults to DAY_IN_MILLIS (86,400,000 ms).
            // Sending 0 turns the age check off.
            final long maxAgeMillis =
                intent.getLongExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || filename.equals(""))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillis);

            // Cancellation outranks the result: even a loaded playlist is dropped and
            // currentPlaylist is kept. The check covers the flag, the storage state and an
            // expander left from an earlier expand.
            if (cancelled ||
               (playlistStorage != null && playlistStorage.isCancelled()) ||
               (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            // The STATUS extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING if
            // the storage stopped without an exception.
            if (p == null)
            {
                Intent notLoadedInfoBroadcastIntent = new Intent();
                notLoadedInfoBroadcastIntent.setAction(
                    "com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedInfoBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedInfoBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.STATUS",
                                                      status.name());
                notLoadedInfoBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedInfoBroadcastIntent);
            }
            else
            {
                if (p != null)
                {
                    Intent loadedBroadcastIntent = new Intent();
                    loadedBroadcastIntent.setAction(
                        "com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist. The status stays FRESH.
                    Audio174399_PlaylistManager.currentPlaylist = p;
                    loadedBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedBroadcastIntent);
                }
            }
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The static is copied into a local, so the source cannot change while expanding even
            // if setCurrentPlaylist is called.
            final Playlist prevPlaylist = currentPlaylist;

            if (prevPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            final String prevPlaylistID = prevPlaylist.id;

            // A missing extra leaves an ID of 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an ID that does not exist, so all four ID extras are
            // needed.
            final int filesArrayResID = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayResID = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayResID = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayResID = intent.getIntExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");

            // A save happens only when the flag is true and the filename is not empty. A null
            // filename with the flag set still passes here, and savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveExpandedPlaylist =
                    !"".equals(filename) &&
                    intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist p = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prevPlaylistID);

                return;
            }
            else if (prevPlaylist != null)
            {
                Resources res = getResources();

                if (res != null)
                {
                    // The expander takes the old id and title. The next lines copy category, tag,
                    // folder and description, so the expanded playlist keeps the old playlist's
                    // identity.
                    playlistExpander = new Playlist.PlaylistExpander(
                            prevPlaylist.id,
                            prevPlaylist.title);

                    if (playlistExpander != null)
                    {
                        String[] files = res.getStringArray(filesArrayResID);
                        String[] titles = res.getStringArray(titlesArrayResID);
                        String[] descs = res.getStringArray(descriptionsArrayResID);
                        String[] types = res.getStringArray(trackTypesArrayResID);

                        playlistExpander.category = prevPlaylist.category;
                        playlistExpander.tag = prevPlaylist.tag;
                        playlistExpander.folder = prevPlaylist.folder;
                        playlistExpander.description = prevPlaylist.description;

                        // The four arrays are passed in the order files, titles, descriptions,
                        // track types, and build produces the result.
                        p = playlistExpander.expand(files, titles, descs,
                            types).build();
                    }
                }
            }

            // Cancellation is checked again after expanding. A cancelled result is discarded and
            // currentPlaylist is kept.
            if (cancelled || (playlistExpander != null &&
                playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prevPlaylistID);

                return;
            }

            if (p == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, prevPlaylistID);
            }
            else
            {
                setStatus(PlaylistStatus.EXPANDED);

                if (p != null)
                {
                    Intent expandedPlaylistBroadcastIntent = new Intent();
                    expandedPlaylistBroadcastIntent.setAction(
                        "com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, which carries the new
                    // playlist's id.
                    currentPlaylist = p;
                    expandedPlaylistBroadcastIntent.putExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    sendBroadcast(expandedPlaylistBroadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, and savePlaylist then moves the
                // status to SAVING and then to SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist)
                    savePlaylist(p, filename);
            }
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.SAVE".equals(action))
        {
            final String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.PlaylistManager.extra.FILENAME");

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING and
            // an error broadcast.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }


    /**
     * This runs on the main thread for each start, before the intent is queued, which is why a
     * CANCEL can take effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.fennorex.mihrajanatalfaynwsb3.Audio174399.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag covers work not yet started, while the next lines stop the storage and
                // expander that are in progress.
                cancelled = true;

                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf ends the service; onDestroy then cancels any storage or expander that is
                // still running.
                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
