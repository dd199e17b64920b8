/*
 * Runs File.delete in the background and passes the outcome to an optional callback.
 */
package com.mivorio.dev711371.app835458;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Gives true also when the file was already missing, so deleting twice still counts as
        // success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback simply drops the result.
        if (callback != null)
            callback.onDeleted(success);
    }
}
