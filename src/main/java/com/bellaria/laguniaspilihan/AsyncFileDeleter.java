/*
 * Deletes the file at the first given path on a background thread, then reports on the main thread
 * whether that file is now absent.
 */
package com.bellaria.laguniaspilihan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then reports whether it is gone. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface OnDeletedListener {
        void onDeleted(boolean deleted);
    }

    private final OnDeletedListener listener;

    public AsyncFileDeleter(OnDeletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // True when the file was removed now or was already absent; false only if it still exists
        // afterwards.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the listener may touch views.
        listener.onDeleted(deleted);
    }
}
