/*
 * Gives the whole process access to one private SharedPreferences file through an eagerly built
 * singleton, which init must bind to a Context before values are stored or read. Until then the
 * put methods return false and the getters return the caller's default, except isFirst, which
 * reads the preferences without a check and throws a NullPointerException. Writes use commit, so
 * each put writes to disk synchronously on the calling thread.
 */
package com.renralin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private static SettingsStore mInstance = new SettingsStore();
    private SharedPreferences mPreferences = null;

    private SettingsStore() {
    }

    public static SettingsStore getInstance() {
        if (mInstance == null) {
            mInstance = new SettingsStore();
        }
        return mInstance;
    }

    public void init(Context context) {
        // Only the first call binds the file; later calls with other contexts change nothing.
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("RENRALIN", Context.MODE_PRIVATE);
        }
    }

    public boolean isFirst() {
        // Defaults to true, so a fresh install reports a first run until markNotFirst stores
        // false.
        return mPreferences.getBoolean("isFirst", true);
    }

    public void markNotFirst() {
        putBoolean("isFirst", false);
    }

    public boolean putString(String key, String value) {
        if (mPreferences==null) return false;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key,value);
        editor.commit();
        return true;
    }

    public boolean putBoolean(String key, boolean value) {
        if (mPreferences==null) return false;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
        return true;
    }

    public boolean putInt(String key, int value) {
        if (mPreferences==null) return false;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
        return true;
    }

    public String getString(String key, String def) {
        if (mPreferences==null) return def;
        return mPreferences.getString(key,def);
    }

    public int getInt(String key, int def) {
        if (mPreferences==null) return def;
        return mPreferences.getInt(key,def);
    }

    public boolean getBoolean(String key, boolean def) {
        if (mPreferences==null) return def;
        return mPreferences.getBoolean(key,def);
    }
}
