/*
 * Static helpers over the default SharedPreferences. Getters fall back to the given default. Both
 * setters go through one save step that commits synchronously and turns a failed commit into a
 * checked exception naming the key.
 */
package com.brivirex.calnemex.data.manager.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default shared preferences. A write that can't be
 * committed throws PrefSavingException.
 */
public class SharedPrefsManager {

    private SharedPrefsManager() {
        // only static access
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String key) {
        // A missing key reads as false.
        return getBooleanPref(context, key, false);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setPref(Context context, String key, int value) throws PrefSavingException {
        save(getPrefs(context).edit().putInt(key, value), key);
    }

    public static void setPref(Context context, String key, boolean value) throws PrefSavingException {
        save(getPrefs(context).edit().putBoolean(key, value), key);
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void save(SharedPreferences.Editor editor, String key) throws PrefSavingException {
        // commit blocks until the write finishes and reports success, unlike apply, which is why a
        // failure can be detected here.
        if (!editor.commit()) {
            throw new PrefSavingException("Couldn't save preference: " + key);
        }
    }

    /**
     * Checked, so every caller of a setter must handle a failed write.
     */
    public static class PrefSavingException extends Exception {
        public PrefSavingException(String message) {
            super(message);
        }
    }
}
