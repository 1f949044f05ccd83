package com.braraZo.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }
    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }
    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed delete makes the result false, but later paths are still tried. With no
        // paths, the result is true.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }
    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null.
        if (callback != null)
            callback.onFinished(success);
    }
}
