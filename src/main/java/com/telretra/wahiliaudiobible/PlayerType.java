/*
 * Lists the ways tracks can be played; streaming is the only one.
 */
package com.telretra.wahiliaudiobible;

/**
 * How tracks are played. {@link PodcastPreferences#getPlayerType} reads it from the settings.
 */
public enum PlayerType {
    STREAM
}
