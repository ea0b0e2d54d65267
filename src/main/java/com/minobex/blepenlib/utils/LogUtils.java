/*
 * Writes debug messages to the Android log under the tag BlePenLib, but only after
 * setEnabled(true), since logging starts off.
 */
package com.minobex.blepenlib.utils;

import android.util.Log;

public class LogUtils {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d("BlePenLib", message);
        }
    }
}
