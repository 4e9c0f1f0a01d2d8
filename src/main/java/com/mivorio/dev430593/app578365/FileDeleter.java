/*
 * Runs as an AsyncTask: doInBackground deletes each path and folds the outcomes into one flag, and
 * onPostExecute hands that flag to the listener when one was given.
 */
package com.mivorio.dev430593.app578365;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already absent counts as deleted; with &= one failure keeps the
            // result false, while later paths are still tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
