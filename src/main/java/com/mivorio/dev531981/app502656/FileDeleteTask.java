/*
 * doInBackground runs File.delete on each path and combines the results, and onPostExecute passes
 * that combined flag to an optional callback on the main thread.
 */
package com.mivorio.dev531981.app502656;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one of them is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome: true when all files were deleted.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= is used rather than &&, so one failed delete does not skip the paths after it.
            // With no paths at all, the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback drops the result.
        if (callback != null) callback.onResult(deleted);
    }
}
