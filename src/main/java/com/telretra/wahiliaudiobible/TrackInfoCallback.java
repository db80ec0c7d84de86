/*
 * A single-method callback, so a lambda can implement it.
 */
package com.telretra.wahiliaudiobible;

/**
 * Receives a track's tags, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
