/*
 * Reads the player type from the app's default shared preferences.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings in the app's default preferences.
 */
public final class PodcastPreferences {

    /**
     * The preference key; the stored value is a PlayerType name().
     */
    private static final String PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /**
     * @return the player type stored under "PlayerType", STREAM while none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
