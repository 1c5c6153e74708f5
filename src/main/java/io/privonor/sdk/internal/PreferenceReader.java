package io.privonor.sdk.internal;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads the "privonor" preferences for the providers.
 */
final class PreferenceReader {
    private final SharedPreferences prefs;

    PreferenceReader(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    boolean contains(String key) {
        return prefs.contains(key);
    }

    int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    Map<String, ?> getAll() {
        return prefs.getAll();
    }
}
