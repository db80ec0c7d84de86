/*
 * Reads the tags of a track shipped in the app's assets on a background thread, through the same
 * PlaylistLoadTask base as the network fetches. It passes the descriptor's slice to a
 * MediaMetadataRetriever and uses RemoteTrackInfoTask.readTags for the tag reading. Any runtime
 * failure gives the shared empty info.
 */
package com.telretra.wahiliaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of a track packaged in the app's assets.
 */
public class LocalTrackInfoTask extends PlaylistLoadTask<AssetFileDescriptor> {
    public LocalTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; this task closes it.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor points into a larger
            // packaged file, not at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return MetadataInfo.empty();
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
