/*
 * Runs a metadata read off the main thread through AsyncTask: each subclass writes doInBackground
 * for its source type P, and onPostExecute hands the result, on the main thread, to the listener
 * given to the constructor.
 */
package com.telretra.wahiliaudiobible;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to a listener on the main thread.
 * Subclasses read one kind of source, P.
 */
public abstract class PlaylistLoadTask<P> extends AsyncTask<P, Void, MetadataInfo> {
    private final Listener listener;

    protected PlaylistLoadTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * A cancelled task reports nothing.
     */
    @Override
    protected void onPostExecute(MetadataInfo info) {
        // The listener may be null; the result is then dropped.
        if (listener != null) {
            listener.onResult(info);
        }
    }

    public interface Listener {
        /**
         * Gets {@link MetadataInfo#empty()} when nothing could be read.
         */
        void onResult(MetadataInfo info);
    }
}
