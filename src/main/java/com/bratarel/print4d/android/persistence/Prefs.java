/*
 * Reads and writes string and boolean values in one private SharedPreferences file named after the
 * package name plus "Prefs", opened once when the class loads. Writes use apply, so later reads
 * see them at once while the disk write happens in the background; getString gives null for a
 * missing key.
 */
package com.bratarel.print4d.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratarel.print4d.android.Print4DManager;

public class Prefs {
    public static final String TAG = Prefs.class.getSimpleName();
    private static final SharedPreferences SHARED_PREFERENCES = Print4DManager.getContext().getSharedPreferences(Print4DManager.getContext().getPackageName() + "Prefs", Context.MODE_PRIVATE);

    public static String getString(String key) {
        return SHARED_PREFERENCES.getString(key, null);
    }

    public static void putString(String key, String value) {
        SHARED_PREFERENCES.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return SHARED_PREFERENCES.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SHARED_PREFERENCES.edit().putBoolean(key, value).apply();
    }

}
