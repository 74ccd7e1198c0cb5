/*
 * Keeps a map of cached audio items keyed by source URI, and runs their downloads, deletions, and
 * the saving and loading of that map through other services and broadcasts. Bound clients and
 * start intents call into this service, which forwards item reads and writes to the map; the map
 * reports each status change to a listener that rebroadcasts it and passes it to one client
 * listener. Downloads, saves and loads are handed to FileDownloader, AudioCacheSaver and
 * AudioCacheLoader through startService, and their result broadcasts come back to three inner
 * receivers registered in onCreate, which update the map and send this service's own broadcasts.
 * Switching to another cache file saves the current one first, holds the target in pendingFileName
 * until the saver replies, then loads it.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements PlaylistLoader {

    /**
     * The one client listener; each status change from the map is also passed here after being
     * broadcast. May be null.
     */
    private PlaylistLoader.StatusListener listener;
    /**
     * Cache file whose contents are in the map; empty until a load succeeds. switchCache uses it
     * to decide whether a save must come first.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the current save replies; empty means no switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight. saveCache skips a second request for the same name, and the
     * saver receiver ignores replies naming any other file.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way by loadCache and the loader receiver.
     */
    private String loadingFileName;
    /**
     * Working map. It starts as a fresh AudioCacheMap, is replaced whole by a loaded one, and is
     * set to null in onDestroy, which is why the delegating methods check for null.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU) on, the receiver is registered as not exported; older versions
     * have no such flag and use the plain overload.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void saveCache(final String saveFileName) {
        // Skips an empty name, a missing map, or a repeat of the save already running; a different
        // name starts a second save alongside the first.
        if (saveFileName == null || saveFileName.length() <= 0 || cache == null ||
                saveFileName.equals(savingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is sent to the saver as a parcel extra, which is why it is cast to
        // AudioCacheMap, the class every assignment to cache in this service uses.
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", saveFileName);
        saving = true;
        // Recorded before the service starts so the saver receiver can match the reply by file
        // name.
        savingFileName = saveFileName;
        startService(intent);
    }

    @Override
    public final CacheItem getItem(final String from) {
        // This method and the other accessors below forward to the map and, once onDestroy has
        // cleared it, fall back to an empty item, an empty string, NONE, false or doing nothing.
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(final String from, final int position) {
        if (cache != null) {
            cache.setPosition(from, position);
        }
    }

    @Override
    public final void setPosition(final String from,
            final int position, final CacheItem.Status status) {
        if (cache != null) {
            cache.setPosition(from, position, status);
        }
    }

    @Override
    public final void setStatus(final String from, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setPath(final String from, final String to) {
        if (cache != null) {
            cache.setPath(from, to);
        }
    }

    @Override
    public final void setCached(final String from, final boolean value) {
        if (cache != null) {
            cache.setCached(from, value);
        }
    }

    /**
     * Returns true when the file is already cached and present, or when a download was queued;
     * returns false for a missing map, an empty URI, or unavailable storage. With overwrite false,
     * a cached item whose file still exists is set READY and announced with ALREADY_IN_CACHE, and
     * nothing is fetched.
     */
    public final boolean download(final String from,
            final boolean overwrite, final boolean autoplay) {
        if (cache != null && from != null && from.length() > 0) {
            if (!overwrite) {
                if ( cache.isCached(from) ) {
                    final String to = cache.getPath(from);
                    // The cached flag alone is not enough: if the file was removed from disk,
                    // control falls through to a fresh download.
                    if(new File(to).exists()) {
                        cache.setStatus(from, CacheItem.Status.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH", to);
                        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts; the map's listener turns this into a
                // STATUS_CHANGE broadcast.
                cache.setStatus(from, CacheItem.Status.QUEUED);
                final File dir = new File(cache.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into it.
                dir.mkdirs();
                // A new path is created and recorded for the URI, and the downloader is given the
                // recorded path.
                final String to = cache.createPath(from);
                cache.setPath(from, to);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // decides whether the cached-file shortcut above is tried.
                intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.OVERWRITE", false);
                // Lists text/html as a type the downloader should not accept, so an HTML response
                // is not stored as audio.
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.fennorex.mihrajanatalfaynwsb3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when there is no message to
     * report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, e.g. READY becomes the string "READY".
     */
    final void broadcastStatus(final String path, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.STATUS", status.name());
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILE", path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String path) {
        return cache != null && cache.contains(path);
    }

    @Override
    public final boolean isCached(final String path) {
        return cache != null && cache.isCached(path);
    }

    @Override
    public final CacheItem.Status getStatus(final String path) {
        return cache != null ? cache.getStatus(path) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(final String path) {
        return cache != null ? cache.getPath(path) : "";
    }

    @Override
    public final String getTempPath(final String path) {
        return cache != null ? cache.getTempPath(path) : "";
    }

    @Override
    public final String createPath(final String path) {
        return cache != null ? cache.createPath(path) : "";
    }

    final void loadCache(final String loadFileName) {
        // Ignores an empty name, a missing map, or a repeat of the load already running. The map
        // is replaced only when the loader's LOADED reply arrives.
        if (loadFileName == null || loadFileName.length() <= 0 || cache == null ||
                loadFileName.equals(loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", loadFileName);
        loading = true;
        loadingFileName = loadFileName;
        startService(intent);
        /* The pending file is now loading. */
        if (loadFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves
     * "a.dat"; the saver's reply for "a.dat" then calls loadCache("b.dat"). The argument must not
     * be null, since its length is read first.
     */
    public final void switchCache(final String to) {
        if (to.length() <= 0) {
            return;
        }
        // Nothing is loaded yet, so there is nothing to save before loading.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(to);
        } else if (!to.equals(loadedFileName)) {
            /* Save the loaded cache first; the desired cache is loaded
             * once the saver reports back. */
            pendingFileName = to;
            saveCache(loadedFileName);
        } else {
            // Already on this file, so any switch that was waiting is dropped.
            pendingFileName = "";
        }
    }

    public final void cancelDownload(final String from) {
        // A cancel request goes out only for an item in DOWNLOADING status; QUEUED and other
        // statuses are left alone. The item becomes CANCELLED only when the downloader's CANCELLED
        // broadcast arrives.
        if (cache != null && from != null && from.length() > 0) {
            final CacheItem.Status status = cache.getStatus(from);
            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                // Explicit intent carrying the CANCEL action, no data URI, and the downloader as
                // its target.
                final Intent i = new Intent("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                startService(i);
            }
        }
    }

    public final boolean deleteItem(final String from) {
        // Returns false for a missing map, an empty URI, unavailable storage, or an item not
        // marked cached. Otherwise it returns true at once, even when the path is empty and
        // nothing changes.
        if (cache == null || from == null || from.length() <= 0 ||
                !CacheSettings.isStorageAvailable() || !cache.isCached(from)) {
            return false;
        }
        final String path = cache.getPath(from);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            // When the file exists, DeleteTask deletes it off the calling thread and the outcome
            // comes later as a DELETED or ERROR broadcast, so true here means only that deletion
            // began.
            if (file.exists()) {
                final DeleteTask dt = new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(final boolean result) {
                        if (result) {
                            // The item stays in the map, uncached and READY, so a later download
                            // of the same URI fetches it again.
                            cache.setCached(from, false);
                            cache.setStatus(from, CacheItem.Status.READY);
                            final Intent intent = new Intent();
                            intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            // The message is built from a string resource with the file path
                            // filled in.
                            final String err = getString(
                                    R.string.unable_to_delete_file, path);
                            final Intent intent = new Intent();
                            intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE", err);
                            // FILE carries the source URI here, not the local path.
                            intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILE", from);
                            sendBroadcast(intent);
                        }
                    }
                });
                dt.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no broadcast is
                // sent.
                cache.setCached(from, false);
                cache.setStatus(from, CacheItem.Status.READY);
                return true;
            }
        }
        return true;
    }

    /**
     * Used for both save and load cancellations; FILENAME names the cache file involved.
     */
    final void broadcastCancelled(final String cancelledFile) {
        final Intent intent = new Intent();
        intent.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", cancelledFile);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients reach this service's public methods through the returned binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the EMPTY instance is replaced by a fresh map so the service always starts
        // with a map it can write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map is broadcast as STATUS_CHANGE and then passed to the
        // client listener, if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String from, final CacheItem.Status status) {
                broadcastStatus(from, status);
                if (listener != null) {
                    listener.onStatusChanged(from, status);
                }
            }
        });

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            // Catches the downloader's four result broadcasts.
            final IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Catches the saver's SAVED, CANCELLED and ERROR replies.
            final IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saveCache call is never mistaken for
                // a repeat.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Catches the loader's LOADED, CANCELLED and ERROR replies.
            final IntentFilter filter = new IntentFilter("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are removed first, so replies to the final save below never reach this
            // instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Cleared before the final save so it is not skipped as a repeat of a save still
            // running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Saves the loaded file one last time; if nothing was loaded the name is empty and
        // saveCache returns without saving. This must run before the map is cleared, because the
        // map goes into the intent.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaches the listener so the discarded map no longer calls back into this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        // Dispatches on the action. START and SET_ITEM only start the service; SAVE_CACHE and
        // LOAD_CACHE fall back to a fixed file name when none is given.
        final String command = intent.getAction();
        if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.START")) {
            /* Nothing to do. */
        } else if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Default cache file used when the intent names none.
                filename = "com.fennorex.mihrajanatalfaynwsb3_cache.dat";
            }
            saveCache(filename);
        } else if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.fennorex.mihrajanatalfaynwsb3_cache.dat";
            }
            loadCache(filename);
        } else if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.SET_ITEM")){
            /* Nothing to do. */
        } else if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
            // Both flags default to false when the intent does not carry them.
            final boolean overwrite = intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        } else if (command.equals("com.fennorex.mihrajanatalfaynwsb3.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
            deleteItem(from);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into this service's own, and only for URIs still in the map;
     * replies for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean autoplay = false;
            if ("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
                if ( from != null && from.length() > 0 && cache.contains(from) ) {
                    final String to = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH");
                    // The status change is broadcast by the map's listener, and the DOWNLOADING
                    // broadcast below also carries the target path.
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    final Intent push = new Intent();
                    push.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.DOWNLOADING");
                    push.addCategory(Intent.CATEGORY_DEFAULT);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH", to);
                    sendBroadcast(push);
                }
            } if ("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
                if ( from != null && from.length() > 0 && cache.contains(from) ) {
                    final String to = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH");
                    // Marked cached before the status changes, so a listener reacting to
                    // DOWNLOADED already sees isCached return true.
                    cache.setCached(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                    // Autoplay is read from the downloader's reply and passed on, so the receiver
                    // of DOWNLOADED can decide whether to start playback.
                    autoplay = intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
                    final Intent push = new Intent();
                    push.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.DOWNLOADED");
                    push.addCategory(Intent.CATEGORY_DEFAULT);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI", from);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH", to);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", autoplay);
                    sendBroadcast(push);
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
                if ( from != null && from.length() > 0 && cache.contains(from) ) {
                    // Only the status changes, so the map's STATUS_CHANGE broadcast is the only
                    // notice of the cancel.
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI");
                if ( from != null && from.length() > 0 && cache.contains(from) ) {
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE");
                    // With no message, the generic error with an empty FILE goes out; otherwise
                    // ERROR carries the message and the source URI.
                    if (message == null || message.length() <= 0) {
                        broadcastError();
                    } else {
                        final Intent push = new Intent();
                        push.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.ERROR");
                        push.addCategory(Intent.CATEGORY_DEFAULT);
                        push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE", message);
                        push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILE", from);
                        sendBroadcast(push);
                    }
                }
            }
        }
    }

    /**
     * Only replies naming the save in flight count. SAVED, CANCELLED and ERROR all clear the save
     * state and then start any pending load, so a cache switch goes ahead even when the save
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saved = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (saved != null && saved.equals(savingFileName)) {
                    final Intent push = new Intent();
                    push.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.SAVED");
                    push.addCategory(Intent.CATEGORY_DEFAULT);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", saved);
                    sendBroadcast(push);
                    saving = false;
                    // Cleared before the pending load so a later save of the same name is not
                    // skipped.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears a matching pending name; this also clears it
                        // when loadCache returned early, for example when that file was already
                        // loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cancelled = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (cancelled != null && cancelled.equals(savingFileName)) {
                    broadcastCancelled(cancelled);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED for the load in flight replaces the map and records the loaded file name. CANCELLED
     * and ERROR keep the current map and loadedFileName and only clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (from != null && from.equals(loadingFileName)) {
                    loadedFileName =  from;
                    // The old map is dropped whole; its statuses and paths are not merged into the
                    // new one.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUDIO_CACHE");
                    if (from.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The listener was set on the old map object, so the new map must get it
                    // again, or status changes would no longer be broadcast.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String from, final CacheItem.Status status) {
                            broadcastStatus(from, status);
                            if (listener != null) {
                                listener.onStatusChanged(from, status);
                            }
                        }
                    });
                    final Intent push = new Intent();
                    push.setAction("com.fennorex.mihrajanatalfaynwsb3.AudioCache.broadcast.LOADED");
                    push.addCategory(Intent.CATEGORY_DEFAULT);
                    push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", from);
                    sendBroadcast(push);
                    loading = false;
                    // The load state is cleared only after LOADED has gone out.
                    loadingFileName = "";
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (from != null && from.equals(loadingFileName)) {
                    broadcastCancelled(from);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
                if (from != null && from.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
