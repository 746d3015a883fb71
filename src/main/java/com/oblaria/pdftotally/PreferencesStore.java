/*
 * Stores string settings in a private SharedPreferences file. put saves with apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.oblaria.pdftotally;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferencesStore {
    private static final String NAME = "oblaria_mobile_settings";
    private final SharedPreferences preferences;

    PreferencesStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    String get(String key, String fallback) { return preferences.getString(key, fallback); }

    void put(String key, String value) { preferences.edit().putString(key, value).apply(); }
}
