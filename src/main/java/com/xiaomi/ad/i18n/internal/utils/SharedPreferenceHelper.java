/*
 * Wraps one private SharedPreferences file for saving and loading longs; getInstance builds a new
 * wrapper on each call rather than caching one.
 */
package com.xiaomi.ad.i18n.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Longs kept in the shared preferences of the given name.
 */
public class SharedPreferenceHelper {
    private SharedPreferences mPreferences;

    private SharedPreferenceHelper(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static SharedPreferenceHelper getInstance(Context context, String name) {
        return new SharedPreferenceHelper(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public void save(String key, long value) {
        // apply writes to disk asynchronously, but load sees the new value at once through the
        // in-memory copy.
        mPreferences.edit().putLong(key, value).apply();
    }

    public long load(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }
}
