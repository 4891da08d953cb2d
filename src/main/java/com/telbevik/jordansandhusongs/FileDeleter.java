/*
 * Deletes each given path on a worker thread and passes one combined result to the optional
 * callback on the main thread.
 */
package com.telbevik.jordansandhusongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once deleting has ended.
     */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Success means that none of the given files exists afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete is a failure only if the file still exists, so a path that never
            // existed leaves success true; with no paths at all the result is true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, in which case the result is dropped.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
