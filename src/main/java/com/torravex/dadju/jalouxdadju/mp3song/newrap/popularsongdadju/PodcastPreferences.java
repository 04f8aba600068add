/*
 * Reads the player type stored by name under "player_type" in the default shared preferences, with
 * STREAM when unset; a name matching no constant makes valueOf throw IllegalArgumentException.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
