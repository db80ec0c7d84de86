/*
 * Carries the fields filled by the status page parser and the tag readers; songTitle is set only
 * from within the package.
 */
package com.telretra.wahiliaudiobible;

/**
 * What a track info fetch found: a Shoutcast stream's status page, or a track's embedded tags.
 * {@link #empty()} is one shared instance that callers compare by identity.
 */
public class MetadataInfo {
    /**
     * Keeps its defaults unless a caller writes to it: status 0, meaning offline, all counts 0 and
     * an empty title.
     */
    private static final MetadataInfo EMPTY = new MetadataInfo();

    /**
     * 0 means the stream is offline; any other value means it is online.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static MetadataInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
