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
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return MetadataInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The song title comes from the title tag and the bitrate, in kbps, from the bitrate tag. A
     * track with neither gives the empty info.
     */
    static MetadataInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return MetadataInfo.empty();
        }
        MetadataInfo info = new MetadataInfo();
        if (title != null) {
            info.songTitle = title;
        }
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
