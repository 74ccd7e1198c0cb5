/*
 * Calls File.delete for the first path in doInBackground and passes the boolean to the callback in
 * onPostExecute, which AsyncTask runs on the main thread. Any further paths are ignored.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the outcome to its callback on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * True when the file was deleted.
         */
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Short-circuits to false when no path is given or it is null, so a File is never built
        // from null.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // With a null callback the outcome is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
