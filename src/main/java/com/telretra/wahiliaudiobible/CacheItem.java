/*
 * Holds one mutable cache record with package-level construction; the copy constructor gives
 * callers a separate record whose changes do not reach the original.
 */
package com.telretra.wahiliaudiobible;

/**
 * One record of the audio cache: the file a track is downloaded to (a name inside the cache
 * directory), its state, whether the file is there (flag) and an int value for the caller, such
 * as a resume position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;
    public CacheState state;
    public boolean flag;
    public int value;
    /**
     * Starts as the empty string, never null.
     */
    String tempPath;

    CacheItem(String fileName) {
        this.fileName = fileName;
        this.state = CacheState.NONE;
        this.tempPath = "";
    }

    CacheItem(CacheItem other) {
        // Reuses the one-argument constructor, then overwrites every field, including state, so
        // the copy matches the source.
        this(other.fileName);
        state = other.state;
        flag = other.flag;
        value = other.value;
        tempPath = other.tempPath;
    }

    /**
     * A new record with no file, in state NONE.
     */
    public static CacheItem empty() {
        // Used where a record is needed but no file applies, so callers don't handle null.
        return new CacheItem("");
    }
}
