/*
 * One-method callback reporting a single int result code.
 */
package com.minobex.blepenlib.callback;

public interface OffTimeCallback {
    void onResult(int code);
}
