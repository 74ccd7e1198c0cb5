/*
 * Fixes the AsyncTask shape of the info lookups. doInBackground is final and hands its work to
 * load, so subclasses only write load and onPostExecute.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info for the track info dialog: the stats of a live
 * stream, or the tags of a packaged or remote file. The lookup runs on a worker thread; each task
 * hands its result to its listener in onPostExecute, on the main thread, and never after
 * cancel(true).
 * @param <P> what the track is given as: its uri, or the asset's file descriptor
 * @param <R> the result handed to the listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    protected final R doInBackground(P... sources) {
        // Only the first argument is used: execute needs at least one, and any after it are
        // ignored.
        return load(sources[0]);
    }

    /** Looks the track up, on the worker thread; null when nothing was found. */
    protected abstract R load(P source);
}
