/*
 * Stores and reads boolean, long and int values in the app's default SharedPreferences.
 * getInstance creates the shared instance on first use. Each put commits right away through one
 * editor that is reused.
 */
package com.obbelix.pellemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsManager {
    private static PrefsManager instance = null;
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static PrefsManager getInstance(Context context) {
        if (instance == null) {
            // The first context passed is kept, and contexts from later calls are ignored.
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public PrefsManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    public void putBoolean(String key, boolean b) {
        editor.putBoolean(key, b);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public void putLong(String key, long l) {
        editor.putLong(key, l);
        editor.commit();
    }

    public void putInt(String key, int i) {
        editor.putInt(key, i);
        editor.commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
