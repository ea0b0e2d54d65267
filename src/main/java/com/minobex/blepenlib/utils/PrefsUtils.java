/*
 * Reads and writes strings in the app's private preferences file named blepen. Each getInstance
 * call builds a new wrapper over that same file.
 */
package com.minobex.blepenlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    private final SharedPreferences prefs;

    private PrefsUtils(Context context) {
        prefs = context.getSharedPreferences("blepen", Context.MODE_PRIVATE);
    }

    public static PrefsUtils getInstance(Context context) {
        return new PrefsUtils(context);
    }

    public String getString(String key) {
        // A key that was never stored reads as an empty string.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply queues the disk write, so this returns before the write completes.
        prefs.edit().putString(key, value).apply();
    }
}
