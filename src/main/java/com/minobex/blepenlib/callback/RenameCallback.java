/*
 * One-method callback reporting a result code with a reason string.
 */
package com.minobex.blepenlib.callback;

public interface RenameCallback {
    void onResult(int code, String reason);
}
