/*
 * Opens the URL with MediaMetadataRetriever on the background thread, turns its tags into a
 * MetadataInfo through readTags, and lets PlaylistLoadTask deliver it to the listener.
 */
package com.telretra.wahiliaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a remote track from its URL.
 */
public class RemoteTrackInfoTask extends PlaylistLoadTask<String> {
    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return MetadataInfo.empty();
        } finally {
            // release runs on every path so the retriever is freed; its checked IOException is
            // only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The song title comes from the title tag. A track without one gives the empty info.
     */
    static MetadataInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null) {
            return MetadataInfo.empty();
        }
        MetadataInfo info = new MetadataInfo();
        info.songTitle = title;
        return info;
    }
}
