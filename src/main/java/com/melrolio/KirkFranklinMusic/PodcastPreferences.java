/*
 * Reads the player type from the default shared preferences, where it is stored as a PlayerType
 * constant's name.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /** The player type setting, STREAM unless set. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }

}
