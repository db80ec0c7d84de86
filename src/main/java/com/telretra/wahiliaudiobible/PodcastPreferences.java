/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // A missing key falls back to STREAM; a stored name that matches no PlayerType makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
