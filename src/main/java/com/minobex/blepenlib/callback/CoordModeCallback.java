/*
 * One-method callback reporting a mode as an int with a description.
 */
package com.minobex.blepenlib.callback;

public interface CoordModeCallback {
    void onResult(int mode, String description);
}
