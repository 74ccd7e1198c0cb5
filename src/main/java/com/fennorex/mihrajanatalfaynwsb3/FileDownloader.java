/*
 * Turns start intents into downloads. onStartCommand, on the main thread, flags a cancel of the
 * URI in progress, then IntentService queues every intent and onHandleIntent takes them one by one
 * on its worker thread. onHandleIntent checks the extras, sets the shared downloading and
 * cancelled fields, calls download, and maps its result and the cancelled flag to one final
 * broadcast. Every broadcast carries the source URI, so receivers can match it to their item.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads one http(s) URL into a file per intent, one at a time on the worker thread, and
 * reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast. The file is written
 * under its path with TEMP_SUFFIX and renamed to the path once complete, so the path never holds
 * part of a file.
 */
public class FileDownloader extends IntentService {

    /**
     * For example, a target of /x/a.mp3 is written as /x/a.mp3.part.
     */
    static final String TEMP_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "com.fennorex.mihrajanatalfaynwsb3.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.fennorex.mihrajanatalfaynwsb3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fennorex.mihrajanatalfaynwsb3.extra.TO_PATH";

    /**
     * Volatile because onStartCommand runs on the main thread while the download runs on the
     * worker thread: the URI being downloaded, and whether a CANCEL for it has come.
     */
    private volatile String downloading;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL has to be acted on here, because the worker thread is busy with the download it
     * cancels; the download checks the flag between reads. A CANCEL for any other URI changes
     * nothing. It still joins the queue, where onHandleIntent skips it, so that the service stops
     * once the queue is empty.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(EXTRA_FROM_URI);
            // downloading is null between downloads, so a CANCEL that arrives while the service is
            // idle, or before its URI's download begins, sets nothing.
            if (from != null && from.equals(downloading)) {
                cancelled = true;
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download request has no action. Without OVERWRITE, a file already at the path counts as
     * downloaded.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty URI or path ends the request without any broadcast.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            return;
        }
        // AUTOPLAY is only passed through to the DOWNLOADED broadcast.
        final boolean autoplay = intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", false);
        final File target = new File(to);
        if (!intent.getBooleanExtra("com.fennorex.mihrajanatalfaynwsb3.extra.OVERWRITE", false) &&
                target.exists()) {
            broadcastDownloaded(from, to, autoplay);
            return;
        }
        // The flag is reset before downloading is set. In the other order, a CANCEL arriving
        // between the two writes could be wiped out.
        cancelled = false;
        downloading = from;
        try {
            final String error = download(from, target,
                    intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.fennorex.mihrajanatalfaynwsb3.extra.UNACCEPTABLE_MIME_TYPES"));
            // Checked first, because after a cancel download returns null and its result is
            // ignored.
            if (cancelled) {
                sendBroadcast(newBroadcast("CANCELLED", from));
            } else if (error != null) {
                final Intent push = newBroadcast("ERROR", from);
                push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_download_file, from, error));
                sendBroadcast(push);
            } else {
                broadcastDownloaded(from, to, autoplay);
            }
        } finally {
            // Cleared in finally, so later CANCELs for this URI are ignored even if download
            // threw.
            downloading = null;
        }
    }

    /**
     * Returns null when the file is in place, else why not. After a cancel the part written so far
     * is deleted and the result is not used.
     */
    private String download(final String from, final File target, final String accept,
            final ArrayList<String> unacceptable) {
        final File temp = new File(target.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            final URLConnection opened = new URL(from).openConnection();
            // URLs with other schemes, such as file:, open other connection types and are refused
            // here.
            if (!(opened instanceof HttpURLConnection)) {
                return "not an http(s) URL";
            }
            connection = (HttpURLConnection) opened;
            // Timeouts are 15 s to connect and 30 s per read. Exceeding either throws an
            // IOException, which is reported as an error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // DOWNLOADING goes out before the response code is read, so an ERROR can follow it.
            final Intent push = newBroadcast("DOWNLOADING", from);
            push.putExtra(EXTRA_TO_PATH, target.getPath());
            sendBroadcast(push);

            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // For example "404 Not Found".
                return code + " " + connection.getResponseMessage();
            }
            // The MIME type is the content type without its parameters (such as a charset).
            final String contentType = connection.getContentType();
            // For example "audio/mpeg; charset=x" gives "audio/mpeg". A missing header gives "".
            final String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptable != null) {
                for (final String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        return getString(R.string.unacceptable_mime_type, mimeType);
                    }
                }
            }
            // From Android 11 an app may not create its own folder on external storage (the cache
            // path lies in it); asking for the folder has the system create it.
            getExternalCacheDir();
            final File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte buffer.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                // The partial file is removed, and any existing target is left untouched.
                temp.delete();
                return null;
            }
            // renameTo returns false rather than throwing, so its failure is turned into an error
            // message here.
            if (!temp.renameTo(target)) {
                temp.delete();
                return "unable to write " + target.getPath();
            }
            return null;
        } catch (IOException e) {
            // This covers timeouts, HTTP failures and a failed open of the .part file. The
            // returned message is the exception's toString, which is its class name plus message.
            temp.delete();
            return e.toString();
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early refusals.
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
        final Intent push = newBroadcast("DOWNLOADED", from);
        push.putExtra(EXTRA_TO_PATH, to);
        push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUTOPLAY", autoplay);
        sendBroadcast(push);
    }

    private static Intent newBroadcast(final String name, final String from) {
        // For example, name "DOWNLOADED" gives the action ending ".broadcast.DOWNLOADED".
        final Intent intent = new Intent("com.fennorex.mihrajanatalfaynwsb3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        return intent;
    }
}
