/*
 * Reads a single setting, the player type, from the default shared preferences and turns the
 * stored enum name back into a PlayerType.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored player type, STREAM when none (or an unknown name) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default applies only when the key is absent. A stored name that PlayerType does not
        // have, compared case-sensitively, makes valueOf throw, and the catch then returns STREAM
        // as well.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
