/*
 * Creates one shared instance the first time it is needed, from the application context. Callers
 * read and write ints and booleans by key through it.
 */
package com.ixvivio.smartcontroller.Entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvivio.smartcontroller.MyApplication;

/**
 * The app's settings store, one SharedPreferences file. Missing keys read as 0 or false.
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;
    private SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
    }

    /**
     * Being synchronized means two threads calling this first at the same time still build only
     * one instance. MyApplication.onCreate must already have run, or the context passed in is
     * null.
     */
    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper(MyApplication.getContext());
        }
        return instance;
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        // apply writes to disk in the background, but getInt sees the new value at once.
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
